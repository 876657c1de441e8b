/*
 * A horizontal tab container that adds nothing beyond LinearLayout; its three constructors pass
 * their arguments straight to the matching superclass constructors, so it can be used from code or
 * XML.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class HorTabLinearLayout extends LinearLayout{
    public HorTabLinearLayout(Context context) {
        super(context);
    }

    public HorTabLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorTabLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
