/*
 * Holds a file's raw string with its size, duration in milliseconds and creation string.
 */
package app.device

data class FileInfoResponse(
    val raw: String,
    val size: Long,
    val durationMs: Long,
    val create: String
)
