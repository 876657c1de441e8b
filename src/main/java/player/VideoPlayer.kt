/*
 * Wraps an ExoPlayer bound to a StyledPlayerView, relaying its playback events to a PlayerCallback
 * and exposing play, pause, seek, volume and frame capture. playFile builds a progressive source
 * from a URL or local path and raises playRequested. The listener then clears that flag and
 * reports onPendingChanged(false) on the next STATE_READY, or onPendingChanged(true) on an error.
 * The ended flag and frameRate are refreshed from player events, and release must come last
 * because it frees the player.
 */
package player

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.TextureView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.video.VideoSize
import java.io.File
import java.io.FileOutputStream

class VideoPlayer(
    private val playerView: StyledPlayerView,
    private val event: PlayerCallback,
    private val textureView: TextureView?
) {
    /**
     * Leaves textureView null, which makes captureFrame return null and saveScreenshot return an
     * empty string.
     */
    constructor(playerView: StyledPlayerView, event: PlayerCallback) : this(playerView, event, null)

    /**
     * True from a playFile call until that source first becomes ready or fails, so
     * onPendingChanged fires once per load.
     */
    private var playRequested = false
    var ended = false
    var frameBitmap: Bitmap? = null
    var shotBitmap: Bitmap? = null
    /**
     * Stays at 30 until a video input format arrives, then holds whatever that format reports.
     */
    var frameRate: Float = 30.0f

    private val player: ExoPlayer =
        ExoPlayer.Builder(playerView.context, DefaultMediaSourceFactory(playerView.context))
            .build()

    private val trackParameters = TrackSelectionParameters
        .Builder(playerView.context)
        .build()

    private val dataSourceFactory: DefaultDataSource.Factory

    private val playerListener: Player.Listener = object : Player.Listener {

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            println("========onIsPlayingChanged: $isPlaying")
            event.onStateChanged(isPlaying, false)

        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Set before the callbacks below run, so a callback reading ended already sees the new
            // state.
            ended = playbackState == Player.STATE_ENDED
            if (playRequested && playbackState == Player.STATE_READY) {
                playRequested = false
                event.onPendingChanged(false)
            }
            when (playbackState) {
                Player.STATE_READY -> {
                    // Reports playWhenReady rather than true, so a source that becomes ready while
                    // paused is reported as not playing.
                    event.onStateChanged(player.playWhenReady, false)
                }

                Player.STATE_ENDED -> {
                    event.onStateChanged(false, true)
                }
            }
            println("========onPlayerStateChanged: $playbackState")
        }

        override fun onPlayerError(error: PlaybackException) {
            // Errors are reported through onPendingChanged only while a load is pending; later
            // errors produce no callback here.
            if (playRequested) {
                playRequested = false
                event.onPendingChanged(true)
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            event.onVideoSizeChanged(
                videoSize.width,
                videoSize.height
            )
        }

    }

    init {
        player.trackSelectionParameters = trackParameters
        if (textureView != null) {
            player.setVideoTextureView(textureView)
        }
        playerView.player = player
        player.addListener(playerListener)

        dataSourceFactory = DefaultDataSource.Factory(playerView.context)
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onVideoInputFormatChanged(
                eventTime: AnalyticsListener.EventTime,
                format: Format,
                decoderReuseEvaluation: DecoderReuseEvaluation?
            ) {
                // Runs each time the video decoder input format changes, for example after
                // playFile loads a new file.
                format.let { frameRate = it.frameRate }
                Log.d("FPS", "视频帧率: $frameRate")
            }
        })

    }

    interface PlayerCallback {
        fun onVideoSizeChanged(width: Int, height: Int)
        /**
         * failed is true when the pending load ended in a player error, and false when it reached
         * STATE_READY.
         */
        fun onPendingChanged(failed: Boolean)
        fun onStateChanged(playing: Boolean, ended: Boolean)
        fun onPreparing()
    }


    val duration: Long get() = player.duration
    val currentPosition: Long get() = player.currentPosition

    fun captureFrame(): Bitmap? {
        if (textureView == null) {
            return null
        }
        val width = playerView.measuredWidth
        val height = playerView.measuredHeight
        return (playerView.videoSurfaceView as TextureView).getBitmap(width, height)
    }

    val isPlaying: Boolean
        get() {

            println("====player.playbackState ${player.playbackState}")
            // Counts buffering as playing when playWhenReady is set. After the end it is false,
            // even though playWhenReady may still be true.
            return player.playbackState != Player.STATE_ENDED && player.playWhenReady
        }

    fun pause() {
        player.playWhenReady = false
    }

    fun play() {
        println("=== player.playWhenReady ${player.playWhenReady}")
        // Without this seek an ended player stays at the end, and setting playWhenReady alone
        // would not restart playback.
        if (player.playbackState == Player.STATE_ENDED) {
            player.seekToDefaultPosition()
        }
        player.playWhenReady = true
    }

    fun release() {
        // Removed first so that release triggers no further callbacks on the event object.
        player.removeListener(playerListener)
        player.release()
    }

    fun seekTo(position: Long) {
        player.seekTo(position)
    }

    fun playFile(path: String) {
        println("fsdatghdgauishauif  播放路径  $path")
        playRequested = true
        // Any path starting with "http" in any case, including "https", is parsed as a URI.
        // Anything else, such as "/sdcard/a.mp4", becomes a file URI.
        val uri = if (path.startsWith("http", ignoreCase = true)) Uri.parse(path)
        else Uri.fromFile(File(path))
        val mediaSource = ProgressiveMediaSource
            .Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(uri))

        event.onPreparing()
        // Passing true resets the position, so the new file starts from its default position
        // rather than the old one.
        player.setMediaSource(mediaSource, true)
        player.prepare()
    }

    fun setVolume(volume: Float) {
        player.volume = volume
    }

    /**
     * Returns the absolute path of the JPEG on success, or an empty string when there is no
     * texture view or any step throws. A null savePath makes the file name resolve on its own.
     */
    fun saveScreenshot(savePath: String?): String? {
        var result = ""
        if (textureView == null) {
            return ""
        }
        try {
            val width = playerView.measuredWidth
            val height = playerView.measuredHeight
            val bitmap = (playerView.videoSurfaceView as TextureView).getBitmap(width, height)
            // The millisecond timestamp gives each shot a distinct name unless two are taken
            // within the same millisecond.
            val file = File(savePath, "SHOT_IMAGE" + System.currentTimeMillis() + ".JPG")
            val absolutePath = file.absolutePath
            val stream = FileOutputStream(file)
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.close()
            // The captured bitmap is not kept after it is written, so its memory is freed here.
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
            }
            Log.d("shotImage-->", "保存成功，已经保存到$absolutePath")
            result = absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("shotImage-->", "保存失败$e")
        }
        return result
    }

    fun stop() {
        player.stop()
    }

    // Replaces the current source with a placeholder one
    fun resetSource() {
        // Stops current playback before the source is swapped, and the true flag resets the
        // position.
        player.stop()
        val mediaSource = ProgressiveMediaSource
            .Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri("http//:203.0.113/xxx"))
        player.setMediaSource(mediaSource, true)
    }

}
