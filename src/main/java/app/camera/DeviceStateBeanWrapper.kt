/*
 * Pairs a DeviceStateBean payload with a numeric code and message text.
 */
package app.camera

data class DeviceStateBeanWrapper(
    val code: Int,
    val data: DeviceStateBean,
    val msg: String
)
