/*
 * Looks up cached media by directory name, ignoring the paired type, and yields an empty sequence
 * when that directory has no cache entry.
 */
package app.device

import com.drameria.acase.bean.Media

class MediaByDirectoryMapper(
        private val caseRef: GkCase
    ) : (Pair<String, Int>) -> Sequence<Media> {

        override fun invoke(d: Pair<String, Int>): Sequence<Media> {
            return caseRef.mediaByDirectory[d.first].orEmpty().asSequence()
        }
    }
