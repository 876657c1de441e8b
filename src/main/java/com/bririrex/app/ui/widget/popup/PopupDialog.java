/*
 * Wraps a caller's view in a title-less dialog that closes on an outside touch; showDialog makes
 * the window transparent, pins it to the bottom and makes it full width, and full height only
 * after setFullScreen(true).
 */
package com.bririrex.app.ui.widget.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/** A dialog showing a given view at the bottom of the screen, or over all of it. */
public class PopupDialog extends Dialog {
    private boolean fullScreen;

    public PopupDialog(Context context, View content) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A view may have only one parent, so it is detached from its current one before
        // setContentView adds it.
        if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
        setContentView(content);
        setCanceledOnTouchOutside(true);
    }

    public void setFullScreen(boolean full) {
        fullScreen = full;
    }

    public void showDialog() {
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // These window settings apply only here, so setFullScreen must come before showDialog.
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    fullScreen ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT);
        }
        show();
    }
}
