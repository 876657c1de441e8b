/*
 * Draws a ring in strokeColor with an arc in strokeProgressColor over it, starting at the top and
 * sweeping clockwise through progress/max of 360 degrees. Stroke width and both colors come from
 * XML attributes. Setting progress or max recomputes sweepAngle and redraws.
 */
package com.drameria.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class CircleProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint()
    private var sweepAngle = 0f

    private var strokeWidth = 0f
    private var strokeColor = 0
    private var strokeProgressColor = 0
    private var halfStrokeWidth = 0f

    //进度
    var progress: Int = 0
        set(value) {
            // Values above max are ignored, so the arc never exceeds a full circle through this
            // setter.
            if (value <= max) {
                field = value
                // Progress 25 with max 100 gives a 90-degree sweep.
                sweepAngle = value.toFloat() / max * 360
                invalidate()
            }
        }

    //总进度
    var max: Int = 0
        set(value) {
            field = value
            // Rescales the existing progress to the new max; progress is not clamped to it.
            sweepAngle = progress.toFloat() / value * 360
            invalidate()
        }

    init {
        paint.isAntiAlias = true
        val a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView, defStyleAttr, 0)
        strokeWidth = a.getDimension(R.styleable.CircleProgressView_strokeWidth, strokeWidth)
        strokeColor = a.getColor(R.styleable.CircleProgressView_strokeColor, strokeColor)
        strokeProgressColor = a.getColor(R.styleable.CircleProgressView_strokeProgressColor, strokeProgressColor)
        a.recycle()
        halfStrokeWidth = strokeWidth / 2
        //圆形描边
        paint.strokeWidth = strokeWidth
        paint.style = Paint.Style.STROKE
        // Assigning through the setter also initialises sweepAngle, so with progress 0 the arc
        // starts empty.
        max = 100
    }

    //绘制进度
    private fun drawProgress(canvas: Canvas) {
        // The centre is taken from width alone. The radius is inset by half the stroke so the ring
        // stays inside the bounds.
        val radius = width / 2f
        paint.color = strokeColor
        canvas.drawCircle(radius, radius, radius - halfStrokeWidth, paint)
        paint.color = strokeProgressColor
        // -90f puts the start at the top, and false draws the arc without lines to the centre.
        canvas.drawArc(
            halfStrokeWidth,
            halfStrokeWidth,
            width - halfStrokeWidth,
            height - halfStrokeWidth,
            -90f,
            sweepAngle,
            false,
            paint
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawProgress(canvas)
    }
}
