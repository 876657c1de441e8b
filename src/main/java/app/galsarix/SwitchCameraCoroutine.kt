/*
 * Clamps the requested index to the camera range before setting switchcam; for example, 5 with 3
 * cameras becomes 2.
 */
package app.galsarix

import app.api.ApiResult

internal suspend fun GalsaRix.switchCamera(cameraIndex: Int): ApiResult<Boolean> {
    val index = cameraIndex.coerceIn(0, (getCameraCount().data - 1).coerceAtLeast(0))
    val success = httpClient.setParam("switchcam", index.toString())
    if (success) setCurrentCamera(index.toString())
    return wrapResult(success)
}
