package com.bririrex.app.sdk.player.proxy;

import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.config.Hosts;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * A local HTTP proxy for playing a camera's file while it downloads: the player opens
 * http://127.0.0.1:<port>/<url>; the proxy fetches the url once into the cache folder and serves
 * the player from that copy (a cached copy is served at once). The listeners hear of the
 * download's start, progress, end, stop and errors.
 */
public class ProxyDownload {
    private static final String TAG = "ProxyDownload";

    /** Told how the proxy's download goes, and asked where it plays from. */
    public abstract static class ProxyCallback {
        public void onError() { }
        public void onDownloadEnd() { }
        public void onSubsectionCached() { }
        public String getVideoPath() { return null; }
        public String getPlayUrl() { return null; }
    }

    /** Told of each step of the proxy's download. */
    public abstract static class ProxyDownListener extends ProxyCallback {
        public void onStart(String url, long size) { }
        public void onProgress(String url, long progress) { }
        public void onFinish(String url, String localPath, boolean cached) { }
        public void onStop(String url) { }
        public void onDownError(String url) { }
        /** The file is playable from localPath (cached: it was there before). */
        public void onFileReady(String url, String localPath, boolean cached) { }
    }

    private final String url;
    private final File cache;
    private ProxyCallback callback;
    private ProxyDownListener downListener;
    private ServerSocket server;
    private volatile boolean stopped;
    private volatile long downloaded;
    private volatile boolean complete;

    public ProxyDownload(String url, ProxyCallback callback) {
        this.url = url;
        this.callback = callback;
        if (callback instanceof ProxyDownListener) downListener = (ProxyDownListener) callback;
        FileUtils.createIfNoExists(PathUtils.VIDEO_CACHE_DIR);
        cache = new File(PathUtils.VIDEO_CACHE_DIR + StringUtils.md5hash(url));
        complete = cache.isFile() && cache.length() > 0;
        try {
            server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() { serve(); }
            }, "proxy_server");
            t.setDaemon(true);
            t.start();
            if (!complete) startDownload();
            else if (downListener != null) {
                downListener.onFileReady(url, cache.getPath(), true);
                downListener.onFinish(url, cache.getPath(), true);
            }
        } catch (Exception e) {
            VLog.e(TAG, "start", e);
            stopped = true;
            if (callback != null) callback.onError();
        }
    }

    public void setDownListener(ProxyDownListener l) { downListener = l; }

    public int getPort() { return server == null ? 0 : server.getLocalPort(); }

    public boolean isStopped() { return stopped; }

    public String getCachePath() { return cache.getPath(); }

    private void startDownload() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() { download(); }
        }, "proxy_download");
        t.setDaemon(true);
        t.start();
    }

    private void download() {
        File part = new File(cache.getPath() + ".part");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Hosts.cameraUrl(url)).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            long size = c.getContentLengthLong();
            if (downListener != null) downListener.onStart(url, size);
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                boolean first = true;
                while (!stopped && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    downloaded += n;
                    if (downListener != null) downListener.onProgress(url, downloaded);
                    if (first && downloaded > 512 * 1024) {
                        first = false;
                        if (callback != null) callback.onSubsectionCached();
                    }
                }
            }
            if (stopped) {
                if (downListener != null) downListener.onStop(url);
                return;
            }
            complete = part.renameTo(cache);
            if (downListener != null) {
                downListener.onFileReady(url, cache.getPath(), false);
                downListener.onFinish(url, cache.getPath(), false);
            }
            if (callback != null) callback.onDownloadEnd();
        } catch (Exception e) {
            VLog.e(TAG, "download " + url, e);
            stop();
            if (downListener != null) downListener.onDownError(url);
            if (callback != null) callback.onError();
        }
    }

    private void serve() {
        while (!stopped && server != null && !server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() { answer(s); }
                }, "proxy_client");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                if (!stopped) VLog.e(TAG, "accept", e);
            }
        }
    }

    /** Sends what is cached so far, waiting for more until the download completes or stops; 404 when none came. */
    private void answer(Socket s) {
        InputStream in = null;
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String line;
            while ((line = r.readLine()) != null && !line.isEmpty()) {
                // the request line and headers: the proxy has one file
            }
            // The download renames its part to the cache a moment before it is complete: the file
            // is opened before the answer starts, and looked for again until the download ends.
            File part = new File(cache.getPath() + ".part");
            while (in == null) {
                boolean done = complete;
                try {
                    in = new FileInputStream(done ? cache : part);
                } catch (FileNotFoundException e) {
                    if (done || stopped) break;
                    Thread.sleep(100);
                }
            }
            OutputStream out = s.getOutputStream();
            if (in == null) {
                // the download failed or stopped before any of it came
                out.write("HTTP/1.1 404 Not Found\r\nConnection: close\r\n\r\n".getBytes());
                return;
            }
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nConnection: close\r\n"
                    + (complete ? "Content-Length: " + cache.length() + "\r\n" : "") + "\r\n").getBytes());
            byte[] buf = new byte[64 * 1024];
            long sent = 0;
            while (!stopped) {
                int n = in.read(buf);
                if (n > 0) {
                    out.write(buf, 0, n);
                    sent += n;
                } else if (complete && sent >= cache.length()) {
                    break;
                } else if (!complete) {
                    Thread.sleep(100);
                } else {
                    break;
                }
            }
            out.flush();
        } catch (Exception e) {
            VLog.v(TAG, "client closed: " + e);
        } finally {
            IoUtils.closeSilently(in);
            IoUtils.closeSilently(s);
        }
    }

    /** Stops the download at the given offset (the player no longer needs more). */
    public void stopDownload(long offset) { stopped = true; }

    public void stopDownFile(long offset) { stopDownload(offset); }

    public void stop() {
        stopped = true;
        IoUtils.closeSilently(server);
    }

    public void release() {
        stop();
        callback = null;
        downListener = null;
    }
}
