package com.bririrex.app.ui;

import android.content.Context;

/** The UI side's handler of SDK messages, made once the module has started. */
public class UiMsgHandler {
    private final Context context;

    public UiMsgHandler(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
