/*
 * Sends the snapshot command only when checkSnapshot is true; skipping it counts as success and is
 * still reported.
 */
package app.galsarix

import app.api.ApiResult
import app.camera.core.CaseMode

internal suspend fun GalsaRix.capture(checkSnapshot: Boolean, mode: CaseMode): ApiResult<Boolean> {
    val success = !checkSnapshot || httpClient.sendCommand("/app/snapshot")
    onActionResult(mode, checkSnapshot, success)
    return wrapResult(success)
}
