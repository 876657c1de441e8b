/*
 * Feeds a ViewPager2 with full-size previews of media items held in a mutable copy of the given
 * list. Each page loads a video cover or a photo, choosing a local copy or a remote URL.
 * setSelectedPosition rebinds all pages and moves the pager. removeItem and removeItemByPath
 * shrink the copy.
 */
package app.media.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.camera.core.ChipType
import app.glide.loadImagePreview
import app.utils.loadImage
import casemanager.DeviceHolder
import com.drameria.acase.bean.MediaItem
import com.drameria.common.MediaStorage
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import uk.co.senab.photoview.PhotoView

class PhotoPreviewAdapter(
    private val viewPage: ViewPager2,
    private val items: List<MediaItem>,
) :
    RecyclerView.Adapter<PhotoPreviewAdapter.PhotoViewHolder>() {

    /**
     * Removals change only this copy, not the caller's list.
     */
    private val playList = items.toMutableList()

    /**
     * -1 means nothing is selected yet.
     */
    private var selectedPosition = -1

    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    override fun onBindViewHolder(
        holder: PhotoViewHolder,
        position: Int
    ) {
        val item = playList[position]
        holder.bind(item)

    }

    override fun onBindViewHolder(
        holder: PhotoViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {

        // Any payload, such as "pick", falls through to a full bind.
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PhotoViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_view_photo_preview,
                parent,
                false
            )
        return PhotoViewHolder(view)
    }

    class PhotoViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val coverView = itemView.findViewById<PhotoView>(R.id.viewCoverView)

        fun bind(item: MediaItem) {
            val isJL = DeviceHolder.caseInstance.chipType == ChipType.JL
            if (item.isMediaItemVideo()) {
                // Videos prefer the file path that MediaStorage gives for the item's file name,
                // and fall back to the item path when no local copy is reported.
                if (MediaStorage.isMediaExists(item.getMediaItemFileName())) {
                    coverView.loadImagePreview(
                        MediaStorage.getFilePath(
                            item.getMediaItemFileName(),
                        )
                    )
                } else {
                    coverView.loadImagePreview(item.getMediaItemPath())
                }

            } else {
                val path = item.getMediaItemPath()
                // A ChipType.JL device's photo with an http path (case-insensitive) loads
                // directly, with a non-empty AppContext.currentSetting added as uuid, e.g. path P
                // and value U give "P?&uuid=U".
                if (isJL && path.startsWith("http", true)) {
                    val uuid = AppContext.currentSetting
                    val url = if (uuid.isEmpty()) {
                        path
                    } else {
                        "$path?&uuid=$uuid"
                    }
                    coverView.loadImage(url, true)
                } else {
                    // Otherwise a reported local copy loads from the item path, and a missing one
                    // loads from the item URL with the same uuid suffix.
                    if (MediaStorage.isMediaExists(item.getMediaItemFileName())) {
                        coverView.loadImagePreview(item.getMediaItemPath())
                    } else {
                        val uuid = AppContext.currentSetting
                        val url = if (uuid.isEmpty()) {
                            item.getMediaItemUrl()
                        } else {
                            "${item.getMediaItemUrl()}?&uuid=$uuid"
                        }
                        coverView.loadImagePreview(url)
                    }
                }

            }

        }
    }

    fun setSelectedPosition(position: Int) {
        // -1 always passes the same-position check, so it can reset the selection; any other
        // repeated position returns early without rebinding or scrolling.
        if (position != -1) {
            if (selectedPosition == position) return
        }
        selectedPosition = position
        println("=========== PageItemPreviewAdapter selectPosition2:$selectedPosition")
        notifyItemRangeChanged(0, itemCount, "pick")
        viewPage.setCurrentItem(selectedPosition, true)
    }


    /**
     * remove true 代表列表为空
     */
    fun removeItem(position: Int): Boolean {
        // Out-of-range positions are ignored and return false.
        if (position >= 0 && position <= playList.size.minus(1)) {
            playList.removeAt(position)
            notifyItemRemoved(position)
            println("=========== PageItemPreviewAdapter remove:$position")
            if (itemCount <= 0) {
                return true
            }
            // If the last page was removed, the new last page is selected; otherwise the page that
            // shifted into the slot is rebound, e.g. removing index 2 of 3 selects index 1.
            if (position > itemCount - 1) {
                setSelectedPosition(itemCount - 1)
            } else {
                notifyItemChanged(position)
            }
        }
        return false
    }

    override fun getItemCount(): Int {
        return playList.size
    }


    fun removeItemByPath(path: String): Boolean {
        println("=========== PageItemPreviewAdapter remove  path:$path")
        // Only the first item with an exactly equal path is removed, and no match returns false.
        val filter = playList.filter { it.getMediaItemPath() == path }
        if (filter.isNotEmpty()) {
            return removeItem(playList.indexOf(filter.first()))
        }
        return false
    }


}
