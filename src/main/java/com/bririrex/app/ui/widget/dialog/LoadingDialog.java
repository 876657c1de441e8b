package com.bririrex.app.ui.widget.dialog;

import android.content.Context;

/** A waiting dialog under the name that its callers use. */
public class LoadingDialog extends WaitingDialog {
    public LoadingDialog(Context context, String message) {
        super(context, message);
    }
}
