/*
 * A flat progress bar drawn after the normal view drawing. It draws a full-size rounded track in
 * color, then a rounded bar from the left edge that is percent of the view width. Setting a color,
 * the corner radius or the progress redraws it.
 */
package com.drameria.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class SimpleHorizontalProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {
    private val paint = Paint()
    var color = 0xffffffff.toInt()
        set(value) {
            field = value
            invalidate()
        }

    var colorProgress = 0xff000000.toInt()
        set(value) {
            field = value
            invalidate()
        }

    private var disabledColor = 0xff888888.toInt()

    var max = 100
    var progress = 0
        set(value) {
            // Values above max are ignored and leave progress and percent unchanged. For example,
            // with max 100, progress 40 gives percent 0.4, and 120 does nothing.
            if (value <= max) {
                field = value
                percent = value.toFloat() / max
                invalidate()
            }
        }
    /**
     * Only the progress setter recalculates this, so assigning max alone leaves it as it was.
     */
    var percent = 0f
        private set
    var cornerRadius = 0f
        set(value){
            field = value
            invalidate()
        }

    init {
        paint.isAntiAlias = true
        context.theme.obtainStyledAttributes(attrs, R.styleable.SimpleHorizontalProgress, defStyle, 0).apply {
            color = getColor(R.styleable.SimpleHorizontalProgress_android_color, color)
            colorProgress = getColor(R.styleable.SimpleHorizontalProgress_colorProgress, colorProgress)
            // max is read before progress, so the progress setter checks against the XML max
            // rather than the default 100.
            max = getInteger(R.styleable.SimpleHorizontalProgress_android_max, max)
            progress = getInteger(R.styleable.SimpleHorizontalProgress_android_progress, progress)
            cornerRadius = getDimension(R.styleable.SimpleHorizontalProgress_cornerRadius, cornerRadius)
            recycle()
        }
    }

    fun drawProgress(canvas: Canvas) {
        paint.color = color
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), cornerRadius, cornerRadius, paint)
        // A disabled view draws the bar in disabledColor instead of colorProgress.
        paint.color = if (isEnabled) colorProgress else disabledColor
        canvas.drawRoundRect(0f, 0f, percent * width, height.toFloat(), cornerRadius, cornerRadius, paint)
    }

    fun setColors(color: Int, colorProgress: Int) {
        this.color = color
        this.colorProgress = colorProgress
        invalidate()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        drawProgress(canvas)
    }
}
