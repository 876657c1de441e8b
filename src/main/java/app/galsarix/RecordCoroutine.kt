/*
 * Sets the rec parameter to 1 or 0, logs the request and response, and reports the outcome through
 * onActionResult.
 */
package app.galsarix

import android.util.Log
import app.api.ApiResult
import app.camera.core.CaseMode

internal suspend fun GalsaRix.record(isRecording: Boolean, mode: CaseMode): ApiResult<Boolean> {
    val value = if (isRecording) "1" else "0"
    Log.d("YiZhiCase", "record request: GET /app/setparamvalue?param=rec&value=$value")
    val success = httpClient.setParam("rec", value)
    Log.d("YiZhiCase", "record response: value=$value success=$success")
    // The recording state is saved only after the request succeeds, so a failure leaves the saved
    // state untouched.
    if (success) saveRecordingState(isRecording)
    onActionResult(mode, isRecording, success)
    return wrapResult(success)
}
