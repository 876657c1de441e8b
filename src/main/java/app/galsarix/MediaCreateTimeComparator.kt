/*
 * Orders Media ascending by creation time; compareValues treats a null time as the smallest.
 */
package app.galsarix

import com.drameria.acase.bean.Media

internal class MediaCreateTimeComparator : Comparator<Media> {
    override fun compare(o1: Media, o2: Media): Int =
        compareValues(o1.getMediaItemCreateTime(), o2.getMediaItemCreateTime())
}
