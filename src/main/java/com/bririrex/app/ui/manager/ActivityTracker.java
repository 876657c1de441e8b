/*
 * Keeps one lazily created, process-wide list of screens. add skips a screen already listed, top
 * gives the newest or null when the list is empty, and each list access locks the instance.
 */
package com.bririrex.app.ui.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The module's live screens, oldest first. */
public class ActivityTracker {
    private static ActivityTracker instance;
    private final List<Activity> activities = new ArrayList<>();

    public static synchronized ActivityTracker getInstance() {
        if (instance == null) instance = new ActivityTracker();
        return instance;
    }

    /** Called once the module has started. */
    public static void start() {
        getInstance();
    }

    public synchronized void add(Activity activity) {
        if (!activities.contains(activity)) activities.add(activity);
    }

    public synchronized void remove(Activity activity) {
        activities.remove(activity);
    }

    public synchronized Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** Finishes every tracked screen. */
    public void finishAll() {
        List<Activity> copy;
        synchronized (this) {
            copy = new ArrayList<>(activities);
        }
        // The loop walks a copy taken under the lock, so remove calls made while screens finish
        // cannot change the list being iterated.
        for (Activity a : copy) a.finish();
    }
}
