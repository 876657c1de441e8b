/*
 * Links a playback time ruler to the preview views around it and to an outside listener. The
 * constructor hands the ruler that listener, plus a preview binding that shows or hides the
 * preview container, title and wait indicator as the ruler reports seeks, clip changes, stops and
 * resets. Only clip changes are passed on to the listener. setDays loads the recording days, and
 * seekTo and updatePlaybackPosition move the ruler. A paused flag makes playback updates drop:
 * pause and release set it, while seekTo and resume clear it.
 */
package app.playback.timeline

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.playback.timeline2.RecordingClip
import app.playback.timeline2.RecordingDay
import com.renvofen.playbacktimeruler.timeline.CameraPlaybackTimeRulerView

/**
 * Joins the time-ruler screen's views: the ruler gets the recording days and the playback
 * position, its events go to [listener], and the preview (container, title, wait indicator)
 * follows the clip being dragged to. While paused, position updates are ignored.
 */
class PlaybackTimeRulerController(
    private val context: Context,
    private val views: RulerViews,
    private val listener: CameraPlaybackTimeRulerView.Listener,
    private val autoSelectInitialClip: Boolean = false,
    private val newestFirst: Boolean = false
) {
    class RulerViews(
        val previewContainer: View,
        val previewImageView: ImageView,
        val fileTitleText: TextView,
        val waitProgressBar: View,
        val rulerView: CameraPlaybackTimeRulerView
    )

    private var paused = false
    private var days: List<RecordingDay> = emptyList()

    init {
        views.rulerView.listener = listener
        views.rulerView.previewBinding = object : CameraPlaybackTimeRulerView.PreviewBinding {
            override fun onPreviewSeek(clip: RecordingClip, timeMs: Long) {
                views.previewContainer.visibility = View.VISIBLE
                views.fileTitleText.text = clip.title
            }

            override fun onPreviewStopped() {
                views.waitProgressBar.visibility = View.GONE
            }

            override fun onPreviewReset() {
                views.previewContainer.visibility = View.GONE
                views.fileTitleText.text = ""
                views.waitProgressBar.visibility = View.GONE
            }

            override fun onClipChanged(clip: RecordingClip) {
                views.fileTitleText.text = clip.title
                views.waitProgressBar.visibility = View.VISIBLE
                // Only this callback reaches the outside listener. The wait indicator it shows
                // stays on until the ruler reports a stop, a release or a reset.
                listener.onClipChanged(clip)
            }

            override fun onClipReleased(clip: RecordingClip?) {
                views.waitProgressBar.visibility = View.GONE
            }
        }
    }

    fun setDays(days: List<RecordingDay>) {
        // A first load is judged before replacement, so after an empty list the next call still
        // counts as a first load.
        val firstLoad = this.days.isEmpty()
        // With newestFirst, days are ordered by their latest clip end, so a day ending at 9000 ms
        // comes before one ending at 5000 ms. A day with no clips counts as 0 and sorts last.
        this.days = if (newestFirst) days.sortedByDescending { it.clips.maxOfOrNull { c -> c.endTimeMs } ?: 0L } else days
        views.rulerView.setRecordingDays(this.days)
        if (autoSelectInitialClip && firstLoad) {
            // On a first load, the title shows the clip with the latest end across all days. With
            // no clips at all the method returns here, after the ruler already has the days.
            val initial = this.days.flatMap { it.clips }.maxByOrNull { it.endTimeMs } ?: return
            views.fileTitleText.text = initial.title
        }
    }

    fun seekTo(timeMs: Long, notify: Boolean) {
        paused = false
        views.rulerView.seekToTime(timeMs, notify)
    }

    fun updatePlaybackPosition(timeMs: Long) {
        if (paused) return
        views.rulerView.updateCurrentTime(timeMs, false)
    }

    fun pause() {
        paused = true
        views.rulerView.stopPreview()
    }

    fun resume() {
        paused = false
    }

    fun applyConfiguration(config: Configuration) {
        views.rulerView.setFullscreen(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    fun release() {
        views.rulerView.listener = null
        views.rulerView.previewBinding = null
        paused = true
    }
}
