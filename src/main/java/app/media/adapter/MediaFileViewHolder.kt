package app.media.adapter

import android.view.View
import app.adapter.BaseViewHolder
import app.adapter.SelectableItemView
import com.drameria.acase.bean.MediaItem

/** Holder of one album row (grid or list item view). */
class MediaFileViewHolder(itemView: SelectableItemView<MediaItem>) : BaseViewHolder(itemView as View)
