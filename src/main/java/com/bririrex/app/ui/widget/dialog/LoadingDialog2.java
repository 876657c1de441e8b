package com.bririrex.app.ui.widget.dialog;

import android.content.Context;

/** A waiting dialog under the name that its callers use. */
public class LoadingDialog2 extends WaitingDialog {
    public LoadingDialog2(Context context, String message) {
        super(context, message);
    }
}
