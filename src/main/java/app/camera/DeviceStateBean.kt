/*
 * Carries eight integer status readings as immutable constructor values.
 */
package app.camera

data class DeviceStateBean(
    val cam1: Int,
    val cam2: Int,
    val can1: Int,
    val can2: Int,
    val gps: Int,
    val gsen: Int,
    val sd: Int,
    val wifi: Int
)
