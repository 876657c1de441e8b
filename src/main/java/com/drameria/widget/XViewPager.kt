/*
 * A ViewPager whose swiping can be turned off by setting scrollEnable to false.
 */
package com.drameria.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * 可手动关闭滑动的ViewPager
 *
 */
class XViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    var scrollEnable = true

    /**
     * With scrollEnable false, both touch methods return false, so the pager takes no touches from
     * children and handles no drags itself. Page changes made in code are not blocked.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (!scrollEnable) {
            false
        } else super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (!scrollEnable) {
            false
        } else super.onTouchEvent(ev)
    }

}
