package app.galsarix

import android.util.Log
import app.api.ApiResult
import app.preference.Preference
import com.drameria.acase.bean.Media
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GalsaRix {

    /**
     * Scan progress per mode and type, so a later page continues where the previous call stopped
     * instead of rescanning.
     */
    private val scanCache = mutableMapOf<Pair<Int, String>, DirectoryScan>()
    private val mediaLock = Mutex()

    private class DirectoryScan(
        val directories: List<String>,
        val media: MutableList<Media> = mutableListOf(),
        val seen: MutableSet<String> = mutableSetOf(),
        var fileCount: Int = 0,
        var pageIndex: Int = 0,
    )

    suspend fun loadMediaList(
        mode: Int,
        type: String,
        page: Int,
    ): ApiResult<List<Media>> {
        val dirs = when (mode) {
            1 -> listOf("event", "emr")

            2 -> listOf("loop", "race")

            3 -> listOf("event", "emr")

            4 -> listOf("park")

            else -> return emptyList<Media>().listResult()
        }
        // Calls run one at a time, so concurrent page requests cannot interleave updates to the
        // same cached scan.
        mediaLock.withLock {
            val key = mode to type
            // Page 0 restarts the scan; later pages continue the cached one.
            val scan = if (page <= 0) {
                DirectoryScan(dirs).also {
                    scanCache[key] = it
                }
            } else {
                scanCache.getOrPut(key) {
                    DirectoryScan(dirs)
                }
            }
            // Page 2 covers matched items 100 up to 150.
            val start = page.coerceAtLeast(0) * 50
            val end = start + 50
            // Fetch raw pages directory by directory until the requested page is filled.
            while (scan.media.size < end && scan.fileCount < scan.directories.size) {
                // fileCount is the index of the directory being read.
                val directory = scan.directories[scan.fileCount]
                // Caps each directory at 1000 raw pages, then moves on to the next one.
                if (scan.pageIndex >= 1000) {
                    Log.w("YiZhiCase", "album stopped at page limit directory=$directory")
                    scan.fileCount++
                    scan.pageIndex = 0
                    continue
                }
                val raw = scan.pageIndex
                val remote = getMediaFiles(directory, raw)
                // Throws if cancelled before pageIndex advances, so the same raw page is fetched
                // again next time.
                coroutineContext.ensureActive()
                // Failure returns without advancing, so a retry asks for the same raw page.
                if (!remote.isSuccess) return remote
                val fetched = remote.dataValue
                scan.pageIndex++
                var added = 0
                fetched.forEach { media ->
                    val title = media.title.ifBlank { media.path }
                    // Items with no title or path are skipped; a repeated title or path counts
                    // only once across all directories.
                    if (title.isBlank() || !scan.seen.add(title)) return@forEach
                    added++
                    val belongs = if (mode == 1) media.mediaType == 1 else media.mediaType != 1
                    if (belongs && media.matchesType(type)) scan.media += media
                }
                Log.d(
                    "YiZhiCase",
                    "album directory=$directory rawPage=$raw raw=${fetched.size} new=$added matched=${scan.media.size}",
                )
                // An empty page, or one holding only already seen titles, ends this directory.
                if (fetched.isEmpty() || added == 0) {
                    scan.fileCount++
                    scan.pageIndex = 0
                }
            }
            // A page past the end of the matches gives an empty list.
            return scan.media.subList(start.coerceAtMost(scan.media.size), end.coerceAtMost(scan.media.size)).toList().listResult()
        }
    }

    /**
     * Unlisted keys all rank 8 and compare equal to each other. Key case is ignored.
     */
    class SettingComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            val first = (o1 as Preference).key
            val second = (o2 as Preference).key
            val firstRank = when (first.lowercase(Locale.US)) {
                "rec_resolution", "rec_reso" -> 0

                "mic" -> 1

                "speaker" -> 2

                "key_tone" -> 3

                "rec_split_duration" -> 4

                "gsr_sensitivity" -> 5

                "park_gsr_sensitivity" -> 6

                "lowfps_rec" -> 7

                else -> 8
            }
            val secondRank = when (second.lowercase(Locale.US)) {
                "rec_resolution", "rec_reso" -> 0

                "mic" -> 1

                "speaker" -> 2

                "key_tone" -> 3

                "rec_split_duration" -> 4

                "gsr_sensitivity" -> 5

                "park_gsr_sensitivity" -> 6

                "lowfps_rec" -> 7

                else -> 8
            }
            return compareValues(firstRank, secondRank)
        }
    }
}
