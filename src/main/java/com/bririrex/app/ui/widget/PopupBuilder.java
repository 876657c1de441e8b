package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/** Builds the small popups that point at a view. */
public class PopupBuilder {
    /** Above the anchor, shown at once. */
    public static final int ABOVE = 0;
    /** Below the anchor, shown at once. */
    public static final int BELOW = 1;
    /** Made but not shown: the caller places it (update/showAtLocation). */
    public static final int DEFERRED = 2;

    private PopupWindow create(Context context, View content) {
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        return popup;
    }

    /** Shows content at the given screen location over the anchor's window. */
    public PopupWindow showAt(Activity activity, View anchor, View content, int[] location) {
        PopupWindow popup = create(activity, content);
        if (!activity.isFinishing() && anchor.getWindowToken() != null) {
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1]);
        }
        return popup;
    }

    public PopupWindow showPopup(Context context, View anchor, View content, int mode) {
        PopupWindow popup = create(context, content);
        if (mode == DEFERRED || anchor.getWindowToken() == null) return popup;
        if (mode == BELOW) {
            popup.showAsDropDown(anchor);
        } else {
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            popup.showAsDropDown(anchor, 0, -anchor.getHeight() - content.getMeasuredHeight());
        }
        return popup;
    }
}
