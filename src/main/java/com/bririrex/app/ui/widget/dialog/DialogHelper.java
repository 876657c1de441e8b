/*
 * Builds a plain dialog in code from a vertical layout of title, message and a left/right button
 * bar, and applies its public flags each time show() runs. Every successful show adds the dialog
 * to one static list and every dismiss removes it, so the static methods can close the latest one,
 * all of them, those of an activity or the waiting ones. Subclasses insert views into root and
 * override onCancelClick or set the button listeners.
 */
package com.bririrex.app.ui.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririrex.app.sdk.callback.ResultCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The module's dialog base: a title, a message and one or two buttons, built in code. Every shown
 * dialog is tracked, so a screen (or everything) can dismiss its own on exit.
 */
public class DialogHelper extends Dialog {
    /**
     * Two enums with the same constants; setViewType and setButtonType act the same, so either can
     * be used.
     */
    public enum ViewType { ONE_BUTTON_VIEW, TWO_BUTTON_VIEW }
    public enum ButtonType { ONE_BUTTON_VIEW, TWO_BUTTON_VIEW }

    /**
     * Shared by all instances and guarded by synchronizing on itself; holds the dialogs whose show
     * succeeded and that have not been dismissed through this class.
     */
    private static final List<DialogHelper> shown = new ArrayList<>();

    public String tag;
    /**
     * These flags take effect only in show(), so changing them while the dialog is visible waits
     * for the next show.
     */
    public boolean cancelable = true;
    public boolean outsideCancelable = false;
    public boolean cancelOnTouchOutside = false;
    public boolean isCancelOutside = false;
    public boolean autoDismiss = false;
    public boolean isSingleButton = false;
    public boolean needCancelBtn = true;
    public boolean highlightConfirm = false;
    public boolean warnStyle = false;

    protected final LinearLayout root;
    protected final TextView titleView;
    protected final TextView messageView;
    protected final LinearLayout buttonBar;
    protected final Button leftButton;
    protected final Button rightButton;
    /**
     * For each button a View listener wins over a ResultCallback, and with neither the default
     * runs: onCancelClick on the left, dismiss on the right.
     */
    protected View.OnClickListener leftListener;
    protected View.OnClickListener rightListener;
    protected ResultCallback leftCallback;
    protected ResultCallback rightCallback;

    public DialogHelper(Context context) {
        this(context, null);
    }

    public DialogHelper(Context context, String tag) {
        super(context);
        this.tag = tag;
        // Must come before setContentView, as Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        root.setBackgroundColor(Color.WHITE);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTextColor(Color.BLACK);
        titleView.setVisibility(View.GONE);
        root.addView(titleView);
        messageView = new TextView(context);
        messageView.setTextSize(16);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setPadding(0, pad / 2, 0, pad);
        root.addView(messageView);
        buttonBar = new LinearLayout(context);
        buttonBar.setGravity(Gravity.END);
        leftButton = new Button(context);
        leftButton.setText(android.R.string.cancel);
        rightButton = new Button(context);
        rightButton.setText(android.R.string.ok);
        buttonBar.addView(leftButton);
        buttonBar.addView(rightButton);
        root.addView(buttonBar);
        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftListener != null) {
                    leftListener.onClick(v);
                } else if (leftCallback != null) {
                    leftCallback.onResult(DialogHelper.this);
                } else {
                    onCancelClick();
                }
                // autoDismiss closes the dialog after whichever handler ran, even one that already
                // dismissed it.
                if (autoDismiss) dismiss();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightListener != null) {
                    rightListener.onClick(v);
                } else if (rightCallback != null) {
                    rightCallback.onResult(DialogHelper.this);
                } else {
                    dismiss();
                }
                if (autoDismiss) dismiss();
            }
        });
    }

    /** Left button pressed with no listener set. */
    protected void onCancelClick() {
        dismiss();
    }

    public void setTitleText(String title) {
        titleView.setText(title);
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
    }

    public void setMessage(CharSequence msg) {
        messageView.setText(msg);
    }

    public void setViewType(ViewType type, boolean highlight) {
        isSingleButton = type == ViewType.ONE_BUTTON_VIEW;
        highlightConfirm = highlight;
    }

    public void setButtonType(ButtonType type, boolean highlight) {
        isSingleButton = type == ButtonType.ONE_BUTTON_VIEW;
        highlightConfirm = highlight;
    }

    /** The single button of a ONE_BUTTON_VIEW dialog. */
    public void setButtonText(String text) {
        rightButton.setText(text);
    }

    public void setButtonListener(View.OnClickListener l) {
        rightListener = l;
    }

    public void setLeftBtnText(String text) {
        leftButton.setText(text);
    }

    public void setRightBtnText(String text) {
        rightButton.setText(text);
    }

    public void setLeftBtnListener(View.OnClickListener l) {
        leftListener = l;
    }

    public void setRightBtnListener(View.OnClickListener l) {
        rightListener = l;
    }

    public void setRightBtnCallback(ResultCallback cb) {
        rightCallback = cb;
    }

    public void setCancelEnable(boolean enable) {
        cancelable = enable;
    }

    @Override
    public void show() {
        // The left button shows only when the dialog has two buttons and needCancelBtn is true.
        leftButton.setVisibility(isSingleButton || !needCancelBtn ? View.GONE : View.VISIBLE);
        // warnStyle wins over highlightConfirm: red, else the blue accent, else black.
        int accent = warnStyle ? Color.RED : (highlightConfirm ? Color.rgb(0x00, 0x7b, 0xcd) : Color.BLACK);
        rightButton.setTextColor(accent);
        setCancelable(cancelable);
        // Any one of the three outside-touch flags turns cancel on outside touch on.
        setCanceledOnTouchOutside(outsideCancelable || cancelOnTouchOutside || isCancelOutside);
        // Dialog.show throws when the owner window is no longer valid; the dialog is then not
        // recorded as shown.
        try {
            super.show();
        } catch (RuntimeException e) {
            // the owner window is gone
            return;
        }
        synchronized (shown) {
            // Showing an already tracked dialog again neither adds a second entry nor moves it to
            // the end.
            if (!shown.contains(this)) shown.add(this);
        }
    }

    @Override
    public void dismiss() {
        synchronized (shown) {
            // Removed before super.dismiss so the list is cleaned even if the window dismissal
            // throws.
            shown.remove(this);
        }
        try {
            super.dismiss();
        } catch (RuntimeException e) {
            // the owner window is gone
        }
    }

    private static List<DialogHelper> snapshot() {
        synchronized (shown) {
            // A copy is returned so callers can dismiss dialogs, which removes them from shown,
            // while looping, and without holding the lock during dismiss.
            return new ArrayList<>(shown);
        }
    }

    /** Dismisses the dialog shown last. */
    public static void dismissCurrent() {
        List<DialogHelper> all = snapshot();
        // The last entry is the open dialog whose first tracked show came most recently.
        if (!all.isEmpty()) all.get(all.size() - 1).dismiss();
    }

    public static void dismissAll() {
        for (DialogHelper d : snapshot()) d.dismiss();
    }

    /** Dismisses the dialogs owned by the given activity. */
    public static void dismissAll(Activity activity) {
        for (DialogHelper d : snapshot()) {
            // getContext() is the theme wrapper Dialog puts around the context the dialog was made with
            Context c = d.getContext();
            while (c != activity && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (d.getOwnerActivity() == activity || c == activity) d.dismiss();
        }
    }

    /** Dismisses the waiting dialogs. */
    public static void dismissWaiting() {
        for (DialogHelper d : snapshot()) {
            // Only instances of WaitingDialog or its subclasses are closed.
            if (d instanceof WaitingDialog) d.dismiss();
        }
    }

    public static void dismissWaitDialog() {
        dismissWaiting();
    }
}
