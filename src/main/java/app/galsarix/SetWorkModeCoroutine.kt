/*
 * Switches the device's work mode over HTTP and saves the mode locally only when the switch
 * succeeds. Leaving control mode only calls notifyAppExit and returns its result. Entering
 * settings, setup or album also calls notifyAppExit first.
 */
package app.galsarix

import android.util.Log
import app.api.ApiResult
import app.camera.core.CaseMode

internal suspend fun GalsaRix.setWorkMode(mode: CaseMode): ApiResult<Boolean> {
    Log.d("YiZhiCase", "work mode request: $mode")

    if (mode == CaseMode.CASE_MODE_CONTROL_OUT) {
        val exitResult = notifyAppExit()
        Log.d("YiZhiCase", "work mode response: $mode success=${exitResult.getDataValue()}")
        if (exitResult.getDataValue()) saveWorkMode(mode)
        return exitResult
    }

    // If notifyAppExit fails here, its result is returned unchanged and no enter request is sent
    // or mode saved.
    if (mode == CaseMode.CASE_MODE_SETTING_IN || mode == CaseMode.CASE_MODE_SETUP || mode == CaseMode.CASE_MODE_ALBUM_IN) {
        val exitResult = notifyAppExit()
        if (!exitResult.getDataValue()) return exitResult
    }

    // Modes with no request here succeed without any HTTP call and are still saved.
    val success = when (mode) {
        CaseMode.CASE_MODE_SETTING_IN, CaseMode.CASE_MODE_SETUP -> enterMode("/app/setting", "settings", "param" to "enter")
        CaseMode.CASE_MODE_SETTING_OUT -> httpClient.sendCommand("/app/setting", "param" to "exit")
        CaseMode.CASE_MODE_ALBUM_IN -> enterMode("/app/playback", "playback", "param" to "enter")
        CaseMode.CASE_MODE_ALBUM_OUT -> httpClient.sendCommand("/app/playback", "param" to "exit")
        else -> true
    }
    Log.d("YiZhiCase", "work mode response: $mode success=$success")
    if (success) saveWorkMode(mode)
    return wrapResult(success)
}
