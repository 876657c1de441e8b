/*
 * A ViewPager whose swipe handling can be switched off with userInputEnabled.
 */
package com.drameria.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class ViewPagerX(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    var userInputEnabled = true

    /**
     * When the flag is off, both touch methods return false, so the pager neither intercepts nor
     * consumes touches and swipes cannot change pages.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (!userInputEnabled) {
            false
        } else
            super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (!userInputEnabled) {
            false
        } else
            super.onTouchEvent(ev)
    }
}
