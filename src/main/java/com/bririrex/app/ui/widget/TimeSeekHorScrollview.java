/*
 * HorizontalScrollView that refuses to intercept touch events while more than one finger is down,
 * so a child can receive multi-finger gestures such as a pinch; with one finger it scrolls and
 * intercepts as the base class does.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class TimeSeekHorScrollview extends HorizontalScrollView {
    public TimeSeekHorScrollview(Context context) {
        super(context);
    }

    public TimeSeekHorScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeSeekHorScrollview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The base method runs even when its result is dropped, so the scroll view's own gesture
        // tracking still sees every event.
        boolean ret = super.onInterceptTouchEvent(ev);
        // 多指操作时不拦截，交给子控件处理缩放
        if(ev.getPointerCount() > 1)
            return false;
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }
}
