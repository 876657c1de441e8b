package com.bririrex.app.sdk.handler;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/** A main-thread Handler that holds its owner weakly; release() drops all pending work. */
public abstract class WeakHandler<T> extends Handler {
    private final WeakReference<T> owner;

    public WeakHandler(T owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<T>(owner);
    }

    public T getOwner() { return owner.get(); }

    public void release() { removeCallbacksAndMessages(null); }

    public void destroy() { release(); owner.clear(); }

    public void clear() { release(); }

    public void removeAll() { release(); }
}
