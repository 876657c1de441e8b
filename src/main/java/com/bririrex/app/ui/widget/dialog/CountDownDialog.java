/*
 * Shows a buttonless, non-cancelable message and runs a once-a-second tick on the main thread that
 * reports the remaining seconds to two overridable hooks until it reaches 0 or close() is called.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A message that counts seconds down. Each second (the first at once) calls onCountDown and
 * onTick with the seconds left, down to 0; subclasses update the text or close it.
 */
public class CountDownDialog extends DialogHelper {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int remain;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            int left = remain;
            onCountDown(left);
            onTick(left);
            // running is checked again because a hook may call close(); after reporting 0 no
            // further tick is posted, so startCountDown(3) reports 3, 2, 1, 0 over three seconds.
            if (!running || left <= 0) return;
            remain--;
            handler.postDelayed(this, 1000);
        }
    };

    public CountDownDialog(Context context, String message) {
        super(context, "countdown_dlg");
        buttonBar.setVisibility(View.GONE);
        cancelable = false;
        setMessage(message);
    }

    public void onCountDown(int waitSecond) {
    }

    public void onTick(int remainSeconds) {
    }

    public void startCountDown(int seconds) {
        remain = seconds;
        running = true;
        show();
        // Any pending tick is removed first, so a restart does not run two chains at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void start(int seconds) {
        startCountDown(seconds);
    }

    public void setContent(String text) {
        setMessage(text);
    }

    public void close() {
        running = false;
        handler.removeCallbacks(tick);
        dismiss();
    }
}
