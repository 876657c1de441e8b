/*
 * ViewPager whose swiping can be switched off with setScrollEenable. When it is off, the pager
 * neither intercepts nor consumes touches, and they are left to the views on its pages.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bririrex.app.sdk.utils.VLog;

/**
 * 可禁止滑动的ViewPager
 */
public class MyViewPager extends ViewPager {
    private boolean scrollEnabled = true;
    

	public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scrollEnabled) {
            try {
                return super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException e) {
                VLog.v("MyViewPager", e.toString());
                return false;
            }
        }else
            return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(scrollEnabled)
            return super.onTouchEvent(event);
        else
            return false;
    }
    
    /**
     * Takes effect on the next touch event and does not change the current page.
     */
    public void setScrollEenable(boolean scrollEnabled){
    	this.scrollEnabled = scrollEnabled;
    }
}
