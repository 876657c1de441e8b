package com.bririrex.app.ui.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runs a screen's deferred actions while the screen lives, and drops them when it goes. */
public class ActivityHelper {

    public interface Callback {
        void onResult(boolean result);
    }

    public interface Callback2 extends Callback {
    }

    public interface ResultCallback extends Callback {
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<Activity, List<Runnable>> pending = new HashMap<>();

    /** Runs the callback on the main thread unless the activity has finished first. */
    public static void runWhenActive(final Activity activity, final Callback callback) {
        if (activity == null || callback == null || activity.isFinishing()) return;
        final Runnable[] self = new Runnable[1];
        self[0] = new Runnable() {
            @Override
            public void run() {
                synchronized (pending) {
                    List<Runnable> list = pending.get(activity);
                    if (list == null || !list.remove(self[0])) return;
                }
                if (!activity.isFinishing()) callback.onResult(true);
            }
        };
        synchronized (pending) {
            List<Runnable> list = pending.get(activity);
            if (list == null) {
                list = new ArrayList<>();
                pending.put(activity, list);
            }
            list.add(self[0]);
        }
        handler.post(self[0]);
    }

    /** The module has no sign-in of its own: the action is confirmed for the live screen. */
    public static void confirmAction(Activity activity, Callback callback) {
        runWhenActive(activity, callback);
    }

    public static void release(Activity activity) {
        List<Runnable> list;
        synchronized (pending) {
            list = pending.remove(activity);
        }
        if (list != null) {
            for (Runnable r : list) handler.removeCallbacks(r);
        }
    }
}
