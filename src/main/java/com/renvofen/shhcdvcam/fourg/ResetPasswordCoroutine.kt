/*
 * Resets the device password, then shows the returned new password in a message dialog.
 */
package com.renvofen.shhcdvcam.fourg

class ResetPasswordCoroutine(
    private val activity: FourGActivity,
    private val deviceId: String,
) {
    suspend operator fun invoke() {
        val password = activity.service.resetDevicePassword(deviceId)
        FourGActivity.showMessageBridge(activity, "密码重置成功", "设备密码已重置，新密码：\n$password")
    }
}
