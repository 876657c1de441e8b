/*
 * Holds one settings entry from the menu response: id, title, current value, refresh flag, option
 * items, and a type with min and max bounds. Equality and hashing compare the item array by
 * content, not by reference.
 */
package app.parser

data class Menu(
    var id: String = "",
    var title: String = "",
    var currentId: String = "",
    var needRefresh: Int = 0,
    var items: Array<MenuItem2> = arrayOf(),

    var type: String = "",
    var max: String = "",
    var min: String = ""
) {
    // The call forms SettingsMenuBuilder reads these fields by.
    fun getItemsArray(): Array<MenuItem2> = items
    fun getTitleValue(): String = title
    fun getMenuIdValue(): String = id
    fun getNeedRefreshValue(): Int = needRefresh
    fun getTypeValue(): String = type

    /**
     * type, max and min are left out, so menus that differ only in those fields are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Menu

        if (id != other.id) return false
        if (title != other.title) return false
        if (currentId != other.currentId) return false
        if (needRefresh != other.needRefresh) return false
        if (!items.contentEquals(other.items)) return false

        return true
    }

    /**
     * Hashes the same five fields that equals compares, so equal menus hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + currentId.hashCode()
        result = 31 * result + needRefresh
        result = 31 * result + items.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "HiSiMenu(id=$id, title=$title, currentId=$currentId, needRefresh=$needRefresh, items=" +
            "${items.contentToString()}, type=$type, max=$max, min=$min)"
    }
}
