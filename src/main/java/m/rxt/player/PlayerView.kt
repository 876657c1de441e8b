/*
 * Wraps an IjkMediaPlayer in a layout with a surface, a loading spinner, an error overlay,
 * play/pause buttons, a seek bar and time labels. setDataSource resets and configures the player
 * and starts async preparation. The prepared listener then starts playback and hides the spinner.
 * Player, surface and view callbacks all go through updatePlayState and controlViewDisplay, which
 * keep isPlaying, the visible button and the PlayEvent listener in step. SeekProgressController
 * receives the progress, seek and pause/resume calls, and it must be released together with the
 * player.
 */
package m.rxt.player

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.player.SeekProgressController
import m.rxt.ijklibrary.R
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import java.io.IOException

class PlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {


    /**
     * Callbacks for the host; only onPlayStateChanged is invoked in this class, once per
     * updatePlayState call.
     */
    interface PlayEvent {
        fun onPlayStateChanged(isPlaying: Boolean)
        fun onControlsVisibilityChanged(visible: Boolean)
    }

    var playEvent: PlayEvent? = null

    // Set when the surface is destroyed during playback, so playback resumes once it is recreated
    private var resumeOnSurface = false
    private var prepared = false

    /**
     * The setter toggles the time labels, the seek bar and just one of the two buttons, chosen by
     * the current isPlaying; e.g. with isPlaying true, setting false hides the labels, the seek
     * bar and the pause button and leaves the play button as it was.
     */
    private var controlViewDisplay = false
        set(visible) {
            findViewById<TextView>(R.id.positionTextView).isVisible = visible
            findViewById<TextView>(R.id.durationTextView).isVisible = visible
            findViewById<SeekBar>(R.id.seekBar).isVisible = visible
            if (isPlaying) {
                findViewById<ImageView>(R.id.pauseButton).isVisible = visible
            } else {
                findViewById<ImageView>(R.id.playButton).isVisible = visible
            }
            field = visible
        }

    /**
     * Mirrors the state last passed to updatePlayState, not a query of the player itself.
     */
    private var isPlaying = false

    /**
     * Both read straight from the player, so they follow whatever source is currently loaded.
     */
    val duration: Long get() = player.duration
    val position: Long get() = player.currentPosition

    private val player: IjkMediaPlayer = IjkMediaPlayer()

    /**
     * Assigned in setupListeners, so init must run it before any play, seek or release call.
     */
    private lateinit var playerController: SeekProgressController

    init {
        configurePlayer(player)
        // Inflation must precede setupListeners, which looks up the surface, buttons and seek bar
        // by id.
        LayoutInflater.from(context).inflate(R.layout.view_ijk_lib_player, this, true)
        setupListeners()
    }

    /**
     * Options are set before a data source is given, so they take effect when the stream opens;
     * setDataSource calls this again after reset.
     */
    fun configurePlayer(player: IjkMediaPlayer) {
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max_delay", 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reorder_queue_size", 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer")
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sync", "ext")
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1L) //设置无限的buf buff
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "avioflags", "direct")
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max_delay", 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reorder_queue_size", 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer")
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sync", "ext")
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1L) //设置无限的buf buff
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1L)
    }

    fun markPrepared() {
        prepared = true
    }

    fun setupListeners() {
        val surfaceHolder = findViewById<SurfaceView>(R.id.surfaceView).holder
        surfaceHolder.addCallback(object : SurfaceHolder.Callback {
            // A pending resume is replayed as a play-button click, so the state, the controller
            // and the hidden controls follow the same path as a user tap.
            override fun surfaceCreated(holder: SurfaceHolder) {
                if (resumeOnSurface) {
                    resumeOnSurface = false
                    findViewById<ImageView>(R.id.playButton).performClick()
                }
            }

            override fun surfaceChanged(
                holder: SurfaceHolder, format: Int, width: Int, height: Int
            ) {
                // The surface is attached here rather than in surfaceCreated; setDataSource also
                // attaches it when it is already valid.
                player.setSurface(holder.surface)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                try {
                    player.pause()
                    // Remembers whether playback was running so surfaceCreated only resumes what
                    // the surface loss interrupted.
                    resumeOnSurface = isPlaying
                } catch (e: Exception) {
                    println("=========================================")
                    e.printStackTrace()
                }
            }
        })

        player.setOnPreparedListener { mp ->
            mp.start()
            // The spinner is only hidden here; setDataSource does not show it again.
            findViewById<ProgressBar>(R.id.loadingView).isVisible = false
            updatePlayState(true)
        }

        player.setOnErrorListener { _, what, extra ->
            updatePlayState(false, true)
            false
        }

        playerController = SeekProgressController(player,
            object : SeekProgressController.ProgressListener {
                override fun onProgress(position: String, duration: String, progress: Int) {
                    findViewById<TextView>(R.id.positionTextView).text = position
                    findViewById<TextView>(R.id.durationTextView).text = duration
                    findViewById<SeekBar>(R.id.seekBar).progress = progress
                }
            })

        // Tapping the view body toggles the controls, and progress updates run only while they are
        // shown.
        setOnClickListener {
            controlViewDisplay = !controlViewDisplay
            if (controlViewDisplay) {
                playerController.startUpdates()
            } else {
                playerController.stopUpdates()
            }
        }

        findViewById<ImageView>(R.id.playButton).setOnClickListener {
            updatePlayState(true)
            playerController.resumePlayback()
            // After updatePlayState(true), hiding the controls hides the pause button, the seek
            // bar and the labels.
            controlViewDisplay = false
        }

        findViewById<ImageView>(R.id.pauseButton).setOnClickListener {
            updatePlayState(false)
            playerController.pausePlayback()
        }

        player.setOnCompletionListener {
            updatePlayState(false)
            // Showing controls with isPlaying now false reveals the play button so the user can
            // restart.
            controlViewDisplay = true
            findViewById<SeekBar>(R.id.seekBar).progress = 0
            playerController.reset()
        }

        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags seek; the progress values written in onProgress also fire this
                // callback and must not seek.
                if (fromUser) {
                    playerController.seekToPercent(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = playerController.startSeek()
            override fun onStopTrackingTouch(seekBar: SeekBar?) = playerController.endSeek()
        })
    }

    fun updatePlayState(isPlaying: Boolean, fail: Boolean = false) {
        this.isPlaying = isPlaying
        // With controls hidden, the buttons are left alone; the controlViewDisplay setter picks
        // the right one when they are next shown.
        if (controlViewDisplay) {
            findViewById<ImageView>(R.id.playButton).isVisible = !isPlaying
            findViewById<ImageView>(R.id.pauseButton).isVisible = isPlaying
        }
        playEvent?.onPlayStateChanged(isPlaying)
        if (fail) {
            findViewById<FrameLayout>(R.id.viewError).isVisible = true
        }
    }

    fun releasePlayer() {
        player.release()
        playerController.release()
    }

    @Throws(IOException::class)
    fun setDataSource(path: String) {
        // Reset clears the previous source so the player can take a new one; the options are then
        // applied again before the path is set.
        player.reset()
        configurePlayer(player)
        val surfaceHolder = findViewById<SurfaceView>(R.id.surfaceView).holder
        // If the surface is not ready yet, surfaceChanged attaches it later.
        if (surfaceHolder.surface.isValid) {
            player.setSurface(surfaceHolder.surface)
        }
        player.setDataSource(path)
        // Preparation finishes in the prepared listener, which starts playback; failures go to the
        // error listener.
        player.prepareAsync()
    }
}
