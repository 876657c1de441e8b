/*
 * MyViewPager that will not start a swipe when the touch lies to the right of a configured left
 * limit, leaving such touches to its children. The limits are set with setLimitAera, and only the
 * left one is read.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bririrex.app.sdk.utils.VLog;

/**
 * 可设置触摸限制区域的ViewPager
 *
 */
public class OnroadViewPager extends MyViewPager {
    private int limitLeft;
    private int limitTop;
    private int limitRight;
    private int limitBottom;
    /**
     * This flag is separate from MyViewPager's private flag, and the parent's flag is still
     * applied through the super calls.
     */
    private boolean scrollEnabled = true;

    
    public OnroadViewPager(Context context) {
        super(context);
    }

    public OnroadViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    
    // 只判断横坐标是否超出左边界
    private boolean isBeyondLimitArea(int x,  int y){
        // With limitLeft 200, x 250 returns true and x 150 returns false. A limit of 0 or less
        // turns the check off.
        if((x > limitLeft) && (limitLeft >  0))
            return true;
        return false;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scrollEnabled) {
            try {
                // The coordinates are relative to this view, as getX reports them.
                if(isBeyondLimitArea((int)event.getX() ,(int)event.getY())){
                    return false;
                }
                return super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException e) {
                VLog.v("OnroadViewPager", e.toString());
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

    public void setLimitAera(int left, int top, int right, int bottom){
        limitLeft = left;
        limitTop = top;
        limitRight = right;
        limitBottom = bottom;
    }
}
