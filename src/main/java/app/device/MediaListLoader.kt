/*
 * Builds the media list for one lens by choosing directory and type pairs, listing into the case's
 * cache any directory not yet cached, then merging every chosen directory's entries into one
 * time-ordered result.
 */
package app.device

import app.api.ApiResult
import com.drameria.acase.bean.Media

class MediaListLoader(private val lensType: Int, private val caseRef: GkCase) : Function0<ApiResult<List<Media>>> {

    override fun invoke(): ApiResult<List<Media>> {
        // Lens 0 uses norm and emr, plus back_norm and back_emr when pageCount is over 1; lens 3
        // uses only the back pair; any other lens uses norm and emr.
        val directories = when (lensType) {
            0 -> {
                val dirs = mutableListOf(
                    "norm" to 2, "emr" to 3
                )
                if (caseRef.pageCount > 1) {
                    dirs.add("back_norm" to 2)
                    dirs.add("back_emr" to 3)
                }
                dirs
            }

            3 -> listOf(
                "back_norm" to 2, "back_emr" to 3
            )
            else -> listOf("norm" to 2, "emr" to 3)
        }
        // Cached directories are reused as they are, and the split time is read once for all the
        // listings.
        val missing = directories.filter { !caseRef.mediaByDirectory.containsKey(it.first) }
        if (missing.isNotEmpty()) {
            val splitSec = caseRef.splitTimeSeconds
            missing.forEach { (name, type) ->
                caseRef.mediaByDirectory[name] = caseRef.listMedia(name, type, splitSec)
            }
        }
        // 同一 URL 只保留最后出现的一项，再按创建时间排序
        val media = directories.asSequence()
        .flatMap(MediaByDirectoryMapper(caseRef))
            .associateBy { it.getMediaItemUrl() }
            .values
            .sortedWith(MediaTimeComparator())
        android.util.Log.d("GkCase", "time ruler lensType=$lensType directories=${directories.map { it.first }} files=${media.size}")
        return caseRef.wrapResultStatic(media)
    }
}
