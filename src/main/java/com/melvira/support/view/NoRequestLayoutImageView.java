/*
 * An ImageView whose requestLayout does nothing, so changes that would call it, such as a new
 * image, start no measure and layout pass from this view, which keeps its last measured size.
 */
package com.melvira.support.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NoRequestLayoutImageView extends ImageView {

    public NoRequestLayoutImageView(Context context) {
        super(context);
    }

    public NoRequestLayoutImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoRequestLayoutImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void requestLayout() {
        // Do nothing.
    }
}
