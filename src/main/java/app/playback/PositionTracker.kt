/*
 * Polls a player source on the main thread every 200 ms and keeps playback inside a window from
 * startOffset to endPosition, pausing and seeking back to startOffset when the position leaves it.
 * After each check it reports the position relative to startOffset and the window length to the
 * listener. setLooping starts or stops the polling, and cancelLoop clears every pending post on
 * this handler.
 */
package app.playback

import android.os.Handler
import android.os.Looper

class PositionTracker(sourcePlayer: PlayerSource,
                      playPositionChange: PositionListener,
) {

    interface PlayerSource {
        fun seekTo(position: Long)
        fun pause()
        val duration: Long
        val position: Long
    }

    private val source = sourcePlayer
    private val positionListener = playPositionChange
    private val handler = Handler(Looper.getMainLooper())
    var startOffset: Long =0
    var endPosition: Long = 0

    /**
     * An endPosition of zero or less means the window runs to the end of the media; for example,
     * duration 10000 with startOffset 2000 gives 8000.
     */
    val range get() = if(endPosition <= 0) source.duration - startOffset else endPosition - startOffset

    val relativePosition get() = source.position - startOffset

    private val loopRunnable: Runnable = object : Runnable {
        override fun run() {
            // check loop boundaries
            if (endPosition > 0L && source.position >= endPosition) {
                source.pause()
               println("loopRunnable sourcePlayer.position >= _endPosition")
                source.seekTo(startOffset)
            }
            // A startOffset of zero skips this lower-bound check, because no position can fall
            // below it.
            if (startOffset != 0L && source.position < startOffset) {
                source.pause()
                source.seekTo(startOffset)
            }

            println("loopRunnable sourcePlaye $relativePosition $range")
            positionListener.onPositionChanged(relativePosition, range)
            handler.postDelayed(this, 200)
        }
    }

    fun setLooping(looping: Boolean, notifyInitial: Boolean) {
        if(!looping) {
            handler.removeCallbacks(loopRunnable)
        } else {
            // Removing the callback before posting keeps a second copy of the runnable from
            // polling alongside the first.
            handler.removeCallbacks(loopRunnable)
            handler.post(loopRunnable)
        }
        if(notifyInitial) {
            positionListener.onPositionChanged(0, range)
        }
    }

    fun cancelLoop() {
        handler.removeCallbacksAndMessages(null)
    }

    interface PositionListener {
        fun onPositionChanged(playerPosition: Long /*relative*/, playerDuration: Long)
    }
}
