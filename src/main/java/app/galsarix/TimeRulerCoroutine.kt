/*
 * Collects loop, event and park videos from one lens folder and returns them sorted by creation
 * time. Items are keyed by title, or by path when the title is blank. A later item with the same
 * key replaces an earlier one.
 */
package app.galsarix

import android.util.Log
import app.api.ApiResult
import com.drameria.acase.bean.Media

internal suspend fun GalsaRix.fromTimeRuler(lensType: Int): ApiResult<List<Media>> {
    val folder = when (lensType) {
        1 -> "dir"
        3 -> "reardir"
        else -> ""
    }

    val files = LinkedHashMap<String, Media>()
    listOf("loop" to 2, "event" to 3, "park" to 4)
        .forEach { (type, mediaType) ->
            loadMediaFiles(type).forEach { video ->
                if (isInFolder(video, folder) && video.isMediaItemVideo()) {
                    video.mediaType = mediaType
                    // Only loop videos (type 2) start unselected.
                    video.selected = mediaType != 2
                    video.title.ifBlank { video.path }.takeIf { it.isNotBlank() }?.let { key ->
                        files[key] = video
                    }
                }
            }
        }
    val sorted = files.values.sortedWith(MediaCreateTimeComparator())
    Log.d("YiZhiCase", "time ruler lensType=$lensType files=${sorted.size}")
    return wrapMediaResult(sorted)
}
