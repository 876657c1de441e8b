package player2

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.core.PageEvent
import app.core.PageViewModel
import app.download.DownloaderDialog
import app.dvr.MediaUris
import app.media.adapter.MediaDownloadCallback
import app.media.adapter.MediaFileAdapter
import app.ui.ActivityStack
import com.drameria.acase.bean.Media
import com.drameria.acase.bean.MediaItem
import com.drameria.common.MediaStorage
import com.drameria.common.base.BaseApp
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.ex.showFragmentSnackbar
import com.renvofen.acase.core.observeForeverUntilDestroy
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.adapter.AlbumGridlayoutManager
import com.renvofen.shhcdvcam.ui.activity.ContentActivity
import com.renvofen.shhcdvcam.viewmodel.CameraAlbumPageViewModel

/**
 * One page of an album (normal, event, parking videos or photos), keyed by its title string
 * resource [pageId]. It lists the files page by page, and answers the album's [PageEvent]s for
 * its own page: edit mode, select all, delete, download, share, lens switch. A delete or download
 * that names a path (from the player or photo viewer opened on this page) acts on that file and is
 * answered with PageCancel / PageUrl. The camera album creates it through [factory];
 * LocalAlbumPageFragment extends it for the phone's files.
 */
open class AlbumPageFragment<VM : CameraAlbumPageViewModel> : BaseSupportFragment<VM>(),
    CameraAlbumPageViewModel.Event, MediaDownloadCallback<MediaItem> {

    lateinit var adapter: MediaFileAdapter
    var pageId = -1
    private var homePage = false
    private var currentPage = 0
    private var loading = false
    private var lastPageReached = false
    /** Paths that a player or viewer asked to delete, answered with PageCancel. */
    private val requestedDeletes = mutableSetOf<String>()

    protected val appViewModel: PageViewModel by lazy {
        (requireActivity().application as BaseApp).getAppViewModelProvider()[PageViewModel::class.java]
    }

    open fun isRemote(): Boolean = true

    fun setHomePage(home: Boolean) {
        homePage = home
    }

    fun isHomePage(): Boolean = homePage

    override fun getLayoutId(): Int = R.layout.fragment_album_page

    override fun initData(savedInstanceState: Bundle?) {
        pageId = arguments?.getInt("pageId", pageId) ?: pageId
        mViewModel.initEvent(this)
    }

    override fun initView() {
        adapter = MediaFileAdapter(isRemote(), pageId, this)
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.viewRecycler)
        recyclerView.layoutManager = AlbumGridlayoutManager(requireContext(), adapter)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The next page is asked for when the list is scrolled to its end.
                if (dy > 0 && !recyclerView.canScrollVertically(1) && mViewModel.isPagingLoad()) {
                    loadPage(currentPage + 1)
                }
            }
        })
        // Also while a player or viewer opened from this page covers it.
        appViewModel.pageState.observeForeverUntilDestroy(this) { event -> onPageEvent(event) }
        // A trim in the video editor adds its clip to the phone's album.
        if (!isRemote()) appViewModel.overlayState.observeForeverUntilDestroy(this) { event ->
            if (event is PageEvent.TrimFinished && event.success) reload()
        }
    }

    override fun onLazyInit() {
        loadPage(0)
    }

    private fun loadPage(page: Int) {
        if (loading || (page > 0 && lastPageReached)) return
        loading = true
        mViewModel.loadAlbum(pageId, page)
    }

    private fun onPageEvent(event: PageEvent) {
        // The camera album and the phone album use the same page ids.
        if (event.isRemote != isRemote()) return
        when (event) {
            is PageEvent.PageToggle -> if (event.pageId == pageId) adapter.selectMode = event.on
            is PageEvent.PageFlag -> if (event.pageId == pageId) {
                if (event.on) adapter.selectAll() else adapter.deselectAll()
            }
            is PageEvent.PagePath -> if (event.pageId == pageId) {
                if (event.path.isEmpty()) deleteSelected() else delete(event.path)
            }
            is PageEvent.PageLink -> if (event.pageId == pageId) download(event.path)
            is PageEvent.PageRoute -> if (event.pageId == pageId) {
                val items = itemsOf(event.path)
                MediaUris.shareFiles(requireActivity(), items.map { it.mediaItemPath }, items.all { it.isMediaItemVideo() }, 0)
            }
            is PageEvent.PageSelected -> if (event.pageId == pageId) toggleViewMode()
            is PageEvent.PageFacing -> if (isRemote() && event.pageId != -1) {
                mViewModel.switchCamera(event.isRear)
                reload()
            }
            else -> Unit
        }
    }

    private fun reload() {
        currentPage = 0
        lastPageReached = false
        loading = false
        adapter.reset()
        loadPage(0)
    }

    private fun toggleViewMode() {
        adapter.toggleViewMode()
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.viewRecycler)
        recyclerView.adapter = adapter
    }

    private fun selectedPaths(): List<String> =
        adapter.getSelectedItems().filter { !adapter.isHeaderItem(it) }.map { it.mediaItemPath }

    /** The selected files, or the listed file at [path] when one is named. */
    private fun itemsOf(path: String): List<MediaItem> =
        if (path.isEmpty()) adapter.getSelectedItems().filter { !adapter.isHeaderItem(it) }
        else adapter.items.filter { !adapter.isHeaderItem(it) && it.mediaItemPath == path }

    private fun deleteSelected() {
        mViewModel.delete(selectedPaths())
    }

    private fun delete(path: String) {
        requestedDeletes.add(path)
        mViewModel.delete(listOf(path))
    }

    /**
     * Downloads the selected files, or the file at [requested] for the player or viewer covering
     * this page, which is answered with the downloaded file's PageUrl.
     */
    private fun download(requested: String) {
        val tasks = itemsOf(requested)
            .filter { !isDownloaded(pageId, it) }
            .map { DownloaderDialog.DownloadTask(it.mediaItemPath, it.mediaItemFileName, it.mediaItemCreateTime) }
        if (tasks.isEmpty()) {
            if (requested.isEmpty()) appViewModel.pageState.postValue(PageEvent.PageUrl(pageId))
            return
        }
        val context = if (requested.isEmpty()) requireContext() else ActivityStack.topActivity
        DownloaderDialog(context, MediaStorage.getDirectory() ?: MediaStorage.getCacheDirectory(), true).startDownloads(
            tasks,
            object : DownloaderDialog.ResultCallback {
                override fun onScanned(path: List<String>) = Unit

                override fun onResult(path: List<String>, localPath: List<String>) {
                    if (requested.isEmpty()) return onDownloadCallback(tasks.map { it.url }, path)
                    adapter.markDownloaded(path)
                    val remote = isRemote()
                    if (localPath.isNotEmpty()) appViewModel.pageState.postValue(
                        PageEvent.PageUrl(pageId, localPath[0]).apply { isRemote = remote })
                }
            })
    }

    /** Opens the file: a video in the remote player, a photo in the viewer (ContentActivity). */
    open fun onItemClick(index: Int, media: MediaItem) {
        val mediaList = arrayListOf<MediaItem>().apply { addAll(adapter.data.filter { it.isMediaItemVideo() == media.isMediaItemVideo() }) }
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra("startType", if (media.isMediaItemVideo()) ContentActivity.TYPE_PLAYBACK else ContentActivity.TYPE_MEDIA_VIEWER)
        intent.putParcelableArrayListExtra("mediaList", mediaList)
        intent.putExtra("selectedIndex", mediaList.indexOf(media).coerceAtLeast(0))
        intent.putExtra("pageId", pageId)
        intent.putExtra("isRemote", isRemote())
        intent.putExtra("isHome", isHomePage())
        startActivity(intent)
    }

    override fun onItemClicked(position: Int, item: MediaItem) {
        onItemClick(position, item)
    }

    override fun onSelectionChanged(selectedCount: Int) {
        appViewModel.pageState.postValue(PageEvent.PageCount(pageId, selectedCount))
    }

    override fun isDownloaded(pageId: Int, item: MediaItem): Boolean =
        mViewModel.isDownload(pageId, item.mediaItemFileName)

    override fun onLoadFileList(mediaList: List<Media>, page: Int) {
        loading = false
        if (view == null) return
        if (page == 0) {
            adapter.clearItems()
            if (isRemote()) mViewModel.prioritizeAlbumCovers(mediaList)
        }
        if (mediaList.isEmpty()) {
            lastPageReached = true
        } else {
            currentPage = page
            adapter.addItems(mediaList)
        }
        rootView.findViewById<View>(R.id.viewEmpty).visibility =
            if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    override fun onLoadFileListFailed(page: Int) {
        loading = false
    }

    override fun onDeleteCallback(deleteList: List<String>, deletedList: List<String>) {
        if (view == null) return
        removeItems(deletedList)
        val answered = deletedList.filter { requestedDeletes.remove(it) }
        requestedDeletes.removeAll(deleteList)
        val remote = isRemote()
        if (answered.isEmpty()) appViewModel.pageState.postValue(PageEvent.PageOpened(pageId))
        answered.forEach { appViewModel.pageState.postValue(PageEvent.PageCancel(pageId, it).apply { isRemote = remote }) }
    }

    override fun onShowToast(msgRes: Int) {
        showFragmentSnackbar(msgRes)
    }

    override fun onDownloadCallback(deleteList: List<String>, deletedList: List<String>) {
        if (view == null) return
        adapter.markDownloaded(deletedList)
        appViewModel.pageState.postValue(PageEvent.PageUrl(pageId))
    }

    override fun onDeleteProgressCallback(deleteList: List<String>, deletedList: List<String>) {
        if (view == null) return
        removeItems(deletedList)
    }

    override fun onCoverUpdated(paths: List<String>) {
        if (view == null) return
        adapter.notifyDataSetChanged()
    }

    private fun removeItems(paths: List<String>) {
        for (i in adapter.items.indices.reversed()) {
            if (i < adapter.items.size && !adapter.isHeaderItem(adapter.items[i]) && adapter.items[i].mediaItemPath in paths) {
                adapter.removeItem(i)
            }
        }
        adapter.selectMode = adapter.selectMode
        adapter.notifyDataSetChanged()
        rootView.findViewById<View>(R.id.viewEmpty).visibility =
            if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    /** Makes the camera album's pages, one per title string resource. */
    class Factory {
        fun createInstance(titleRes: Int): AlbumPageFragment<CameraAlbumPageViewModel> =
            CameraAlbumPageFragment().apply {
                arguments = Bundle().apply { putInt("pageId", titleRes) }
            }
    }

    companion object {
        val factory = Factory()
    }
}

/** A page of the camera album: the page's view model is read from this class's type argument. */
class CameraAlbumPageFragment : AlbumPageFragment<CameraAlbumPageViewModel>()
