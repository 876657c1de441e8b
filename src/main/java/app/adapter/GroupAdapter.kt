/*
 * Keeps one flat list that mixes data entries with header entries, and drives a RecyclerView from
 * it. insertWithHeaders builds that list, and setItems and addItems call it before notifying the
 * view. getItemViewType uses isHeader to tell the two kinds apart, and onCreateViewHolder uses
 * that type to choose the header factory or the item factory.
 */
package app.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.dvr.DvrLog

abstract class GroupAdapter<D, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    val items = mutableListOf<D>()

    open fun isGroupingEnabled() = true


    abstract fun isHeader(item: D?): Boolean
    abstract fun isSameGroup(item: D, preItem: D): Boolean
    abstract fun createHeaderViewHolder( parent: ViewGroup, viewType: Int): VH
    abstract fun createItemViewHolder( parent: ViewGroup, viewType: Int): VH
    abstract fun getGroupName(item: D): String

    abstract fun createHeaderItem(item: D): D

    /**
     * An empty list returns early and leaves the current entries in place. Otherwise the old count
     * is notified as removed, and the whole new list, headers included, is notified as inserted.
     */
    fun setItems(items: List<D>) {
        if (items.isEmpty()) return
        val itemCount = this.items.size
        this.items.clear()
        insertWithHeaders(items)
        notifyItemRangeRemoved(0, itemCount)
        notifyItemRangeInserted(0, this.items.size)
        println("=========setItems:${this.items.size}")
    }

    fun addItems(items: List<D>) {
        val startPosition = this.items.size
        val headerCount = insertWithHeaders(items)
        // The inserted range starts at the old end of the list and covers the given entries plus
        // the headers that insertWithHeaders added.
        notifyItemRangeInserted(startPosition, items.size + headerCount)
    }

    /**
     * Appends the entries to items and returns how many headers it added. A header made by
     * createHeaderItem goes before an entry whenever isSameGroup is true for that entry and the
     * one before it. If grouping is on, an empty list always gets a header first.
     */
    fun insertWithHeaders(items: List<D>): Int {
        if (items.isEmpty()) return 0

        var headerCount = 0
        var previousItem: D = items.first()

        if (this.items.isEmpty()) {
            val firstItem = items.first()
            getGroupName(firstItem)
            if (isGroupingEnabled()) {
                this.items.add(createHeaderItem(previousItem))
                headerCount++
            }
        } else {
            val lastItem = this.items.last()
            previousItem = lastItem
            // When appending to a list that is not empty, the first comparison is against the last
            // stored entry, which may be a header.
            if (isSameGroup(items.first(), lastItem)&& isGroupingEnabled()) {
                getGroupName(items.first())
                this.items.add(createHeaderItem(items.first()))
                previousItem = items.first()
                headerCount++
            }
        }

        this.items.add(items.first())

        if (items.size >= 2) {
            for (i in 1 until items.size) {
                val currentItem = items[i]
                if (isSameGroup(currentItem, previousItem)&& isGroupingEnabled()) {
                    this.items.add(createHeaderItem(currentItem))
                    headerCount++
                }
                this.items.add(currentItem)
                previousItem = currentItem
            }
        }

        return headerCount
    }


    override fun getItemCount(): Int {
        return items.size
    }

    fun isHeaderPosition(position: Int): Boolean {
        return getItemViewType(position) == TYPE_GROUP
    }

    fun isHeaderItem(item: D?): Boolean {
        return isHeader(item)
    }

    /**
     * Header positions and positions out of range are ignored, and nothing is notified here.
     * Example: with [H1, a, H2, b] and i = 1, a is removed, then H1 is removed because a header
     * now follows it, leaving [H2, b].
     */
    open fun removeItem(i: Int) {
        println("=========removeItem:$i , ${items.size}")
        if (i >= items.size) return

        if (!isHeaderItem(items[i])) {
            items.removeAt(i)
            // If the removed entry was the last one and a header now ends the list, that header is
            // removed too.
            if (items.isNotEmpty()&&i == items.size) {
                if (isHeaderItem(items.getOrNull(i - 1))) {
                    items.removeAt(i - 1)
                }
            }
            if (i >= items.size) return
            if (i < items.size && isHeaderItem(items[i]) && isHeaderItem(items[i - 1])) {
                items.removeAt(i - 1)
            } else if (i == items.size) {
                items.clear()
            }
        }
    }


    companion object {
        const val TYPE_GROUP = 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (isHeaderItem(items[position])) {
            TYPE_GROUP
        } else {
            0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        DvrLog.log(" onCreateViewHolder  viewType="+viewType)
        if (viewType == TYPE_GROUP) {
            return createHeaderViewHolder( parent, viewType)
        } else {
           return createItemViewHolder( parent, viewType)
        }
    }

    /**
     * Returns null at a header position, so callers can tell headers from data entries.
     */
    fun getItem(position: Int): D? {
        if (isHeaderItem(items[position])){
            return null
        }
        return items[position]
    }
}
