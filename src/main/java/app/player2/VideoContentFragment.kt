/*
 * Plays one media item through a VideoPlayer wrapper inside an ExoPlayer StyledPlayerView,
 * overriding the BaseMediaFragment hooks so a host can start, pause, reload, release and capture
 * frames. initData finds the views and builds the player wired to playerListener. The listener's
 * callbacks toggle the loading spinner, retry view and controller, and forward events to
 * errorCallback. bindMediaItem sets the playlist button states, resolves the address into mediaUrl
 * and starts playback, and retry and reload replay that same mediaUrl. Orientation changes switch
 * the ratio layout and report fullscreen to errorCallback.
 */
package app.player2

import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.glide.loadImagePreview
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.drameria.acase.R
import com.drameria.acase.bean.MediaItem
import com.drameria.common.MediaStorage
import com.drameria.common.base.FullscreenChangeActivity
import com.drameria.common.viewmodel.BaseViewModel
import com.drameria.widget.DimensionRatioFrameLayout2
import com.renvofen.shhcdvcam.app.AppContext
import m.rxt.exoplayer.NiceTextureView
import player.VideoPlayer
import java.lang.ref.WeakReference

class VideoContentFragment : BaseMediaFragment<BaseViewModel>() {

    lateinit var viewLoading: ProgressBar
    lateinit var viewCover: ImageView

    lateinit var viewPlayerContainer: StyledPlayerView
    lateinit var viewRetry: View
    lateinit var viewEnterFullscreen: View
    var durationText: TextView? = null
    var playPauseButton: ImageView?=null
    /**
     * Held weakly, so each use goes through get() and the call is skipped if the layout has been
     * collected.
     */
    lateinit var viewRationFrameLayout: WeakReference<DimensionRatioFrameLayout2>
    /**
     * Assigned in initData. The player-backed overrides throw UninitializedPropertyAccessException
     * if they are called before that.
     */
    lateinit var exoSimplePlayer: VideoPlayer
    lateinit var viewPlaylistPre: View
    lateinit var viewPlaylistNext: View
    /**
     * Set by bindMediaItem, including any uuid suffix, and replayed unchanged by retry and reload.
     * It stays empty until the first bind.
     */
    var mediaUrl: String = ""
    /**
     * Stamped when bindMediaItem starts a load. onPendingChanged prints the milliseconds elapsed
     * since this stamp.
     */
    var startTimeMillis = 0L
    var autoPlay = true

    override fun getDuration(): Long {
        return exoSimplePlayer.duration
    }

    override fun getBufferedPosition(): Long {
        return exoSimplePlayer.currentPosition
    }

    override fun getFrameRate(): Float {
        return exoSimplePlayer.frameRate
    }

    override fun onResumePlayback() {
        super.onResumePlayback()
        exoSimplePlayer.pause()
    }

    override fun onStartPlayback() {
        exoSimplePlayer.play()
    }

    override fun onReleasePlayer() {
        super.onReleasePlayer()
        exoSimplePlayer.resetSource()
    }

    /**
     * The override keeps the base default of reload = true. Passing false reloads the source
     * without calling play.
     */
    override fun reloadOnlineMediaResources(reload: Boolean) {
        super.reloadOnlineMediaResources(reload)
        exoSimplePlayer.playFile(mediaUrl)
        if (reload) exoSimplePlayer.play()
    }

    override fun getCoverBitmap(): Bitmap? {
        return exoSimplePlayer.captureFrame()
    }

    /**
     * At the ends of the list one button is disabled and dimmed to alpha 0.5. With count 5, index
     * 0 disables Previous, index 4 disables Next, and index 2 enables both. Each property is
     * written only when its state differs.
     */
    override fun bindMediaItem(item: MediaItem, index: Int, count: Int) {
        when {
            index == 0 -> {
                if (viewPlaylistPre.isEnabled) {
                    viewPlaylistPre.isEnabled = false
                    viewPlaylistPre.alpha = 0.5f
                }
                if (!viewPlaylistNext.isEnabled) {
                    viewPlaylistNext.isEnabled = true
                    viewPlaylistNext.alpha = 1f
                }
            }
            index == count - 1 -> {
                if (!viewPlaylistPre.isEnabled) {
                    viewPlaylistPre.isEnabled = true
                    viewPlaylistPre.alpha = 1f
                }
                if (viewPlaylistNext.isEnabled) {
                    viewPlaylistNext.isEnabled = false
                    viewPlaylistNext.alpha = 0.5f
                }
            }
            else -> {
                if (!viewPlaylistPre.isEnabled) {
                    viewPlaylistPre.isEnabled = true
                    viewPlaylistPre.alpha = 1f
                }
                if (!viewPlaylistNext.isEnabled) {
                    viewPlaylistNext.isEnabled = true
                    viewPlaylistNext.alpha = 1f
                }
            }
        }
        // Prefers the locally stored file when MediaStorage reports it exists, and otherwise uses
        // the item's own path.
        mediaUrl = if (MediaStorage.isMediaExists(item.mediaItemFileName)) {
            MediaStorage.getFilePath(item.mediaItemFileName)
        } else {
            item.mediaItemPath
        }
        viewCover.loadImagePreview(item.mediaItemThumbPath)
        startTimeMillis = System.currentTimeMillis()
        // When currentSetting is non-empty, its value is appended as a uuid query. For a setting
        // of 7, "?&uuid=7" is added.
        if (AppContext.currentSetting != "" && AppContext.currentSetting.isNotEmpty()) mediaUrl += ("?&uuid=${AppContext.currentSetting}")
        exoSimplePlayer.playFile(mediaUrl)
        exoSimplePlayer.play()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape counts as fullscreen, so the button's selected state follows orientation and
        // overrides any earlier toggle from onFullscreenClick. Landscape clears the ratio, and
        // portrait restores "H,16:9".
        val fullscreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        viewEnterFullscreen.isSelected = fullscreen
        if (fullscreen) {
            viewRationFrameLayout.get()?.setDimensionRatio(null)
        } else {
            viewRationFrameLayout.get()?.setDimensionRatio("H,16:9")
        }
        errorCallback?.onFullscreenChanged(fullscreen)
        println("jhastgyasdgtasy $fullscreen")
    }

    override fun onDestroy() {
        exoSimplePlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        exoSimplePlayer.pause()
    }

    /**
     * Requires initData to have run first, because these lateinit views are assigned there.
     * Otherwise the access throws UninitializedPropertyAccessException.
     */
    override fun onPreInit() {
        viewPlaylistPre.setOnClickListener(::onPreviousClick)
        viewPlaylistNext.setOnClickListener(::onNextClick)
        viewEnterFullscreen.setOnClickListener(::onFullscreenClick)
        viewRetry.setOnClickListener(::onRetryClick)
    }

    override fun initData(bundle: Bundle?) {
        viewPlayerContainer = rootView.findViewById(R.id.viewPlayerContainer)
        viewLoading = rootView.findViewById(R.id.viewLoading)
        viewCover = rootView.findViewById(R.id.viewCover)
        viewRetry = rootView.findViewById(R.id.viewRetry)
        val ratioLayout = rootView.findViewById<DimensionRatioFrameLayout2>(R.id.viewRationFrameLayout)
        viewRationFrameLayout = WeakReference(ratioLayout)
        // 16 * 1f / 9 is about 1.778. The ?. skips the call when the frame is not found.
        rootView.findViewById<AspectRatioFrameLayout>(com.drameria.acase.R.id.exo_content_frame)?.setAspectRatio(16 * 1f / 9)
        // playerListener is initialized during construction, so it is ready here even though it is
        // declared further down.
        exoSimplePlayer = VideoPlayer(viewPlayerContainer, playerListener, NiceTextureView(requireContext()))
        viewEnterFullscreen = rootView.findViewById(R.id.exo_fullscreen)
        viewEnterFullscreen.visibility = View.VISIBLE
        // The play/pause lookup runs 300 ms later, so playPauseButton stays null until then.
        rootView.postDelayed({
            bindPlayPauseButton()
        }, 300)
        durationText = rootView.findViewById(com.drameria.acase.R.id.exo_duration)
        viewPlaylistPre = rootView.findViewById(R.id.viewPlaylistPre)
        viewPlaylistNext = rootView.findViewById(R.id.viewPlaylistNext)
    }

    private fun onPreviousClick(v: View) {
    }

    private fun onNextClick(v: View) {
    }

    private fun onFullscreenClick(v: View) {
        // Toggles the selected state and asks the host to match it. A host that is not a
        // FullscreenChangeActivity gets no call, and only the button changes.
        v.isSelected = !v.isSelected
        (activity as? FullscreenChangeActivity<*>)?.setFullscreen(v.isSelected)
    }

    private fun onRetryClick(v: View) {
        // Replays the last bound mediaUrl, which is empty if bindMediaItem has not run.
        exoSimplePlayer.playFile(mediaUrl)
        exoSimplePlayer.play()
    }

    /**
     * The listener drives the UI around each load. onPreparing turns the controller off, shows the
     * spinner and hides retry. onPendingChanged then hides the spinner and either enables and
     * shows the controller or shows retry.
     */
    val playerListener = object : VideoPlayer.PlayerCallback {
        override fun onPendingChanged(error: Boolean) {
            println("===========开流耗时 exo：${System.currentTimeMillis() - startTimeMillis}   duration=${exoSimplePlayer.duration}")
            // Success reports not playing through onPlayingChanged(false), and failure calls
            // onRetry.
            if (!error) {
                viewPlayerContainer.setUseController(true)
                viewPlayerContainer.showController()
                errorCallback?.onPlayingChanged(false)
            } else {
                viewRetry.visibility = View.VISIBLE
                errorCallback?.onRetry()
            }
            viewLoading.visibility = View.GONE
        }

        override fun onVideoSizeChanged(width: Int, height: Int) {
            errorCallback?.onProgress(width, height)
        }

        override fun onStateChanged(playing: Boolean, ready: Boolean) {
            errorCallback?.onBufferingChanged(playing, ready)
        }

        override fun onPreparing() {
            viewPlayerContainer.setUseController(false)
            viewLoading.visibility = View.VISIBLE
            viewRetry.visibility = View.GONE
        }
    }

    private fun bindPlayPauseButton() {
        playPauseButton = viewPlayerContainer.findViewById(com.drameria.acase.R.id.exo_play_pause)
        playPauseButton?.setImageResource(R.drawable.selector_exo_play_pause)
    }

    override fun getLayoutId() = R.layout.fragment_exo_video_content

    companion object {
        /**
         * Arguments are an empty Bundle, and the item arrives later through bindMediaItem.
         */
        fun newInstance(): VideoContentFragment {
            val arg = Bundle()
            val fragment = VideoContentFragment()
            fragment.arguments = arg
            return fragment
        }
    }
}
