/*
 * Lets an AsyncTask hand its result to a screen it holds only weakly, so a pending task does not
 * keep the screen alive.
 */
package com.bririrex.app.ui.util.task;

import android.app.Activity;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/** An AsyncTask of a screen that holds the screen only weakly. */
public abstract class WeakActivityTask<T extends Activity> extends AsyncTask<Object, Object, Object> {
    private final WeakReference<T> ref;

    public WeakActivityTask(T activity) {
        ref = new WeakReference<>(activity);
    }

    /**
     * Null once the activity has been collected; onTaskResult is called even then.
     */
    public T getRef() {
        return ref.get();
    }

    @Override
    protected final void onPostExecute(Object result) {
        onTaskResult(result);
    }

    protected abstract void onTaskResult(Object result);
}
