/*
 * Orders media by ascending creation time, with compareValues placing any null time first.
 */
package app.device

import com.drameria.acase.bean.Media

class MediaCreateTimeComparator : Comparator<Media> {

    override fun compare(firstMedia: Media, secondMedia: Media): Int {
        return compareValues(firstMedia.getMediaItemCreateTime(), secondMedia.getMediaItemCreateTime())
    }
}
