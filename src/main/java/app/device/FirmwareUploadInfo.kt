/*
 * Pairs a Long offset with an Int unit size, compared by value as a data class.
 */
package app.device

data class FirmwareUploadInfo(
    val offset: Long,
    val unitSize: Int
)
