/*
 * A moment inside one clip, addressed by day and clip index.
 */
package app.playback.timeline2

data class TimelineSelection(
    val dayIndex: Int,
    val clipIndex: Int,
    val clip: RecordingClip,
    val timeMs: Long
)
