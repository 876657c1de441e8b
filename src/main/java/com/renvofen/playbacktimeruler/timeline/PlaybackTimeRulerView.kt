/*
 * Keeps the current selection and offsetPx, the strip's scroll distance in pixels, in step.
 * updateCurrentTime sets both from a time through TimelineLayout, while a drag moves offsetPx and
 * looks up the selection from it. onDraw places each segment relative to the horizontal centre,
 * shifted by offsetPx.
 */
package com.renvofen.playbacktimeruler.timeline

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.playback.timeline2.ClipType
import app.playback.timeline2.RecordingDay
import app.playback.timeline2.TimelineLayout
import app.playback.timeline2.TimelineSelection

/**
 * The strip of recorded clips under CameraPlaybackTimeRulerView's centre line. The clip under
 * the centre is the current time; dragging the strip moves it (reported as changed by the user),
 * updateCurrentTime moves it from code (reported as changed automatically when asked).
 */
class PlaybackTimeRulerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * At 30 dp per minute on a density-2 screen, one second of recording spans 1 px (30*2/60).
     */
    private val layout = TimelineLayout(PIXELS_PER_MS * resources.displayMetrics.density, 8f * resources.displayMetrics.density, 1000L)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var days: List<RecordingDay> = emptyList()
    private var current: TimelineSelection? = null
    /**
     * Distance in pixels from the strip's start to the point under the centre line; a drag keeps
     * it within 0..layout.totalWidth.
     */
    private var offsetPx = 0f
    private var lastX = 0f
    private var dragging = false

    private var onTimeChanged: ((TimelineSelection) -> Unit)? = null
    private var onTimeAutoChanged: ((TimelineSelection) -> Unit)? = null
    private var onScrollStateChanged: ((Boolean) -> Unit)? = null

    fun setOnTimeChangedListener(listener: (TimelineSelection) -> Unit) {
        onTimeChanged = listener
    }

    fun setOnTimeAutoChangedListener(listener: (TimelineSelection) -> Unit) {
        onTimeAutoChanged = listener
    }

    fun setOnScrollStateChangedListener(listener: (Boolean) -> Unit) {
        onScrollStateChanged = listener
    }

    fun updateDays(days: List<RecordingDay>, timeMs: Long) {
        this.days = days
        layout.buildSegments(days)
        // notify is false, so loading days is reported through the automatic-change listener.
        updateCurrentTime(timeMs, false)
    }

    fun clearDays() {
        days = emptyList()
        layout.buildSegments(days)
        current = null
        offsetPx = 0f
        invalidate()
    }

    fun getCurrentTimeMs(): Long = current?.timeMs ?: 0L

    fun isScrollInProgress(): Boolean = dragging

    /**
     * Lets the owner end a drag from outside; false is reported only if a drag was in progress.
     */
    fun stopDragging() {
        if (dragging) {
            dragging = false
            onScrollStateChanged?.invoke(false)
        }
    }

    /** Moves the strip to timeMs; notify reports it as a user change, else as an automatic one. */
    fun updateCurrentTime(timeMs: Long, notify: Boolean) {
        // When the layout finds nothing for timeMs, the view keeps its old position and no
        // listener fires.
        val selection = layout.findSelectionAtTime(timeMs, current?.clip?.id) ?: return
        current = selection
        offsetPx = layout.positionOf(selection)
        invalidate()
        if (notify) onTimeChanged?.invoke(selection) else onTimeAutoChanged?.invoke(selection)
    }

    fun colorForType(type: ClipType): Int = when (type) {
        ClipType.NORMAL -> Color.parseColor("#2E7D32")
        ClipType.URGENT -> Color.parseColor("#C62828")
        ClipType.PARKING -> Color.parseColor("#1565C0")
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no segments, touches are declined so a parent view can take them.
        if (layout.segments.isEmpty()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                dragging = true
                onScrollStateChanged?.invoke(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Dragging right raises event.x and lowers offsetPx, toward earlier distances: a
                // 40 px move right from offset 500 gives 460, and the result never drops below 0.
                offsetPx = (offsetPx - (event.x - lastX)).coerceIn(0f, layout.totalWidth)
                lastX = event.x
                // When no selection is found at the offset, current and the listener are left
                // alone, yet the strip still redraws at the new offset.
                layout.findSelectionAtDistance(offsetPx)?.let {
                    current = it
                    onTimeChanged?.invoke(it)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Lifting the finger does not snap to a clip; offsetPx stays where the drag left
                // it.
                dragging = false
                onScrollStateChanged?.invoke(false)
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centre = width / 2f
        val top = height * 0.25f
        val bottom = height * 0.75f
        // The grey band fills the middle half of the height, underneath the clips.
        paint.color = Color.LTGRAY
        canvas.drawRect(0f, top, width.toFloat(), bottom, paint)
        layout.segments.forEach { segment ->
            val left = centre + segment.startDistancePx - offsetPx
            val right = centre + segment.endDistancePx - offsetPx
            if (right < 0 || left > width) return@forEach
            paint.color = colorForType(segment.clip.type)
            canvas.drawRect(left, top, right, bottom, paint)
        }
    }

    private companion object {
        /** One minute of recording spans 30 dp. */
        const val PIXELS_PER_MS = 30f / 60_000f
    }
}
