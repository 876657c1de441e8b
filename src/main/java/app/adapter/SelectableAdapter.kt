/*
 * Adds click handling and a selection keyed by position on top of GroupAdapter. A SelectionState
 * reads the same items list, so selections follow positions, not entries, and removeItem rebuilds
 * them after the list shifts. Clicks come through itemClickListener, which is set only on
 * non-header views. In select mode a click toggles selection; otherwise it goes to the listener.
 * Changes in selection rebind rows with selectPayload, and the payload onBindViewHolder turns that
 * into an update of the selection look only.
 */
package app.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class SelectableAdapter<D, VH : BaseViewHolder>(    event:SelectionListener<D>) :GroupAdapter<D,BaseViewHolder>() {
    var selectMode = false
        set(value) {
            field = value
            if (!value) {
                selectionState.clearSelection()
            }
            notifyItemRangeChanged(0, getItemCount(), selectPayload)
        }
    var recyclerView: RecyclerView?= null
    val listener = event
    /**
     * Shares the adapter's items list, so it sees every later change to it. It uses isHeader so
     * that selectAll and invertSelection skip header rows.
     */
    val selectionState = SelectionState(items) { isHeader(it) }
    private var lastSelectedPosition: Int = -1
    val selectPayload = "optSelect"

    abstract fun bindItem(holder: VH, position: Int, item: D, payload: String)

    interface SelectionListener<D>  {

        fun onItemClicked(position: Int,item:D)
        fun onSelectionChanged(selectedCount: Int)
    }


    val itemClickListener = View.OnClickListener { view ->
        onItemClick(view)
    }

    /**
     * Does nothing until onAttachedToRecyclerView has set recyclerView, or when the view has no
     * adapter position.
     */
    private fun onItemClick( view: View) {
        println("onItemClick  pos=${recyclerView?.getChildAdapterPosition(view)?:-1}")
        recyclerView?.let {
            val adapterPosition = it.getChildAdapterPosition(view)
            if (adapterPosition == RecyclerView.NO_POSITION) return@let
            if (selectMode) {
                val selected = !selectionState.isSelected(adapterPosition)
                setItemSelected(adapterPosition, selected)
                listener.onSelectionChanged(selectionState.selectedCount)

            } else {
                // The position passed to the listener has the headers before it taken away. With
                // [H, a, b, H, c], clicking position 4 reports 2.
                listener.onItemClicked(getUnselectedCountBefore(adapterPosition),items[adapterPosition])
                setLastClickedPosition(adapterPosition)

            }

            println("selectView=${selectMode} onItemClick  pos=${selectionState.isSelected(adapterPosition)}")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val viewHolder = super.onCreateViewHolder(parent, viewType)
        if (viewType != TYPE_GROUP)
        viewHolder.itemView.setOnClickListener(itemClickListener)
        return viewHolder
    }

    fun selectAll() {
        selectionState.selectAll()
        // The listener gets the count of non-header entries from getUnselectedItems, which equals
        // how many entries selectAll marks.
        listener.onSelectionChanged(getUnselectedItems().size)
        notifyItemRangeChanged(0, itemCount, selectPayload)
    }

    fun getSelectedCount(): Int = selectionState.selectedCount

    fun setLastSelectedPosition(position: Int) {
        this.lastSelectedPosition = position
    }

    fun setItemSelected(pos: Int, selected: Boolean) {
        selectionState.setSelected(pos, selected)
        notifyItemChanged(pos, selectPayload)
    }

    /**
     * Writes the same field as setLastSelectedPosition.
     */
    fun setLastClickedPosition(clickedPosition: Int) {
        this.lastSelectedPosition = clickedPosition
    }

    fun deselectAll() {
        selectionState.deselectAll()
        listener.onSelectionChanged(0)
        notifyItemRangeChanged(0, itemCount, selectPayload)
    }

    override fun getItemCount() = items.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /**
     * The selection is keyed by position, so it is moved onto the entries that were selected before
     * the removal.
     */
    override fun removeItem(i: Int) {
        val selected = selectionState.getSelectedItems()
        super.removeItem(i)
        selectionState.clearSelection()
        // Comparing by identity keeps apart distinct entries that happen to be equal. As in the
        // base method, nothing is notified here, so the caller must notify the view.
        items.forEachIndexed { index, item -> if (selected.any { it === item }) selectionState.selectItem(index) }
    }

    open fun clearItems() {
        items.clear()
        selectionState.clearSelection()
        notifyDataSetChanged()
    }

    fun invertSelection() {
        selectionState.invertSelection()
        listener.onSelectionChanged(selectionState.selectedCount)
        notifyItemRangeChanged(0, itemCount, selectPayload)
    }

    fun getLastSelectedPosition(): Int {
        return lastSelectedPosition
    }

    fun getUnselectedItems(): MutableList<D> {
        val unselectedItems = mutableListOf<D>()
        items.forEach { item ->
          if (!isHeader(item)) {
                unselectedItems.add(item)
            }
        }
        return unselectedItems
    }

    /**
     * Counts the headers before the position and subtracts them, which turns an adapter position
     * into an index among data entries only.
     */
    fun getUnselectedCountBefore(position: Int): Int {
        var unselectedCount = 0
        var itemCount = 0
        for (item in items) {
            if (itemCount >= position) {
                break
            }
            if (isHeader(item)) {
                unselectedCount++
            }

            itemCount++
        }
        return position-unselectedCount
    }

    fun getSelectedItems(): List<D>{
        println("getSelectedItems  items=${items.size} ${items}")
     return   selectionState.getSelectedItems()

    }

    /**
     * A full bind gives every row its data, select mode and selected state. Only non-header rows
     * go on to bindItem, with an empty payload.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item:D = items[position]
        holder.bind(item as Any)
        holder.setSelectMode(selectMode)
        holder.setSelected(selectionState.isSelected(position))
        println("========= onBindViewHolder  no  payload")
       if (getItemViewType(position) != TYPE_GROUP)
        bindItem(holder as VH, position, item,"")
    }

    override fun onBindViewHolder(
        holder: BaseViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // A selectPayload payload only refreshes the selection look. Any other payload is passed
        // as text to bindItem for non-header rows. With no payloads, the base adapter does a full
        // bind.
        if (payloads.isNotEmpty()) {
            payloads.forEach { payload ->
                println("========= onBindViewHolder  payload="+payload.toString())
                if (payload.toString() == selectPayload) {
                    holder.setSelected(selectionState.isSelected(position))
                    holder.setSelectMode(selectMode)
                } else if (getItemViewType(position) != TYPE_GROUP)
                    bindItem(holder as VH, position, items[position], payload.toString())
            }

        } else {
            super.onBindViewHolder(holder, position, payloads)
        }

    }
}
