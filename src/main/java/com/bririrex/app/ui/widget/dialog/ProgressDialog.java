/*
 * Adds two static factories to a WaitingDialog subclass; both build the same dialog with the given
 * message, and the class adds no behaviour of its own.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;

/** A waiting dialog that its callers show for a time. */
public class ProgressDialog extends WaitingDialog {
    public ProgressDialog(Context context, String message) {
        super(context, message);
    }

    public static ProgressDialog create(Context context, String message) {
        return new ProgressDialog(context, message);
    }

    public static ProgressDialog createWithMessage(Context context, String message) {
        return new ProgressDialog(context, message);
    }
}
