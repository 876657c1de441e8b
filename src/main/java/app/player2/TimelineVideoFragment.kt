/*
 * Plays one media item in an IjkPlayerView inside a fragment, showing a cover and a loading
 * spinner until the first frame renders. initData finds the views, tunes the player for the
 * connected case type and installs a handler that turns numeric player events into UI changes and
 * errorCallback notifications. bindMediaItem then picks a local file or remote path, adds the uuid
 * query, passes the URL through resolvePlaybackUrl and hands it to the player; reload and retry
 * reuse the stored currentVideoUrl. Orientation changes resize the player through the ratio
 * layout. The public setters store their flags so they work both before and after initData.
 */
package app.player2

import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.drameria.acase.bean.MediaItem
import com.drameria.common.MediaStorage
import com.drameria.common.base.FullscreenChangeActivity
import com.drameria.common.viewmodel.BaseViewModel
import com.drameria.widget.DimensionRatioFrameLayout2
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import casemanager.DeviceHolder
import app.glide.loadImagePreview
import java.io.File
import java.lang.ref.WeakReference
import app.utils.ProxyCacheHolder
import m.rxt.player.IjkPlayerView
import camera.JLCase
import tv.danmaku.ijk.media.player.IjkMediaMeta
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import app.galsarix.GalsaRix

class TimelineVideoFragment : BaseMediaFragment<BaseViewModel>() {

    companion object {
        fun newInstance(): TimelineVideoFragment {
            val bundle = Bundle()
            val fragment = TimelineVideoFragment()
            fragment.arguments = bundle
            return fragment
        }

        private const val TAG = "TimelineVideoSize"
    }

    override fun getDuration(): Long {
        return viewPlayer.getDuration()
    }

    override fun getBufferedPosition(): Long {
        return viewPlayer.getPosition()
    }

    override fun getFrameRate(): Float {
        // Reads the first stream whose type is "video" from the player's media info; any null
        // along the chain leaves info null.
        val info: IjkMediaMeta.IjkStreamMeta? = viewPlayer.ijkPlayer?.mediaInfo?.mMeta?.mStreams?.firstOrNull {
            it.mType == "video"
        }
        // 30 fps is the fallback when there is no video stream or the denominator is zero; for
        // example 30000/1001 gives about 29.97.
        var fps = 30f
        if (info != null) {
            if (info.mFpsDen != 0) {
                fps = info.mFpsNum.toFloat() / info.mFpsDen
            }
            println("getVideoFps =$fps")
        }
        return fps
    }

    override fun onResumePlayback() {
        super.onResumePlayback()
        viewPlayer.pausePlayback()
    }

    override fun onStartPlayback() {
        viewPlayer.startPlayback()
    }

    override fun onReleasePlayer() {
        super.onReleasePlayer()
        viewPlayer.resetPlayer()
    }

    override fun reloadOnlineMediaResources(reload: Boolean) {
        super.reloadOnlineMediaResources(reload)
        viewPlayer.setSource(resolvePlaybackUrl(currentVideoUrl), reload)
    }

    override fun getCoverBitmap(): Bitmap? {
        return viewPlayer.snapBitmap
    }

    fun updateControlsVisibility() {
        // Each lookup is nullable, so a layout without one of these views is skipped instead of
        // throwing.
        val controlBarProgress = viewPlayer.findViewById<View?>(com.drameria.acase.R.id.control_bar_progress)
        controlBarProgress?.visibility = if (controlsVisible) View.VISIBLE else View.GONE

        val controlTextPosition = viewPlayer.findViewById<View?>(com.drameria.acase.R.id.control_text_position)
        controlTextPosition?.visibility = if (controlsVisible) View.VISIBLE else View.GONE

        val controlTextDuration = viewPlayer.findViewById<View?>(com.drameria.acase.R.id.control_text_duration)
        controlTextDuration?.visibility = if (controlsVisible) View.VISIBLE else View.GONE
    }

    override fun onSeekTo(timestamp: Long) {
        // Only positive timestamps reach the player; zero and negative values are ignored.
        if (timestamp > 0) {
            viewPlayer.ijkPlayer?.seekTo(timestamp)
        }
    }

    private lateinit var viewEnterFullscreen: View
    private lateinit var viewPlaylistPre: View
    private lateinit var viewPlaylistNext: View
    private lateinit var viewPlayer: IjkPlayerView
    private lateinit var viewLoading: ProgressBar
    private lateinit var viewCover: ImageView
    private lateinit var viewRetry: View
    /**
     * Held weakly, so get() may return null; every use goes through a null-safe call.
     */
    private lateinit var viewRationFrameLayout: WeakReference<DimensionRatioFrameLayout2>
    private var openTimeMillis = 0L
    private var preserveControllerLayout = false
    private var currentVideoUrl = ""
    /**
     * Set on each OPEN event and cleared on the first RENDERING_START, so the control-hiding block
     * runs once per opened source.
     */
    private var firstRenderPending = true
    /**
     * Stored here so setControlsVisible can be called before the views exist; initData applies it
     * through updateControlsVisibility.
     */
    private var controlsVisible = true
    private var sizeDebugEnabled = false

    override fun bindMediaItem(item: MediaItem, index: Int, size: Int) {
        // Counts bindings so the size-debug label and log lines can tell successive items apart.
        timelineIndex++
        viewPlayer.sizeDebugLabel = "timeline#$timelineIndex"
        logDebugInfo(
            "updateMediaItem position=$index count=$size file=${item.mediaItemFileName}"
        )
        // Local storage is preferred when MediaStorage reports the item; otherwise the item's own
        // path is played.
        currentVideoUrl = if (MediaStorage.isMediaExists(item.mediaItemFileName)) {
            // The suffix is the text after the last dot; for "A.mov" it is "mov" and mp4Name
            // becomes "A.MP4". With no dot the suffix is the whole name, ".name" does not occur,
            // and mp4Name equals the original.
            val suffix = item.mediaItemFileName.split(".").last()
            val mp4Name = item.mediaItemFileName.replace(".$suffix", ".MP4")
            // Fall back to the .MP4 variant when only that file exists locally
            val preferredName =
                if (!File(MediaStorage.getDirectory(), MediaStorage.getFileName(item.mediaItemFileName)).exists()
                    && File(MediaStorage.getDirectory(), MediaStorage.getFileName(mp4Name)).exists()) {
                    mp4Name
                } else {
                    item.mediaItemFileName
                }
            MediaStorage.getFilePath(preferredName)
        } else {
            item.mediaItemPath
        }
        viewCover.loadImagePreview(item.mediaItemThumbPath)
        openTimeMillis = System.currentTimeMillis()
        // A non-empty setting is appended as a uuid query parameter, so reload and retry, which
        // reuse currentVideoUrl, keep it.
        if (AppContext.currentSetting != "" && AppContext.currentSetting.isNotEmpty()) {
            currentVideoUrl += "?&uuid=${AppContext.currentSetting}"
        }
        // The proxy is resolved from the URL that already carries the uuid parameter.
        val playbackUrl = resolvePlaybackUrl(currentVideoUrl)
        println(
            "============= currentVideoUrl=$currentVideoUrl playbackUrl=$playbackUrl "
        )
        viewPlayer.setSource(playbackUrl, true)
        logDebugInfo("updateMediaItem setSource complete", true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Fullscreen follows the real orientation, so the toggle's selected state is resynced here
        // after the activity rotates.
        val fullscreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        logDebugInfo("onConfigurationChanged enter orientation=${newConfig.orientation} full=$fullscreen")
        viewEnterFullscreen.isSelected = fullscreen
        updateVideoSize(fullscreen)
        logDebugInfo("onConfigurationChanged exit full=$fullscreen", true)
    }

    override fun onDestroy() {
        viewPlayer.releasePlayer()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        viewPlayer.pausePlayback()
    }
    /**
     * 横竖屏切换，修改视频尺寸
     */
    fun updateVideoSize(landscape: Boolean) {
        logDebugInfo("updateVideoSize before full=$landscape")
        if (landscape) {
            val layout = viewRationFrameLayout.get()
            layout?.setDimensionRatio(null)
        } else {
            val layout = viewRationFrameLayout.get()
            layout?.setDimensionRatio("H,16:9")
        }
        viewPlayer.updateVideoSize(landscape)
        logDebugInfo("updateVideoSize applied full=$landscape", true)
        errorCallback?.onFullscreenChanged(landscape)
    }


    fun resolvePlaybackUrl(url: String): String {
        // Only a JLCase device routes playback through ProxyCacheHolder; every other case plays
        // the URL unchanged.
        return if (DeviceHolder.caseInstance is JLCase) {
            ProxyCacheHolder.getProxyUrl(requireContext(), url)
        } else {
            url
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_ijk_video_content

    override fun onPreInit() {
        // Empty listeners make the previous and next buttons do nothing on tap.
        viewPlaylistPre.setOnClickListener {}
        viewPlaylistNext.setOnClickListener {}
        // The tap flips the selected state and asks the activity to change orientation;
        // onConfigurationChanged later sets the state again from the orientation actually reached.
        viewEnterFullscreen.setOnClickListener {
            logDebugInfo("fullscreenClick before selected=${it.isSelected}")
            it.isSelected = !it.isSelected
            (activity as? FullscreenChangeActivity<*>)?.setFullscreen(it.isSelected)
            logDebugInfo("fullscreenClick orientationRequested selected=${it.isSelected}", true)
        }
        viewRetry.setOnClickListener {
            viewPlayer.setSource(resolvePlaybackUrl(currentVideoUrl), true)
        }
    }

    /**
     * Starts at zero; bindMediaItem raises it before each source is set.
     */
    private var timelineIndex = 0

    /**
     * Does nothing unless size debugging is on and the player view exists. With afterLayout true
     * it posts one more log to the player's queue, so sizes are also logged after the pending
     * layout pass. The posted call uses the default false, so it does not post again.
     */
    fun logDebugInfo(stage: String, afterLayout: Boolean = false) {
        if (!sizeDebugEnabled || !this::viewPlayer.isInitialized) {
            return
        }
        val ratioLayout = viewRationFrameLayout.get()
        val params = ratioLayout?.layoutParams
        val orientation = resources.configuration.orientation
        Log.d(
            TAG,
            "[timeline#$timelineIndex] fragment $stage orientation=$orientation fullscreenSelected=${if (this::viewEnterFullscreen.isInitialized) viewEnterFullscreen.isSelected else false} root=${rootView.width}x${rootView.height} rootMeasured=${rootView.measuredWidth}x${rootView.measuredHeight} ratio=${ratioLayout?.width}x${ratioLayout?.height} ratioMeasured=${ratioLayout?.measuredWidth}x${ratioLayout?.measuredHeight} ratioLp=${params?.width}x${params?.height} | ${viewPlayer.getSizeDebugInfo()}"
        )
        if (afterLayout) {
            viewPlayer.post {
                logDebugInfo("$stage [postLayout]")
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Views are looked up from rootView here, so every lateinit view is unusable before
        // initData runs.
        viewPlayer = rootView.findViewById(R.id.viewPlayer)
        viewPlayer.sizeDebugEnabled = sizeDebugEnabled
        viewPlayer.sizeDebugLabel = "timeline#$timelineIndex"
        viewLoading = rootView.findViewById(com.drameria.acase.R.id.viewLoading)
        viewCover = rootView.findViewById(R.id.viewCover)
        viewRetry = rootView.findViewById(R.id.viewRetry)
        viewRationFrameLayout = WeakReference<DimensionRatioFrameLayout2>(rootView.findViewById(R.id.viewRationFrameLayout))
        val caseInstance = DeviceHolder.caseInstance
        // Remote-playback tuning applies to JLCase and GalsaRix; hardware decoding applies only
        // to GalsaRix.
        viewPlayer.optimizeRemoteFilePlayback = caseInstance is JLCase || caseInstance is GalsaRix
        viewPlayer.enableHardwareDecode = caseInstance is GalsaRix
        // Applies the flag stored by setPreserveControllerLayout if it was called before the view
        // existed.
        viewPlayer.preserveControllerLayoutOnHide = preserveControllerLayout
        updateControlsVisibility()
        // Event codes reported by IjkPlayerView
        viewPlayer.playerEvent = {
            when (it) {
                // OPEN shows the spinner and re-arms the one-time control hiding for this source.
                0 -> {
                    logDebugInfo("event OPEN")
                    viewLoading.visibility = View.VISIBLE
                    firstRenderPending = true
                }

                // PREPARED sizes the video for the current fullscreen state and logs the time
                // since bindMediaItem recorded openTimeMillis. It then passes the video width and
                // height to errorCallback.
                1 -> {
                    logDebugInfo("event PREPARED before updateVideoSize")
                    viewPlayer.updateVideoSize(viewEnterFullscreen.isSelected)
                    logDebugInfo("event PREPARED after updateVideoSize", true)
                    println("===========开流耗时 ijk：${System.currentTimeMillis() - openTimeMillis}")
                    errorCallback?.onPlayingChanged(false)
                    errorCallback?.onProgress(viewPlayer.videoWidth, viewPlayer.videoHeight)
                }

                2 -> {
                    errorCallback?.onCompleted()
                }

                // After errorCallback is told, the stored URL is set on the player again through
                // reloadOnlineMediaResources.
                3 -> {
                    errorCallback?.onRetry()
                    reloadOnlineMediaResources()
                }

                // RENDERING_START hides the spinner and the cover, then resizes again, because the
                // first frame can come after PREPARED with a different layout.
                4 -> {
                    logDebugInfo("event RENDERING_START before updateVideoSize")
                    viewLoading.visibility = View.GONE
                    viewCover.visibility = View.GONE
                    viewPlayer.updateVideoSize(viewEnterFullscreen.isSelected)
                    logDebugInfo("event RENDERING_START after updateVideoSize", true)
                    errorCallback?.onError()
                    if (firstRenderPending) {
                        firstRenderPending = false
                        // Posted so it runs after the player view's own handling of this event. It
                        // then hides the playlist and play/pause controls once per source.
                        viewPlayer.post {
                            viewPlayer.findViewById<View>(com.drameria.acase.R.id.viewPlaylistPre).visibility = View.GONE
                            viewPlayer.findViewById<View>(com.drameria.acase.R.id.viewPlaylistNext).visibility = View.GONE
                            viewPlayer.findViewById<View>(com.drameria.acase.R.id.control_button_pause).visibility = View.GONE
                            viewPlayer.findViewById<View>(com.drameria.acase.R.id.control_button_play).visibility = View.GONE
                            viewPlayer.findViewById<View>(com.drameria.acase.R.id.viewPlayPause).visibility = View.GONE
                        }
                    }
                }

                5 -> {
                    errorCallback?.onVisibilityChanged(true)
                }

                6 -> {
                    errorCallback?.onVisibilityChanged(false)
                }

                // Codes 8 and 9 report true and false to onBufferingChanged; the second argument
                // is always false.
                8 -> {
                    errorCallback?.onBufferingChanged(true, false)
                }

                9 -> {
                    errorCallback?.onBufferingChanged(false, false)
                }
            }
        }

        // The player instance is created only after the event handler and the decode options are
        // in place.
        viewPlayer.ijkPlayer = IjkMediaPlayer()
        // These views are assigned after playerEvent is installed; logDebugInfo checks
        // viewEnterFullscreen separately for this reason.
        viewEnterFullscreen = rootView.findViewById(R.id.viewEnterFullscreen)
        viewPlaylistPre = rootView.findViewById(com.drameria.acase.R.id.viewPlaylistPre)
        viewPlaylistNext = rootView.findViewById(com.drameria.acase.R.id.viewPlaylistNext)
        logDebugInfo("initView", true)
    }

    /**
     * Stores the flag for initData and applies it at once if the player view already exists.
     */
    fun setPreserveControllerLayout(preserve: Boolean) {
        preserveControllerLayout = preserve
        if (this::viewPlayer.isInitialized) {
            viewPlayer.preserveControllerLayoutOnHide = preserve
        }
    }

    fun setControlsVisible(visible: Boolean) {
        controlsVisible = visible
        if (this::viewPlayer.isInitialized) {
            updateControlsVisibility()
        }
    }

    /**
     * Also controls logDebugInfo output in this fragment, not just the player's own size logging.
     */
    fun setSizeDebugEnabled(enabled: Boolean) {
        sizeDebugEnabled = enabled
        if (this::viewPlayer.isInitialized) {
            viewPlayer.sizeDebugEnabled = enabled
        }
    }
}
