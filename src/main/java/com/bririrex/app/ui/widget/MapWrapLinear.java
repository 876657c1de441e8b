/*
 * Gives a LinearLayout the same touch handling as MapWrapFrame. A gesture inside this layout keeps
 * the parent set through setParentView from intercepting it until the finger lifts.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bririrex.app.ui.util.TouchUtils;

/**
 * 包括mapview的linearlayout，用于实现支持自定义的mapview内侧滑事件处理
 *
 */
public class MapWrapLinear extends LinearLayout {

    private ViewGroup parentView;
    private boolean touchEnabled = true;

    public MapWrapLinear(Context context) {
        super(context);
    }

    public MapWrapLinear(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapLinear(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // TouchUtils.isTouchInView decides whether the event counts. Touches outside the layout
        // leave the parent's current interception state as it is.
        if (TouchUtils.isTouchInView(this, event)) {
            if (parentView != null) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // requestDisallowInterceptTouchEvent also passes up to the parent's own
                    // ancestors, so releasing it on ACTION_UP lets all of them intercept again.
                    parentView.requestDisallowInterceptTouchEvent(false);
                    touchEnabled = true;
                } else {
                    parentView.requestDisallowInterceptTouchEvent(true);
                    touchEnabled = false;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    public void setParentView(ViewGroup parentView) {
        this.parentView = parentView;
    }

}
