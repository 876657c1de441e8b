package com.bririrex.app.ui.crash;

import android.app.Application;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Writes a crash report through the callback, then lets the process end (onExit first). */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public interface Callback {
        void onExit();

        void onCrashReport(String crashReport);
    }

    private final Application application;
    private final Callback callback;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(Application application, Callback callback) {
        this.application = application;
        this.callback = callback;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static Thread.UncaughtExceptionHandler create(Application application, Callback callback) {
        return new CrashHandler(application, callback);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("package: " + application.getPackageName());
        pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", SDK " + Build.VERSION.SDK_INT);
        pw.println("thread: " + thread.getName());
        ex.printStackTrace(pw);
        pw.flush();
        try {
            callback.onCrashReport(sw.toString());
        } catch (Throwable ignored) {
            // the report must not hide the crash
        }
        // The system's handler ends the process; without one (a plain JVM) only the thread ends.
        if (previous != null && !(previous instanceof CrashHandler)) {
            callback.onExit();
            previous.uncaughtException(thread, ex);
        } else {
            ex.printStackTrace();
        }
    }
}
