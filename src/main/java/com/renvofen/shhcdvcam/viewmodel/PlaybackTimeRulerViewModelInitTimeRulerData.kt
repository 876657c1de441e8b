/*
 * Builds the playback timeline for one camera and publishes it as a single value: a list of day
 * buckets plus two lookups keyed by clip id. The day buckets and the lookups are filled in the
 * same pass, so every clip in a day has an entry in both maps. If an exception escapes before
 * publishing, the previous timeline value stays in place, but the loading flag is still cleared.
 */
package com.renvofen.shhcdvcam.viewmodel

import com.drameria.acase.bean.Media
import app.playback.timeline2.RecordingClip
import app.playback.timeline2.RecordingDay
import app.dvr.DvrLog
import app.utils.getService
import kotlin.coroutines.cancellation.CancellationException

/**
 * 按摄像头类型获取设备视频列表，以当天 00:00:00.000 为起点构建时间轴数据。
 *
 * 流程：
 * 1. 获取文件列表（失败时按空列表处理），过滤出视频并按创建时间排序 → 转换为 [RecordingClip]
 * 2. 按天分组
 * 3. 检查同一天内相邻 clip 的时间重叠，只输出日志，不修改数据
 * 4. 结果写入 [_timelineData]，结束时（包括异常）重置 [_isTimelineLoading]
 */
internal suspend fun PlaybackTimeRulerViewModel.initTimeRulerData(cameraId: String) {
    try {
        // Only the exact id "reardir" selects type 3; any other id, including an empty one, falls
        // back to type 1.
        val type = if (cameraId == "reardir") 3 else 1
        // Any failure other than cancellation, including a failed cast, yields an empty list,
        // and the timeline is published with no days.
        val onlineMediaList = runCatching {
            getService().getFilesByTypeAsync(type).dataValue as List<Media>
        }.getOrElse { if (it is CancellationException) throw it; emptyList() }
        val mediaList = onlineMediaList
            .filter { it.isMediaItemVideo }
            .sortedBy { normalizeTimestamp(it.mediaItemCreateTime) }    // 按创建时间升序
        DvrLog.log("时间轴: mediaList.size=${mediaList.size}")
        val mediaByRecordingId = LinkedHashMap<String, Media>()
        val indexByRecordingId = LinkedHashMap<String, Int>()
        val recordingsByDay = LinkedHashMap<Long, MutableList<RecordingClip>>()
        mediaList.forEachIndexed { index, media ->
            val startMs = normalizeTimestamp(media.mediaItemCreateTime)
            // Media whose normalized start is zero or negative are dropped entirely: they get no
            // clip, no map entry and no day.
            if (startMs > 0) {
                // The duration is taken as seconds and raised to at least one, so 0 becomes 1000
                // ms and 60 becomes 60000 ms; a clip therefore never has zero length.
                val durationMs = media.mediaItemDuration.toLong().coerceAtLeast(1L) * 1000L
                // The id is built from the index in the full filtered list, so skipped media still
                // use up index values even though they take no position.
                val clip = RecordingClip(
                    id = buildClipId(media, index),
                    title = media.mediaItemFileName.ifEmpty { media.parentPath },
                    startTimeMs = startMs,
                    endTimeMs = startMs + durationMs,
                    type = toRecordingType(media),
                )
                DvrLog.log(buildString {
                    append("时间轴 clip: ")
                    append("path=${media.mediaItemPath} ")
                    append("start=${formatTimelineTime(clip.startTimeMs)}(${clip.startTimeMs}) ")
                    append("duration=${clip.durationMs}ms ")
                    append("end=${formatTimelineTime(clip.endTimeMs)}(${clip.endTimeMs})")
                })
                // 序号取加入前已收录的数量，跳过的 clip 不占序号
                val position = mediaByRecordingId.size
                mediaByRecordingId[clip.id] = media
                indexByRecordingId[clip.id] = position
                // Because the map keeps insertion order, days appear in the order their first clip
                // was met in the time-sorted list.
                dayStart(startMs).let { dayKey ->
                    recordingsByDay.getOrPut(dayKey) { ArrayList() }.add(clip)
                }
            }
        }
        // This is a sweep per day: mergedClips holds the earlier clips still running when the
        // current clip starts. A clip that ends exactly at the next start counts as no overlap.
        // For example, with A 10:00–10:05 and B 10:03–10:08, A is still active and logged against
        // B; a clip C starting at 10:08 clears both and logs nothing.
        recordingsByDay.values.forEach { dayRecordings ->
            val mergedClips = ArrayList<RecordingClip>()
            dayRecordings
                .sortedBy { it.startTimeMs }
                .forEach { clip ->
                    mergedClips.removeAll { previous ->
                        previous.endTimeMs <= clip.startTimeMs
                    }
                    mergedClips.forEach { previous ->
                        DvrLog.log(buildString {
                            append("时间轴重叠: ")
                            append("previousPath=${mediaByRecordingId[previous.id]?.mediaItemPath} ")
                            append("previousStart=${formatTimelineTime(previous.startTimeMs)} ")
                            append("previousEnd=${formatTimelineTime(previous.endTimeMs)} ")
                            append("currentPath=${mediaByRecordingId[clip.id]?.mediaItemPath} ")
                            append("currentStart=${formatTimelineTime(clip.startTimeMs)} ")
                            append("currentEnd=${formatTimelineTime(clip.endTimeMs)}")
                        })
                    }
                    mergedClips.add(clip)
                }
        }
        // Clips are re-sorted by start within each day. The sort is stable, so clips with equal
        // starts keep their list order.
        val days = recordingsByDay.map { (dayStartMs, clips) ->
            RecordingDay(
                dateStartTimeMs = dayStartMs,
                clips = clips.sortedBy { it.startTimeMs },
            )
        }
        _timelineData.value = PlaybackTimeRulerViewModel.TimelineData(
            days = days,
            mediaByRecordingId = mediaByRecordingId,
            indexByRecordingId = indexByRecordingId,
        )
    } finally {
        // This also runs on cancellation, so the loading flag is reset even when the coroutine is
        // aborted.
        _isTimelineLoading.value = false
    }
}
