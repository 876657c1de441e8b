/*
 * Draws a horizontally scrolling ruler for one day that keeps currentTime, in seconds since
 * midnight, under a red centre line, with hour ticks and green bars for the given recorded spans.
 * A drag moves currentTime freely, even past either end of the day. Lifting the finger then either
 * pins it to 0 or 86400 and calls the previous-day or next-day callbacks, or reports the chosen
 * time. Each event goes out under every name the listener interface has for it.
 */
package com.drameria.widget.rule

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A 24-hour ruler of one day: the current time (seconds since midnight) sits under the centre
 * line, the recorded parts of the day are drawn as bars. Dragging it picks another time; dragging
 * past midnight at either end asks for the previous or next day.
 */
class TimeRuleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** One recorded span of the day, in seconds since midnight. */
    class TimePart {
        var start = 0
        var end = 0
        var startTime: Int
            get() = start
            set(value) { start = value }
        var endTime: Int
            get() = end
            set(value) { end = value }

        override fun toString(): String = "TimePart(start=$start, end=$end)"
    }

    /** The callers name the same three events in several ways; each overrides the names it uses. */
    interface OnTimeChangedListener {
        fun onTimeSelected(value: Int) {}
        fun onTimeChanged(value: Int) {}
        fun onTimeRangeSelected(value: Int) {}
        fun onPreviousGroup(value: Int) {}
        fun onPrevGroup(value: Int) {}
        fun onPreviousDay(value: Int) {}
        fun onNextGroup(value: Int) {}
        fun onNextDay(value: Int) {}
    }

    private val density = resources.displayMetrics.density
    /**
     * Works out to density / 15 px per second: at density 3 that is 0.2 px per second, so one hour
     * spans 720 px and 1 px is 5 s.
     */
    private val pxPerSecond = 60f * density / 3600f * 4f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10f * density }
    private var parts: List<TimePart> = emptyList()
    private var currentTime = 0
    private var listener: OnTimeChangedListener? = null
    private var lastX = 0f
    private var dragOffset = 0f

    fun setOnTimeChangedListener(listener: OnTimeChangedListener?) {
        this.listener = listener
    }

    fun setTimePartList(list: List<TimePart>) {
        // The list is copied, so later changes to the caller's list do not alter what is drawn.
        parts = ArrayList(list)
        invalidate()
    }

    fun setCurrentTime(seconds: Int) {
        // Unlike a drag, a value set here is kept within 0..86400.
        currentTime = seconds.coerceIn(0, DAY_SECONDS)
        invalidate()
    }

    fun getCurrentTime(): Int = currentTime

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                dragOffset = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                // A move to the left adds to the offset and so moves the ruler to later times.
                dragOffset += lastX - event.x
                lastX = event.x
                // Whole seconds are taken from the offset and the leftover pixels are kept: at 0.2
                // px/s a 1 px move adds 5 s and leaves nothing. The also block runs before the
                // assignment, so currentTime inside it is still the old value.
                currentTime = (currentTime + (dragOffset / pxPerSecond).toInt()).also {
                    dragOffset -= (it - currentTime) * pxPerSecond
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val l = listener
                when {
                    currentTime < 0 -> {
                        currentTime = 0
                        // A listener that overrides more than one of these names hears the same
                        // event once for each name.
                        l?.onPreviousGroup(currentTime); l?.onPrevGroup(currentTime); l?.onPreviousDay(currentTime)
                    }
                    currentTime > DAY_SECONDS -> {
                        currentTime = DAY_SECONDS
                        l?.onNextGroup(currentTime); l?.onNextDay(currentTime)
                    }
                    else -> {
                        l?.onTimeSelected(currentTime); l?.onTimeChanged(currentTime); l?.onTimeRangeSelected(currentTime)
                    }
                }
                invalidate()
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centre = width / 2f
        val barTop = height * 0.55f
        paint.color = Color.DKGRAY
        for (hour in 0..24) {
            val x = centre + (hour * 3600 - currentTime) * pxPerSecond
            if (x < 0 || x > width) continue
            canvas.drawLine(x, 0f, x, height * 0.3f, paint)
            canvas.drawText(String.format("%02d:00", hour), x + 2 * density, height * 0.45f, paint)
        }
        paint.color = Color.parseColor("#2E7D32")
        parts.forEach { part ->
            val left = centre + (part.start - currentTime) * pxPerSecond
            val right = centre + (part.end - currentTime) * pxPerSecond
            // A span is drawn when any part of it reaches into the view, and the canvas clips the
            // rest.
            if (right >= 0 && left <= width) canvas.drawRect(left, barTop, right, height.toFloat(), paint)
        }
        paint.color = Color.RED
        canvas.drawLine(centre, 0f, centre, height.toFloat(), paint)
    }

    private companion object {
        const val DAY_SECONDS = 24 * 3600
    }
}
