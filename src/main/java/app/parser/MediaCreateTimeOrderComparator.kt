/*
 * Sorts Media by ascending getMediaItemCreateTime, exactly as MediaCreateTimeComparator does.
 */
package app.parser

import com.drameria.acase.bean.Media

class MediaCreateTimeOrderComparator<T> : Comparator<Media> {
	override fun compare(first: Media, second: Media): Int {
		return compareValues(first.getMediaItemCreateTime(), second.getMediaItemCreateTime())
	}
}
