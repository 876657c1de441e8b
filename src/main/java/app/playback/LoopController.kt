package app.playback

import android.os.Handler

class LoopController(val player: VideoPlayer, ) {

    /**
     * Handler() binds to the constructing thread's Looper, so construct it on a thread that has
     * one.
     */
    private val handler = Handler()

    var startPosition: Long =0
    var endPosition: Long = 0

    private val loopTask: Runnable = object : Runnable {
        override fun run() {
            checkPosition()
            // Schedule the next check using the handler
            handler.postDelayed(this, 1000) // Check every 1 second
        }
    }

    fun checkPosition() {

        // check loop boundaries
        if (endPosition != 0L && player.position >= endPosition) {
            player.pause()
            player.seekTo(startPosition)
        }
        // A startPosition of 0 disables this lower bound.
        if (startPosition != 0L && player.position < startPosition) {
            player.pause()
            player.seekTo(startPosition)
        }
    }

    fun start() {
        // Start the periodic loop task
        handler.post(loopTask)
    }

    fun stop() {
        // Cancel all loop tasks
        handler.removeCallbacksAndMessages(null)
    }
}
