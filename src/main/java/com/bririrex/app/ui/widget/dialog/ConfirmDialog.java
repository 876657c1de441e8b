package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.View;

import com.bririrex.app.sdk.callback.ResultCallback;

/**
 * A message with a cancel (left) and a confirm (right) button. The callers name the two
 * listeners in several ways; each setter sets the one listener of its button.
 */
public class ConfirmDialog extends DialogHelper {

    public interface OnCancelListener {
        void onCancel();
    }

    private OnCancelListener cancelListener;

    public ConfirmDialog(Context context) {
        super(context, "confirm_dlg");
    }

    /** buttons: 1 for a single confirm button, 2 for cancel and confirm. */
    public ConfirmDialog(Context context, String message, int buttons) {
        this(context);
        setMessage(message);
        isSingleButton = buttons == 1;
    }

    @Override
    protected void onCancelClick() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        } else {
            dismiss();
        }
    }

    public void setConfirmText(String text) {
        setRightBtnText(text);
    }

    public void setCancelText(String text) {
        setLeftBtnText(text);
    }

    public void setOnConfirmListener(View.OnClickListener l) {
        setRightBtnListener(l);
    }

    public void setConfirmListener(View.OnClickListener l) {
        setRightBtnListener(l);
    }

    public void setConfirmClick(View.OnClickListener l) {
        setRightBtnListener(l);
    }

    public void setCancelListener(View.OnClickListener l) {
        setLeftBtnListener(l);
    }

    public void setOnCancelCallback(ResultCallback cb) {
        leftListener = null;
        leftCallback = cb;
    }

    public void setOnCancelListener(ResultCallback cb) {
        setOnCancelCallback(cb);
    }

    public void setOnCancelListener(OnCancelListener l) {
        leftListener = null;
        leftCallback = null;
        cancelListener = l;
    }
}
