/*
 * Holds one menu option as an id and a display title; equality and hash use both fields, and
 * toString labels it HiSiMenuItem.
 */
package app.parser

data class MenuItem2(val id: String, var title: String) {
    fun getItemTitleValue(): String = title
    fun getItemIdValue(): String = id

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MenuItem2) return false
        if (id != other.id) return false
        if (title != other.title) return false
        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        return result
    }

    override fun toString(): String {
        return "HiSiMenuItem(id=$id, title=$title)"
    }
}
