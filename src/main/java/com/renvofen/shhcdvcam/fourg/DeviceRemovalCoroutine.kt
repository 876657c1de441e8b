/*
 * Unbinds the device, then refreshes the activity content; the refresh is skipped if unbind
 * throws.
 */
package com.renvofen.shhcdvcam.fourg

class DeviceRemovalCoroutine(
    private val activity: FourGActivity,
    private val deviceId: String,
) {
    suspend operator fun invoke() {
        activity.service.unbind(deviceId)
        FourGActivity.refreshContentBridge(activity)
    }
}
