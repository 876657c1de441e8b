/*
 * Reports an IjkMediaPlayer's playback position to a ProgressListener as formatted current and
 * total time plus a percent. A self-reposting Runnable on the main-looper Handler calls
 * updateProgress about once a second after startUpdates. pausePlayback, resumePlayback and release
 * all remove it. Dragging is handled in pairs: startSeek records whether the player was playing
 * and then pauses. endSeek resumes playback and restarts the ticker only in that case.
 */
package app.player

import android.os.Handler
import android.os.Looper
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import java.util.Formatter
import java.util.Locale

/**
 * 播放进度控制器
 * 负责处理播放进度更新、跳转与拖拽等进度相关操作
 */
class SeekProgressController(
    private val player: IjkMediaPlayer,
    private val listener: ProgressListener
) {
    // 主线程 Handler，用于定时更新
    private val handler = Handler(Looper.getMainLooper())
    private var seeking = false
    /**
     * Set in startSeek and read in endSeek to decide whether to resume.
     */
    private var wasPlayingBeforeSeek = false
    private val builder = StringBuilder()
    /**
     * formatTime shares this one buffer across calls and clears it before each format.
     */
    private val formatter = Formatter(builder, Locale.getDefault())
    
    // 进度更新任务
    private val progressTask = object : Runnable {
        override fun run() {
            updateProgress()
            // Reposting itself keeps one post from startUpdates running until removeCallbacks.
            handler.postDelayed(this, 1000)
        }
    }
    
    /**
     * 进度更新监听接口
     */
    interface ProgressListener {
        /**
         * 进度更新回调
         * @param currentTime 当前时间字符串
         * @param totalTime 总时间字符串
         * @param percent 进度百分比
         */
        fun onProgress(currentTime: String, totalTime: String, percent: Int)
    }
    
    /**
     * 暂停并回到开头
     */
    fun reset() {
        pausePlayback()
        player.seekTo(0)
        updateProgress(0)
    }
    
    /**
     * 停止进度更新
     */
    fun stopUpdates() {
        handler.removeCallbacks(progressTask)
    }
    
    /**
     * 根据百分比跳转到指定位置
     * @param percent 百分比位置(0-100)
     */
    fun seekToPercent(percent: Int) {
        // For example, duration 200000 ms and percent 25 give 50000 ms; percent is not clamped to
        // 0-100.
        val seekTo = (player.duration * (percent / 100f)).toLong()
        player.seekTo(seekTo)
        // Reports the target position instead of reading currentPosition.
        updateProgress(seekTo)
        println("===============seekState:$seeking")
    }
    
    /**
     * 开始拖拽进度条
     */
    fun startSeek() {
        seeking = true
        // Read before pausing, because pausing would change isPlaying.
        wasPlayingBeforeSeek = player.isPlaying
        pausePlayback()
    }
    
    /**
     * 结束拖拽进度条
     */
    fun endSeek() {
        seeking = false
        if (wasPlayingBeforeSeek) {
            resumePlayback()
            // resumePlayback has just removed the ticker, so it must be posted again here.
            startUpdates() // 重新开始更新进度
        }
    }
    
    /**
     * 开始进度更新
     */
    fun startUpdates() {
        // Removing first keeps repeated calls from stacking several tickers.
        handler.removeCallbacks(progressTask)
        handler.post(progressTask)
    }
    
    /**
     * 暂停播放
     */
    fun pausePlayback() {
        stopUpdates()
        player.pause()
    }

    /**
     * 恢复播放
     */
    fun resumePlayback() {
        stopUpdates()
        player.start()
    }
    
    /**
     * 释放：停止进度更新
     */
    fun release() {
        stopUpdates()
    }
    
    /**
     * 将毫秒时间格式化为时分秒字符串
     * @param timeMs 毫秒时间
     * @return 格式化后的时间字符串
     */
    fun formatTime(timeMs: Long): String {
        // For example, 3725000 ms gives 1 hour, 2 minutes and 5 seconds, which formats as
        // "1:02:05"; 65000 ms gives "01:05".
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60) % 60
        val hours = totalSeconds / 3600
        
        // Formatter appends to the builder, so it is emptied before each use.
        builder.setLength(0)
        return if (hours > 0) {
            formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            formatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }
    
    /**
     * 更新进度
     * @param currentPos 指定位置，-1表示使用当前播放位置
     */
    fun updateProgress(currentPos: Long = -1) {
        // -1 is the sentinel for reading the live player position.
        val position = if (currentPos == -1L) player.currentPosition else currentPos
        val duration = player.duration
        // Position 30000 with duration 120000 gives 25; a duration of zero or less gives 0, which
        // avoids dividing by zero.
        val percent = if (duration > 0) Math.round(position * 1f / duration * 100) else 0
        
        listener.onProgress(
            formatTime(position),
            formatTime(duration),
            percent
        )
    }
}
