/*
 * Shows a live stream in a TextureView by driving one IjkMediaPlayer, which is configured once at
 * construction and again on every play() that follows a stop. play() loads a URL and starts
 * asynchronous preparation. The player's prepared, info, error and completion callbacks then arm
 * and feed tasks posted on the view's handler. A first-frame check restarts the stream if no frame
 * appears in time, and a repeating stall check restarts it once progress events stop arriving. The
 * flags frameRendered, userStopped and watchdogActive are shared by these tasks and decide whether
 * each one acts or reposts, while lastplayUrl lets any restart replay the same stream.
 */
package app.preview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.TextureView
import app.dvr.CodecChecker
import app.dvr.DeviceUtils
import app.dvr.DvrLog
import app.player3.PlayerListener
import app.player3.PlayerOptions
import app.player3.ProductModel
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_CODEC
import tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_FORMAT
import tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER

/**
 * The lint suppression is needed because the view has only this custom constructor, so it cannot
 * be inflated from layout XML and must be built in code, as PreviewPlayer does. The flags stay
 * fixed for the life of the view, and applyModelOptions reads them on every configuration.
 */
@SuppressLint("ViewConstructor")
class LivePlayerView(
    context: Context,
    private val tcpMode: Boolean = false,
    private val mute: Boolean = false,
    private val playerType: Int = 1,
    private val listener : PlayerListener,
    private val gkPreview: Boolean = false,
    private val yiZhiPreview: Boolean = false
) : TextureView(context) {

    companion object {
        /**
         * With the 6000 ms timeout below, the twentieth poll (20 × 300 ms) is the one that
         * restarts the stream.
         */
        private const val FRAME_POLL_MS = 300L
        private const val FIRST_FRAME_TIMEOUT_MS = 6_000L
    }

    /**
     * Stays null until the texture is available; play() hands it to the player again after a
     * stop-and-reset.
     */
    private var tmpSurface: Surface? = null
    /**
     * Set by stopPlayback and cleared at the end of play(). While it is true, the render timeout,
     * the GK poll and the stall check never restart playback, and the next play() must first reset
     * and reconfigure the player.
     */
    private var userStopped = false
    /**
     * False from each play() until the player reports rendering start; the listener's first-frame
     * callback fires only when it changes from false to true.
     */
    private var frameRendered = false
    /**
     * Wall-clock time of the last info event whose what and extra are both 0, which the stall
     * check counts as progress. While it is still 0, the stall check never restarts, and play()
     * does not clear it.
     */
    private var lastProgressTime = 0L
    /**
     * Time of the last completion passed to the listener; repeats within one second of it are
     * dropped.
     */
    private var lastCompletionTime = 0L
    /**
     * True once the stall check reposts itself every 3 s. It turns true on the first rendered
     * frame and false on stop or detach.
     */
    private var watchdogActive = false
    /**
     * Elapsed-realtime start of the current play(); it is set only in yiZhiPreview mode and used
     * only in that mode's timing logs.
     */
    private var playStartTime = 0L
    /**
     * Time counted up by the GK first-frame polls since the last prepare; scheduleFrameCheck sets
     * it back to zero.
     */
    private var firstFrameWaitMs = 0L

    /**
     * Created once with the view and reused across restarts through stop and reset; it is released
     * only on detach.
     */
    private val mediaPlayer: IjkMediaPlayer = IjkMediaPlayer()

    /**
     * URL of the latest play(), which every automatic restart replays; it is empty until play() is
     * first called.
     */
    private var lastplayUrl = ""

    init {

        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                // Each new texture gets a fresh Surface wrapper that becomes the player's output
                // at once, so drawing moves to the newest texture without going through play().
                tmpSurface = Surface(surface)
                mediaPlayer.setSurface(tmpSurface)
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                // Returning true tells the TextureView to release the SurfaceTexture itself, so
                // only the Surface wrapper is released here.
                tmpSurface?.release()
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }

        // Options are applied before any data source is set; play() applies them again after a
        // reset.
        applyModelOptions()
        mediaPlayer.setOnCompletionListener {
            onCompletion()
        }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            onError(what, extra)
        }
        mediaPlayer.setOnInfoListener { _, what, extra ->
            onInfo(what, extra)
        }
        mediaPlayer.setOnPreparedListener {
            onPrepared()
        }
    }

    // GK preview: polls for the first frame and restarts the stream after the timeout.
    private val gkFrameWaitTask = object : Runnable {
        // Each run adds one interval and then either restarts or reposts itself, so the chain ends
        // on a rendered frame, a stop, or the restart. Example: with prepare at time t, polls run
        // at t+300, t+600 and so on up to t+6000, and that last one calls stopPlayback and then
        // play(lastplayUrl).
        override fun run() {
            if (frameRendered || userStopped) return
            firstFrameWaitMs += FRAME_POLL_MS
            DvrLog.log("GK preview waiting for first frame: ${firstFrameWaitMs}ms")
            if (firstFrameWaitMs >= FIRST_FRAME_TIMEOUT_MS) {
                DvrLog.log("GK preview first frame timeout; restarting stream")
                stopPlayback()
                play(lastplayUrl)
            } else {
                postDelayed(this, FRAME_POLL_MS)
            }
        }
    }

    /**
     * First-frame check for modes other than GK, posted 3 s after prepare.
     */
    private val renderTimeoutTask = Runnable { onRenderTimeout() }

    /**
     * Stall check: each play() posts it once, and it repeats every 3 s only while watchdogActive
     * is true.
     */
    private val stallTask = Runnable { onStallCheck() }

    private fun onCompletion() {
        DvrLog.log("==========ijkMediaPlayer Completion")
        val now = System.currentTimeMillis()
        // Example: completions at 5000, 5600 and 6200 ms. The first is forwarded, the second is
        // dropped (600 ms later), and the third is forwarded (1200 ms after the last forwarded
        // one).
        if (now - lastCompletionTime > 1_000) {
            lastCompletionTime = now
            listener.onPlayComplete(false)
        }
    }

    private fun onError(what: Int, extra: Int): Boolean {
        DvrLog.log("==========ijkMediaPlayer Error")
        if (yiZhiPreview) {
            Log.w(
                "YiZhiPreview",
                "player error what=$what extra=$extra elapsedMs=${SystemClock.elapsedRealtime() - playStartTime} rendered=$frameRendered"
            )
        }
        // Every error reaches the listener as onPlayComplete(true) and nothing is retried here,
        // though a pending first-frame or stall task may still restart the stream later.
        listener.onPlayComplete(true)
        // The error counts as handled only in YiZhi preview.
        return yiZhiPreview
    }

    private fun onInfo(what: Int, extra: Int): Boolean {
        when (what) {
            // Each rendering-start event sets frameRendered, but the listener callback and the
            // yiZhiPreview log fire only on the first one after play().
            IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                DvrLog.log("ijkMediaPlayer live onInfo ——> MEDIA_INFO_VIDEO_RENDERING_START：STATE_PLAYING")
                if (!frameRendered) {
                    if (yiZhiPreview) {
                        Log.i("YiZhiPreview", "first frame elapsedMs=${SystemClock.elapsedRealtime() - playStartTime}")
                    }
                    println("============== ijkMediaPlayer event.onFirstFrameRender()  ")
                    listener.onFirstFrameRender()
                }
                frameRendered = true
                // Starts the stall check if it stopped rescheduling before the first frame.
                if (!watchdogActive) {
                    // Removing first keeps a single stall task queued, since the one posted by
                    // play() may still be pending.
                    removeCallbacks(stallTask)
                    scheduleWatchdog()
                }
                watchdogActive = true
            }
            IMediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                DvrLog.log("ijkMediaPlayer live onInfo ——> MEDIA_INFO_BUFFERING_START：STATE_BUFFERING_PLAYING")
            }
            IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED -> {
                DvrLog.log("ijkMediaPlayer live 视频旋转角度：${extra}")
            }
            IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                DvrLog.log("ijkMediaPlayer live onInfo ——> MEDIA_INFO_BUFFERING_END： STATE_PAUSED")
            }
            IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE -> {
                DvrLog.log("ijkMediaPlayer live 视频不能seekTo，为直播视频")
            }
            else -> {
                // Events with what and extra both 0 are taken as progress ticks and only refresh
                // lastProgressTime; any other unlisted code is logged.
                if (what == 0 && extra == 0) {
                    lastProgressTime = System.currentTimeMillis()
                } else {
                    DvrLog.log("ijkMediaPlayer live onInfo ——> what：${what}")
                }
            }
        }
        // Every info event is reported as handled.
        return true
    }

    private fun onPrepared() {
        DvrLog.log("==========ijkMediaPlayer Prepared")
        if (yiZhiPreview) {
            Log.i("YiZhiPreview", "prepared elapsedMs=${SystemClock.elapsedRealtime() - playStartTime}")
        }
        // The first-frame timer starts from prepare, not from play(), so connect and probe time do
        // not count against it.
        scheduleFrameCheck()
    }

    private fun onRenderTimeout() {
        try {
            // Restarts only while no frame has been shown and no stop was requested; exceptions
            // from stop, reset or prepare are printed and not rethrown.
            if (!frameRendered && !userStopped) {
                DvrLog.log("ijkMediaPlayer live 未渲染重新播放")
                stopPlayback()
                play(lastplayUrl)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onStallCheck() {
        try {
            // Example: last progress at 10000 ms and a check at 13500 gives 3500 > 3000, so with a
            // frame shown the stream restarts. At 12500 the gap is only 2500, so the check reposts
            // if watchdogActive is true.
            if (frameRendered && lastProgressTime > 0 && System.currentTimeMillis() - lastProgressTime > 3_000 && !userStopped) {
                DvrLog.log("ijkMediaPlayer live 卡住重新播放")
                stopPlayback()
                play(lastplayUrl)
            } else if (watchdogActive) {
                scheduleWatchdog()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun scheduleFrameCheck() {
        // GK preview counts short polls toward a 6 s limit; the other modes use one 3 s timeout.
        if (gkPreview) {
            firstFrameWaitMs = 0L
            postDelayed(gkFrameWaitTask, FRAME_POLL_MS)
        } else {
            postDelayed(renderTimeoutTask, 3_000)
        }
    }

    private fun scheduleWatchdog() {
        // Posts one stall check 3 s ahead; it reposts itself only while watchdogActive is true.
        postDelayed(stallTask, 3_000)
    }

    fun stopPlayback() {
        // Marks the stop as deliberate, so no pending or later task restarts playback, until the
        // next play(). The player is reset but not released, and play() reapplies the surface and
        // options afterwards.
        userStopped = true
        mediaPlayer.stop()
        mediaPlayer.reset()
        watchdogActive = false
        removeCallbacks(stallTask)
        removeCallbacks(renderTimeoutTask)
        removeCallbacks(gkFrameWaitTask)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Every task is removed before the player is released, so none runs against it afterwards.
        watchdogActive = false
        removeCallbacks(stallTask)
        removeCallbacks(renderTimeoutTask)
        removeCallbacks(gkFrameWaitTask)
        mediaPlayer.release()
    }

    private fun applyModelOptions() {
        // Branch order matters: gkPreview wins over any playerType, and type 1 is checked before
        // the YH19_S801 option type. The GK branch ignores mute and tcpMode because it always
        // turns audio off and forces RTSP over TCP; type 1 honours both, and the last branch
        // honours only mute.
        when {
            gkPreview -> applyBaseOptions()
            playerType == 1 -> {
                // Set to 1 only when CodecChecker reports an H.265 codec and DeviceUtils does not
                // report a pad; the last branch skips the pad check.
                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "mediacodec-hevc", if (CodecChecker.hasH265Codec && !DeviceUtils.isPad(context)) 1 else 0)
                mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "analyzeduration", 1)              //解析延时
                mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "fflags", "nobuffer")              //直播参数，减少延时
                mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "analyzemaxduration", 5000)        //直播参数，减低延迟
                mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "flush_packets", 1)                //尽快启动播放流程
                mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "probesize", 4096)                 //解析流所用的数据大小

                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "start-on-prepared", 1)
                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "packet-buffering", 0)             //关闭播放器缓冲以加快启动
                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "infbuf", 1)
                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "framedrop", 5)                    //丢弃太慢的帧以保持同步，0关闭
                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "fps", 30)                         //target fps
                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "fast", 1)                         //显式打开快速标志
                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "no_delay", 1)
                mediaPlayer.setOption(OPT_CATEGORY_CODEC, "flags", "low_delay")
                mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "dns_cache_clear", 1)

                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "mediacodec", 0)                //是否使用 mediacodec 硬件加速
                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0)
                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0)          //分辨率改变时，重置surface

                mediaPlayer.setOption(OPT_CATEGORY_CODEC, "skip_loop_filter", 0)             //是否开启环路滤波器 0 开启

                mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "http-detect-range-support", 0)

                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "max-buffer-size", 1024)          //最大缓存
                mediaPlayer.setOption(
                    OPT_CATEGORY_PLAYER,
                    "min-frames",
                    2
                )

                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "max_cached_duration", 300)

                // The audio stream is turned off only when the view was created muted.
                if (this.mute) {
                    mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "an", 1)
                }

                if (this.tcpMode) {//tcp模式下RTSP走TCP传输
                    mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp")
                }
            }
            playerType == ProductModel.YH19_S801.optionType -> {
                // The whole configuration for this option type comes from PlayerOptions.
                PlayerOptions.applyOptions(mediaPlayer)
            }
            else -> {
                // Compared with type 1, this branch has no pad check for HEVC and sets no_delay to
                // 0. It also leaves out framedrop, fps, fast, codec low_delay and rtsp_transport.
                mediaPlayer.setOption(
                    OPT_CATEGORY_PLAYER,
                    "mediacodec-hevc",
                    if (CodecChecker.hasH265Codec) 1 else 0
                )
                mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "analyzeduration", 1)              //解析延时
                mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "fflags", "nobuffer")              //直播参数，减少延时
                mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "analyzemaxduration", 5000)        //直播参数，减低延迟
                mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "flush_packets", 1)                //尽快启动播放流程
                mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "probesize", 4096)                 //解析流所用的数据大小

                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "start-on-prepared", 1)
                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "packet-buffering", 0)             //关闭播放器缓冲以加快启动
                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "infbuf", 1)
                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "no_delay", 0)
                mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "dns_cache_clear", 1)

                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "mediacodec", 0)                //是否使用 mediacodec 硬件加速
                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0)
                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0)          //分辨率改变时，重置surface

                mediaPlayer.setOption(OPT_CATEGORY_CODEC, "skip_loop_filter", 0)             //是否开启环路滤波器 0 开启

                mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "http-detect-range-support", 0)

                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "max-buffer-size", 1024)          //最大缓存
                mediaPlayer.setOption(
                    OPT_CATEGORY_PLAYER,
                    "min-frames",
                    2
                )

                mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "max_cached_duration", 300)

                if (this.mute) {
                    mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "an", 1)
                }
            }

        }
    }

    fun play(url: String) {
        // Ignored while the player is playing, so calling play() with a new URL does not switch
        // streams until stopPlayback has run.
        if (mediaPlayer.isPlaying) return
        DvrLog.log("ijkMediaPlayer  ==play $url")
        if (yiZhiPreview) {
            playStartTime = SystemClock.elapsedRealtime()
        }
        listener.onPlayPrepare()
        try {
            // After stopPlayback the player has been reset, so the surface and options are set
            // again before the new source. On the first play(), the constructor's options and the
            // listener-set surface are used instead.
            if (userStopped) {
                mediaPlayer.reset()
                mediaPlayer.setSurface(tmpSurface)
                applyModelOptions()
            }
            // Cleared before preparing, so the first-frame checks and callback treat this stream
            // as new.
            frameRendered = false
            lastplayUrl = url
            mediaPlayer.setDataSource(url)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            listener.onPlayComplete(true)
        }
        // Cleared even after a failure, which turns the automatic restarts back on. The stall task
        // posted here restarts nothing before a first frame, and while watchdogActive is false it
        // runs once without reposting.
        userStopped = false
        scheduleWatchdog()
    }

    private fun applyBaseOptions() {
        // GK settings: mediacodec off, audio off, RTSP over TCP, and larger probe and buffer sizes
        // than the other branches.
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "mediacodec-hevc", 0)
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "mediacodec", 0)
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "reconnect", 5)
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "packet-buffering", 0)
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "max-buffer-size", 2097152)
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "protocol_whitelist", "file,udp,tcp,http,rtp")
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "overlay-format", "fcc-_es2")
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "framedrop", 60)
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "start-on-prepared", 1)
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "find_stream_info", 0)
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "infbuf", 1)
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "video-pictq-size", 12)
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "video-pictq-size-min", 3)
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "video-pictq-size-max", 6)
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "an", 1)
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "preview", 1)

        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "low_delay", 1)
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "keyframe_start", 1)
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "send_teardown", 1)

        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "preview_drop_firstframe", 30)


        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "formatprobesize", 102400)
        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "fflags", "nobuffer")
        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "sync", "ext")
        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp")
        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "analyzeduration", 3000000)
        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "probesize", 1048576)
        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "dns_cache_clear", 1)
        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "analyzemaxduration", 100)
        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "stimeout", 5000000)
        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "http-detect-range-support", 0)
        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "flush_packets", 1)
        mediaPlayer.setOption(OPT_CATEGORY_CODEC, "skip_loop_filter", 16)
        mediaPlayer.setOption(OPT_CATEGORY_CODEC, "skip_frame", 5)

    }

    fun isMediaPlaying(): Boolean {
        // PreviewPlayer.isPlaying reads the player's state through this.
        return mediaPlayer.isPlaying
    }

    fun snapshot(): Bitmap? {
        // Copies the TextureView's current content at view size; the result is null when the
        // texture is not available.
        return getBitmap()
    }
}
