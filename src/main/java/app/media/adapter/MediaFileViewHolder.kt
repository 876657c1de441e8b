package app.media.adapter

import app.adapter.BaseViewHolder
import app.adapter.SelectableItemView
import com.drameria.acase.bean.MediaItem

/** Holder of one album row (grid or list item view). */
class MediaFileViewHolder(itemView: SelectableItemView<MediaItem>) : BaseViewHolder(itemView as android.view.View)
