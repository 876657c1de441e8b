/*
 * Formats a thread's current stack as text, and runs logcat in dump mode, copying its output into
 * a file named by the current time.
 */
package com.bririrex.app.sdk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogcatUtils {
    /** The stack of a thread, one frame a line. */
    public static String getThreadTrace(Thread t) {
        StringBuilder sb = new StringBuilder();
        if (t == null) return "";
        for (StackTraceElement e : t.getStackTrace()) sb.append("\tat ").append(e).append('\n');
        return sb.toString();
    }

    /** Dumps the process's logcat into folder/logcat_<time>.txt; returns the file or null. */
    public static File saveLogcat2File(String folder) {
        File dir = new File(folder);
        dir.mkdirs();
        File out = new File(dir, "logcat_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt");
        try {
            // -d dumps the buffered log and exits, so the read loop ends; -v time stamps each
            // line.
            Process p = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            try (InputStream in = p.getInputStream(); FileOutputStream fo = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) fo.write(buf, 0, n);
            }
            return out;
        } catch (Exception e) {
            // Null covers both a failed exec and a failed write; a partly written file may remain.
            return null;
        }
    }
}
