/*
 * A half-open recorded time range, start included and end excluded, with display data.
 * Construction throws unless end is after start, so durationMs is always positive.
 */
package app.playback.timeline2

data class RecordingClip(
    val id: String,
    val title: String,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val type: ClipType,
    val thumbnailResId: Int? = null
) {
    init { require(endTimeMs > startTimeMs) { "endTimeMs must be greater than startTimeMs" } }
    val durationMs: Long get() = endTimeMs - startTimeMs
    fun containsTime(timeMs: Long): Boolean = timeMs >= startTimeMs && timeMs < endTimeMs
}
