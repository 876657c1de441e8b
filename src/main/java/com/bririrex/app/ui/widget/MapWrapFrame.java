/*
 * Frame layout that stops a registered parent from intercepting a gesture while the touch falls
 * inside it, so the wrapped content can handle horizontal drags itself.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bririrex.app.ui.util.TouchUtils;

/**
 * 包括mapview的framelayout，用于实现支持自定义的mapview内侧滑事件处理
 *
 */
public class MapWrapFrame extends FrameLayout {
    
private ViewGroup parentView;
private boolean touchEnabled = true;
    
    public MapWrapFrame(Context context) {
        super(context);
    }

    public MapWrapFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
    	// Nothing happens until setParentView supplies a parent. ACTION_UP lifts the block, and
    	// every other action inside the frame renews it.
    	if (TouchUtils.isTouchInView(this, event)) {
    		if (parentView != null) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					parentView.requestDisallowInterceptTouchEvent(false);
					touchEnabled = true;
				} else {
					parentView.requestDisallowInterceptTouchEvent(true);
					touchEnabled = false;
				}
            }
		}
		// The frame's own interception is unchanged, so events still reach its children.
		return super.onInterceptTouchEvent(event);
	}
    
    public void setParentView(ViewGroup parentView) {
		this.parentView = parentView;
	}
}
