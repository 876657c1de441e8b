/*
 * Gives player pages a common base whose playback hooks do nothing or return fixed defaults:
 * duration 0, frame rate 30, and no cover bitmap. Subclasses override only what their player
 * supports. A host first sets errorCallback through setErrorCallback, and the subclass then
 * reports events to it through PlaybackCallback.
 */
package app.player2

import android.graphics.Bitmap
import com.drameria.acase.bean.MediaItem
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.viewmodel.BaseViewModel
import player2.VideoPlayerFragment2

abstract class BaseMediaFragment<VM : BaseViewModel> : BaseSupportFragment<VM>() {

    // The setter gets its own JVM name so it does not clash with setErrorCallback below
    @set:JvmName("replaceErrorCallback")
    var errorCallback: PlaybackCallback? = null

    open fun setErrorCallback(errorBack: PlaybackCallback) {
        this.errorCallback = errorBack
    }

    open fun getDuration(): Long {
        return 0L
    }

    open fun getBufferedPosition(): Long {
        return 0L
    }

    open fun getFrameRate(): Float {
        return 30F
    }

    open fun onResumePlayback() {

    }

    open fun onStartPlayback() {

    }

    open fun onReleasePlayer() {
    }

    open fun reloadOnlineMediaResources(reload: Boolean = true) {
    }

    open fun getCoverBitmap(): Bitmap? {
        return null
    }

    open fun onSeekTo(position: Long) {
    }

    open fun bindMediaItem(item: MediaItem, index: Int, count: Int) {
    }

    /** Leaves (or enters) edit mode through the host, as updateHostState does. */
    fun setEditMode(editMode: Boolean = false) = updateHostState(editMode)

    /**
     * The cast is checked, so a parent that is not a VideoPlayerFragment2 makes this a no-op.
     */
    open fun updateHostState(editMode: Boolean) {
        (parentFragment as? VideoPlayerFragment2)?.setAdapterEditMode(editMode)
    }

    /**
     * The implementation registered as errorCallback receives these events. Each caller picks
     * which event to raise, and the arguments are passed through unchanged.
     */
    interface PlaybackCallback {
        fun onPlayingChanged(playing: Boolean)
        fun onProgress(position: Int, duration: Int)
        fun onBufferingChanged(buffering: Boolean, ready: Boolean)
        fun onError()
        fun onRetry()
        fun onFullscreenChanged(fullscreen: Boolean)
        fun onVisibilityChanged(visible: Boolean)
        fun onCompleted()
    }


}
