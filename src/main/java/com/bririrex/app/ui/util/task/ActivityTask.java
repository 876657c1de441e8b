package com.bririrex.app.ui.util.task;

import android.app.Activity;

import com.bririrex.app.sdk.utils.bean.VTask;

import java.lang.ref.WeakReference;

/** A background task of a screen that holds the screen only weakly. start() runs it once more. */
public abstract class ActivityTask extends VTask<Object, Object> {
    protected final WeakReference<Activity> activityRef;

    public ActivityTask(Activity activity) {
        super(false, null);
        activityRef = new WeakReference<>(activity);
    }

    public void start() {
        start(null);
    }

    @Override
    protected final Object doBackground(Object params) {
        return runInBackground(params);
    }

    @Override
    protected final void doPost(Object result) {
        onTaskResult(result);
    }

    protected abstract Object runInBackground(Object params);

    protected abstract void onTaskResult(Object result);
}
