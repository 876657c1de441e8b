/*
 * Shows a short tip: an icon inserted above the helper's content, centred horizontally, with the
 * button bar hidden. showTip shows it and schedules one shared close task on the main looper that
 * dismisses it after the given seconds.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

/** A short tip with an icon that closes itself after some seconds. */
public class TipDialog extends DialogHelper {
    private final ImageView iconView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable close = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public TipDialog(Context context) {
        super(context, "tip_dlg");
        iconView = new ImageView(context);
        root.addView(iconView, 0);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        buttonBar.setVisibility(View.GONE);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setText(String text) {
        setMessage(text);
    }

    public void showTip(int seconds) {
        show();
        // Removing the pending close first means a second showTip restarts the countdown, so an
        // earlier, shorter one cannot close the dialog.
        handler.removeCallbacks(close);
        // seconds is widened to long before multiplying, so 3 gives 3000 ms; zero or a negative
        // value closes the tip on the next turn of the main loop.
        handler.postDelayed(close, seconds * 1000L);
    }

    /** Shown over the screen's middle for the given seconds. */
    public void showAt(int seconds) {
        showTip(seconds);
    }
}
