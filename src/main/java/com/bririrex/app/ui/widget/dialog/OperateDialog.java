/*
 * Shows a long file operation's progress in a dialog built on DialogHelper. It inserts a
 * horizontal bar and a progress text into the helper's root and uses the single button as cancel.
 * Callers push progress through setProgress or updateProgress. markFinished, called directly or
 * through setFinishText, fills the bar, swaps in the stored finish message and relabels the
 * button, after which a press only closes the dialog without calling the cancel callback.
 * delayDismiss can then close it 1.5 seconds later.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bririrex.app.sdk.utils.VCallBack;

/** A file operation's progress: a description, a bar with its text, and a cancel button. */
public class OperateDialog extends DialogHelper {
    private final ProgressBar bar;
    private final TextView progressText;
    private VCallBack cancelCallback;
    private boolean finished;
    private String finishMessage;

    public OperateDialog(Context context) {
        super(context, "operate_dlg");
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // The bar goes in at child index 2 of the helper's root and the text at index 3, so the
        // root must already hold at least two children; the pair lands right after them in that
        // order.
        root.addView(bar, 2);
        progressText = new TextView(context);
        root.addView(progressText, 3);
        // The helper's single-button layout is used, labelled cancel until markFinished relabels
        // it.
        isSingleButton = true;
        setButtonText(context.getString(android.R.string.cancel));
        setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once finished, a press only closes the dialog; before that, the cancel callback,
                // if one is set, runs with this dialog before the dismiss.
                if (!finished && cancelCallback != null) cancelCallback.callBack(OperateDialog.this);
                dismiss();
            }
        });
    }

    public void setCancelCallback(VCallBack cb) {
        cancelCallback = cb;
    }

    public void setContent(String text) {
        setMessage(text);
    }

    public void setDescription(String text) {
        setMessage(text);
    }

    public void setMax(int max) {
        bar.setMax(max);
    }

    public void setMaxProgress(int max) {
        setMax(max);
    }

    public void setProgressVisible(boolean visible) {
        bar.setVisibility(visible ? View.VISIBLE : View.GONE);
        progressText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setProgressText(String text) {
        progressText.setText(text);
    }

    public void setProgress(int progress, String text) {
        bar.setProgress(progress);
        progressText.setText(text);
    }

    public void updateProgress(int progress, String text) {
        setProgress(progress, text);
    }

    /**
     * Only stored here; the text appears when markFinished runs.
     */
    public void setFinishMessage(String text) {
        finishMessage = text;
    }

    public void setFinishText(String text) {
        setFinishMessage(text);
        markFinished();
    }

    /** The operation is over: shows the finish text and turns cancel into close. */
    public void markFinished() {
        finished = true;
        // Fills the bar to whatever max setMax last set, regardless of the progress last reported.
        bar.setProgress(bar.getMax());
        if (finishMessage != null) setMessage(finishMessage);
        setButtonText(getContext().getString(android.R.string.ok));
    }

    /** Dismisses after a moment, so the finish text can be read. */
    public void delayDismiss() {
        // The main looper's handler runs the dismiss on the UI thread 1500 ms later, whichever
        // thread calls this.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 1500);
    }
}
