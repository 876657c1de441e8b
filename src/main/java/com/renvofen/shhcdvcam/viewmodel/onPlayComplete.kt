/*
 * Handles playback completion: stops the player, waits a chip-dependent delay, then replays until
 * a retry cap is reached.
 */
package com.renvofen.shhcdvcam.viewmodel

import android.util.Log
import app.camera.core.ChipType
import app.galsarix.GalsaRix
import app.dvr.DvrLog
import app.utils.getService
import kotlinx.coroutines.delay

internal suspend fun ControlViewModel.onPlayComplete() {
    // GK chips keep their player running between retries.
    if (getService().type != ChipType.GK) liveViewPlayer?.stop()
    val retryDelay = when {
        // GalsaRix wait grows 500 ms per retry, capped at 3 s: playNumber 0 gives 1000, 3 gives
        // 2500, 4 or more gives 3000.
        getService() is GalsaRix -> (1_000L + (playNumber * 500L)).coerceAtMost(3_000L)
        getService().type == ChipType.GK -> 900L
        else -> 600L
    }
    if (getService() is GalsaRix) {
        Log.i("YiZhiPreview", "retry pending attempt=${playNumber + 1} waitMs=$retryDelay")
    }
    delay(retryDelay)
    // Visibility can change during the wait, so it is checked again here.
    if (!isActiveVisible) return
    if (getService() is GalsaRix && (leavingPreview || !previewShouldBePlaying)) return
    // GK and GalsaRix allow 5 retries, others 3; playNumber counts retries already made, and
    // reaching the cap ends quietly.
    val maxRetries = if (getService().type == ChipType.GK || getService() is GalsaRix) 5 else 3
    if (playNumber == maxRetries) {
        DvrLog.logDebug("rtspPlay retry limit reached, keep preview page without error dialog")
        if (getService() is GalsaRix) {
            Log.w("YiZhiPreview", "retry limit reached after $playNumber retries")
        }
        return
    }
    // Incremented before play, so the next completion waits longer on GalsaRix.
    playNumber++
    play()
}
