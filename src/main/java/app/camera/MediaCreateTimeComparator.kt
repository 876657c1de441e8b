/*
 * Sorts media by their creation time with compareValues, so earlier values come first.
 */
package app.camera

import com.drameria.acase.bean.Media
import java.util.Comparator

// 按创建时间升序比较
class MediaCreateTimeComparator : Comparator<Media> {
    override fun compare(lhs: Media, rhs: Media): Int {
        return compareValues(lhs.getMediaItemCreateTime(), rhs.getMediaItemCreateTime())
    }
}
