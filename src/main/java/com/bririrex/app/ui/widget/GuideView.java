/*
 * Builder gathers the activity, a layout, an optional anchor with marker id and a dismiss
 * listener, then show puts the layout in a full-screen translucent dialog. Once laid out, the
 * marker is moved to the anchor's screen point, and any dismissal reaches the listener. Builder
 * fields are read when show runs and again in the posted placement.
 */
package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * A first-use guide: a layout over the whole screen whose marker view is moved next to the
 * control it explains; a tap anywhere dismisses it.
 */
public class GuideView {

    public interface OnDismissListener {
        void onDismiss();
    }

    public interface Listener extends OnDismissListener {
    }

    public static class Builder {
        private final Activity activity;
        private final int layoutRes;
        private View anchor;
        private int markerId;
        private OnDismissListener listener;

        public Builder(Activity activity, int layoutRes) {
            this.activity = activity;
            this.layoutRes = layoutRes;
        }

        /** The control to explain; markerId names the view placed beside it, moveId is not used. */
        public Builder anchor(View anchor, int markerId, int moveId) {
            this.anchor = anchor;
            this.markerId = markerId;
            return this;
        }

        /**
         * Same as anchor; only one target is kept, so a later call replaces an earlier one.
         */
        public Builder addTarget(View target, int markerId, int moveId) {
            return anchor(target, markerId, moveId);
        }

        public Builder setOnDismissListener(OnDismissListener l) {
            listener = l;
            return this;
        }

        public Builder setListener(OnDismissListener l) {
            return setOnDismissListener(l);
        }

        public void show() {
            show(0);
        }

        /** topOffset: the status bar's height when the screen shows it. */
        public void show(final int topOffset) {
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            final View content = View.inflate(activity, layoutRes, null);
            // Alpha 0xB0 is 176 of 255, so the screen under the guide shows through about 69%
            // black.
            content.setBackgroundColor(Color.argb(0xB0, 0, 0, 0));
            dialog.setContentView(content);
            Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Full size with top-start gravity puts the content's origin at the window's
                // top-left, which the marker placement below relies on.
                w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                w.setGravity(Gravity.TOP | Gravity.START);
            }
            // Posted so it runs after the content is laid out. For example an anchor at screen y
            // 300 with a topOffset of 72 puts the marker at y 228.
            content.post(new Runnable() {
                @Override
                public void run() {
                    View marker = content.findViewById(markerId);
                    // Without a marker in the layout or an anchor, the guide still shows, with the
                    // marker where the layout puts it.
                    if (marker == null || anchor == null) return;
                    int[] loc = new int[2];
                    anchor.getLocationOnScreen(loc);
                    marker.setX(loc[0]);
                    marker.setY(loc[1] - topOffset);
                }
            });
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Fires for taps and for any other dismissal, such as the back key.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (listener != null) listener.onDismiss();
                }
            });
            dialog.show();
        }
    }
}
