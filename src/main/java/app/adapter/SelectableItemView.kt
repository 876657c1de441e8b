package app.adapter

/**
 * Contract for a row view that BaseViewHolder passes data and selection state to.
 */
interface SelectableItemView<D> {
    fun setChecked(checked: Boolean)
    fun setItemSelected(selected: Boolean)
    fun setSelectMode(selectMode: Boolean)
    fun bindData(data: D)
    fun setDownloaded(downloaded: Boolean)
}
