/*
 * Draws a blinking dot in a text view's left padding. A runnable posted on the view calls
 * toggleProgress every 500 ms, and onDraw turns progress into an alpha of 255 or 0. Visibility
 * changes start and stop the loop, and redraws are dropped while the window lacks focus.
 */
package com.drameria.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import util.ViewUtils
import kotlin.math.roundToInt

class RecStatusTextView : AppCompatTextView {
    private val paint: Paint
    private var circleColor: Int = Color.RED
    private var progress = 0.0f
    private val pulseRunnable: Runnable
    private val radius: Float
    private val maxAlpha = 255.0f
    private val duration = 500L
    /**
     * Set by start and stop and flipped on every tick, so it also holds the current blink phase.
     */
    private var running = false

    fun getCurrentColor(): Int = circleColor

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    override fun invalidate() {
        if (hasWindowFocus()) {
            super.invalidate()
        }
    }

    fun startAnimation() {
        running = true
        // Removing first keeps repeated starts from queuing a second loop that would blink twice
        // as fast.
        removeCallbacks(pulseRunnable)
        postDelayed(pulseRunnable, 0L)
    }

    fun stopAnimation() {
        running = false
        removeCallbacks(pulseRunnable)
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        try {
            // Centres the dot vertically: a height of 60 px and an 8 dp dot of 24 px give top 18
            // and bottom 42.
            val padding = (height - radius) / 2
            paint.alpha = (maxAlpha - progress * maxAlpha).toInt()
            canvas.drawOval(RectF(0.0f, padding, radius, padding + radius), paint)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        try {
            // visibility belongs to changedView, which may be an ancestor, so hiding a parent
            // stops the loop and showing it restarts it.
            if (visibility == View.VISIBLE) {
                startAnimation()
            } else {
                stopAnimation()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            invalidate()
        }
    }

    // Blinks the dot: the flag flips on every tick and the dot is drawn fully shown or hidden.
    fun toggleProgress() {
        running = !running
        progress = if (running) 1.0f else 0.0f
        invalidate()
    }

    fun setCircleColor(color: Int) {
        paint.color = color
        circleColor = color
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        paint = Paint().apply {
            color = Color.RED
            isAntiAlias = true
        }
        radius = ViewUtils.dpToPx(this, 8.0f)
        // Left padding becomes twice the dot size, 48 px for a 24 px dot, so text starts after the
        // dot; any left padding from XML is replaced.
        setPadding((radius * 2).roundToInt(), getPaddingTop(), getPaddingRight(), getPaddingBottom())
        if (getVisibility() == View.VISIBLE) {
            startAnimation()
        }
        pulseRunnable = object : Runnable {
            override fun run() {
                try {
                    toggleProgress()
                    postDelayed(this, duration)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Left true so the first tick flips it to false, giving progress 0 and a visible dot.
        running = true
    }
}
