/*
 * A SeekBar turned upright, with the maximum at the top. Measure, size and draw calls pass swapped
 * width and height to the horizontal superclass, and onDraw rotates the canvas to match.
 * onTouchEvent maps the touch's height in the view to progress itself.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public int getMaximum() {
        return this.getMax();
    }

    public void setMaximum(int maximum) {
        this.setMax(maximum);
    }


    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes height as width, so the superclass lays the track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    protected void onDraw(Canvas c)
    {
        // Rotating by -90 then shifting by -height places the horizontal bar upright, with
        // progress growing upward.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        // Applies the swapped size again before every draw.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        super.onDraw(c);
    }

    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_MOVE:
            // With max 100 and height 400, a touch at y=100 gives 100 - 25 = 75, and y=0 gives the
            // maximum.
            this.setProgress(this.getMax()
                    - (int) (this.getMax() * event.getY() / this.getHeight()));
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            break;
        }
        // Returns true for every event while enabled, even actions it does not handle.
        return true;
    }

    public void setProgress(int progress) {
        int invertedProgress = this.getMax()- progress;
        // Subtracting invertedProgress from the maximum gives back progress, so the superclass
        // receives the value unchanged.
        super.setProgress(this.getMax() - invertedProgress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        invalidate();
    }

}
