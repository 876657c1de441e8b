// Stand-in for AndroidVideoCache's HttpProxyCacheServer (com.danikula:videocache, served by no
// registry). No local proxy: a URL is played from the network the first time while a copy is
// fetched into the cache folder; once the copy is complete its file path is handed out instead.
// The folder is kept under maxCacheSize by dropping the oldest copies.
package com.danikula.videocache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HttpProxyCacheServer {
    private final File cacheDir;
    private final long maxCacheSize;
    private final Set<String> fetching = Collections.synchronizedSet(new HashSet<>());

    private HttpProxyCacheServer(File cacheDir, long maxCacheSize) {
        this.cacheDir = cacheDir;
        this.maxCacheSize = maxCacheSize;
    }

    public String getProxyUrl(String url) {
        File cached = new File(cacheDir, name(url));
        if (cached.isFile()) return cached.getAbsolutePath();
        if (fetching.add(url)) new Thread(() -> fetch(url, cached), "video-cache").start();
        return url;
    }

    public boolean isCached(String url) {
        return new File(cacheDir, name(url)).isFile();
    }

    private void fetch(String url, File target) {
        File part = new File(cacheDir, target.getName() + ".download");
        try {
            cacheDir.mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            } finally {
                connection.disconnect();
            }
            if (part.renameTo(target)) trim();
        } catch (Exception e) {
            part.delete();
        } finally {
            fetching.remove(url);
        }
    }

    private void trim() {
        File[] files = cacheDir.listFiles(File::isFile);
        if (files == null) return;
        // Age here is only the download time, because getProxyUrl never touches a cached file.
        // AndroidVideoCache instead refreshes a file's time each time it is used, so it drops the
        // least recently used copy.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long total = 0;
        for (File f : files) total += f.length();
        for (File f : files) {
            if (total <= maxCacheSize) break;
            total -= f.length();
            f.delete();
        }
    }

    private static String name(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            int dot = url.lastIndexOf('.');
            String ext = dot > url.lastIndexOf('/') && url.length() - dot <= 5 ? url.substring(dot) : "";
            return sb + ext;
        } catch (Exception e) {
            return String.valueOf(url.hashCode());
        }
    }

    public static class Builder {
        private File cacheDir;
        private long maxCacheSize = 512L * 1024 * 1024;

        public Builder(Context context) {
            cacheDir = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File dir) {
            cacheDir = dir;
            return this;
        }

        public Builder maxCacheSize(long bytes) {
            maxCacheSize = bytes;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheDir, maxCacheSize);
        }
    }
}
