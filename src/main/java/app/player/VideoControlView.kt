/*
 * Provides an overlay with play and pause buttons, a seek bar, and position and duration text that
 * drive an IjkMediaPlayer. State arrives through PlaybackStateListener and triggers
 * refreshControls. That path posts a UI update, which calls updateProgress, and updateProgress
 * repeats every 800 ms until playback completes or fails, a drag starts, or the overlay hides or
 * detaches. Auto-hide keeps an uptime deadline in hideAt so the countdown survives detaching, and
 * scheduleHide, hide and onAttachedToWindow all read and write that deadline.
 */
package app.player

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import java.util.Formatter
import java.util.Locale
import kotlin.math.roundToInt
import m.rxt.ijklibrary.R
import tv.danmaku.ijk.media.player.IjkMediaPlayer

@SuppressLint("ViewConstructor")
class VideoControlView(context: Context, layout:Int) :
    FrameLayout(context), PlaybackStateListener {

    private val formatBuilder = StringBuilder()
    private val formatter = Formatter(formatBuilder, Locale.getDefault())

    var player: IjkMediaPlayer? = null
    var actionListener: ((Int) -> Unit)? = null
    /**
     * While the overlay is hidden, true uses INVISIBLE, which keeps its layout space, and false
     * uses GONE; the setter applies this at once if the overlay is already hidden.
     */
    var invisibleMode = false
        set(value) {
            field = value
            if (!isControlsVisible()){
                this.visibility = if (invisibleMode) View.INVISIBLE else View.GONE
            }
        }

    /**
     * Last code passed to setPlaybackState; 2 and 3 are the numbers PlayerEventForwarder sends for
     * completion and error.
     */
    private var playbackState = -1
    private var bufferPercent = 0
    private var hideTimeoutMs = 5000L
    /**
     * Uptime deadline for auto-hide, or -1 when none is set; it is kept across detaching so
     * onAttachedToWindow can resume the countdown.
     */
    private var hideAt = -1L
    /**
     * Records whether playback was running when a drag began, so playback resumes on release only
     * in that case.
     */
    private var seeking = false
    private var attached = false
    private var dragging = false

    private val hideRunnable = Runnable { hide() }
    private val progressRunnable = Runnable { updateProgress() }

    private val playButton: View?
    private val pauseButton: View?
    private val playPauseView: View?
    private val progressBar: SeekBar?
    private val positionText: TextView?
    private val durationText: TextView?

    init {
        LayoutInflater.from(context).inflate(layout, this, true)

        positionText = findViewById(R.id.control_text_position)
        durationText = findViewById(R.id.control_text_duration)
        playPauseView = findViewById(R.id.viewPlayPause)
        playButton = findViewById(R.id.control_button_play)
        pauseButton = findViewById(R.id.control_button_pause)
        progressBar = findViewById(R.id.control_bar_progress)

        playButton?.setOnClickListener {
            applyPlayPause(true)
        }
        pauseButton?.setOnClickListener {
            applyPlayPause(false)
        }


        // Attaching a listener makes the container clickable, so taps on it are consumed here.
        playPauseView?.setOnClickListener {
            //do nothing
        }

        progressBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                println("========== ijk seekBarProgressView onProgressChanged fromUser=$fromUser")

                player?.let {
                    if (fromUser) {
                        // Progress is read as a percentage of duration: 25 on a 200000 ms clip
                        // shows 50000 ms without seeking yet.
                        val position = (progress / 100f * it.duration).toLong()
                        updateProgress(position)

                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // A drag cancels auto-hide and polling so neither moves the controls under the
                // thumb, then playback is paused.
                removeCallbacks(hideRunnable)
                dragging = true
                removeCallbacks(progressRunnable)
                seeking = player?.isPlaying == true
                applyPlayPause(false)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                println("========== ijk seekBarProgressView onStopTrackingTouch")
                dragging = false
                player?.let {
                    val value = seekBar.progress / 100f
                    val position = (value * it.duration).toLong()
                    // The actual seek happens only when the thumb is released.
                    player?.seekTo(position)
                    updateProgress(position)
                }
                if (seeking){
                    seeking = false
                    applyPlayPause(true)
                }
                // Restarts the hide countdown after the drag.
                showControls()
            }
        })
    }

    // Implementing PlaybackStateListener
    override fun setPlaybackState(state: Int) {
        playbackState = state
        refreshControls()
    }

    override fun setBufferPercent(bufferPercent: Int) {
        // Values of 97 and up are rounded to 100 so the buffer bar fills completely; 96 stays 96.
        this.bufferPercent = if (bufferPercent >= 97) 100 else bufferPercent
        if (isControlsVisible()) {
            progressBar?.secondaryProgress = this.bufferPercent
        }
    }

    // Implementing methods
    fun showControls(reschedule: Boolean = true) {
        if (!isControlsVisible()) {
            applyVisibility(true)
            refreshControls()
        }
        if (reschedule){
            scheduleHide()
        }else {
            // Without rescheduling, the pending hide is cancelled and the deadline cleared, so the
            // controls stay until hide is called.
            removeCallbacks(hideRunnable)
            hideAt = -1L
        }
    }

    fun formatTime(timeMs: Long): String { 
        // Example: 3725000 ms gives 1 h, 2 min and 5 s and formats as 1:02:05; 65000 ms formats as
        // 01:05.
        val seconds = (timeMs / 1000) % 60
        val minutes = (timeMs / (1000 * 60)) % 60
        val hours = (timeMs / (1000 * 60 * 60))

        // The formatter appends to formatBuilder, so the builder is cleared first to drop earlier
        // output.
        formatBuilder.setLength(0)

        return if (hours > 0) {
            formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            formatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }

    fun setProgress(progress: Int) {
        progressBar?.setProgress(progress)
    }


     fun updateProgress(value: Long = -1L) {
        player?.let {
            // After completion (state 2) the duration is shown; otherwise an explicit value takes
            // priority over the player's current position.
            val position = (if (playbackState == 2) it.duration else if (value == -1L) it.currentPosition else value).toLong()
            val duration = it.duration
            positionText?.text = formatTime(position)
            durationText?.text = formatTime(duration)

            // This range check also skips the division when duration is 0; 30000 of 120000 ms sets
            // the bar to 25.
            if (1 <= position && position <= duration) {
                progressBar?.progress = ((position * 1f / duration) * 100).roundToInt()
            }
            // Remove scheduled updates.
            removeCallbacks(progressRunnable)
            // Schedule an update if necessary.
            val playbackState: Int = playbackState
            // Polls every 800 ms; states 2 and 3 and a drag in progress stop the polling.
            if (!dragging && playbackState != 2 && playbackState != 3) {
                postDelayed(progressRunnable, 800)
            }
        }
    }
     fun refreshControls() {
        player?: return
        // isPlaying is read now but applied later through post; the updateProgress call inside
        // also restarts polling.
        val isPlaying = player!!.isPlaying
        println("======== play list ijk  isPlaying=$isPlaying ")
        post {
            playButton?.visibility = if (!isPlaying) View.VISIBLE else View.GONE
            pauseButton?.visibility = if (isPlaying) View.VISIBLE else View.GONE

            playPauseView?.isSelected = isPlaying
            progressBar?.secondaryProgress = bufferPercent
            findViewById<ImageView?>(R.id.viewPlaylistPre)?.visibility = View.VISIBLE
            findViewById<ImageView?>(R.id.viewPlaylistNext)?.visibility = View.VISIBLE
            playPauseView?.visibility = View.VISIBLE
            updateProgress()
        }
    }

    // Overriding methods
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        if (hideAt != -1L) {
            // Resumes the countdown with the time left, and a deadline that has already passed
            // hides the overlay at once.
            val delayMs = hideAt - SystemClock.uptimeMillis()
            if (delayMs <= 0) {
                hide()
            } else {
                postDelayed(hideRunnable, delayMs)
            }
        } else {
            if (isControlsVisible()) {
                scheduleHide()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // hideAt is left untouched so reattaching can resume the pending hide.
        attached = false
        removeCallbacks(progressRunnable)
        removeCallbacks(hideRunnable)
    }

     fun hide() {
        if (isControlsVisible()) {
            applyVisibility(false)
            removeCallbacks(progressRunnable)
            removeCallbacks(hideRunnable)
            hideAt = -1L
        }
    }

     fun scheduleHide() {
        removeCallbacks(hideRunnable)
        if (hideTimeoutMs > 0) {
            // The deadline is stored even while detached, and onAttachedToWindow posts it later.
            hideAt = SystemClock.uptimeMillis() + hideTimeoutMs
            if (attached) {
                postDelayed(hideRunnable, hideTimeoutMs)
            }
        } else {
            hideAt = -1L
        }
    }

    fun isControlsVisible():Boolean{
       return visibility == View.VISIBLE
    }

    fun applyPlayPause(play: Boolean) {
        if (play) {
            player?.start()
            // actionListener receives 8 for play and 9 for pause.
            actionListener?.invoke(8)
        } else  {
            player?.pause()
            actionListener?.invoke(9)
        }
        // The buttons follow the requested action at once instead of waiting for the player to
        // report its state.
        playButton?.visibility = if (play) View.GONE else View.VISIBLE
        pauseButton?.visibility = if (play) View.VISIBLE else View.GONE
        playPauseView?.isSelected = play
    }

    fun applyVisibility(show: Boolean) {
        this.visibility = if (show) View.VISIBLE else if (invisibleMode) View.INVISIBLE else View.GONE
    }
}
