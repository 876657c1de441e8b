/*
 * A FrameLayout that plays video from an IjkMediaPlayer. It stacks a render view inside a centered
 * container, a shutter view, and an optional controller built from XML attributes. Assigning
 * ijkPlayer hooks that player to the current surface, to the controller and to one event
 * forwarder. After that, setSource resets, configures and prepares the player asynchronously, and
 * does nothing while ijkPlayer is null. The forwarded event codes drive the audio probe, the
 * controller state, the shutter visibility and extra codes sent to playerEvent. In fullscreen,
 * onMeasure and updateVideoSize shrink the container's layout params to the video aspect ratio.
 */
package m.rxt.player

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout

import app.player.EmptyAudioCompat
import app.player.IjkOptionsConfigurer
import app.player.PlayerEventForwarder
import app.player.SurfaceCallbackHost
import app.player.VideoControlView

import kotlin.math.roundToInt

import m.rxt.ijklibrary.R

import tv.danmaku.ijk.media.player.IjkMediaPlayer

class IjkPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Only updateVideoSize changes this, so fitting to the video ratio starts only after that
     * call.
     */
    private var fullscreen = false

    /**
     * When false, debugLog returns at once and getSizeDebugInfo is never built.
     */
    var sizeDebugEnabled = false
    /**
     * Any pending audio probe is cancelled first. Only a non-null value is attached; assigning
     * null just cancels the probe.
     */
    var ijkPlayer: IjkMediaPlayer? = null
        set(value) {
            playerHelper.cancelProbe()
            field = value
            if (value != null) {
                attachPlayer(value)
            }
        }

    /**
     * setSource calls this on the freshly reset player, before IjkOptionsConfigurer is constructed
     * for it.
     */
    var options: (IjkMediaPlayer) -> Unit = {}

    /**
     * Read only by setSource, so a change takes effect on the next source.
     */
    var optimizeRemoteFilePlayback = false

    /**
     * Like optimizeRemoteFilePlayback, this is passed to IjkOptionsConfigurer on the next
     * setSource.
     */
    var enableHardwareDecode = false

    /**
     * 是否启用控制器，切换时显示或隐藏控制器
     */
    var useController: Boolean = false
        set(value) {
            field = value
            // Showing or hiding happens at once. setSource sets this false and event code 4 sets
            // it true, which also shows the controls.
            if (field) {
                controllerView?.showControls()
            } else {
                controllerView?.hide()
            }
        }

    /**
     * Cache of views found by id.
     */
    private var viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * 播放事件监听
     */
    var playerEvent: ((Int) -> kotlin.Unit)? = null
        set(value) {
            // The controller gets the same lambda as its actionListener. The controller built in
            // init has none until this setter runs.
            field = value
            controllerView?.actionListener = value
        }

    var preserveControllerLayoutOnHide: Boolean = false
        set(value) {
            field = value
            // init copies the value current at construction, and later changes are pushed here.
            controllerView?.invisibleMode = value
        }

    /**
     * The player setter, the event forwarder, setSource, stop, reset, release and detach all call
     * it. Every path that replaces or ends playback cancels its probe first.
     */
    private val playerHelper = EmptyAudioCompat()

    /**
     * Stored by setSource so that event code 1 can hand the path to probeAudioIfEnabled.
     */
    private var currentSource = ""

    var sizeDebugLabel = "unbound"

    /**
     * One callback object serves either render view type. attachPlayer and setSource read its
     * surface to give a new or reset player the existing surface. onSurfaceReady pushes surfaces
     * that appear later.
     */
    private val surfaceCallback =
        object : SurfaceCallbackHost() {
            override fun release() {
                debugLog("surfaceDestroyed")
            }

            override fun onSurfaceSizeChanged(width: Int, height: Int) {
                debugLog("surfaceSizeChanged callback=${width}x${height}")
            }

            override fun onSurfaceReady(surface: Surface) {
                ijkPlayer?.setSurface(surface)
                println("===========onUpdateSurface:$surface , $ijkPlayer")
                debugLog("surfaceUpdated")
            }
        }

    // 渲染view
    private var renderView: View? = null
    /**
     * updateVideoSurfaceSize resizes this container. The render view fills it, and the centered
     * gravity keeps a shrunk container in the middle.
     */
    private val surfaceContainer = FrameLayout(context)
    /**
     * Added after the container so it covers the video. setSource shows it and event code 4 hides
     * it.
     */
    private val shutterView: View = View(context)

    private var controllerView: VideoControlView? = null

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.IjkPlayerView, defStyleAttr, 0)
        var resId: Int
        // Type 0 gives a SurfaceView. Any other value, including the default 1, gives a
        // TextureView.
        val surfaceViewType: Int = ta.getInt(R.styleable.IjkPlayerView_player_surface_type, 1)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        val centeredLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        centeredLayoutParams.gravity = Gravity.CENTER

        if (childCount > 0) {
            throw IllegalArgumentException("IjkPlayerView 不允许有子控件！")
        }

        renderView = if (surfaceViewType == 0) {
            SurfaceView(context)
        } else {
            TextureView(context)
        }
        // The render view goes in at index 0, so the container, shutter and controller stack in
        // that order from bottom to top.
        surfaceContainer.addView(renderView, 0, layoutParams)
        addView(surfaceContainer, 0, centeredLayoutParams)

        shutterView.setBackgroundColor(
            ta.getColor(
                R.styleable.IjkPlayerView_player_shutter_color,
                Color.BLACK
            )
        )
        addView(shutterView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // -1 marks a missing attribute. Without a controller, every controllerView?. call in this
        // class does nothing.
        resId = ta.getResourceId(R.styleable.IjkPlayerView_controller_layout_id, -1)
        if (resId != -1) {
            controllerView = VideoControlView(context, resId).also {
                it.invisibleMode = preserveControllerLayoutOnHide
            }
            addView(controllerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

        // The typed array must not be read after this recycle call.
        ta.recycle()
    }

    private fun attachPlayer(player: IjkMediaPlayer) {
        // A player attached after its surface already exists gets that surface here. Later
        // surfaces come through onSurfaceReady.
        surfaceCallback.surface?.let { player.setSurface(it) }
        controllerView?.player = player
        bindSurface()
        // One forwarder is registered for all five listener types below, and each event arrives as
        // a code plus an extra value.
        val eventForwarder = PlayerEventForwarder { _, what, extra ->
            when (what) {
                // Code 1 starts the audio probe for currentSource, and codes 2 and 3 cancel it.
                1 -> {
                    playerHelper.probeAudioIfEnabled(context, currentSource, player)
                }

                2, 3 -> {
                    playerHelper.cancelProbe()
                }
            }

            // The raw code reaches playerEvent and the controller first. Then codes 2 and 3 add a
            // 9 and code 4 adds an 8, the same follow-up codes that pausePlayback/stopPlayback and
            // startPlayback send.
            playerEvent?.invoke(what)
            controllerView?.setPlaybackState(what)
            when (what) {
                2, 3 -> {
                    if (what == 2) {
                        controllerView?.showControls(false)
                    }

                    playerEvent?.invoke(9)
                }

                4 -> {
                    // Through the useController setter this also shows the controls, once per code
                    // 4.
                    useController = true
                    shutterView.visibility = View.GONE
                    playerEvent?.invoke(8)
                }

                7 -> {
                    // For code 7 the extra value is passed on as the buffer percent.
                    controllerView?.setBufferPercent(extra)
                }
            }

        }
        player.setOnPreparedListener(eventForwarder)
        player.setOnErrorListener(eventForwarder)
        player.setOnCompletionListener(eventForwarder)
        player.setOnInfoListener(eventForwarder)
        player.setOnBufferingUpdateListener(eventForwarder)
    }

    private fun bindSurface() {
        when (val current = renderView) {
            is SurfaceView -> {
                // The callback is removed before it is added, so attaching several players never
                // registers it twice on the same holder.
                current.holder.removeCallback(surfaceCallback)
                current.holder.addCallback(surfaceCallback)
            }

            is TextureView -> {
                // A TextureView holds one listener, so setting it replaces the previous one.
                current.setSurfaceTextureListener(surfaceCallback)
            }
        }
    }

    private fun debugLog(scene: String) {
        if (!sizeDebugEnabled) {
            return
        }
        Log.d("TimelineVideoSize", "[$sizeDebugLabel] $scene | ${getSizeDebugInfo()}")
    }

    /**
     * This builds a single log line. The video size reads -1x-1 when no player is attached.
     */
    fun getSizeDebugInfo(): String {
        val playerParams = layoutParams
        val surfaceParent = surfaceContainer.layoutParams
        val render = renderView
        val renderParams = render?.layoutParams
        return "fullscreen=$fullscreen" +
                " video=${videoWidth}x${videoHeight}" +
                " player=${width}x${height}" +
                " measured=${measuredWidth}x${measuredHeight}" +
                " playerLp=${playerParams?.width}x${playerParams?.height}" +
                " surfaceParent=${surfaceContainer.width}x${surfaceContainer.height}" +
                " surfaceParentMeasured=${surfaceContainer.measuredWidth}x${surfaceContainer.measuredHeight}" +
                " surfaceParentLp=${surfaceParent?.width}x${surfaceParent?.height}" +
                " render=${render?.width}x${render?.height}" +
                " renderMeasured=${render?.measuredWidth}x${render?.measuredHeight}" +
                " renderLp=${renderParams?.width}x${renderParams?.height}"
    }

    fun getDuration(): Long {
        // Returns 0 while no player is attached, as getPosition does.
        return ijkPlayer?.duration ?: 0
    }

    fun getPosition(): Long {
        return ijkPlayer?.currentPosition ?: 0
    }

    val videoWidth: Int
        get() = ijkPlayer?.videoWidth ?: -1
    val videoHeight: Int
        get() = ijkPlayer?.videoHeight ?: -1

    /**
     * Only a TextureView gives a frame here, and a SurfaceView render type always yields null.
     */
    val snapBitmap: Bitmap?
        get() {
            val current = renderView
            if (current is TextureView) {
                return current.bitmap
            }
            return null
        }

    fun pausePlayback() {
        ijkPlayer?.pause()
        // Code 9 is sent even when no player exists, and stopPlayback, resetPlayer and
        // startPlayback (code 8) do the same.
        playerEvent?.invoke(9)
    }

    fun startPlayback() {
        ijkPlayer?.start()
        playerEvent?.invoke(8)
    }

    /**
     * The player is released but the reference is kept, whereas onDetachedFromWindow also clears
     * it.
     */
    fun releasePlayer() {
        playerHelper.cancelProbe()
        ijkPlayer?.release()
    }

    fun setSource(path: String, autoPlay: Boolean = false) {
        ijkPlayer?.run {
            playerHelper.cancelProbe()
            currentSource = path
            debugLog("setSource beforeReset autoPlay=$autoPlay")
            // The reset runs before options and configuration, so they apply to a clean player.
            reset()
            options(this)
            IjkOptionsConfigurer(this, path, optimizeRemoteFilePlayback, enableHardwareDecode)
            shutterView.visibility = View.VISIBLE
            // The surface is set again after the reset, so the new source renders on the existing
            // surface.
            surfaceCallback.surface?.let { setSurface(it) }
            // The autoPlay flag becomes 1 or 0 for start-on-prepared, so prepared playback starts
            // only when it was requested.
            setOption(
                tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "start-on-prepared",
                if (autoPlay) 1L else 0L,
            )
            // The controller stays hidden from here until event code 4 arrives.
            useController = false
            controllerView?.let {
                it.setPlaybackState(0)
                it.setProgress(0)
            }
            playerEvent?.invoke(0)
            setDataSource(path)
            // Preparation runs in the background, and its results come back only as forwarder
            // events.
            prepareAsync()
            debugLog("setSource prepareAsync")
        }
    }

    override fun onDetachedFromWindow() {
        playerHelper.cancelProbe()
        super.onDetachedFromWindow()
        // The player is released after detaching, and the reference is cleared.
        ijkPlayer?.release()
        // This goes through the setter, so the probe is cancelled a second time and nothing is
        // attached.
        ijkPlayer = null
    }

    /**
     * 当尺寸改变时，处理全屏、尺寸溢出问题
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The first pass supplies measuredWidth and measuredHeight for the ratio calculation.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // No layout request is made during measure. The layout params are changed in place and the
        // remeasure below picks them up.
        val changed = updateVideoSurfaceSize(measuredWidth, measuredHeight, requestLayout = false)
        if (changed) {
            // The second pass runs only when the params changed, so it happens at most once per
            // call.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            debugLog("onMeasure remeasured surfaceParent")
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        debugLog("onSizeChanged ${oldW}x$oldH -> ${w}x$h")
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN toggles the controls, and only when the controller is enabled and
            // both a player and a controller exist. Every other case returns false.
            if (useController && ijkPlayer != null && controllerView != null) {
                if (!controllerView!!.isControlsVisible()) {
                    controllerView?.showControls()
                } else {
                    controllerView?.hide()
                }
                return true
            }
        }
        return false
    }

    fun stopPlayback() {
        playerHelper.cancelProbe()
        ijkPlayer?.stop()
        playerEvent?.invoke(9)
    }

    /**
     * reset 重置
     */
    fun resetPlayer() {
        playerHelper.cancelProbe()
        ijkPlayer?.stop()
        playerEvent?.invoke(9)
        ijkPlayer?.reset()
        // resetPlayer leaves the player holding the reference like releasePlayer, but it is reset
        // rather than released.
        ijkPlayer?.setDataSource("")
    }

    fun updateVideoSize(formFullscreen: Boolean) {
        debugLog("updateVideoSize before requestedFullscreen=$formFullscreen")
        fullscreen = formFullscreen
        // Uses the last measured size and requests a layout, unlike the call made from onMeasure.
        updateVideoSurfaceSize(measuredWidth, measuredHeight)
    }

    private fun updateVideoSurfaceSize(
        inputW: Int,
        inputH: Int,
        requestLayout: Boolean = true
    ): Boolean {
        val currentSurfaceParentLp = surfaceContainer.layoutParams
        val currentSize =
            "${currentSurfaceParentLp?.width}x${currentSurfaceParentLp?.height}"
        val parentW = inputW
        val parentH = inputH

        // Both sides default to MATCH_PARENT, so leaving fullscreen or having an unknown size
        // makes the container fill the view again.
        var width = LayoutParams.MATCH_PARENT
        var height = LayoutParams.MATCH_PARENT
        if (fullscreen) {
            val videoW = videoWidth
            val videoH = videoHeight
            if (videoW > 0 && videoH > 0 && parentW > 0 && parentH > 0) {
                val videoRatio = videoW.toFloat() / videoH.toFloat()
                val viewRatio = parentW.toFloat() / parentH.toFloat()
                // Only the constrained side gets a fixed size, the other stays MATCH_PARENT
                if (videoRatio > viewRatio) {
                    height = parentW.toFloat().div(videoRatio).roundToInt()
                } else {
                    width = parentH.toFloat().times(videoRatio).roundToInt()
                }
            }
        }

        // Returns false while the container has no layout params yet.
        val lp = currentSurfaceParentLp ?: return false
        // Only a real change returns true, and that is what ends onMeasure's remeasure.
        if (lp.width != width || lp.height != height) {
            lp.width = width
            lp.height = height
            if (requestLayout) {
                // Assigning the params triggers a layout request, while the measure path keeps the
                // in-place change only.
                surfaceContainer.layoutParams = lp
            }
            debugLog("updateVideoSurfaceSize applied input=${inputW}x${inputH} surfaceParentLp=$currentSize->${lp.width}x${lp.height} requestLayout=$requestLayout")
            if (requestLayout) {
                // The log is posted so it runs on a later main-thread turn, after the requested
                // layout.
                post {
                    debugLog("updateVideoSurfaceSize afterLayout")
                }
            }
            return true
        }
        return false
    }

    fun clearViewCache() {
        // Cached views stay held until this call.
        viewCache.clear()
    }

    /**
     * Try find view by id and cache it.
     * There is no validation, so you need check the result.
     */
    fun findViewCached(resId: Int): View? {
        var v = viewCache[resId]
        // Only views that were found get cached, so a missing id is searched again on every call.
        if (v == null) {
            v = findViewById<View>(resId)
            if (v != null) {
                viewCache[resId] = v
            }
        }
        return v
    }
}
