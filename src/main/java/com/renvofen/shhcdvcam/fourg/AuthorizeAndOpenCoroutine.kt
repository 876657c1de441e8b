/*
 * Calls loginDevice with value[0], then openWebBridge for the same device; a throwing login skips
 * the open.
 */
package com.renvofen.shhcdvcam.fourg

class AuthorizeAndOpenCoroutine(
    private val activity: FourGActivity,
    private val deviceId: String,
) {
    suspend operator fun invoke(value: List<String>) {
        activity.service.loginDevice(deviceId, value[0])
        FourGActivity.openWebBridge(activity, deviceId)
    }
}
