/*
 * Adapts LivePlayerView to the VideoPlayer interface. start or attachView builds one view with
 * this object's settings and adds it to a container, and later calls reach that view through a
 * weak reference. Before the view exists or once it is collected, setDataSource, getSnapshot, stop
 * and release do nothing, and isPlaying reports false. release() stops playback and drops the
 * reference, so the next start or attachView builds a fresh view.
 */
package app.preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import app.player3.PlayerListener
import app.player3.VideoPlayer
import java.lang.ref.WeakReference

class PreviewPlayer(
    private val tcpMode: Boolean = true,
    private val playerType: Int = 1,
    private val gkPreview: Boolean = false,
    private val yiZhiPreview: Boolean = false
) : VideoPlayer  {

    /**
     * Weak, so this object does not keep the view alive. A collected view still leaves the
     * reference non-null, and createView keeps returning null until release().
     */
    private var playerRef: WeakReference<LivePlayerView>? = null

    override fun setDataSource(url: String) {
        System.out.println("===========liveStreamPlay")
        playerRef?.get()?.play(url)
    }

    override fun getSnapshot(): Bitmap? {
        return playerRef?.get()?.snapshot()
    }

    override fun start(container: ViewGroup, mute: Boolean, listener: PlayerListener) {
        // A second start or attachView before release() adds a text placeholder instead of a
        // second player view.
        container.addView(
            createView(container.context, mute, listener)
                ?: TextView(container.context).apply {
                    text = "player view = null"
                    setTextColor(Color.WHITE)
                }
        )
    }


    override fun attachView(container: ViewGroup, listener: PlayerListener) {
        container.addView(
            createView(container.context, false,listener)
                ?: TextView(container.context).apply {
                    text = "player view = null"
                    setTextColor(Color.WHITE)
                }
        )
    }

    // Only the first call creates the view; later calls return null.
    private fun createView(
        context: Context,
        mute: Boolean,
        listener: PlayerListener
    ): LivePlayerView? {
        var player: LivePlayerView? = null
        if (playerRef == null) {
            player = LivePlayerView(context, tcpMode,mute, playerType,listener,gkPreview,yiZhiPreview)
            playerRef = WeakReference(player)
        }
        return player
    }

    override fun isPlaying(): Boolean {
        return playerRef?.get()?.isMediaPlaying() ?: false
    }

    override fun release() {
        playerRef?.get()?.stopPlayback()
        // The view itself is not removed from its container; its player is released only when the
        // view is detached.
        playerRef = null
    }

    override fun stop() {
        System.out.println("===========liveStreamStop")
        playerRef?.get()?.stopPlayback()
    }


}
