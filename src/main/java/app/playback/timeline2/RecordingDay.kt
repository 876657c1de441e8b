/*
 * Groups one day's clips under its start time in milliseconds.
 */
package app.playback.timeline2

data class RecordingDay(
    val dateStartTimeMs: Long,
    val clips: List<RecordingClip>
)
