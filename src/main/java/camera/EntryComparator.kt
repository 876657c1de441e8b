/*
 * Sorts cache entries newest first by their info.timestamp.
 */
package camera

import java.util.Comparator

internal class EntryComparator : Comparator<JLCase.CacheEntry> {
    /**
     * Passing b before a reverses the order, so timestamps 5 and 9 sort as 9 then 5.
     */
    override fun compare(a: JLCase.CacheEntry, b: JLCase.CacheEntry) =
        compareValues(b.info.timestamp, a.info.timestamp)
}
