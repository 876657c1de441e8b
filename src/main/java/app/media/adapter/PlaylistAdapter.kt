/*
 * Shows a selectable list of media thumbnails backed by a mutable copy of the given items, and
 * keeps one selected position. setSelectedPosition, selectByPath and moveSelection change the
 * selection. They rebind all rows with the "pick" payload, so only the frame and margins update,
 * then scroll the RecyclerView. Clicks, which are ignored in edit mode, and removals report the
 * newly current position to itemClickHandler.
 */
package app.media.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.camera.core.ChipType
import app.ui.dp
import app.glide.loadImageWithPlaceholder
import app.utils.loadImage
import casemanager.DeviceHolder
import com.drameria.acase.bean.MediaItem
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import java.io.File

class PlaylistAdapter(
    list: List<MediaItem>,
    private val recyclerView: RecyclerView,
    private val itemClickHandler: (position: Int) -> Unit,
) :
    RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder>(), View.OnClickListener {

    /**
     * All mutations act on this copy, and items and getItems return this same list rather than a
     * copy.
     */
    private val playList = list.toMutableList()

    /**
     * -1 means no selection; the JvmName annotations keep the property getters from clashing on
     * the JVM with the explicit getSelectedPosition and getItems functions.
     */
    var selectedPosition = -1
        @JvmName("selectedPositionValue") get
        private set

    val items: MutableList<MediaItem>
        @JvmName("itemsValue") get() = playList

    fun getItem(position: Int): MediaItem {
        return playList[position]
    }

    fun getItems(): MutableList<MediaItem> {
        return playList
    }

    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    override fun onBindViewHolder(
        holder: PlaylistViewHolder,
        position: Int
    ) {
        val item = playList[position]
        val selected = position == selectedPosition
        holder.bind(item, selected)
        // 设置点击监听器
        holder.itemView.setOnClickListener(this)
    }

    override fun onBindViewHolder(
        holder: PlaylistViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // A non-empty payload, such as "pick", only refreshes the selection state and leaves the
        // thumbnail loaded; an empty one does a full bind.
        if (payloads.isNotEmpty()) {
            val selected = position == selectedPosition
            holder.setSelectedState(selected)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PlaylistViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.widget_playlist_item, parent, false)
        return PlaylistViewHolder(view)
    }

    override fun getItemCount(): Int {
        return playList.size
    }

    class PlaylistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val coverView = itemView.findViewById<ImageView>(
            R.id.viewCover
        )
        private val videoIcon = itemView.findViewById<ImageView>(
            R.id.viewIsVideo
        )
        private val selectedFrame = itemView.findViewById<View>(
            R.id.viewSelectedFrame
        )


        fun bind(item: MediaItem, selected: Boolean) {
            setSelectedState(selected)
            val isVideo = item.isMediaItemVideo()
            videoIcon.setVisibility(if (isVideo) View.VISIBLE else View.GONE)
            val isJl = DeviceHolder.caseInstance.chipType == ChipType.JL


            var thumbPath = item.getMediaItemThumbPath()
            val path = item.getMediaItemPath()
            // A thumbnail counts only when it is non-blank, differs from the media path ignoring
            // case, and is either an http URL or an existing file.
            val hasThumb = !thumbPath.isBlank()
                    && !thumbPath.equals(path, true)
                    && (thumbPath.startsWith("http", true) || File(thumbPath).exists())

            // ChipType.JL videos with a usable thumbnail load it, adding a non-empty
            // AppContext.currentSetting as a uuid query parameter when the thumbnail is remote.
            if (isJl && item.isMediaItemVideo() && hasThumb) {
                if (thumbPath.startsWith("http", true)) {
                    val uuid = AppContext.currentSetting
                    val url = if (uuid.isEmpty()) {
                        thumbPath
                    } else {
                        "$thumbPath?&uuid=$uuid"
                    }
                    coverView.loadImageWithPlaceholder(url)
                } else {
                    coverView.loadImageWithPlaceholder(thumbPath)
                }
            }

            else {
                //视频并且是http地址的url直接显示默认背景
                if (isJl && item.isMediaItemVideo() && path.startsWith("http")) {
                    coverView.setImageResource(R.drawable.shape_thumb_holder_black)
                } else {
                    // These "http" prefix checks are case-sensitive, unlike the ones in hasThumb.
                    if (thumbPath.startsWith("http")) {
                        val uuid = AppContext.currentSetting
                        if (uuid.isNotEmpty()) {
                            // E.g. thumbnail T and value U give "T?&uuid=U"; an empty value leaves
                            // T unchanged.
                            thumbPath = "$thumbPath?&uuid=$uuid"
                        }
                        //判断为JL图片使用ImageLoader加载。
                        if (isJl && !item.isMediaItemVideo()) {
                            coverView.loadImage(thumbPath)
                        } else {
                            coverView.loadImageWithPlaceholder(thumbPath)
                        }
                    } else {
                        // Non-http thumbnail paths, blank ones included, are passed on as they
                        // are.
                        coverView.loadImageWithPlaceholder(thumbPath)
                    }
                }
            }
        }

        fun setSelectedState(selected: Boolean) {
            selectedFrame.setVisibility(if (selected) View.VISIBLE else View.GONE)
            // Unselected covers get 5 dp top and bottom margins, while the selected one gets none
            // and shows the frame.
            val margin = (if (selected) 0 else 5).dp
            val params =
                coverView.getLayoutParams() as ViewGroup.MarginLayoutParams
            params.topMargin = margin
            params.bottomMargin = margin
            coverView.setLayoutParams(params)
        }
    }

    fun setSelectedPosition(position: Int, smooth: Boolean = true) {
        // -1 always passes, and repeating the current position returns before any rebind or
        // scroll.
        if (position != -1) {
            if (selectedPosition == position) return
        }
        println("===========selectPosition2:$selectedPosition")
        selectedPosition = position
        notifyItemRangeChanged(0, itemCount, "pick")
        if (smooth) {
            recyclerView.smoothScrollToPosition(selectedPosition)
        } else {
            recyclerView.scrollToPosition(selectedPosition)
        }
    }

    fun selectByPath(filePath: String) {
        // first throws NoSuchElementException when no item has this path; a match is then selected
        // like setSelectedPosition with smooth scrolling.
        val item = playList.first { it.getMediaItemPath() == filePath }
        val position = playList.indexOf(item)
        if (position != -1) {
            if (selectedPosition == position) return
        }
        println("===========selectPosition2:$selectedPosition")
        selectedPosition = position
        notifyItemRangeChanged(0, itemCount, "pick")
        recyclerView.smoothScrollToPosition(selectedPosition)
    }

    /**
     * @param next true 代表下一个
     *
     * return-true-mean-isHead/isTail
     */
    fun moveSelection(next: Boolean): Boolean {
        // The position moves by one and is clamped to the list bounds, e.g. next from the last of
        // 5 items stays at 4 and returns true; with an empty list it becomes -1.
        if (next) selectedPosition += 1 else selectedPosition -= 1
        if (selectedPosition < 0) {
            selectedPosition = 0
        }
        if (selectedPosition > itemCount - 1) {
            selectedPosition = itemCount - 1
        }
        notifyItemRangeChanged(0, itemCount, "pick")
        recyclerView.smoothScrollToPosition(selectedPosition)
        return selectedPosition == 0 || selectedPosition == itemCount - 1
    }

    /**
     * return true 代表列表为空
     */
    fun removeItem(position: Int): Boolean {
        if (position >= 0 && position <= playList.size.minus(1)) {
            playList.removeAt(position)
            notifyItemRemoved(position)
            if (itemCount <= 0) {
                return true
            }
            // Removing the last row selects the new last row; otherwise the row that shifted into
            // the slot is rebound and selectedPosition keeps its index. Either way the handler
            // gets the position now shown, e.g. removing index 1 of 3 reports 1, which now holds
            // the former third item.
            if (position > itemCount - 1) {
                setSelectedPosition(itemCount - 1, true)
                itemClickHandler.invoke(itemCount - 1)
            } else {
                notifyItemChanged(position)
                itemClickHandler.invoke(position)
            }
        }
        return false
    }

    fun removeItemByPath(path: String): Boolean {
        println("===========remove  path:$path")
        // Only the first item with an exactly equal path is removed, and no match returns false.
        val filter = playList.filter { it.getMediaItemPath() == path }
        if (filter.isNotEmpty()) {
            return removeItem(playList.indexOf(filter.first()))
        }
        return false
    }


    /** While the player is in edit mode the playlist keeps its selection: item clicks are ignored. */
    private var editMode = false

    fun setEditMode(isEdit: Boolean) {
        editMode = isEdit
    }

    override fun onClick(v: View) {
        // getChildAdapterPosition returns -1 (RecyclerView.NO_POSITION) for a view without a
        // current adapter position, such as one being removed.
        val adapterPosition = recyclerView.getChildAdapterPosition(v)
        if (adapterPosition != -1 && !editMode) {
            setSelectedPosition(adapterPosition, true)
            itemClickHandler.invoke(adapterPosition)
        }
    }


}
