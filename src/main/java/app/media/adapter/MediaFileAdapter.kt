/*
 * Binds media file rows for one page, and shows a downloaded mark only for remote items. Download
 * state is cached per file path and filled lazily from the callback at bind time. markDownloaded,
 * removeDownloadedPaths, clearDownloadedPaths and reset change that cache, and the first three
 * also trigger a rebind. The view mode chosen when a holder is created decides between list and
 * grid item views.
 */
package app.media.adapter

import android.util.Log
import android.view.ViewGroup
import media.DeviceCapability
import com.drameria.acase.bean.MediaItem
import com.renvofen.shhcdvcam.adapter.ListMediaFileItemView
import com.renvofen.shhcdvcam.adapter.MediaFileItemView

class MediaFileAdapter(
    private val isRemote: Boolean, // Flag to indicate if this is for remote files (vs local files)
    private val pageId: Int, // Which page these items belong to
    private val event: MediaDownloadCallback<MediaItem>, // Callback for download status checks
) : DeviceCapability<MediaFileViewHolder>(event) {

    // Cache of download status keyed by file path
    private val downloadedPaths = mutableMapOf<String, Boolean>()

    /**
     * Read only in onCreateItemViewHolder, so holders already built keep their item view.
     */
    private var vieMode = VIEW_TYPE_GRID

    fun toggleViewMode() {
        // Any value other than VIEW_TYPE_LIST, including an unknown one, switches to
        // VIEW_TYPE_LIST.
        vieMode = if (vieMode == VIEW_TYPE_LIST) {
            VIEW_TYPE_GRID
        } else {
            VIEW_TYPE_LIST
        }
    }

    fun getViewMode(): Int {
        return vieMode
    }

    override fun useStableIds(): Boolean {
        return false
    }

    override fun bindViewHolder(
        holder: MediaFileViewHolder,
        position: Int,
        item: MediaItem,
        payload: String,
    ) {
        val path = item.getMediaItemPath()

        // The callback is asked once per path, and later binds reuse the cached answer until the
        // entry is removed or the cache is cleared; this lookup runs for local items too.
        val hasDownloaded = downloadedPaths.getOrPut(path) {
            event.isDownloaded(pageId, item)
        }
        Log.d(
            "123->",
            "event.isDownloaded=$hasDownloaded   isRemote=$isRemote  path=$path name=${item.getMediaItemFileName()}"
        )
        if (isRemote) {
            holder.setDownloaded(hasDownloaded)
        } else {
            holder.setDownloaded(false)
        }

    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): MediaFileViewHolder {
        // The mode field, not viewType, picks the view, and unknown modes fall back to the grid
        // view.
        return when (vieMode) {
            VIEW_TYPE_LIST -> {
                MediaFileViewHolder(ListMediaFileItemView(parent.context))
            }
            VIEW_TYPE_GRID -> {
                MediaFileViewHolder(MediaFileItemView(parent.context))
            }
            else -> {
                MediaFileViewHolder(MediaFileItemView(parent.context))
            }
        }
    }

    fun markDownloaded(path: List<String>) {
        path.forEach {
            downloadedPaths[it] = true
        }
        // Every row is rebound with the "downloaded" payload so that visible rows read the new
        // cache entries.
        notifyItemRangeChanged(0, itemCount, "downloaded")
    }

    fun setViewMode(mode: Int) {
        vieMode = mode
    }

    /**
     * 清空下载路径缓存
     */
    fun clearDownloadedPaths() {
        println("======updateDownload =====")
        downloadedPaths.clear()
        notifyDataSetChanged()
    }

    /**
     * 删除下载路径缓存
     */
    fun removeDownloadedPaths(path: List<String>) {
        val indexList = mutableListOf<Int>()
        // An item matches when its file name equals the last "/"-separated segment of any given
        // path, e.g. "dir/clip.mp4" matches "clip.mp4"; its cache entry is dropped so the next
        // bind asks the callback again.
        getUnselectedItems().forEach { item ->
            try {
                if (path.any {
                        item.getMediaItemFileName() == it.split("/").last()
                    }) {
                    val index = getUnselectedItems().indexOf(item)
                    downloadedPaths.remove(item.getMediaItemPath())
                    indexList.add(index)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        println("======updateDownload indexList=$indexList")
        if (indexList.isNotEmpty()) {
            notifyDataSetChanged()
        }
    }

    /**
     * Clear all cached download status information
     */
    override fun reset() {
        super.reset()
        downloadedPaths.clear()
    }

    companion object {
        const val VIEW_TYPE_GRID = 0 // 网格视图
        const val VIEW_TYPE_LIST = 1 // 列表视图

    }
}
