// Stand-in for the VPN's native library libnet.so (a packet tunnel whose native code can't be had):
// the functions that com.quasalor.vpnkit.LocalVpnService declares native, one method each, with the
// state they keep: the library check passes only in an app whose manifest declares that service, each
// init makes a tunnel context, run holds the tun descriptor on the cellular network until stop, done
// frees the context. No packets are forwarded. Under Robolectric program A's configuration binds
// LocalVpnService's native methods to these (the shadow beside StartProgramA).
package standin.vpn;

import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class LibNet {
    /** One tunnel context: the tun descriptor and cellular network it runs on, while it runs. */
    public static final class Tunnel {
        public volatile int fd = -1;
        public volatile int cellularNetId = -1;
        public volatile boolean started;
        public volatile boolean running;
    }

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Tunnel> TUNNELS = new ConcurrentHashMap<>();
    private static volatile int checks;

    private LibNet() {
    }

    /** The library's start check: 1 (the service may start) where the running app's own manifest declares LocalVpnService, else 0. */
    public static int checkPcg() {
        checks++;
        Application app = ActivityThread.currentApplication();
        try {
            app.getPackageManager().getServiceInfo(new ComponentName(app, "com.quasalor.vpnkit.LocalVpnService"), 0);
            return 1;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** How often the start check was asked. */
    public static int checks() {
        return checks;
    }

    public static long init(int sdk) {
        long context = NEXT.getAndIncrement();
        TUNNELS.put(context, new Tunnel());
        return context;
    }

    /** The tunnel of [context], or null once done. */
    public static Tunnel tunnel(long context) {
        return TUNNELS.get(context);
    }

    public static int getMtu() {
        return 1500;
    }

    public static void start(long context, int logLevel) {
        Tunnel t = TUNNELS.get(context);
        if (t != null) t.started = true;
    }

    /** The tunnel loop: holds [fd] until stop or done. */
    public static void run(long context, int fd, boolean tun, int logLevel, int cellularNetId) {
        Tunnel t = TUNNELS.get(context);
        if (t == null || !t.started) return;
        synchronized (t) {
            t.fd = fd;
            t.cellularNetId = cellularNetId;
            t.running = true;
            while (t.started && TUNNELS.containsKey(context)) {
                try {
                    t.wait(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
            t.running = false;
        }
    }

    public static void stop(long context) {
        Tunnel t = TUNNELS.get(context);
        if (t == null) return;
        t.started = false;
        synchronized (t) {
            t.notifyAll();
        }
    }

    public static void clear(long context) {
        Tunnel t = TUNNELS.get(context);
        if (t != null) t.fd = -1;
    }

    public static void done(long context) {
        stop(context);
        TUNNELS.remove(context);
    }
}
