/*
 * Takes whatever size the parent's specs give instead of VideoView's aspect-based measuring:
 * getDefaultSize returns the spec size for EXACTLY and AT_MOST, and 0 for UNSPECIFIED.
 */
package com.drameria.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

class CustomVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    VideoView(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = getDefaultSize(0, widthMeasureSpec) // 获取宽度值
        val height = getDefaultSize(0, heightMeasureSpec) // 获取高度值
        setMeasuredDimension(width, height)
    }
}
