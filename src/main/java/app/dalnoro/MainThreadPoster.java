/*
 * Runs tasks on the Android main looper and creates its Handler lazily on first use.
 */
package app.dalnoro;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程推送.
 */
public class MainThreadPoster {
    public static Handler mainHandler;

    public static void post(Runnable runnable) {
        // A zero delay still queues the task, so it never runs inline, even when called from the
        // main thread.
        postDelayed(runnable, 0);
    }

    public static void postDelayed(Runnable runnable, long mills) {
        if (mainHandler == null) {
            synchronized (MainThreadPoster.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        mainHandler.postDelayed(runnable, mills);
    }
}
