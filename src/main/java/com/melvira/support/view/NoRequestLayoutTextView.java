/*
 * A TextView whose requestLayout does nothing, so text or style changes that would call it start
 * no measure and layout pass from this view, which keeps the size it was last measured at.
 */
package com.melvira.support.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class NoRequestLayoutTextView extends TextView {

    public NoRequestLayoutTextView(Context context) {
        super(context);
    }

    public NoRequestLayoutTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoRequestLayoutTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void requestLayout() {
        // Do nothing.
    }
}
