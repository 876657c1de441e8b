package com.bririrex.app.ui.widget.dialog;

import android.content.Context;

/** A waiting dialog under the name that its callers use. */
public class WaitDialog extends WaitingDialog {
    /** tag names the dialog; it shows no message. */
    public WaitDialog(Context context, String tag) {
        super(context, null);
        this.tag = tag;
    }
}
