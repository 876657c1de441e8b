/*
 * Hosts one video player, either the IJK or the platform engine, inside an inflated layout with a
 * play/pause button, a seek bar, time texts, loading and error views. A setDataSource call stores
 * the source, shows loading, builds a fresh player and attaches a TextureView. When that view's
 * texture becomes available, startPlayer wires the listeners, creates the PlayerController, binds
 * a Surface, sets the source and calls prepareAsync. The prepared callback then starts playback
 * and hides loading. mediaPlayer, mSurfaceTexture, mSurface, mPlayerStarted and playerController
 * are shared across these callbacks, and releasePlayerAndViews clears them all.
 */
package m.rxt.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.SeekBar

import androidx.constraintlayout.widget.ConstraintLayout

import app.dvr.CodecChecker

import app.player.EmptyAudioCompat
import app.player.PlayerController

import m.rxt.exoplayer.NiceTextureView
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.view_ijk_nice_player.*

import m.rxt.ijklibrary.R

import tv.danmaku.ijk.media.player.AndroidMediaPlayer
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.MediaInfo
import tv.danmaku.ijk.media.player.misc.IMediaDataSource

class NicePlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener {


    companion object {
        const val TYPE_IJK = 111
        const val TYPE_ANDROID = 222
    }

    /**
     * Rebuilt by buildMediaPlayer on every new source and set to null by releasePlayerAndViews, so
     * every use goes through a safe call.
     */
    private var mediaPlayer: IMediaPlayer? = null
    /**
     * Whether the UI treats playback as running. Only updateControlsState writes it, and isPlaying
     * reports it without asking the player.
     */
    private var mState = false
    private var isControlDisplay = false
    /**
     * Assigned only in startPlayer; the buffering listener and the click handlers assume
     * startPlayer has already run.
     */
    private lateinit var playerController: PlayerController
    /**
     * Set when the SurfaceView's surface is destroyed, so the next surfaceCreated resumes playback
     * once and clears it.
     */
    private var surfaceResume = false
    private var playerListener: PlayerListener? = null
    var STATE_IDLE = 0//闲置
        private set
    /**
     * Read only when dataSourcePath holds the marker "fdDataSource".
     */
    private lateinit var fdDataSource: IMediaDataSource
    /**
     * Read only when dataSourcePath holds the marker "fileDescriptor".
     */
    private lateinit var fileDescriptor: FileDescriptor
    private var mNiceTextureView: NiceTextureView? = null
    /**
     * Kept across detach and reattach so a new TextureView can take over the same texture;
     * onSurfaceTextureDestroyed keeps it alive while it is non-null.
     */
    private var mSurfaceTexture: SurfaceTexture? = null
    private var mSurface: Surface? = null
    /**
     * Guards startPlayer so each built player is wired and prepared once; buildMediaPlayer resets
     * it to false.
     */
    private var mPlayerStarted = false
    var playEvent: PlayEventListener? = null
    private val mEmptyAudioCompat = EmptyAudioCompat()

    //指示符字段定义
    val STATE_ERROR = -1
    val STATE_PREPARING = 1
    val STATE_PREPARED = 2
    val STATE_PLAYING = 3
    val STATE_PAUSED = 4
    val STATE_BUFFERING_PLAYING = 5
    val STATE_BUFFERING_PAUSED = 6
    val STATE_COMPLETED = 7
    /**
     * Read by duration and position, which return 0 while it is STATE_IDLE.
     */
    private var mCurrentState = STATE_IDLE // 当前播放器状态
    /**
     * Read only in buildMediaPlayer, so setPlayType affects the next player that is built.
     */
    private var playerTypes = TYPE_IJK
    /**
     * Holds either a URI string or one of two literal markers that make startPlayer use the stored
     * descriptor fields. The retry handler replays it.
     */
    private var dataSourcePath = ""

    init {
        LayoutInflater.from(context).inflate(R.layout.view_ijk_nice_player, this, true)
    }

    //设置控制view显示和隐藏
    private fun setControlViewDisplay(isDisplay: Boolean) {
        positionTextView.visibility = if (isDisplay) VISIBLE else GONE
        durationTextView.visibility = if (isDisplay) VISIBLE else GONE
        fullScreenView.visibility = if (isDisplay) VISIBLE else GONE
        seekBar.visibility = if (isDisplay) VISIBLE else GONE
        if (mState) pauseButton.visibility = if (isDisplay) VISIBLE else GONE else playButton.visibility =
            if (isDisplay) VISIBLE else GONE
        isControlDisplay = isDisplay
    }

    /**
     * Runs once prepareAsync finishes, starts the player straight away, then moves the state and
     * UI to playing.
     */
    private val onPreparedListener = IMediaPlayer.OnPreparedListener {
        it.apply {
            start()
            // The audio probe runs only for the IJK engine and is cancelled on error, completion,
            // stop, rebuild and release.
            if (this is IjkMediaPlayer) {
                mEmptyAudioCompat.probeAudioIfEnabled(context, dataSourcePath, this)
            }
            mCurrentState = STATE_PLAYING
            setLoadingVisible(false)
            updateControlsState(true)
            playEvent?.onLoadingChanged(false)
        }
    }

    /**
     * Shows the error view through updateControlsState(false, true), so a tap on it can retry. It
     * returns false, so the error is not reported as handled.
     */
    private val onErrorListener = IMediaPlayer.OnErrorListener { iMediaPlayer, what, extra ->
        mEmptyAudioCompat.cancelProbe()
        updateControlsState(false, true)
        mCurrentState = STATE_ERROR
        playEvent?.onLoadingChanged(true)
        false
    }
    /**
     * Rebuilds everything from dataSourcePath. For descriptor sources the marker string is passed
     * back, so the descriptor already stored in the field is used again.
     */
    private val onErrorRetryListener = View.OnClickListener {
        if (dataSourcePath.isNotEmpty()) {
            stopPlayback()
            releasePlayerAndViews()
            setDataSource(dataSourcePath)
        }
    }

    /**
     * Sends the decoded size to the texture view (a no-op on the SurfaceView path, where it is
     * null) and to playEvent.
     */
    private val onVideoSizeChangedListener =
        IMediaPlayer.OnVideoSizeChangedListener { iMediaPlayer, width: Int, height: Int, sarNum: Int, sarDen: Int ->
            mNiceTextureView?.setVideoSize(width, height)
            playEvent?.onVideoSizeChanged(width, height)
        }
    /**
     * Only buffering end and rendering start change the UI, by hiding loading; the other cases
     * only log. It always returns true.
     */
    private val onInfoListener = IMediaPlayer.OnInfoListener { iMediaPlayer, what, extra ->
        when (what) {
            IMediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                Log.d("123->", "onInfo ——> MEDIA_INFO_BUFFERING_START：STATE_BUFFERING_PLAYING")

            }
            IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                Log.d("123->", "onInfo ——> MEDIA_INFO_BUFFERING_END： STATE_PAUSED")
                setLoadingVisible(false)
            }
            IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE -> {
                Log.d("123->", "视频不能seekTo，为直播视频")
            }
            IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                setLoadingVisible(false)
                Log.d("123->", "onInfo ——> MEDIA_INFO_VIDEO_RENDERING_START：STATE_PLAYING")
            }
            IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED -> {
                Log.d("123->", "视频旋转角度：$extra")
            }
        }
        true
    }
    private val onBufferingUpdateListener =
        IMediaPlayer.OnBufferingUpdateListener { iMediaPlayer, percent ->
            playerController.progress = percent
        }

    /**
     * Returns the UI to a replayable state: the controls are shown with the play button, the seek
     * bar is at 0 and the controller is reset.
     */
    private val completionListener = IMediaPlayer.OnCompletionListener { iMediaPlayer ->
        mEmptyAudioCompat.cancelProbe()
        updateControlsState(false)
        setControlViewDisplay(true)
        seekBar.progress = 0
        playerController.reset()
        mCurrentState = STATE_COMPLETED
    }
    private val onBufferingUpdateListener2 =
        IMediaPlayer.OnBufferingUpdateListener { iMediaPlayer, percent ->
            playerController.progress = percent
        }


    /**
     * Tapping the view flips the controls and runs progress updates only while they are visible.
     */
    private val rootOnClickListener = OnClickListener {
        setControlViewDisplay(!isControlDisplay)
        if (isControlDisplay)
            playerController.startProgressUpdates() else
            playerController.removeProgressCallbacks()
    }

    /**
     * Hides the controls after resuming, so the next root tap brings them back.
     */
    private val playOnClickListener = OnClickListener {
        updateControlsState(true)
        playerController.play()
        mCurrentState = STATE_PLAYING
        setControlViewDisplay(false)
    }

    private val pauseOnClickListener = OnClickListener {
        updateControlsState(false)
        playerController.pause()
        mCurrentState = STATE_PAUSED
    }

    /**
     * Only user drags seek, so the progress values set by the time-text listener do not loop back
     * into seeks.
     */
    private val onSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                playerController.seekToPercent(progress)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            playerController.onSeekStart()

        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            playerController.onSeekStop(seekBar)
        }
    }

    /**
     * Tears down the player and both surfaces and empties the video container. The Surface is
     * released only when it was made from mSurfaceTexture; a SurfaceView holder's surface is left
     * to its holder. It checks isInitialized because this can run before any startPlayer.
     */
    fun releasePlayerAndViews() {
        mEmptyAudioCompat.cancelProbe()
        mediaPlayer?.release()
        mediaPlayer = null
        mNiceTextureView = null
        if (mSurfaceTexture != null) mSurface?.release()
        mSurfaceTexture = null
        mSurface = null
        surfaceViewParent.removeAllViews()
        if (this::playerController.isInitialized)
            playerController.stopProgress()
        updateControlsState(false)
        setControlViewDisplay(false)
        mCurrentState = STATE_IDLE
    }

    /**
     * 截屏
     */
    fun saveScreenshot(savePath: String?): String? {
        // Returns an empty string when there is no texture view, for example on the SurfaceView
        // path or after release.
        if (mNiceTextureView == null) {
            return ""
        }
        var filename = ""
        try {
            val width: Int = measuredWidth
            val height: Int = measuredHeight
            // Captures at this view's measured size, not the video's size.
            val bitmap: Bitmap? = mNiceTextureView?.getBitmap(width, height)
            // The name is unique per millisecond, e.g. SHOT_IMAGE1700000000000.JPG inside
            // savePath.
            val file = File(savePath, "SHOT_IMAGE" + System.currentTimeMillis() + ".JPG")
            val absolutePath = file.absolutePath
            val fileOutputStream = FileOutputStream(file)
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
            fileOutputStream.close()
            if (bitmap != null) if (!bitmap.isRecycled) {
                //回收
                bitmap.recycle()
            }
            Log.d("shotImage-->", "保存成功，已经保存到$absolutePath")
            filename = absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("shotImage-->", "保存失败$e")
        }
        return filename
    }

    /**
     * Drives the SurfaceView path that attachSurfaceView sets up.
     */
    private var surfaceCallback = object : SurfaceHolder.Callback {
        // A player is built here only if none exists. startPlayer then sets the holder's surface
        // and the data source, once per player.
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            println("============surfaceChanged==================")
            if (mediaPlayer == null) {
                buildMediaPlayer()
            }
            if (!mPlayerStarted) {
                mSurface = holder.surface
                startPlayer()
            }
        }

        // surfaceCreated comes before surfaceChanged, so after a resume the play click acts on the
        // player that was paused in surfaceDestroyed.
        override fun surfaceCreated(holder: SurfaceHolder) {
            //surface重新创建才会继续播放
            if (surfaceResume) {
                surfaceResume = false
                playButton.performClick()
            }
        }

        // Pauses instead of releasing, so the same player can resume on the next surface.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            try {
                mediaPlayer?.pause()
                surfaceResume = true
            } catch (e: Exception) {
                println("=========================================")
                e.printStackTrace()
            }
        }
    }


    //显示和隐藏加载进度和加载背景
    fun setLoadingVisible(isVisible: Boolean) {
        if (isVisible) {
            loadingBackgroundView.visibility = View.VISIBLE
            loadingView.visibility = View.VISIBLE
        } else {
            loadingBackgroundView.visibility = View.GONE
            loadingView.visibility = View.GONE
        }
    }

    /**
     * Pauses before stopping; the player object stays until releasePlayerAndViews or
     * buildMediaPlayer.
     */
    fun stopPlayback() {
        mEmptyAudioCompat.cancelProbe()
        mediaPlayer?.pause()
        mediaPlayer?.stop()
        updateControlsState(false)
    }

    //将TextureView放到视频容器
    fun attachTextureView() {
        // Removing first lets this run again without adding the view twice. Inserting at index 0
        // keeps the video beneath any other children of the container.
        surfaceViewParent.removeView(mNiceTextureView)
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        )
        surfaceViewParent.addView(
            mNiceTextureView,
            0,
            layoutParams
        )

    }

    fun attachSurfaceView() {
        // Each call makes a new SurfaceView; any earlier video view, including a TextureView, is
        // removed.
        if (surfaceViewParent.childCount > 0) surfaceViewParent.removeAllViews()
        val surface = SurfaceView(context)
        surface.holder.addCallback(surfaceCallback)
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        surfaceViewParent.addView(surface, layoutParams)
    }

    // 获取视频容器宽高
    fun addLayoutCallback(callback: (width: Int, height: Int) -> Unit) {
        surfaceViewParent.apply {
            viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    surfaceViewParent.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    callback(surfaceViewParent.width, surfaceViewParent.height)
                }
            })
        }
    }

    fun pausePlayback() {
        mediaPlayer?.pause()
        updateControlsState(false)

    }

    /**
     * Falls back to 0 when there is no player, when the state is idle, or when the player throws.
     */
    val duration: Long
        get() {
            var mDuration: Long = 0
            try {
                mDuration =
                    if (mediaPlayer != null && mCurrentState != STATE_IDLE) mediaPlayer?.duration!! else 0
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return mDuration
        }

    val position: Long
        get() {
            var mDuration: Long = 0
            try {
                mDuration =
                    if (mediaPlayer != null && mCurrentState != STATE_IDLE) mediaPlayer?.currentPosition!! else 0
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return mDuration
        }

    val isPlaying: Boolean
        get() = mState

    val mediaInfo: MediaInfo? get() = mediaPlayer?.mediaInfo


    /**
     * Swaps play and pause only while the controls are displayed; otherwise the swap waits for
     * setControlViewDisplay. It always notifies playEvent and playerListener and shows the error
     * view only when error is true.
     */
    fun updateControlsState(start: Boolean, error: Boolean = false) {
        mState = start
        if (isControlDisplay) {
            if (mState) {
                playButton.visibility = GONE
                pauseButton.visibility = VISIBLE
            } else {
                playButton.visibility = VISIBLE
                pauseButton.visibility = GONE
            }
        }
        playEvent?.onPlayingChanged(mState)
        viewError.visibility = if (error) VISIBLE else GONE
        if (mState) {
            playerListener?.onStarted()
        } else {
            playerListener?.onStopped()
        }
    }

    /**
     * Needs mediaPlayer built and either mSurface or mSurfaceTexture set. The listeners and the
     * controller are attached before prepareAsync, so no callback is missed.
     */
    fun startPlayer() {
        mPlayerStarted = true
        mediaPlayer?.setOnPreparedListener(onPreparedListener)
        mediaPlayer?.setOnErrorListener(onErrorListener)
        mediaPlayer?.setOnVideoSizeChangedListener(onVideoSizeChangedListener)
        mediaPlayer?.setOnInfoListener(onInfoListener)
        playerController = PlayerController(
            player = mediaPlayer,
            listener = object :
                PlayerController.OnTimeTextListener {
                override fun onUpdateTimeText(
                    position: String,
                    duration: String,
                    progress: Int,
                    secondaryProgress: Int
                ) {
                    positionTextView.text = position
                    durationTextView.text = duration
                    seekBar.secondaryProgress = secondaryProgress
                    seekBar.progress = progress
                }
            }
        )
        mediaPlayer?.setOnBufferingUpdateListener(onBufferingUpdateListener2)
        mediaPlayer?.setOnCompletionListener(completionListener)
        playerController = PlayerController(
            player = mediaPlayer,
            listener = object :
                PlayerController.OnTimeTextListener {
                override fun onUpdateTimeText(
                    position: String,
                    duration: String,
                    progress: Int,
                    secondaryProgress: Int
                ) {
                    positionTextView.text = position
                    durationTextView.text = duration
                    seekBar.secondaryProgress = secondaryProgress
                    seekBar.progress = progress
                }
            }
        )
        mediaPlayer?.setOnBufferingUpdateListener(onBufferingUpdateListener)
        setOnClickListener(rootOnClickListener)
        playButton.setOnClickListener(playOnClickListener)
        pauseButton.setOnClickListener(pauseOnClickListener)
        viewError.setOnClickListener(onErrorRetryListener)
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener)



        // On the TextureView path mSurface is still null here, so it is wrapped from the stored
        // texture. On the SurfaceView path the holder's surface is already set.
        if (mSurface == null) {
            mSurface = Surface(mSurfaceTexture)
        }
        mediaPlayer?.setSurface(mSurface)
        // The source is chosen by the marker value in dataSourcePath; any other string is parsed
        // as a URI with the application context.
        if (dataSourcePath == "fdDataSource") {
            mediaPlayer?.setDataSource(fdDataSource)
        } else if (dataSourcePath == "fileDescriptor") {
            mediaPlayer?.setDataSource(fileDescriptor)
        } else {
            mediaPlayer?.setDataSource(context.applicationContext, Uri.parse(dataSourcePath))
        }
        mediaPlayer?.prepareAsync()

    }

    /**
     * Creates the view only once per release cycle and registers this class for its texture
     * callbacks.
     */
    fun ensureTextureView() {
        if (mNiceTextureView == null) {
            val textureView = NiceTextureView(context)
            textureView.surfaceTextureListener = this
            mNiceTextureView = textureView
        }
    }

    /**
     * Every call discards any existing player and builds a new one. Any playerTypes value other
     * than TYPE_IJK selects the platform engine.
     */
    fun buildMediaPlayer() {
        mEmptyAudioCompat.cancelProbe()
        if (mediaPlayer != null) {
            (mediaPlayer)?.reset()
            (mediaPlayer)?.setDisplay(null)
            (mediaPlayer)?.release()
            mediaPlayer = null
        }

        mediaPlayer = when (playerTypes) {
            TYPE_IJK -> {
                IjkMediaPlayer()
            }
            else -> {
                AndroidMediaPlayer()
            }
        }
        mPlayerStarted = false
        // The IJK options must be set before setDataSource and prepare, which startPlayer does
        // later.
        if (mediaPlayer is IjkMediaPlayer) {
            // Hardware HEVC decoding is turned on only when CodecChecker reports an H.265 codec.
            val hevcCodec = if (CodecChecker.hasH265Codec) 1L else 0L
            (mediaPlayer as IjkMediaPlayer).run {
                setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "mediacodec-hevc",
                    hevcCodec
                )
                setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "overlay-format",
                    IjkMediaPlayer.SDL_FCC_RV32.toLong()
                )
                setOption(
                    IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "protocol_whitelist",
                    "crypto,file,http,https,tcp,tls,udp"
                );
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "allowed_extensions", "ALL");
                setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "framedrop",
                    0L
                ); // 丢帧
                setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "allowed_media_types",
                    "video"
                );
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1L);
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1L);
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1L);
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1L);
                // One flag turns MediaCodec decoding, its auto-rotate and its resolution-change
                // handling on or off together.
                val videoDecoder = if (CodecChecker.hasVideoDecoder) 1L else 0L
                setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "mediacodec",
                    videoDecoder
                );
                setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "mediacodec-auto-rotate",
                    videoDecoder
                );
                setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "mediacodec-handle-resolution-change",
                    videoDecoder
                );
            }
        }
    }

    /**
     * On first availability the texture is stored and playback starts. On a later attach the
     * stored texture is handed to the new view, so the existing Surface and player keep rendering,
     * and startPlayer runs only if this player has not started yet.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        val texture = mSurfaceTexture
        if (texture == null) {
            mSurfaceTexture = surface
            startPlayer()
        } else {
            mNiceTextureView?.setSurfaceTexture(texture)
            if (!mPlayerStarted) startPlayer()
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

    }

    /**
     * Returns false while a texture is stored, so TextureView does not release it and it can be
     * reattached; it is released only after releasePlayerAndViews clears it.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return mSurfaceTexture == null
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

    /**
     * Playback starts later, once the texture is available; this only prepares the player and the
     * view.
     */
    fun setDataSource(fd: IMediaDataSource) {
        fdDataSource = fd
        dataSourcePath = "fdDataSource"
        setLoadingVisible(true)
        buildMediaPlayer()
        ensureTextureView()
        attachTextureView()
    }

    fun setDataSourceFileDescriptor(
        fileDescriptorData: FileDescriptor
    ) {
        fileDescriptor = fileDescriptorData
        dataSourcePath = "fileDescriptor"
        setLoadingVisible(true)
        buildMediaPlayer()
        ensureTextureView()
        attachTextureView()
    }

    /**
     * An empty path turns off retry, because the error handler checks isNotEmpty.
     */
    fun setDataSource(path: String) {
        println("fsdatghdgauishauif  播放路径  $path")
        dataSourcePath = path
        setLoadingVisible(true)
        buildMediaPlayer()
        ensureTextureView()
        attachTextureView()
    }

    fun onAttachPlaceholder() {
    }

    fun setOnPlayerListener(listener: PlayerListener) {
        this.playerListener = listener
    }

    fun setPlayType(type: Int) {
        playerTypes = type
    }

    /**
     * 播放器监听
     */
    interface PlayEventListener {
        //加载中
        fun onLoadingChanged(isLoading: Boolean)

        //开始，停止播放
        fun onPlayingChanged(isPlaying: Boolean)

        //视频分辨率
        fun onVideoSizeChanged(w: Int, h: Int)
    }

    /**
     * 播放器状态监听
     */
    interface PlayerListener {
        //开始
        fun onStarted()

        //停止
        fun onStopped()
    }
}
