/*
 * The pixel span [start, end) of one clip, with its day and clip indices.
 */
package app.playback.timeline2

data class TimelineSegment(
    val dayIndex: Int,
    val clipIndex: Int,
    val clip: RecordingClip,
    val startDistancePx: Float,
    val endDistancePx: Float
)
