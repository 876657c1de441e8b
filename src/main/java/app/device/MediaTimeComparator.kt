/*
 * Same ordering as MediaCreateTimeComparator, ascending creation time via compareValues;
 * MediaListLoader sorts with this one.
 */
package app.device

import com.drameria.acase.bean.Media

class MediaTimeComparator : Comparator<Media> {

        override fun compare(first: Media, second: Media): Int {
            return compareValues(first.getMediaItemCreateTime(), second.getMediaItemCreateTime())
        }
    }
