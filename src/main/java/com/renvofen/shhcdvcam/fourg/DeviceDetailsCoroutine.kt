/*
 * Saves five device fields from value through updateDevice, then shows a confirmation toast.
 */
package com.renvofen.shhcdvcam.fourg

class DeviceDetailsCoroutine(
    private val activity: FourGActivity,
    private val deviceId: String,
) {
    /**
     * value must hold at least five elements, passed in list order.
     */
    suspend operator fun invoke(value: List<String>) {
        activity.service
            .updateDevice(deviceId, value[0], value[1], value[2], value[3], value[4])
        FourGActivity.showToastBridge(activity, "设备资料已保存")
    }
}
