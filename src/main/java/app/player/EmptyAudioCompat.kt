/*
 * Watches MP4, MOV or M4V playback whose clock stays near the start while video renders, then has
 * a worker thread check the selected audio track and deselects it only when the check answers
 * true. probeAudioIfEnabled posts observePlayback on the main handler, and observePlayback calls
 * startProbe once playback qualifies. The worker posts its result back to the main thread, where
 * deselectEmptyAudio runs. Every main-thread callback compares its captured generation with the
 * field, so a later cancelProbe or probeAudioIfEnabled makes all earlier steps do nothing.
 */
package app.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Locale
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.misc.ITrackInfo

/**
 * Watches MP4/MOV/M4V playback whose position stays at the start while video is
 * rendering, probes the selected audio track's samples off the main thread and
 * deselects that track when the probe reports it empty.
 */
internal class EmptyAudioCompat {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * cancelProbe increments this value; each scheduled callback captures it when scheduled and
     * does nothing once it no longer matches.
     */
    private var generation = 0
    private var probeFuture: Future<*>? = null

    fun cancelProbe() {
        generation++
        mainHandler.removeCallbacksAndMessages(null)
        // cancel(true) interrupts a running worker, which then skips posting its result.
        probeFuture?.cancel(true)
        probeFuture = null
    }

    fun probeAudioIfEnabled(context: Context, source: String, player: IjkMediaPlayer) {
        // Starting over cancels any earlier probe, so each instance keeps at most one observation
        // chain alive.
        cancelProbe()
        val uri = Uri.parse(source)
        val scheme = uri.scheme?.lowercase(Locale.US)
        // A missing scheme, such as a bare file path, is accepted; any scheme outside the four
        // listed ends the call.
        if (scheme != null && scheme !in listOf("file", "content", "http", "https")) return
        val lowerPath = uri.path.orEmpty().lowercase(Locale.US)
        if (!lowerPath.endsWith(".mp4") && !lowerPath.endsWith(".mov") && !lowerPath.endsWith(".m4v")) return
        val expectedPlayer = player
        val probeGeneration = generation
        val appContext = context.applicationContext
        var retryCount = 0
        val observePlayback = object : Runnable {
            override fun run() {
                if (probeGeneration != generation) return
                try {
                    val clockPosition = expectedPlayer.currentPosition
                    // Past 250 ms the clock is moving, and a non-positive duration means the
                    // length is unknown; either case stops observing without probing.
                    if (clockPosition > 250L || expectedPlayer.duration <= 0L) {
                        return
                    }
                    if (expectedPlayer.isPlaying && expectedPlayer.videoWidth > 0) {
                        val track = expectedPlayer.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                        // A negative index means no audio track is selected, so there is nothing
                        // to probe.
                        if (track < 0) return
                        startProbe(appContext, uri, expectedPlayer, track, probeGeneration)
                        return
                    }
                    // The first check runs at 1200 ms and retries follow every 750 ms, so at most
                    // five checks run, the last at 4200 ms.
                    retryCount++
                    if (retryCount < 5) {
                        mainHandler.postDelayed(this, 750L)
                    }
                } catch (exception: Exception) {
                    // An exception from the player ends the observation without rescheduling it.
                    Log.w(TAG, "clock check skipped: ${exception.javaClass.simpleName}")
                }
            }
        }
        mainHandler.postDelayed(
            observePlayback, 1200L
        )
    }

    private fun startProbe(
        context: Context,
        uri: Uri,
        player: IjkMediaPlayer,
        track: Int,
        expectedGeneration: Int,
    ) {
        Log.d(TAG, "stalled_position probing_audio_samples track=$track")
        // If no result arrives within TIMEOUT_MS, cancelProbe interrupts the worker and bumps
        // generation, so a late result is dropped.
        val timeout = Runnable {
            if (expectedGeneration == generation) {
                Log.w(TAG, "audio probe timed out; keeping original audio")
                cancelProbe()
            }
        }
        mainHandler.postDelayed(timeout, TIMEOUT_MS)

        try {
            probeFuture = executor.submit(Runnable {
                val empty = probeAudioEmpty(context, uri)
                // An interrupted worker was cancelled or timed out, so its result is not posted.
                if (Thread.currentThread().isInterrupted) return@Runnable

                mainHandler.post(Runnable {
                    if (expectedGeneration != generation) return@Runnable
                    mainHandler.removeCallbacks(timeout)
                    probeFuture = null
                    Log.d(TAG, "audio_samples_probe empty=$empty")
                    // probeAudioEmpty returns null when the check is inconclusive; only true
                    // deselects, while false and null keep the audio.
                    if (empty == true) {
                        deselectEmptyAudio(player, track, expectedGeneration)
                    }
                })
            })
        } catch (_: RejectedExecutionException) {
            // The pool has no queue, so a submission is rejected while two probes are already
            // running; the timeout is withdrawn because nothing will run.
            mainHandler.removeCallbacks(timeout)
            Log.w(TAG, "audio probe busy; keeping original audio")
        }
    }

    private fun probeAudioEmpty(context: Context, uri: Uri): Boolean? =
        try {
            Mp4AudioProbe.isAudioOnly(context, uri)
        } catch (exception: Exception) {
            // Takes the first stack frame whose class name contains Mp4AudioSampleProbe, or null,
            // so the log shows where the failure happened.
            val site = exception.stackTrace.firstOrNull { frame ->
                frame.className.contains("Mp4AudioSampleProbe")
            }
            Log.w(TAG, "audio probe inconclusive: ${exception.javaClass.simpleName} reason=${exception.message.orEmpty().take(240)} at=$site")
            null
        }

    private fun deselectEmptyAudio(player: IjkMediaPlayer, track: Int, expectedGeneration: Int) {
        try {
            // The selection may have changed during the probe; only the track that was probed is
            // removed.
            if (player.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) != track) {
                return
            }
            val before = player.currentPosition
            player.deselectTrack(track)
            Log.i(TAG, "empty_audio deselected track=$track positionBefore=$before")

            // Log the playback clock one second after the audio track was dropped.
            mainHandler.postDelayed({
                if (expectedGeneration == generation) {
                    try {
                        Log.i(
                            TAG,"video_clock position=${player.currentPosition} audioTrack=${
                                player.getSelectedTrack(
                                    ITrackInfo.MEDIA_TRACK_TYPE_AUDIO
                                )
                            }"
                        )
                    } catch (exception: Exception) {
                        Log.w(TAG, "clock result unavailable: ${exception.javaClass.simpleName}")
                    }
                }
            }, 1_000L)
        } catch (exception: Exception) {
            Log.w(TAG, "empty audio deselection failed: ${exception.javaClass.simpleName}")
        }
    }

    private companion object {
        private const val TAG = "EmptyAudioCompat"
        private const val TIMEOUT_MS = 5_000L

        /**
         * Core size 0 with a SynchronousQueue: at most two daemon threads run probes, idle threads
         * exit after 30 seconds, and extra submissions are rejected.
         */
        private val executor = ThreadPoolExecutor(
            0,
            2,
            30L,
            TimeUnit.SECONDS,
            SynchronousQueue(),
            ThreadFactory { runnable ->
                Thread(runnable, "empty-audio-probe").apply { isDaemon = true }
            },
        )
    }
}
