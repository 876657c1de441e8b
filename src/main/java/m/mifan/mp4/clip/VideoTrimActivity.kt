/*
 * Shows a picked video in a player and lets the user pick a start and end with a trim bar, looping
 * playback between them. The bar's seek callbacks turn fractions of the duration into millisecond
 * positions that both the loop controller and the duration label use. Pressing done passes those
 * positions, in whole seconds, to an FFmpeg cut command that runs through FFmpegAsyncUtils. When
 * the command finishes, the activity registers the output with the media scanner, sets a result,
 * broadcasts on success, and closes.
 */
package m.mifan.mp4.clip

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.playback.LoopController
import app.playback.VideoPlayer
import com.google.android.exoplayer2.C
import com.mobile.ffmpeg.util.FFmpegAsyncUtils
import com.mobile.ffmpeg.util.FFmpegExecuteCallback
import com.mobile.ffmpeg.util.FFmpegUtils
import java.io.File
import kotlinx.android.synthetic.main.activity_video_trim.*
import m.mifan.mp4.clip.widget.VideoTrimRectView

class VideoTrimActivity : Activity(), VideoTrimRectView.SeekChangeListener {

    /**
     * Start and end of the selection in milliseconds. Both being 0 means no selection has been
     * made yet.
     */
    private var startPos: Long = 0L
    private var endPos: Long = 0L

    private lateinit var  player: VideoPlayer

    private lateinit var  timeLooper: LoopController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_trim)

        isReady = false

        // A missing extra becomes an empty string, so it takes the same failure path as an empty
        // path.
        val path = intent?.getStringExtra("path")?: ""
        if (path.isEmpty()) {
            Toast.makeText(this,R.string.video_trim_op_failed, Toast.LENGTH_SHORT).show()
            finish()
        }

        player = VideoPlayer()
        player.attachView(viewPlayer)
        timeLooper = LoopController(player)
        player.stateListener = object : VideoPlayer.StateListener {
            override fun onPlayStateChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    //第一次开始播放时候设置endPos
                    if (endPos == 0L && startPos == 0L) {
                        endPos = player.duration
                        viewTextDuration.text = player.duration.formatTime()
                    }

                    timeLooper.start()
                    println("===============endPos onPlayEvent:$endPos")
                } else {
                    timeLooper.stop()
                }
            }
        }
        player.playFile(File(path))
        viewVideoTrim.setVideo(path)
        viewVideoTrim.setSeekChangeEvent(this)

        println("===============path:$path")

        viewActionDone.setOnClickListener {
            println("===============endPos:$endPos")
            println("===============player.duration:${player.duration}")
            // If the range is still the whole video, there is nothing to cut, so the screen closes
            // without running FFmpeg.
            if (startPos == 0L && endPos == player.duration) {
                finish()
            } else {
                // Positions are milliseconds, cut down to whole seconds. For example, startPos
                // 2500 and endPos 7900 give a trim from 2 to 7. An end not past the start becomes
                // one second past the start.
                val trimStart = startPos / 1000L
                val trimEnd = endPos / 1000L
                trimVideo(path, trimStart.toInt(), (if (trimEnd <= trimStart) trimStart + 1 else trimEnd).toInt())
            }
        }

        viewActionClose.setOnClickListener { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the player first, then stops the loop controller that drives it.
        player.releasePlayer()
        timeLooper.stop()
    }

    /**
     * Rounds to the nearest second, and an unset time counts as 0. For example, 3725400 ms gives
     * 3725 s, shown as "1:02:05", while 59600 ms rounds up to "01:00".
     */
    fun Long.formatTime(): String {
        val ms = if (this == C.TIME_UNSET) 0L else this
        var totalSeconds = (ms + 500) / 1000
        val seconds = totalSeconds % 60
        totalSeconds /= 60
        val minutes = totalSeconds % 60
        totalSeconds /= 60
        val hours = totalSeconds
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }

    /**
     * 根据path查找文件夹下的裁剪文件个数
     */
    private fun countTrimmedCopies(path: String): Int {
        // Counts files in the same folder whose names start with the source name up to its first
        // dot. The source itself matches, so a folder with no earlier copies gives 1. Errors are
        // printed, and the count reached so far is returned.
        var n = 0
        try {
            val fileName: String = path.split("/").last()
            val dir: File = File(path).parentFile ?: return 0
            dir.listFiles()?.forEach {
                val pos: Int = fileName.indexOf(".")
                val pre: String = fileName.substring(0, pos)
                if (it.name.startsWith(pre)) {
                    n++
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            return n
        }
    }

    /**
     * Playback pauses while the user drags, and onSeekEnd then jumps back to the selection start.
     */
    override fun onSeekStart() {
        println("===onSeek")
        player.pause()
    }

    override fun onSeekEnd() {
        player.seekTo(startPos)
    }

    override fun onLeftSeek(leftPercent: Float) {
        // The fraction is scaled by the duration, so 0.25 of 8000 ms gives a start of 2000.
        startPos = (leftPercent * player.duration).toLong()
        timeLooper.startPosition = startPos
        updateDurationText()
        player.seekTo(startPos)
    }

    override fun onRightSeek(rightPercent: Float) {
        endPos = (rightPercent * player.duration).toLong()
        timeLooper.endPosition = endPos
        updateDurationText()
        player.seekTo(endPos)
    }

    /**
     * 根据裁剪文件名生成裁剪后的新文件名
     */
    private fun buildTrimPath(inPath: String): String {
        val pos = inPath.lastIndexOf(".")
        // With no dot, or a dot only in a folder name, the input path is returned unchanged.
        if (pos == -1 || pos < inPath.lastIndexOf("/")) {
            return inPath
        }
        val fileExt = inPath.substring(pos)
        val dirPath = inPath.substring(0, pos)
        // For "/v/clip.mp4" with no earlier copies this gives "/v/clip_trim1.mp4". The split
        // happens at the last dot in the file name.
        return "${dirPath}_trim${countTrimmedCopies(inPath)}${fileExt}"
    }

    //调用ffmepg命令裁剪视频片段
    private fun trimVideo(inPath: String, start: Int, end: Int) {
        viewLoading.visibility = View.VISIBLE
        val outPath = buildTrimPath(inPath)
        // One task object is created on first use and reused. Its callback is replaced on each
        // call so that it captures the current outPath.
        if (null == ffmpegTask) {
            ffmpegTask = FFmpegAsyncUtils()
        }
        ffmpegTask?.setCallback(object : FFmpegExecuteCallback {
            override fun onFFmpegStart() {

            }

            override fun onFFmpegProgress(progress: Int?) {

            }

            // Callbacks switch to the UI thread before touching views, showing toasts or
            // finishing.
            override fun onFFmpegSucceed(cmd: String?) {
                runOnUiThread {
                    viewLoading.visibility = View.GONE
                    Toast.makeText(this@VideoTrimActivity, R.string.video_trim_op_successful, Toast.LENGTH_SHORT).show()
                    // 更新多媒体数据库
                    MediaScannerConnection.scanFile(applicationContext, arrayOf(outPath),
                        null, null)
                    sendBroadcast(Intent(TRIM_SUCCESS_ACTION))
                    // The result code 102 reaches the caller only when the screen was opened
                    // through startForResult.
                    setResult(RESULT_CODE_TRIM_OK)
                    finish()
                }
            }

            override fun onFFmpegFailed(cmd: String?) {
                runOnUiThread {
                    viewLoading.visibility = View.GONE
                    Toast.makeText(this@VideoTrimActivity, R.string.video_trim_op_failed, Toast.LENGTH_SHORT).show()
                    // 更新多媒体数据库
                    MediaScannerConnection.scanFile(applicationContext, arrayOf(outPath),
                        null, null)
                    setResult(RESULT_CANCELED)
                    finish()
                }
            }

            override fun onFFmpegCancel() {

            }
        })
        // FFmpegUtils.cutVideo receives a start and a length, not an end: a trim from 2 to 7
        // passes 2 and 5.
        ffmpegTask?.execute(
            FFmpegUtils.cutVideo(
                inPath,
                start,
                end - start,
                true,
                outPath
            )
        )
    }

    private var ffmpegTask: FFmpegAsyncUtils? = null

    //更新选择的时长文本
    private fun updateDurationText() {
        // A selection shorter than one second is shown as "00:01", which matches the minimum of
        // one second applied on done.
        val playTime: Long = endPos - startPos
        println("===============endPos updateDurationText:$endPos")
        println("==============vv:$playTime")
        //至少间隔1秒
        val inputTime = if (playTime < 1000L) { 1000L } else { playTime }
        viewTextDuration.text = inputTime.formatTime()
    }

    companion object {

        //更新文件成功后发送广播
        const val TRIM_SUCCESS_ACTION = "m.mifan.mp4.clip.trim.success"
        const val REQUEST_CODE_TRIM = 101
        const val RESULT_CODE_TRIM_OK = 102
        var isReady: Boolean = false

        @JvmStatic
        fun start(context: Context, path: String) {
            val intent = Intent(context, VideoTrimActivity::class.java)
            intent.putExtra("path", path)
            context.startActivity(intent)
        }

        @JvmStatic
        fun startForResult(context: Fragment, path: String) {
            val intent = Intent(context.requireContext(), VideoTrimActivity::class.java)
            intent.putExtra("path", path)
            context.startActivityForResult(intent, REQUEST_CODE_TRIM)
        }

        @JvmStatic
        val TRIM_SUCCESS_FILTER = IntentFilter(TRIM_SUCCESS_ACTION)
    }
}
