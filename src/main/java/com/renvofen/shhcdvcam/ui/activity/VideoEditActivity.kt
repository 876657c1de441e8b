/*
 * Previews a video, loops playback between two handles dragged on a trim strip, and cuts the
 * chosen range into a new file next to the source with FFmpeg. onCreate reads the path extra,
 * starts a VideoPlayer with a LoopController, and registers this activity as the strip's seek
 * listener. The seek callbacks keep startPos and endPos in player milliseconds, which also serve
 * as the loop bounds and label text. Done turns them into whole seconds for trimVideo. Both FFmpeg
 * outcomes then scan the output, send ACTION_TRIM_SUCCESS, post TrimFinished, set RESULT_TRIMMED
 * and finish.
 */
package com.renvofen.shhcdvcam.ui.activity

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.material.button.MaterialButton
import com.drameria.common.base.BaseApp
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.R
import com.drameria.widget.PressImageView
import com.mobile.ffmpeg.util.FFmpegAsyncUtils
import com.mobile.ffmpeg.util.FFmpegExecuteCallback
import com.mobile.ffmpeg.util.FFmpegUtils
import app.core.PageEvent
import app.core.PageViewModel
import app.playback.LoopController
import app.playback.VideoPlayer
import java.io.File
import m.mifan.mp4.clip.widget.VideoTrimRectView
import m.mifan.mp4.clip.widget.VideoTrimView

class VideoEditActivity : BaseKtActivity<BaseViewModel>(), VideoTrimRectView.SeekChangeListener {
    companion object {

        /**
         * The path goes in the "path" extra that onCreate reads; an absent or empty value makes
         * the activity show the failure toast and finish.
         */
        @JvmStatic
        fun start(context: Context, path: String) {
            val i = Intent(context, VideoEditActivity::class.java)
            i.putExtra("path", path)
            context.startActivity(i)
        }

        /**
         * The fragment gets REQUEST_CODE_TRIM back with RESULT_TRIMMED after any FFmpeg run,
         * successful or not, and with the default result when Done is pressed on an untouched
         * selection.
         */
        @JvmStatic
        fun startForResult(context: Fragment, path: String) {
            val i = Intent(context.requireContext(), VideoEditActivity::class.java)
            i.putExtra("path", path)
            context.startActivityForResult(i, REQUEST_CODE_TRIM)
        }

        const val REQUEST_CODE_TRIM = 101

        const val RESULT_TRIMMED = 102

        /**
         * Lives in the companion, so it is shared by every instance in the process; onCreate
         * resets it to false.
         */
        private var trimming = false

        fun setTrimming(value: Boolean) {
            trimming = value
        }

        fun isTrimming() = trimming

        const val ACTION_TRIM_SUCCESS = "m.mifan.mp4.clip.trim.success"

        /**
         * One filter instance is handed to every caller of getTrimFilter and matches the broadcast
         * that trimVideo sends on both outcomes.
         */
        private val trimSuccessFilter: IntentFilter = IntentFilter(ACTION_TRIM_SUCCESS)

        @JvmStatic
        fun getTrimFilter(): IntentFilter {
            return trimSuccessFilter
        }
    }

    private lateinit var player: VideoPlayer

    private lateinit var timeLooper: LoopController

    /**
     * Taken from the BaseApp provider, so the same PageViewModel is shared across screens; it is
     * first touched inside the FFmpeg callbacks and throws there if the application is not a
     * BaseApp.
     */
    private val appViewModel: PageViewModel by lazy {
        val app = application as? BaseApp
            ?: throw NullPointerException("你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法")
        app.getAppViewModelProvider()[PageViewModel::class.java]
    }

    /**
     * Created on the first trim and reused afterwards, with each trim replacing its callback.
     */
    private var ffmpegUtils: FFmpegAsyncUtils? = null

    /**
     * Cancel and Done always switch together, dimmed to half alpha when disabled; the isEnabled
     * check skips writes that would change nothing.
     */
    private fun setActionsEnabled(enabled: Boolean) {
        findViewById<MaterialButton>(R.id.viewActionCancel).apply {
            if (isEnabled != enabled) {
                isEnabled = enabled
                alpha = if (enabled) 1F else 0.5F
            }
        }
        findViewById<MaterialButton>(R.id.viewActionDone).apply {
            if (isEnabled != enabled) {
                isEnabled = enabled
                alpha = if (enabled) 1F else 0.5F
            }
        }
    }

    /**
     * Rounds to the nearest second: 61_499 ms gives (61_499 + 500) / 1000 = 61 s, shown as
     * "01:01", while 3_725_600 ms gives 3726 s, shown as "1:02:06". C.TIME_UNSET shows as 00:00.
     */
    fun Long.formatTime(): String {
        val time = if (this == C.TIME_UNSET) 0L else this
        val totalSeconds = (time + 500) / 1000
        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60) % 60
        val hours = totalSeconds / 3600
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Counts the entries in the source's folder whose names contain the source name without its
     * extension, the source included. A folder holding clip.mp4 and clip_trim1.mp4 gives 2. Any
     * exception is printed, and the count reached so far is returned.
     */
    private fun countMatchingFiles(path: String): Int {
        var count = 0
        try {
            val fileName = path.split("/").last()
            val folder = File(path).parentFile
            val dotIndex = fileName.lastIndexOf(".")

            if (folder != null) {
                val files = folder.listFiles()
                if (files != null) {
                    for (file in files) {
                        if (file.name.contains(fileName.substring(0, dotIndex))) {
                            count++
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return count
    }

    /**
     * Puts "_trim" plus that count before the extension, so /a/clip.mp4 beside clip_trim1.mp4
     * becomes /a/clip_trim2.mp4. A path with no dot comes back unchanged.
     */
    private fun buildTrimmedPath(inPath: String): String {
        var path = inPath
        val idx = path.lastIndexOf(".")
        if (idx != -1) {
            val keep = path.substring(idx)
            val left = path.substring(0, idx)
            val number = countMatchingFiles(inPath)
            path = "${left}_trim${number}$keep"
        }
        return path
    }

    /**
     * start and end are whole seconds; cutVideo gets the start and the length end - start. The
     * loading overlay stays up until one of the callbacks hides it.
     */
    private fun trimVideo(path: String, start: Int, end: Int) {
        // 显示 loading
        findViewById<FrameLayout>(R.id.viewLoading).visibility = View.VISIBLE

        val newPath = buildTrimmedPath(path)

        val utils = ffmpegUtils ?: FFmpegAsyncUtils().also { ffmpegUtils = it }

        utils.setCallback(object : FFmpegExecuteCallback {
            override fun onFFmpegStart() {}

            override fun onFFmpegProgress(progress: Int?) {}

            override fun onFFmpegCancel() {}

            // Apart from the toast and TrimFinished(false), this does the same scan, broadcast and
            // result code as success, so only the event flag tells the two outcomes apart.
            override fun onFFmpegFailed(message: String?) {
                runOnUiThread {
                    // 隐藏 loading
                    findViewById<FrameLayout>(R.id.viewLoading).visibility = View.GONE

                    Toast.makeText(
                        this@VideoEditActivity,
                        R.string.video_trim_op_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                    MediaScannerConnection.scanFile(
                        applicationContext,
                        arrayOf(newPath),
                        null,
                        null
                    )
                    sendBroadcast(Intent(ACTION_TRIM_SUCCESS))
                    appViewModel.overlayState.postValue(PageEvent.TrimFinished(false))
                    setResult(RESULT_TRIMMED)
                    finish()
                }
            }

            override fun onFFmpegSucceed(message: String?) {
                println("视频裁剪：onComplete")
                // View changes and finish are run through runOnUiThread so they happen on the main
                // thread.
                runOnUiThread {
                    // 隐藏 loading
                    findViewById<FrameLayout>(R.id.viewLoading).visibility = View.GONE

                    Toast.makeText(
                        this@VideoEditActivity,
                        "${getString(R.string.video_trim_op_successful)},$newPath",
                        Toast.LENGTH_SHORT
                    ).show()
                    // The scan lets the media store list the new file.
                    MediaScannerConnection.scanFile(
                        applicationContext,
                        arrayOf(newPath),
                        null,
                        null
                    )
                    sendBroadcast(Intent(ACTION_TRIM_SUCCESS))
                    appViewModel.overlayState.postValue(PageEvent.TrimFinished(true))
                    setResult(RESULT_TRIMMED)
                    finish()
                }
            }
        })

        // The command runs asynchronously, and the callback set above reports its end.
        utils.execute(FFmpegUtils.cutVideo(path, start, end - start, true, newPath))
    }

    /**
     * Both are in player milliseconds; endPos stays 0 until the first play event sets it to the
     * duration.
     */
    private var startPos: Long = 0L
    private var endPos: Long = 0L

    /**
     * The displayed length never goes below one second: a 400 ms selection is raised to 1000 ms
     * and shown as 00:01.
     */
    private fun updateDurationText() {
        val v: Long = endPos - startPos
        println("===============endPos updateDurationText:$endPos")
        println("==============vv:$v")
        var _v: Long = v
        if (_v < 1000) {
            _v = 1000
        }
        findViewById<TextView>(R.id.viewTextDuration).apply {
            text = _v.formatTime()
        }
    }

    /**
     * The handle fraction scales the duration, so 0.5 of 60_000 ms gives 30_000 ms. That value
     * becomes the loop end, and the player seeks to it to show the end frame.
     */
    override fun onRightSeek(rightProgress: Float) {
        endPos = (rightProgress * player.duration).toLong()
        timeLooper.endPosition = endPos
        updateDurationText()
        player.seekTo(endPos)
    }

    /**
     * Mirrors onRightSeek for the start bound: 0.25 of 60_000 ms gives 15_000 ms, used as the loop
     * start and the preview frame.
     */
    override fun onLeftSeek(leftProgress: Float) {
        startPos = (leftProgress * player.duration).toLong()
        timeLooper.startPosition = startPos
        updateDurationText()
        player.seekTo(startPos)
    }

    /**
     * Playback is paused while a handle is dragged so the player's position does not fight the
     * preview seeks.
     */
    override fun onSeekStart() {
        println("===onSeek")
        player.pause()
    }

    /**
     * After a drag, the player returns to the selection start, and the time labels are updated and
     * moved to follow the strip's rectX and rectR values.
     */
    override fun onSeekEnd() {
        player.seekTo(startPos)

        findViewById<TextView>(R.id.viewStartTime).text = startPos.formatTime()
        findViewById<TextView>(R.id.viewEndTime).text = endPos.formatTime()
        val trim = findViewById<VideoTrimView>(R.id.viewVideoTrim)
        val startBound = trim.rectX
        val endBound = trim.rectR

        findViewById<TextView>(R.id.viewStartTime).run {
            val startParams = layoutParams as ConstraintLayout.LayoutParams
            startParams.marginStart = startBound.toInt()
            layoutParams = startParams
        }

        // Setting startToEnd to -1 clears that constraint, and anchoring to the strip's start
        // makes marginStart count from the strip's left edge.
        findViewById<TextView>(R.id.viewEndTime).run {
            val endParams = layoutParams as ConstraintLayout.LayoutParams
            endParams.marginStart = (startBound + endBound).toInt()
            endParams.startToEnd = -1
            endParams.startToStart = R.id.viewVideoTrim
            layoutParams = endParams
        }

        // Cancel and Done are enabled only while the selection differs from the whole video.
        val isTrimmed = startPos != 0L || endPos != player.duration
        setActionsEnabled(isTrimmed)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_edit)

        trimming = false
        val path = intent?.getStringExtra("path") ?: ""
        // finish does not return, so the rest of onCreate still runs with the empty path.
        if (path.isEmpty()) {
            Toast.makeText(this, R.string.video_trim_op_failed, Toast.LENGTH_SHORT).show()
            finish()
        }
        findViewById<TextView>(R.id.viewTitle).text = path.split("/").last()
        player = VideoPlayer()
        player.attachView(findViewById<StyledPlayerView>(R.id.viewPlayer))
        timeLooper = LoopController(player)
        player.stateListener = object : VideoPlayer.StateListener {
            override fun onPlayStateChanged(isPlay: Boolean) {
                if (isPlay) {
                    // Fills in endPos and the labels only while both bounds are still 0, which
                    // happens before any handle moves.
                    if (endPos == 0L && startPos == 0L) {
                        endPos = player.duration
                        findViewById<TextView>(R.id.viewTextDuration).apply {
                            text = player.duration.formatTime()
                        }
                        findViewById<TextView>(R.id.viewStartTime).apply {
                            text = startPos.formatTime()
                        }
                        findViewById<TextView>(R.id.viewEndTime).apply {
                            text = endPos.formatTime()
                        }
                    }
                    // The loop controller runs only while the player plays and is stopped on
                    // pause.
                    timeLooper.start()
                    println("===============endPos onPlayEvent:$endPos")
                } else {
                    timeLooper.stop()
                }
            }
        }
        player.playFile(File(path))
        val trim = findViewById<VideoTrimView>(R.id.viewVideoTrim)
        trim.setVideo(path)
        trim.setSeekChangeEvent(this)
        println("===============path:$path")
        findViewById<MaterialButton>(R.id.viewActionDone).setOnClickListener {
            println("===============endPos:$endPos")
            println("===============player.duration:${player.duration}")
            // An untouched selection just closes the screen without running FFmpeg or setting a
            // result.
            if (startPos == 0L && endPos == player.duration) {
                finish()
                return@setOnClickListener
            }
            // Milliseconds are truncated to whole seconds, so 12_900 ms becomes 12. If the end
            // truncates to no later than the start, the clip is forced to one second after the start.
            val start = startPos / 1000
            val end = (endPos / 1000).let {
                if (it > start) it else start + 1
            }
            trimVideo(path, start.toInt(), end.toInt())
        }
        findViewById<PressImageView>(R.id.viewBack).setOnClickListener {
            onBackPressed()
        }

        setActionsEnabled(false)
        // Puts the strip, the bounds and the labels back to the whole video. The end label is
        // moved flush with the strip's right edge: a 1000 px strip with a 120 px label gives a
        // margin of 880.
        findViewById<MaterialButton>(R.id.viewActionCancel).setOnClickListener {
            findViewById<VideoTrimView>(R.id.viewVideoTrim).run {
                setSeekBarProgress(0F)
                setTrimProgress(0F)
                setVideoDuration(player.duration)
                setProgressTime(0, player.duration)
                resetTrim()
            }
            startPos = 0L
            endPos = player.duration
            val start = findViewById<TextView>(R.id.viewStartTime)
            val end = findViewById<TextView>(R.id.viewEndTime)

            start.text = startPos.formatTime()
            end.text = endPos.formatTime()
            findViewById<TextView>(R.id.viewTextDuration).text = endPos.formatTime()

            val startParams = start.layoutParams as ConstraintLayout.LayoutParams
            startParams.marginStart = 0
            start.layoutParams = startParams

            val endParams = end.layoutParams as ConstraintLayout.LayoutParams
            endParams.marginStart = (findViewById<VideoTrimView>(R.id.viewVideoTrim).measuredWidth - end.measuredWidth + 0F).toInt()
            endParams.startToEnd = -1
            endParams.startToStart = R.id.viewVideoTrim
            end.layoutParams = endParams

            setActionsEnabled(false)
        }
        // The selected state means muted: volume 0, otherwise 1, with the button text switched to
        // match.
        findViewById<MaterialButton>(R.id.viewVoice).setOnClickListener {
            val isSelected = it.isSelected
            it.isSelected = !isSelected
            (it as MaterialButton).setText(if(it.isSelected) R.string.text_off else R.string.text_on)
            player.setVolume(if (it.isSelected) 0F else 1F)
        }
    }

    /**
     * Releases the player and stops the loop controller when the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        player.releasePlayer()
        timeLooper.stop()
    }
}
