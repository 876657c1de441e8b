package com.bririrex.app.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

/** Path and file helpers; folder deletion and names without extension come from the video package's FileUtils. */
public class FileUtils extends com.bririrex.app.sdk.utils.video.FileUtils {

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /** Creates the folder (and its parents) if missing; true when it exists afterwards. */
    public static boolean createIfNoExists(String dir) {
        if (dir == null) return false;
        File f = new File(dir);
        return f.exists() || f.mkdirs();
    }

    public static boolean copyFile(String src, String dst) {
        if (src == null || dst == null) return false;
        File s = new File(src);
        if (!s.isFile()) return false;
        File d = new File(dst);
        if (d.getParentFile() != null) d.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(s); OutputStream out = new FileOutputStream(d)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            VLog.e("FileUtils", "copy failed " + src + " -> " + dst, e);
            return false;
        }
    }

    /** The last path segment of a path or URL (query dropped). */
    public static String getFileName(String path) {
        if (path == null) return "";
        String p = path;
        int q = p.indexOf('?');
        if (q >= 0) p = p.substring(0, q);
        int i = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
        return i >= 0 ? p.substring(i + 1) : p;
    }

    /** The file name of a URL without its extension. */
    public static String getUrlFileName(String url) {
        return getFileNameNoEx(getFileName(url));
    }

    /** Everything before the last '/', or "" when there is none. */
    public static String getFileUrlNoName(String path) {
        if (path == null) return "";
        int i = path.lastIndexOf('/');
        return i >= 0 ? path.substring(0, i) : "";
    }

    /** The extension without the dot, lower-cased; "" when there is none. */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        int i = name.lastIndexOf('.');
        return i >= 0 ? name.substring(i + 1).toLowerCase(Locale.US) : "";
    }

    /** Replaces the characters a file name can't hold (such as ':' in a BSSID) by '_'. */
    public static String forceTrimFileName(String name) {
        if (name == null) return "";
        return name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    /** Human-readable size: B, KB, MB, GB. */
    public static String showFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.0");
        if (size < 1024) return size + "B";
        if (size < 1024L * 1024) return df.format(size / 1024.0) + "KB";
        if (size < 1024L * 1024 * 1024) return df.format(size / (1024.0 * 1024)) + "MB";
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /** As showFileSize, from the storage's KB figures. */
    public static String showFileSizeForStorage(long sizeKb) {
        return showFileSize(sizeKb * 1024);
    }
}
