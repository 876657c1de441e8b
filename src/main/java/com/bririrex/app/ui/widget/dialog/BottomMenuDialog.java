/*
 * Wraps a menu view in a full-width popup and shows it at the bottom-left of the activity's
 * window, lifted by a navigation bar height the caller sets beforehand.
 */
package com.bririrex.app.ui.widget.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/** Shows a screen's menu view at the bottom edge, above the navigation bar. */
public class BottomMenuDialog {
    private final Activity activity;
    private final PopupWindow popup;
    private int navigationBarHeight;

    public BottomMenuDialog(Activity activity, View menuView) {
        this.activity = activity;
        // A view can have only one parent, so it is detached from any current one before the frame
        // adopts it.
        if (menuView.getParent() instanceof ViewGroup) ((ViewGroup) menuView.getParent()).removeView(menuView);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(menuView);
        popup = new PopupWindow(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setNavigationBarHeight(int height) {
        navigationBarHeight = height;
    }

    public void showMenu() {
        // Showing twice, or over a finishing activity, is skipped.
        if (popup.isShowing() || activity.isFinishing()) return;
        View anchor = activity.getWindow().getDecorView();
        // With bottom gravity the y offset raises the popup that many pixels from the window's
        // bottom; it is 0 until setNavigationBarHeight is called.
        popup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.START, 0, navigationBarHeight);
    }

    public void showAtBottom() {
        showMenu();
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        if (popup.isShowing()) popup.dismiss();
    }
}
