/*
 * A null value keeps every entry. Otherwise it keeps only entries whose entryFlag for their key
 * equals value.
 */
package camera

internal class EntryFilter(private val value: Boolean?, private val jlCase: JLCase) : (JLCase.CacheEntry) -> Boolean {
    override fun invoke(entry: JLCase.CacheEntry) =
        value == null || jlCase.entryFlag(entry.key) == value
}
