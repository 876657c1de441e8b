/*
 * Binds the device, refreshes the activity content, then starts the authorize-and-open step.
 */
package com.renvofen.shhcdvcam.fourg

class ContinueRemoteCoroutine(
    private val activity: FourGActivity,
    private val deviceId: String,
) {
    suspend operator fun invoke() {
        // If bind throws, neither the refresh nor the authorize step runs.
        activity.service.bind(deviceId)
        FourGActivity.refreshContentBridge(activity)
        FourGActivity.authorizeAndOpenBridge(activity, deviceId)
    }
}
