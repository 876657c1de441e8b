/*
 * Drives a playback progress display for an IMediaPlayer. A self-reposting Runnable on the
 * main-thread Handler reads position and duration once a second, formats them and pushes the time
 * text, a rounded percent and a progress value to OnTimeTextListener. Seek-bar callbacks come in
 * pairs: onSeekStart marks a drag, and onSeekStop turns the bar's percent into milliseconds, seeks
 * and restarts the updates. pause, play and stopProgress all halt the loop first, and play does
 * not restart it, so updates resume only after startProgressUpdates.
 */
package app.player

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.SeekBar
import java.util.Formatter
import java.util.Locale
import tv.danmaku.ijk.media.player.IMediaPlayer

class PlayerController(
    val player: IMediaPlayer?,
    private val listener: OnTimeTextListener
) {
    /**
     * Bound to the main looper, so updateProgress and the listener run on the UI thread whichever
     * thread posts.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val formatBuilder = StringBuilder()
    /**
     * Formatter appends to formatBuilder, which is why formatTime empties the builder before every
     * format.
     */
    private val formatter = Formatter(formatBuilder, Locale.getDefault())
    /**
     * Periodic updates pass this value to the listener unchanged; nothing in this class assigns
     * it.
     */
    var progress = 0
    var wasPlaying = false
    var seeking = false
    /**
     * Reposts itself 1000 ms after each run, so one chain ticks once a second until
     * removeCallbacks stops it.
     */
    private val progressUpdater: Runnable = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, 1000)
        }
    }

    fun startProgressUpdates() {
        // Removing first keeps repeated calls from starting a second self-reposting chain, which
        // would double the tick rate.
        handler.removeCallbacks(progressUpdater)
        handler.post(progressUpdater)
    }


    /**
     * Returns to the start: halts playback and updates, seeks to 0 and shows 00:00 with 0 as both
     * percent and progress.
     */
    fun reset() {
        pause();
        removeProgressCallbacks();
        player?.seekTo(0)
        updateProgress(0)
    }

    fun removeProgressCallbacks() {
        handler.removeCallbacks(progressUpdater)
    }

    /**
     * Previews the target only and never calls seekTo on the player; duration 200000 ms at 30
     * gives 60000, shown as 01:00, and 60000 is also passed as progress.
     */
    fun seekToPercent(percent: Int) {
        val duration = player?.duration?:0L
        val seekTo = (duration * (percent / 100f)).toLong()
        updateProgress(seekTo)
    }

    fun onSeekStart() {
        seeking = true
        // Records whether playback was running when the drag began.
        wasPlaying = player?.isPlaying == true
    }

    fun onSeekStop(seekBar: SeekBar?) {
        val duration = player?.duration?:0L
        // The bar's progress is read as a percent of duration: 200000 ms at 25 gives 200000*25/100
        // = 50000 ms.
        val seekTo = (duration * seekBar!!.progress / 100f).toLong()
        seeking = false
        if (player?.isPlaying == true) {
            Log.d("123->onSeekStop", "未暂停后拖动")
            player?.seekTo(seekTo)
        } else {
            Log.d("123->onSeekStop", "暂停后拖动")
            // 没有播放时也记录这个拖动的进度，在恢复播放时会从seekTo播放
            player?.seekTo(seekTo)
        }
        // 拖动后恢复进度更新
        startProgressUpdates()
    }

    fun pause(){
        // 停止更新
        removeProgressCallbacks()
        player?.pause()
    }

    /**
     * Starts the player but leaves the update loop stopped.
     */
    fun play(){
        // 停止更新
        removeProgressCallbacks()
        player?.start()
    }

    fun stopProgress(){
        // 停止更新
        removeProgressCallbacks()
    }

    // 时间格式化
    fun formatTime(timeMs: Long): String {
        // Splits milliseconds into h/m/s: 3725000 gives 3725 s, so 1:02:05; 65000 has no hours and
        // gives 01:05.
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60) % 60
        val hours = totalSeconds / 3600
        formatBuilder.setLength(0)
        return if (hours > 0) {
            formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            formatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }

    // 更新 UI
    fun updateProgress(seekTo: Long = -1L) {
        // -1 means read the live position; any other value is shown as the position.
        val position = if (seekTo == -1L) player?.getCurrentPosition()?:0L else seekTo
        val currentProgress = if (seekTo == -1L) progress else seekTo.toInt()
        val duration = player?.duration?:0L
        val timeText = formatTime(position)
        val durationText = formatTime(duration)
        // Rounded percent played, e.g. 30000 of 120000 gives 25; a zero duration yields 0 instead
        // of dividing.
        val playedPer = if (duration > 0) Math.round(position * 1f / duration * 100) else 0
        listener.onUpdateTimeText(timeText, durationText, playedPer, currentProgress)
    }

    interface OnTimeTextListener {
        fun onUpdateTimeText(currentTime: String, totalTime: String, percent: Int, progress: Int = 0)
    }
}
