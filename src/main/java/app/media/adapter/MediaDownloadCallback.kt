/*
 * Selection listener that also reports whether a page's media item is downloaded.
 */
package app.media.adapter

import app.adapter.SelectableAdapter
import com.drameria.acase.bean.MediaItem

interface MediaDownloadCallback<D> : SelectableAdapter.SelectionListener<D> {
    fun isDownloaded(pageId: Int, item: MediaItem): Boolean
}
