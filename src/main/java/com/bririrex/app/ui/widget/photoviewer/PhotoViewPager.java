package com.bririrex.app.ui.widget.photoviewer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager of zoomable photos: a sideways drag turns the page only when the photo shows its edge
 * on the side the drag pulls from; otherwise the photo pans.
 */
public class PhotoViewPager extends ViewPager {

    public enum TouchArea { NONE, LEFT, RIGHT, BOTH }

    /** Which edges of the current photo are showing at the touch point. Screens name it three ways. */
    public interface TouchInterceptListener {
        default TouchArea hitTestEdges(float x, float y) {
            return hitTestSide(x, y);
        }

        default TouchArea hitTestSide(float x, float y) {
            return hitTestArea(x, y);
        }

        default TouchArea hitTestArea(float x, float y) {
            return TouchArea.NONE;
        }
    }

    private TouchInterceptListener listener;
    private float downX;
    private TouchArea downArea = TouchArea.BOTH;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInterceptTouchListener(TouchInterceptListener l) {
        listener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (listener != null && ev.getPointerCount() == 1) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                downArea = listener.hitTestEdges(ev.getX(), ev.getY());
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = ev.getX() - downX;
                boolean pullFromLeft = dx > 0;
                boolean allowed = downArea == TouchArea.BOTH
                        || (pullFromLeft && downArea == TouchArea.LEFT)
                        || (!pullFromLeft && downArea == TouchArea.RIGHT);
                if (!allowed) return false;
            }
        } else if (ev.getPointerCount() > 1) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // pointer index out of range after a pinch
            return false;
        }
    }
}
