/*
 * Keeps one TCP connection to a camera open on a daemon thread, passing each chunk it reads to the
 * data handler. start and stop share running, socket and thread under the object's lock. When the
 * loop ends, the handler hears of the close only if that thread is still the current one and stop
 * didn't cause it. init starts at once only if auto-start was set before it.
 */
package com.bririrex.app.sdk.transport.impl.quick;

import com.bririrex.app.sdk.api.DeviceDataHandler;
import com.bririrex.app.sdk.config.Hosts;
import com.bririrex.app.sdk.transport.model.TransportParam;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The camera's push channel: a TCP connection to host:port whose data goes to the data handler;
 * when the camera closes it, the handler hears so (the keep-alive treats that as a lost camera).
 */
public class QuickTransport {
    private DeviceDataHandler handler;
    private TransportParam param;
    private boolean autoStart;
    private volatile boolean running;
    private Socket socket;
    private Thread thread;

    public void setDataHandler(DeviceDataHandler h) { handler = h; }

    public void setAutoStart(boolean on) { autoStart = on; }

    public void init(TransportParam p) {
        param = p;
        if (autoStart) start();
    }

    public boolean isRunning() { return running; }

    public synchronized void start() {
        if (running || param == null) return;
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() { loop(); }
        }, "quick_transport");
        thread.setDaemon(true);
        thread.start();
    }

    private void loop() {
        boolean byUs = false;
        Socket s = null;
        try {
            s = new Socket();
            synchronized (this) {
                socket = s;
            }
            s.connect(new InetSocketAddress(Hosts.camera(param.host), param.port), 3000);
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            while (running && (n = in.read(buf)) >= 0) {
                if (n > 0 && handler != null) handler.onData(buf, n);
            }
            // byUs is true when the loop ended because stop cleared running, so a close the caller
            // asked for isn't reported.
            byUs = !running;
        } catch (Exception e) {
            byUs = !running;
            VLog.v("QuickTransport", "closed: " + e);
        } finally {
            boolean current;
            synchronized (this) {
                // A later start may have replaced the thread; an old thread then neither clears
                // running nor the new socket, nor tells the handler.
                current = thread == Thread.currentThread();
                if (current) running = false;
                IoUtils.closeSilently(s);
                if (socket == s) socket = null;
            }
            if (current && !byUs && handler != null) handler.onClosed();
        }
    }

    /** Closes the channel (wait: until its thread ended). */
    public void stop(boolean wait) {
        running = false;
        Thread t;
        synchronized (this) {
            // Closing the socket unblocks a connect or read in progress, so the loop ends without
            // waiting for data.
            IoUtils.closeSilently(socket);
            t = thread;
        }
        // Waits at most two seconds, and never when called from the channel's own thread.
        if (wait && t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
