/*
 * Static helpers that build dialogs without showing them; createConfirm does the same as
 * createConfirmDialog.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;

public class DialogFactory {

    public static ConfirmDialog createConfirmDialog(Context context, String message) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setMessage(message);
        return dialog;
    }

    public static ConfirmDialog createConfirm(Context context, String message) {
        return createConfirmDialog(context, message);
    }

    /**
     * The text fills the input field, not the message.
     */
    public static InputDialog createInputDialog(Context context, String text) {
        return new InputDialog(context, text);
    }
}
