/*
 * Single-choice preference holding an entries array and a current value string, and resolving that
 * value to an entry to get the label shown. save snapshots value into savedValue, and restore
 * copies it back and calls notifyChange(true). The adapter answers that call by redrawing every
 * row, so an edit can be rolled back.
 */
package app.preference

import java.util.Locale

class ListPreference constructor(
    title: String,
    entries: Array<out Entry>,
    entryValue: String,
    key: String=""
) : Preference(title, key, 0, UiTypes.list.value().toInt()) {
    val entries: Array<out Entry>

    /**
     * Builds entries from plain labels, each value being its position as text: labels Off and On
     * become Entry(Off, 0) and Entry(On, 1). Here key comes before title, unlike the primary
     * constructor.
     */
    constructor(key: String, title: String, entries: Array<String>, entryValue: String):this(
        title,
        Array(entries.size, {
            Entry(entries[it],it.toString())
        }), entryValue,key
    )

    val selectedLabel:String
        get() {
            val i=getCurrentIndex()
           return if(i>=0)entries[i].name else ""
        }
    /**
     * Exact, case-sensitive match; returns -1 when no entry value equals value.
     */
    val valueIndex:Int
     get() {
         val length = entries.size
         var i = 0
         while (i < length) {
             if (entries[i].value == value) {
                 return i
             }
             i++
         }
         return -1
     }

    fun indexOfValue(value: String): Int {
        val length = entries.size
        var i = 0
        while (i < length) {
            // Case-insensitive match that lowercases with Locale.ROOT so the result does not
            // depend on the device locale; ON matches an entry valued on.
            if (entries[i].value.lowercase(Locale.ROOT)
                == value.lowercase(Locale.ROOT)
            ) {
                return i
            }
            i++
        }
        return -1
    }
    fun getCurrentIndex():Int {

        val length = entries.size
        var i = 0
        while (i < length) {
            if (entries[i].value.lowercase(Locale.ROOT)
                == value.lowercase(Locale.ROOT)
            ) {
                return i
            }
            i++
        }

        return  -1
    }

    override var summary: String
        set(n) {
            summaryText= n
        }
        get() {
            val index=indexOfValue(this.value)
            return  if(index>=0)entries[index].name else ""
        }

    private var summaryText=""
    var value: String
    private var savedValue:String
    init {
        this.entries=entries
        this.value=entryValue
        savedValue=entryValue
    }

    override fun accept(viewDelegate: PrefViewDelegate) {
        if (!showing) {
            viewDelegate.refresh()
        }
    }
    override  fun save() {
        super.save()
        savedValue= value
    }
    override  fun restore() {
        super.restore()
        value= savedValue
        notifyChange(true)
    }

    override val displayValue:String
        get() {
            return this.value
        }
}
