/*
 * Carries SD card byte counts in settable fields; total, free and used only read those fields
 * back.
 */
package app.camera.model

/** SD card space in bytes. */
data class SpaceInfo(
    var totalSpace: Long = 0L,
    var freeSpace: Long = 0L,
    var usedSpace: Long = 0L
) {
    val total: Long get() = totalSpace
    val free: Long get() = freeSpace
    val used: Long get() = usedSpace
}
