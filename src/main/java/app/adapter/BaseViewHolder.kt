/*
 * Wraps a row view that implements SelectableItemView and passes each bind and state call straight
 * on to it.
 */
package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(
    itemView: View,
) : RecyclerView.ViewHolder(itemView) {
    /**
     * The cast runs when the holder is built, so an item view that does not implement
     * SelectableItemView fails here.
     */
    val view = itemView as SelectableItemView<Any>
    fun bind(data: Any) {
        view.bindData(data)
    }

    fun setChecked(checked: Boolean) {
        view.setChecked(checked)
    }

    fun setSelected(selected: Boolean) {
        view.setItemSelected(selected)
    }

    fun setSelectMode(selectMode: Boolean){
        view.setSelectMode(selectMode)
    }

    fun setDownloaded(downloaded: Boolean) {
        view.setDownloaded(downloaded)
    }
}
