/*
 * Shows an indeterminate bar over a message, with no buttons and not cancelable by default. A
 * static field remembers the last shown instance so dismissCurrent can close it from anywhere;
 * show sets that field and dismiss clears it only if it still points here. The timed variants show
 * the dialog and post one shared timeout task that dismisses it, and dismiss removes that task.
 * When cancelling is enabled, Back or onSwipe goes through cancel, which the listener turns into
 * the canceled flag and a call to the cancel callback.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.bririrex.app.sdk.callback.ResultCallback;

/**
 * A progress indicator with a message. With a timeout it dismisses itself; a user cancel (Back) marks it
 * canceled and calls the cancel callback.
 */
public class WaitingDialog extends DialogHelper {
    /**
     * Holds only the most recently shown dialog; one shown earlier and still open can no longer be
     * reached through it.
     */
    private static WaitingDialog current;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ProgressBar progressBar;
    private boolean canceled = false;
    private ResultCallback cancelCallback;
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public WaitingDialog(Context context, String message) {
        super(context, "waiting_dlg");
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        root.addView(progressBar, 0);
        buttonBar.setVisibility(View.GONE);
        setMessage(message);
        // Not cancelable until setCancelEnabled(true); onSwipe reads this same field.
        cancelable = false;
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                canceled = true;
                if (cancelCallback != null) cancelCallback.onResult(WaitingDialog.this);
            }
        });
    }

    public static WaitingDialog create(Context context, String message) {
        return new WaitingDialog(context, message);
    }

    public static WaitingDialog build(Context context, String message) {
        return create(context, message);
    }

    /** Dismisses the waiting dialog shown last. */
    public static void dismissCurrent() {
        WaitingDialog d = current;
        if (d != null) d.dismiss();
    }

    @Override
    public void show() {
        // Each show clears the flag, so isCanceled reports only a cancel since the latest show.
        canceled = false;
        current = this;
        super.show();
    }

    /** Shows the dialog and dismisses it after the given seconds. */
    public void showWithTimeout(int seconds) {
        show();
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, seconds * 1000L);
    }

    public void showFor(long millis) {
        show();
        dismissAfter(millis);
    }

    public void show(int seconds) {
        showWithTimeout(seconds);
    }

    /**
     * Shows the dialog if it isn't showing, then replaces any pending timeout, so the last call
     * sets the deadline.
     */
    public void dismissAfter(long millis) {
        if (!isShowing()) show();
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, millis);
    }

    public void setTimeout(int seconds) {
        showWithTimeout(seconds);
    }

    public void setTimeoutSeconds(int seconds) {
        showWithTimeout(seconds);
    }

    public void setCancelEnabled(boolean enable) {
        cancelable = enable;
        setCancelable(enable);
    }

    public void setAllowCancel(boolean allow) {
        setCancelEnabled(allow);
    }

    public void setCancelCallback(ResultCallback cb) {
        cancelCallback = cb;
    }

    public void setResultCallback(ResultCallback cb) {
        cancelCallback = cb;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isCancel() {
        return canceled;
    }

    /** A swipe away from the screen counts as a cancel when cancelling is allowed. */
    public void onSwipe() {
        if (cancelable && isShowing()) cancel();
    }

    public void updateMessage(String message) {
        setMessage(message);
    }

    public void setTipText(String message) {
        setMessage(message);
    }

    public void updateProgress(int progress) {
        // Leaving indeterminate mode makes the bar show progress against its max, which this class
        // leaves at the ProgressBar default of 100.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress);
    }

    @Override
    public void dismiss() {
        // Removing the timeout here stops a task left over from an earlier showWithTimeout from
        // closing the dialog after it is shown again.
        handler.removeCallbacks(timeoutTask);
        // The static reference is cleared only if it still names this dialog, so dismissing an
        // older one leaves the latest one reachable.
        if (current == this) current = null;
        super.dismiss();
    }
}
