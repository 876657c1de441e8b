package com.bririrex.app.ui.widget;

import android.graphics.drawable.Drawable;

/** A pager adapter whose tabs show icons, one for the normal and one for the selected state. */
public interface TabIconProvider {
    Drawable getTabIcon(int position);

    Drawable getSelectedTabIcon(int position);
}
