/*
 * Places every clip of every day end to end on one pixel axis, scaled by pixelsPerMs, and converts
 * between pixel distances, clip times and selections. buildSegments must run first. Until then, or
 * when there are no clips, segments is empty, totalWidth is 0, and the lookups return null or 0.
 * Each lookup scans segments in day order, then clip order.
 */
package app.playback.timeline2

class TimelineLayout(
    private val pixelsPerMs: Float,
    private val gapWidthPx: Float = 0f,
    private val gapToleranceMs: Long = 0L
) {
    init {
        // The scale must be positive because the lookups divide by it.
        require(pixelsPerMs > 0f)
        require(gapWidthPx >= 0f)
        require(gapToleranceMs >= 0L)
    }

    var segments: List<TimelineSegment> = emptyList(); private set
    val totalWidth: Float get() = segments.lastOrNull()?.endDistancePx ?: 0f

    fun buildSegments(days: List<RecordingDay>) {
        val built = mutableListOf<TimelineSegment>()
        var cursor = 0f
        var previousEnd: Long? = null
        days.forEachIndexed { dayIndex, day ->
            day.clips.forEachIndexed { clipIndex, clip ->
                // A fixed-width gap separates clips whose start lies too far after the latest end seen so far.
                val gap = previousEnd?.let { clip.startTimeMs - it > gapToleranceMs } ?: false
                if (gap) cursor += gapWidthPx
                val startPx = cursor
                // A gap adds only gapWidthPx, not its real duration, so distance is not
                // proportional to time across gaps.
                cursor += clip.durationMs * pixelsPerMs
                built += TimelineSegment(dayIndex, clipIndex, clip, startPx, cursor)
                // With a tolerance of 1000, clips 0–5000 and 5500–6000 are drawn with no gap
                // between them. A clip starting at 8000 is 2000 past 6000, so it gets gapWidthPx.
                previousEnd = maxOf(previousEnd ?: clip.endTimeMs, clip.endTimeMs)
            }
        }
        segments = built.toList()
    }

    fun positionOf(selection: TimelineSelection): Float {
        val segment = segments.firstOrNull {
            it.dayIndex == selection.dayIndex &&
                it.clipIndex == selection.clipIndex &&
                it.clip.id == selection.clip.id
        } ?: return 0f
        // Matching on the clip id as well as the indices means a selection from an older days list
        // returns 0 instead of a point on another clip.
        return segment.startDistancePx + (selection.timeMs - segment.clip.startTimeMs) * pixelsPerMs
    }

    fun findSelectionAtDistance(distancePx: Float): TimelineSelection? {
        if (segments.isEmpty()) return null
        val x = distancePx.coerceIn(0f, totalWidth)
        // Pixel ranges are half-open, so x exactly at totalWidth, or x inside a gap, matches no
        // segment and snaps to an edge.
        val segment = segments.firstOrNull { x >= it.startDistancePx && x < it.endDistancePx } ?: return findNearestSelection(x)
        // At 0.01 px/ms, x 30 px into a clip starting at 10000 gives 13000. The clamp keeps float
        // rounding inside [start, end-1].
        val timeMs = (segment.clip.startTimeMs + (x - segment.startDistancePx).coerceAtLeast(0f) / pixelsPerMs)
            .toLong()
            .coerceIn(segment.clip.startTimeMs, segment.clip.endTimeMs - 1)
        return segment.toSelection(timeMs)
    }

    fun findSelectionAtTime(timeMs: Long, preferredClipId: String? = null): TimelineSelection? {
        if (segments.isEmpty()) return null
        val segment = segments.firstOrNull {
            it.clip.containsTime(timeMs) && (preferredClipId == null || it.clip.id == preferredClipId)
        } ?: segments.firstOrNull { it.clip.containsTime(timeMs) }
            ?: segments.minBy { if (timeMs < it.clip.startTimeMs) it.clip.startTimeMs - timeMs else timeMs - (it.clip.endTimeMs - 1) }
        return segment.toSelection(timeMs.coerceIn(segment.clip.startTimeMs, segment.clip.endTimeMs - 1))
    }

    // Used when the distance falls into a gap: snaps to the closer edge of the neighbouring clips.
    private fun findNearestSelection(distancePx: Float): TimelineSelection {
        val left = segments.lastOrNull { it.endDistancePx <= distancePx }
        val right = segments.firstOrNull { it.startDistancePx > distancePx }
        if (left == null) return right!!.toSelection(right.clip.startTimeMs)
        if (right == null) return left.toSelection(left.clip.endTimeMs - 1)
        // When both distances are equal, the selection snaps to the start of the right clip.
        return if (distancePx - left.endDistancePx < right.startDistancePx - distancePx) {
            left.toSelection(left.clip.endTimeMs - 1)
        } else {
            right.toSelection(right.clip.startTimeMs)
        }
    }

    private fun TimelineSegment.toSelection(timeMs: Long): TimelineSelection {
        return TimelineSelection(dayIndex, clipIndex, clip, timeMs)
    }
}
