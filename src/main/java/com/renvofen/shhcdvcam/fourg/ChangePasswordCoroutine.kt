/*
 * Passes value[0] and value[1] to changeDevicePassword, then shows a confirmation toast.
 */
package com.renvofen.shhcdvcam.fourg

class ChangePasswordCoroutine(
    private val activity: FourGActivity,
    private val deviceId: String,
) {
    /**
     * value needs at least two elements, or indexing throws before the service is called.
     */
    suspend operator fun invoke(value: List<String>) {
        activity.service.changeDevicePassword(deviceId, value[0], value[1])
        FourGActivity.showToastBridge(activity, "设备密码已修改")
    }
}
