/*
 * Logs to logcat above a level and, once setExecutor supplies an executor, also queues each line
 * for appending to a daily file FolderPath + LogName + yyyyMMdd + ".log". Time and text are fixed
 * on the calling thread, while the write runs on the executor. flush queues a marker and waits for
 * it, which covers earlier lines only when the executor runs tasks in order.
 */
package com.bririrex.app.sdk.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/** The module's log: logcat, and with an executor set, also appended to FolderPath + LogName + date. */
public class VLog {
    /**
     * These public paths are read when each queued write runs, so changing them also moves lines
     * queued but not yet written.
     */
    public static String FolderPath = System.getProperty("java.io.tmpdir") + "/vlog";
    public static String LogName = "/vlog_";
    public static String processName = "[main]";
    private static int level = Log.VERBOSE;
    private static Executor executor;

    public static void setExecutor(Executor e) { executor = e; }

    /** Waits (up to 2 s) until the lines handed to the executor so far are written. */
    public static void flush() {
        // The executor is read once, so a later setExecutor doesn't change the one checked and
        // used.
        Executor ex = executor;
        if (ex == null) return;
        final CountDownLatch done = new CountDownLatch(1);
        ex.execute(new Runnable() {
            @Override
            public void run() { done.countDown(); }
        });
        try {
            // After 2 s or an interrupt it returns without knowing whether the writes finished,
            // and the interrupt is not restored.
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    /** Debug mode logs everything; otherwise only warnings and errors. */
    public static void updateLevel(boolean debugMode) { level = debugMode ? Log.VERBOSE : Log.WARN; }

    public static void v(String tag, String msg) { println(Log.VERBOSE, tag, msg); }
    public static void d(String tag, String msg) { println(Log.DEBUG, tag, msg); }
    public static void i(String tag, String msg) { println(Log.INFO, tag, msg); }
    public static void w(String tag, String msg) { println(Log.WARN, tag, msg); }
    public static void e(String tag, String msg) { println(Log.ERROR, tag, msg); }
    public static void e(String tag, Throwable tr) { println(Log.ERROR, tag, getStackTraceString(tr)); }
    public static void e(String tag, String msg, Throwable tr) { println(Log.ERROR, tag, msg + "\n" + getStackTraceString(tr)); }

    public static String getStackTraceString(Throwable tr) {
        if (tr == null) return "";
        StringWriter sw = new StringWriter();
        tr.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static void println(int priority, String tag, String msg) {
        // At level WARN, VERBOSE, DEBUG and INFO lines are dropped before logcat and the file.
        if (priority < level) return;
        String text = msg == null ? "null" : msg;
        Log.println(priority, tag == null ? "VLog" : tag, text);
        Executor ex = executor;
        if (ex == null) return;
        // A new SimpleDateFormat per call, since instances aren't thread-safe; the timestamp is
        // the call time, not the write time.
        final String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + processName + " " + tag + ": " + text + "\n";
        ex.execute(new Runnable() {
            @Override
            public void run() {
                File dir = new File(FolderPath);
                dir.mkdirs();
                String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
                // The day is taken at write time and the file is opened for append, so a line
                // logged just before midnight can land in the next day's file; a failed write
                // drops the line.
                try (FileWriter w = new FileWriter(new File(FolderPath + LogName + day + ".log"), true)) {
                    w.write(line);
                } catch (Exception ignored) {
                }
            }
        });
    }
}
