/*
 * Tracks which list positions are selected, using a map from position to flag that is read against
 * the list it was given. A position missing from the map counts as unselected. isHeader keeps
 * headers out of selectAll and invertSelection.
 */
package app.adapter

class SelectionState<T>(val items: List<T>, private val isHeader: (T) -> Boolean = { false }) {

  val selectedMap = mutableMapOf<Int, Boolean>()

  // Counts only true flags, since deselectAll and setSelected(false) leave false entries in the
  // map.
  val selectedCount: Int
      get()  {
          println("=========selectedItemCount:${selectedMap.size}  ${items.size}")
          return if (selectedMap.isNotEmpty()) {
          selectedMap.count { it.value }
      } else 0

  }

  fun isSelected(position: Int): Boolean = selectedMap[position] ?: false

  fun setSelected(position: Int, selected: Boolean) {
      selectedMap[position] = selected
  }

  fun selectItem(position: Int) {
      setSelected(position, true)
  }

  fun deselectItem(position: Int) {
      setSelected(position, false)
  }

  fun selectAll() {
      items.indices.forEach { position ->
          if (!isHeader(items[position])) setSelected(position, true)
      }
  }

  fun deselectAll() {
      items.indices.forEach { position ->
          setSelected(position, false)
      }
  }

  /**
   * A position never set counts as unselected and becomes selected; a header stays unselected.
   */
  fun invertSelection() {
      items.indices.forEach { position ->
          if (selectedMap[position] == true) {
              setSelected(position, false)
          } else if (!isHeader(items[position])) {
              setSelected(position, true)
          }
      }
  }

  // Returns the entries at selected positions in list order. A selected position beyond the end of
  // the list is never matched.
  fun getSelectedItems(): List<T> {
      return items.filterIndexed { index, _ ->
          isSelected(index)
      }
  }

  fun clearSelection() {
      selectedMap.clear()
  }




}
