/*
 * Drops a touch-down that lands close in place and time to the previous one, so a quick second tap
 * cannot start a repeat click on an overlapping view. dispatchTouchEvent keeps the position and
 * time of each ACTION_DOWN in two fields and compares the next down against them. Every other
 * action passes straight through.
 */
package com.renvofen.shhcdvcam.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import com.drameria.common.base.BaseSupportActivity
import com.drameria.common.viewmodel.BaseViewModel
import kotlin.math.abs

@SuppressLint("Registered")
open class BaseKtActivity<VM : BaseViewModel> : BaseSupportActivity<BaseViewModel>() {

    /**
     * 上次更新点击时间用于解决判断快速点击
     */
    private var lastClickTime: Long = 0

    private val lastTouchPos: FloatArray = FloatArray(2)

    /**
     * 解决快速点击第二个View时的重叠触发重复点击事件
     * @param ev MotionEvent
     * @return Boolean
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val isFastClick = when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // Both axes must be within 100 px and the gap within 300 ms. A down at (50, 60)
                // 200 ms after one at (120, 10) differs by 70 and 50, so it is swallowed. The
                // first touch never is, because lastClickTime starts at 0.
                val isFC = abs(ev.x - lastTouchPos[0]) <= 100
                        && abs(ev.y - lastTouchPos[1]) <= 100
                        && System.currentTimeMillis() - lastClickTime <= 300
                if (isFC) Log.i("123->", "======dispatchTouchEvent(fast click)")
                // Stored even for a swallowed down, so a rapid run of nearby taps keeps being
                // dropped.
                lastTouchPos[0] = ev.x
                lastTouchPos[1] = ev.y
                lastClickTime = System.currentTimeMillis()
                isFC
            }

            else -> false
        }
        // Short-circuits, so a fast click never reaches super and reports false.
        return !isFastClick && super.dispatchTouchEvent(ev)
    }

    override fun initData(savedInstanceState: Bundle?) {

    }

    override fun getLayoutId(): Int {
        return -1
    }
}
