/*
 * Wraps an ExoPlayer so callers can play a local file or a URL as a progressive stream, seek,
 * pause and set the volume, and passes play-state changes to an optional StateListener. init must
 * run before playFile, playUrl, pause, play, seekTo or setVolume, because those use the lateinit
 * player and data source factory. attachView runs init when the player is absent or released, then
 * binds the view to the player. releasePlayer frees the ExoPlayer and marks it released, so a
 * later attachView builds a new one.
 */
package app.playback

import android.content.Context
import android.net.Uri
import android.util.Pair

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.util.ErrorMessageProvider

import java.io.File

open class VideoPlayer : Player.Listener {
    interface StateListener {
        fun onPlayStateChanged(isPlaying: Boolean)
    }

    private lateinit var player: ExoPlayer
    private lateinit var dataSourceFactory: DefaultDataSource.Factory
    private var released = false

     var stateListener: StateListener? = null

    val duration: Long
        get() = player.duration

    val position: Long
        get() = player.currentPosition

    /**
     * This only tells whether init has run; it stays true after releasePlayer.
     */
    fun isPlayerReady() = this::player.isInitialized

    fun playFile(file: File) {
        val contentUri = Uri.fromFile(file)
        val mediaSource = ProgressiveMediaSource
            .Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(contentUri))
        // Passing true resets the position, so each new item starts from its beginning.
        player.setMediaSource(mediaSource, true)
        player.prepare()
    }

    fun playUrl(url: String) {
        val contentUri = Uri.parse(url)
        val mediaSource = ProgressiveMediaSource
            .Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(contentUri))
        player.setMediaSource(mediaSource, true)
        player.prepare()
    }

    fun init(context: Context) {
        dataSourceFactory = DefaultDataSource.Factory(context)
        released = false
        player = ExoPlayer.Builder(context, DefaultMediaSourceFactory(context)).build().apply {
            addListener(this@VideoPlayer)
        }
        // Playback is requested right away, so media starts as soon as playFile or playUrl has
        // prepared it.
        play()
    }

    open fun close() {
        releasePlayer()
    }

    fun pause() {
        player.playWhenReady = false
    }

    fun releasePlayer() {
        // The guard lets this run before init without touching an uninitialized lateinit field.
        if (this::player.isInitialized) {
            player.removeListener(this)
            player.release()
            released = true
        }
    }

    fun seekTo(position: Long) {
        player.seekTo(position)
    }

    fun setVolume(volume: Float) {
        player.volume = volume
    }

    fun play() {
        player.playWhenReady = true
    }

    fun attachView(playerView: StyledPlayerView) {
        if (!this::player.isInitialized || released) {
            init(playerView.context)
            playerView.setErrorMessageProvider(ErrorFormatter)
        }
        playerView.player = player
    }

    /**
     * STATE_READY forwards the current playWhenReady, STATE_ENDED always reports false, and
     * buffering or idle states send nothing.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            stateListener?.onPlayStateChanged(playWhenReady)
        }
        if (playbackState == Player.STATE_ENDED) {
            stateListener?.onPlayStateChanged(false)
        }
    }

    object ErrorFormatter : ErrorMessageProvider<PlaybackException> {
        override fun getErrorMessage(throwable: PlaybackException): Pair<Int, String> {
            return formatError(throwable)
        }

        private fun formatError(error: PlaybackException): Pair<Int, String> {
            // Pairs the fixed code 1 with the exception's text.
            return Pair.create(1, error.toString())
        }
    }
}
