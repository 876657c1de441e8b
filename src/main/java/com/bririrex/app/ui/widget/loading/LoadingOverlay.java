/*
 * A FrameLayout that adds a default, wrap-content ProgressBar centred over whatever else it holds;
 * show and hide switch the whole layout between visible and gone.
 */
package com.bririrex.app.ui.widget.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** A spinner over the content while it loads. */
public class LoadingOverlay extends FrameLayout {
    public LoadingOverlay(Context context) {
        this(context, null);
    }

    public LoadingOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so the hidden overlay takes no space in its parent.
        setVisibility(GONE);
    }
}
