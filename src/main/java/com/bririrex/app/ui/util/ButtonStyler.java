package com.bririrex.app.ui.util;

import android.content.Context;
import android.widget.TextView;

/** A title-bar button shown either as text or as a bare icon. */
public class ButtonStyler {

    public static void applyTextStyle(Context context, TextView button) {
        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    public static void applyIconStyle(Context context, TextView button, int iconRes) {
        button.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
    }
}
