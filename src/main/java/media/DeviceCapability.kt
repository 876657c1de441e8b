package media

import android.view.ViewGroup
import app.adapter.BaseViewHolder
import app.adapter.SelectableAdapter
import com.drameria.acase.bean.MediaItem
import com.renvofen.shhcdvcam.adapter.GroupItemView
import com.renvofen.shhcdvcam.bean.GroupItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Album adapter over media items, grouped under one header row per day. Subclasses make the item
 * rows and bind them; headers are [GroupItem] rows shown by [GroupItemView].
 */
abstract class DeviceCapability<VH : BaseViewHolder>(event: SelectableAdapter.SelectionListener<MediaItem>) :
    SelectableAdapter<MediaItem, VH>(event) {

    private val dayFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

    /** The data rows, headers left out. */
    val data: List<MediaItem>
        get() = getUnselectedItems()

    abstract fun bindViewHolder(holder: VH, position: Int, item: MediaItem, payload: String)

    abstract fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): VH

    open fun useStableIds(): Boolean = false

    open fun reset() {
        selectMode = false
        clearItems()
    }

    fun isGroupItem(position: Int): Boolean = position in items.indices && isHeader(items[position])

    override fun bindItem(holder: VH, position: Int, item: MediaItem, payload: String) {
        bindViewHolder(holder, position, item, payload)
    }

    override fun isHeader(item: MediaItem?): Boolean = item is GroupItem

    /** True where a new group starts: the item lies on another day than the one before it. */
    override fun isSameGroup(item: MediaItem, preItem: MediaItem): Boolean =
        getGroupName(item) != getGroupName(preItem)

    override fun getGroupName(item: MediaItem): String = dayFormat.format(Date(item.mediaItemCreateTime))

    override fun createHeaderItem(item: MediaItem): MediaItem = GroupItem(getGroupName(item), item.mediaItemCreateTime)

    override fun createHeaderViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        BaseViewHolder(GroupItemView(parent.context))

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        onCreateItemViewHolder(parent, viewType)
}
