/*
 * Combines a horizontal date strip with a PlaybackTimeRulerView to choose a recording day and a
 * time within it. setRecordingDays normalizes the days, picks the day holding the clip that ends
 * last, and hands the days to the ruler. The ruler reports time changes back through applyTime,
 * which updates the time label, clip and day. User-made changes are debounced: the preview seeks
 * at once, and onPlaybackStarted fires only after CLICK_DELAY_MS passes with no further change and
 * no scroll in progress. pendingTime and pendingNotify carry this state between the ruler
 * callbacks, the handler runnable and the listener calls.
 */
package com.renvofen.playbacktimeruler.timeline

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.playbacktimeruler.R
import timeline.DateAdapter
import app.playback.timeline2.RecordingClip
import app.playback.timeline2.RecordingDay
import app.playback.timeline2.TimelineSelection
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Date
import java.util.Locale

/**
 * **相机回放时间轴**
 *
 */
class CameraPlaybackTimeRulerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        @Deprecated("")
        private const val CLICK_DELAY_MS = 500L
    }

    /**
     * Main-thread handler used only to post and cancel commitPendingRunnable.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val dateList: RecyclerView
    private val timeRuler: PlaybackTimeRulerView
    private val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    private val timeText: TextView
    private val timeTriangle: View
    private val anchorLine: View
    /**
     * Kept normalized: clips sorted by start, days without clips dropped, days sorted by
     * dateStartTimeMs.
     */
    private var recordingDays = emptyList<RecordingDay>()
    /**
     * Index into recordingDays; -1 means no day is selected.
     */
    private var selectedDayIndex = -1
    /**
     * When false, user time changes only update the display; dragging is stopped and nothing is
     * committed.
     */
    var playbackEnabled = true
    private val dateAdapter = DateAdapter { index, day -> onDateClicked(index, day) }
    var previewBinding: PreviewBinding? = null
    private var currentClip: RecordingClip? = null
    /**
     * Latest user-chosen selection not yet committed; it is cleared by a commit, a date click or
     * reset.
     */
    private var pendingTime: TimelineSelection? = null
    /**
     * True once onPlaybackStarted has been sent, so stopPlayback sends onPlaybackStopped only once
     * per start.
     */
    private var pendingNotify = false
    private var scrollRunnable: Runnable? = null
    var listener: Listener? = null
    /**
     * One shared instance, so every removeCallbacks call cancels the same posted commit.
     */
    private val commitPendingRunnable = Runnable { commitPendingTime() }


    private class RecordingDayComparator : Comparator<RecordingDay> {
        override fun compare(o1: RecordingDay, o2: RecordingDay): Int {
            return compareValues(o1.dateStartTimeMs, o2.dateStartTimeMs)
        }

    }

    private class ClipComparator : Comparator<RecordingClip> {
        override fun compare(o1: RecordingClip, o2: RecordingClip): Int {
            return compareValues(o1.startTimeMs, o2.startTimeMs)
        }

    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_camera_playback_time_ruler, this, true)

        dateList = findViewById(R.id.playback_dates)
        timeRuler = findViewById(R.id.playback_time_ruler)
        timeText = findViewById(R.id.playback_time)
        timeTriangle = findViewById(R.id.time_triangle)
        anchorLine = findViewById(R.id.anchor_line)

        dateList.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        dateList.adapter = dateAdapter
        dateList.clipToPadding = false

        // The padding needs the list's real width; if layout has not happened yet, the listener
        // waits for one layout change and then removes itself.
        if (ViewCompat.isLaidOut(dateList) && !dateList.isLayoutRequested) {
            updateDatePadding()
        } else {
            dateList.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    updateDatePadding()
                }
            })
        }

        // User-made changes go through the commit path; automatic changes only refresh the
        // display.
        timeRuler.setOnTimeChangedListener { selection ->
            applyTime(selection, true)
        }

        timeRuler.setOnTimeAutoChangedListener { selection ->
            applyTime(selection, false)
        }

        // Any scroll-state change cancels a queued commit; the pending selection is committed only
        // once scrolling stops.
        timeRuler.setOnScrollStateChangedListener { isScrolling ->
            handler.removeCallbacks(commitPendingRunnable)
            if (isScrolling) {
                return@setOnScrollStateChangedListener
            }
            pendingTime?.let {
                if (playbackEnabled) {
                    scheduleCommit(it)
                } else {
                    timeRuler.stopDragging()
                }
            }
        }
    }

    /**
     * 隐藏日期视图
     *
     * 设置全屏播放时隐藏日期视图。
     */
    fun setFullscreen(isFullscreen: Boolean) {
        visibility = if (isFullscreen) View.GONE else View.VISIBLE
        if (!isFullscreen) {
            scrollToSelectedDay()
        }
    }

    /**
     * Cancels the queued commit first, then clears all state and hides the indicators without
     * calling the listener.
     */
    fun reset() {
        handler.removeCallbacks(commitPendingRunnable)
        recordingDays = emptyList()
        selectedDayIndex = -1
        currentClip = null
        pendingTime = null
        pendingNotify = false
        dateAdapter.setDays(emptyList(), -1)
        timeRuler.clearDays()
        timeText.text = ""
        previewBinding?.onPreviewReset()
        setTimeIndicatorsVisible(false)
    }

    /**
     * Forwards notify to the ruler unchanged; it differs from updateCurrentTime only in defaulting
     * notify to true.
     */
    fun seekToTime(timeMs: Long, notify: Boolean = true) {
        if (notify) {
            timeRuler.updateCurrentTime(timeMs, true)
        } else {
            timeRuler.updateCurrentTime(timeMs, false)
        }
    }

    fun updateCurrentTime(timeMs: Long, notify: Boolean = false) {
        timeRuler.updateCurrentTime(timeMs, notify)
    }

    /**
     * 设置录制日期列表。
     *
     */
    fun setRecordingDays(days: List<RecordingDay>) {
        val oldTime = timeRuler.getCurrentTimeMs()
        // Example: days [B(start 20), A(start 10, clips at 5 then 3), C(no clips)] become [A(clips
        // 3, 5), B].
        recordingDays = days
            .map { day -> day.copy(clips = day.clips.sortedWith(ClipComparator())) }
            .filter { it.clips.isNotEmpty() }
            .sortedWith(RecordingDayComparator())
        if (recordingDays.isEmpty()) {
            reset()
            return
        }
        // The list is non-empty here because of the early return, so maxBy finds a clip; each clip
        // is paired with its day index. Example: day 0 with clips ending at 8:00 and 12:00 and day
        // 1 ending at 9:00 gives (0, the 12:00 clip).
        val latest = recordingDays.flatMapIndexed { index, day ->
            day.clips.map { clip -> index to clip }
        }.maxBy { (_, clip) -> clip.endTimeMs }
        // A time of zero or less means nothing was shown yet, so the ruler starts at the latest
        // clip's start; otherwise the old position is kept, while the selected day still moves to
        // the latest day.
        val latestTime = if (oldTime <= 0) {
            latest.second.startTimeMs
        } else {
            oldTime
        }
        selectedDayIndex = latest.first
        dateAdapter.setDays(recordingDays, selectedDayIndex)

        timeRuler.updateDays(recordingDays, latestTime)

        scrollToSelectedDay()
    }

    private fun updateDatePadding() {
        // Pads both sides by half the spare width so the first and last items can sit centred;
        // e.g. width 1080 and item width 200 give 440 on each side, and a narrower list gives 0.
        val c = ((dateList.width - resources.getDimensionPixelSize(R.dimen.date_item_width)) / 2).coerceAtLeast(0)
        dateList.setPadding(
            c, 0, c, 0
        )
    }

    /**
     * 移动到当天 选中到中间
     */
    private fun scrollToSelectedDay() {
        if (selectedDayIndex !in recordingDays.indices) {
            return
        }
        // Cancels any earlier posted scroll so only the most recent request runs.
        scrollRunnable?.let { dateList.removeCallbacks(it) }
        scrollRunnable = Runnable {
            val layoutManager = dateList.layoutManager as? LinearLayoutManager ?: return@Runnable
            dateList.stopScroll()
            // Thanks to the side padding, offset 0 puts the item in the middle of the list.
            layoutManager.scrollToPositionWithOffset(selectedDayIndex, 0)
            scrollRunnable = null
        }
        // Posted so the scroll runs after any pending layout of the list.
        dateList.post(scrollRunnable!!)
    }

    private fun applyTime(selection: TimelineSelection, notify: Boolean) {
        setTimeIndicatorsVisible(true)
        // Formats the time as HH:mm:ss in the default time zone.
        timeText.text = dateFormat.format(Date(selection.timeMs))
        val color = timeRuler.colorForType(selection.clip.type)
        timeText.background.setTint(color)
        timeTriangle.background.setTint(color)
        // Compared by id, so callbacks fire only when the clip itself changes, not on every time
        // tick.
        if (currentClip?.id != selection.clip.id) {
            currentClip = selection.clip
            previewBinding?.onClipChanged(selection.clip)
            listener?.onClipChanged(selection.clip)
        }
        if (selectedDayIndex != selection.dayIndex) {
            selectedDayIndex = selection.dayIndex
            dateAdapter.setSelectedIndex(selection.dayIndex)
            scrollToSelectedDay()
        }
        if (!notify) {
            return
        }
        if (!playbackEnabled) {
            timeRuler.stopDragging()
            return
        }
        // Ends an already reported playback before storing the new pending selection.
        stopPlayback()
        pendingTime = selection
        handler.removeCallbacks(commitPendingRunnable)
        // While a scroll is in progress, the scroll-state listener schedules the commit once it
        // ends.
        if (!timeRuler.isScrollInProgress()) {
            scheduleCommit(selection)
        }
    }

    private fun onDateClicked(position: Int, day: RecordingDay) {
        if (position == selectedDayIndex) {
            return
        }
        if (day.clips.isEmpty()) {
            return
        }
        // Unlike applyTime, a date click drops the pending selection and always reports
        // onPlaybackStopped, then moves the ruler to the first clip of that day.
        handler.removeCallbacks(commitPendingRunnable)
        pendingTime = null
        listener?.onPlaybackStopped()
        pendingNotify = false
        pausePlayback()
        selectedDayIndex = position
        dateAdapter.setSelectedIndex(position)
        scrollToSelectedDay()
        timeRuler.updateCurrentTime(day.clips.first().startTimeMs, true)
    }

    private fun scheduleCommit(selection: TimelineSelection) {
        // The preview seeks at once, and each call restarts the delay; two calls 300 ms apart give
        // one commit 500 ms after the second.
        previewBinding?.onPreviewSeek(selection.clip, selection.timeMs)
        handler.removeCallbacks(commitPendingRunnable)
        handler.postDelayed(commitPendingRunnable, CLICK_DELAY_MS)
    }


    private fun setTimeIndicatorsVisible(visible: Boolean) {
        // INVISIBLE keeps the indicators' layout space, so nothing around them shifts.
        val visibility = if (visible) View.VISIBLE else View.INVISIBLE
        timeText.visibility = visibility
        timeTriangle.visibility = visibility
        anchorLine.visibility = visibility
    }

    private fun commitPendingTime() {
        // Consumes the pending selection; with no listener the drag is stopped and nothing is
        // started.
        val selection = pendingTime ?: return
        pendingTime = null
        val target = listener
        if (target == null) {
            timeRuler.stopDragging()
            return
        }
        pendingNotify = true
        target.onPlaybackStarted(selection.clip, selection.timeMs)
    }

    private fun stopPlayback() {
        if (!pendingNotify) {
            return
        }
        pendingNotify = false
        listener?.onPlaybackStopped()
    }

    /**
     * 释放预览。
     */
    fun stopPreview() {
        previewBinding?.onPreviewStopped()
        timeRuler.stopDragging()
    }

    /**
     * Clears pendingNotify without sending onPlaybackStopped, so onDateClicked sends that itself.
     */
    private fun pausePlayback() {
        pendingNotify = false
        previewBinding?.onClipReleased(currentClip)
        timeRuler.stopDragging()
    }


    /**
     * Preview callbacks: seeks, clip changes and releases are reported here before and beside the
     * listener's playback calls.
     */
    interface PreviewBinding {
        /**
         * 预览跳转时间
         */
        fun onPreviewSeek(clip: RecordingClip, timeMs: Long)

        /**
         * 预览停止
         */
        fun onPreviewStopped()

        /**
         * 预览重置
         */
        fun onPreviewReset()

        /**
         * 播放片段变化
         */
        fun onClipChanged(clip: RecordingClip)

        /**
         * 释放当前片段
         */
        fun onClipReleased(clip: RecordingClip?)
    }


    /**
     * Only onPlaybackStarted must be implemented; the other two callbacks do nothing by default.
     */
    interface Listener {
        /**
         * 开始播放
         */
        fun onPlaybackStarted(clip: RecordingClip, timeMs: Long)

        /**
         * 停止播放
         */
        fun onPlaybackStopped() {}


        /**
         * 播放片段变化
         */
        fun onClipChanged(clip: RecordingClip) {}
    }

    override fun onDetachedFromWindow() {
        // Drops a queued commit so onPlaybackStarted is not sent after the view leaves the window.
        handler.removeCallbacks(commitPendingRunnable)
        super.onDetachedFromWindow()
    }

}
