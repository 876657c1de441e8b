package com.bririrex.app.ui.util.task;

import com.bririrex.app.sdk.utils.bean.VTask;

import java.lang.ref.WeakReference;

/**
 * A background task of a view that holds the view only weakly; the result is dropped when the
 * view has gone.
 */
public abstract class WeakRefTask<T> extends VTask<Object, Object> {
    protected final WeakReference<T> ownerRef;
    /** Set from start() until the result is posted: a start meanwhile is skipped (VTask throws on it). */
    private boolean running;

    public WeakRefTask(T owner) {
        super(false, null);
        ownerRef = new WeakReference<>(owner);
    }

    public void start() {
        if (running) return;
        running = true;
        start(null);
    }

    @Override
    protected final Object doBackground(Object params) {
        if (ownerRef.get() == null) return null;
        return onBackground(params);
    }

    @Override
    protected final void doPost(Object result) {
        running = false;
        if (ownerRef.get() != null) onPost(result);
    }

    protected abstract Object onBackground(Object data);

    protected abstract void onPost(Object result);
}
