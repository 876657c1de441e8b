/* Stand-in for FastBle's BleBaseCallback (no registry serves FastBle): the handler callbacks post on. */
package com.clj.fastble.callback;

import android.os.Handler;
import android.os.Looper;

public abstract class BleBaseCallback {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Handler getHandler() {
        return handler;
    }
}
