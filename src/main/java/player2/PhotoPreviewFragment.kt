/*
 * Shows a swipeable full-screen preview of a list of media items, with a horizontal playlist strip
 * below it that stays in step with the pager. A swipe moves the playlist's selection and title,
 * and a playlist click moves the pager. Delete, download and share post a PageEvent to an
 * app-scoped PageViewModel carrying pageId, the selected item's path, isRemote and isHome. The
 * fragment also observes pageState: a matching PageCancel removes that path from both adapters and
 * closes the screen once the list is empty. Create it through newInstance so initData finds its
 * arguments; initData calls requireView, so it needs the view to exist.
 */
package player2

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.drameria.acase.bean.MediaItem
import com.drameria.common.base.BaseApp
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.ex.throttleClickDefault
import com.drameria.common.viewmodel.BaseViewModel
import com.drameria.widget.PressImageView
import com.renvofen.acase.core.observeLiveDataUntilDestroy
import com.renvofen.shhcdvcam.R
import app.media.adapter.PhotoPreviewAdapter
import app.media.adapter.PlaylistAdapter
import app.ui.dp
import app.ui.SpaceItemDecoration
import app.core.PageEvent
import app.core.PageViewModel

class PhotoPreviewFragment : BaseSupportFragment<BaseViewModel>() {
    //预览列表

    private lateinit var adapter: PlaylistAdapter
    private lateinit var imageAdapter: PhotoPreviewAdapter
    /**
     * Seeded from the arguments, then set by updateCurrentMediaItem to the playlist's selected
     * position.
     */
    private var selectedIndex = 0
    /**
     * Sent on every outgoing event, and checked together with isRemote before an incoming
     * PageCancel is applied.
     */
    private var pageId = -1
    private var isRemote = false
    /**
     * When true, delete and share events go to overlayState instead of pageState.
     */
    private var isHome = false
    /**
     * The fragment's own copy of the argument list, handed to both adapters.
     */
    private val mediaList = mutableListOf<MediaItem>()

    /**
     * Taken from the Application's provider rather than this fragment's, so events posted here are
     * visible to other screens using that provider; throws if the Application is not a BaseApp.
     */
    private val appViewModel: PageViewModel by lazy {
        val app = requireActivity().application
        if (app is BaseApp) {
            app.getAppViewModelProvider().get(PageViewModel::class.java)
        } else {
            throw NullPointerException("你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法")
        }
    }

    override fun getLayoutId(): Int {

        return R.layout.fragment_photo_preview
    }

    override fun initData(savedInstanceState: Bundle?) {
        selectedIndex = arguments?.getInt("selectedIndex") ?: 0
        // The -1 fallback applies only when arguments is null; Bundle.getInt returns 0 for a
        // missing key, so a bundle without "pageId" gives 0.
        pageId = arguments?.getInt("pageId") ?: -1
        isRemote = arguments?.getBoolean("isRemote", false) ?: false
        isHome = arguments?.getBoolean("isHome", false) ?: false
        val mediaList = arguments?.getParcelableArrayList<MediaItem>("mediaList") ?: ArrayList()
        this.mediaList.addAll(mediaList)
        // With selectedIndex 2 the title shows the third item's file name.
        requireView().findViewById<TextView>(R.id.viewTitle).text =
            this.mediaList[selectedIndex].mediaItemFileName
        // Download shows only for remote items and share only for local ones, so exactly one of
        // the two is visible.
        requireView().findViewById<PressImageView>(R.id.viewDownload).visibility =
            if (isRemote) View.VISIBLE else View.GONE
        requireView().findViewById<PressImageView>(R.id.viewShare).visibility =
            if (!isRemote) View.VISIBLE else View.GONE
        val viewPager2 = requireView().findViewById<ViewPager2>(R.id.viewPager2)
        imageAdapter = PhotoPreviewAdapter(viewPager2, this.mediaList)
        viewPager2.adapter = imageAdapter
        // false jumps straight to the page without a smooth-scroll animation.
        viewPager2.setCurrentItem(selectedIndex, false)
        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Compared against the playlist's current size, which shrinks as items are
                // removed.
                if (position < adapter.getItems().size) { // 确保position的合法性
                    selectedIndex = position
                    // Skips re-selecting when the playlist already holds this position, for
                    // example after a playlist click has moved the pager.
                    if (selectedIndex != adapter.getSelectedPosition()) {
                        // 更新适配器中的选中位置并处理相关逻辑
                        adapter.setSelectedPosition(selectedIndex)
                    }
                    // The title is taken from adapter.getSelectedPosition(), not from position, so it
                    // shows whatever the playlist considers selected.
                    updateCurrentMediaItem()
                }
            }
        })
        //播放列表
        if (this.mediaList.isNotEmpty()){
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.viewPlayListRecyclerView)
             // The callback ignores its position argument and moves the pager to the playlist's
             // selected position instead.
             adapter = PlaylistAdapter(this.mediaList, recyclerView) { position ->
                //    这里可以处理点击项的逻辑
                viewPager2.setCurrentItem(adapter.getSelectedPosition(), false)

            }
            recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            recyclerView.adapter = adapter

            // 添加间距装饰器
            val horizontalMargin = dp(1) // 转换dp为px
            val verticalMargin = dp(1)   // 转换dp为px
            recyclerView.addItemDecoration(
                SpaceItemDecoration(right = horizontalMargin, bottom = verticalMargin)
            )

            // Posted so it runs on a later main-thread pass, after the layout manager, adapter and
            // decoration above are in place.
            recyclerView.post {
                adapter.setSelectedPosition(selectedIndex, false)
            }
        }
    }


    override fun onPreInit() {
        // Back is not throttled; download, delete and share go through throttleClickDefault.
        requireView().findViewById<ImageView>(R.id.viewBack).setOnClickListener {
            onBackPressed()
        }
        requireView().findViewById<PressImageView>(R.id.viewDownload)
            .setOnClickListener { view: View ->
                view.throttleClickDefault {
                    downloadCurrent()
                }
            }
        requireView().findViewById<PressImageView>(R.id.viewDelete)
            .setOnClickListener { view: View ->
                view.throttleClickDefault {
                    deleteCurrent()
                }
            }
        requireView().findViewById<PressImageView>(R.id.viewShare)
            .setOnClickListener { view: View ->
                println(" viewShare onClick")
                view.throttleClickDefault {
                    shareCurrent()
                }
            }

    }

    override fun initView() {
        // The observer is bound to this fragment's lifetime through observeLiveDataUntilDestroy.
        appViewModel.pageState.observeLiveDataUntilDestroy(this) { resultState: PageEvent ->
            if (resultState is PageEvent.PageCancel) {
                println(
                    "=======DeleteResultEvent" +
                            "  pageId=" + pageId + "  success=${resultState.path}"
                            + " isRemote =" + isRemote + "  isHome=${resultState.isHome}"
                )
                // Events for another list or source are ignored, so an event with pageId 3 and
                // isRemote true does not affect a preview with pageId 3 and isRemote false.
                if (resultState.pageId == pageId && resultState.isRemote == isRemote) {
                    // Removing from both adapters keeps the pager and playlist the same length.
                    adapter.removeItemByPath(resultState.path)
                    imageAdapter.removeItemByPath(resultState.path)
                    println("asjhfdvajhdgasy" + "  " + adapter.itemCount)
                    // When the last item is gone the screen closes; otherwise the title is
                    // refreshed from whatever the playlist now has selected.
                    if (adapter.itemCount == 0) {
                        onBackPressed()
                    } else {
                        updateCurrentMediaItem()
                    }

                }

            } else if (resultState is PageEvent.PageUrl) {
                println(
                    "=======DownloadResultEvent" +
                            "  pageId=" + pageId + "  success=${resultState.path}"
                            + " isRemote =" + isRemote
                )
                if (resultState.pageId == pageId && resultState.isRemote == isRemote) {
                }
            }
        }
    }

    private fun deleteCurrent() {
        // The item is not removed here; both lists shrink only when a matching PageCancel is
        // observed in initView.
        val photoItem: MediaItem = adapter.getItem(adapter.getSelectedPosition())
        println("deleteAction" + "  isHome=" + isHome)
        if (isHome) {
            // postValue may be called from any thread and delivers on the main thread later; if
            // several values are posted before delivery, only the last reaches observers.
            appViewModel.overlayState.postValue(
                PageEvent.PagePath(pageId, photoItem.mediaItemPath).apply {
                    isRemote = this@PhotoPreviewFragment.isRemote
                    isHome = this@PhotoPreviewFragment.isHome
                }
            )
        } else {
            appViewModel.pageState.postValue(
                PageEvent.PagePath(pageId, photoItem.mediaItemPath).apply {
                    isRemote = this@PhotoPreviewFragment.isRemote
                    isHome = this@PhotoPreviewFragment.isHome
                }
            )
        }
    }

    private fun downloadCurrent() {
        // Unlike delete and share, download always posts to pageState, whatever isHome is.
        val photoItem: MediaItem = adapter.getItem(adapter.getSelectedPosition())
        appViewModel.pageState.postValue(
            PageEvent.PageLink(pageId, photoItem.mediaItemPath).apply {
                isRemote = this@PhotoPreviewFragment.isRemote
                isHome = this@PhotoPreviewFragment.isHome
            }
        )
    }

    private fun shareCurrent() {
        // Routing follows deleteCurrent: overlayState when isHome, pageState otherwise, with a
        // PageRoute event.
        val photoItem: MediaItem = adapter.getItem(adapter.getSelectedPosition())
        if (isHome) {
            appViewModel.overlayState.postValue(
                PageEvent.PageRoute(pageId, photoItem.mediaItemPath).apply {
                    isRemote = this@PhotoPreviewFragment.isRemote
                    isHome = this@PhotoPreviewFragment.isHome
                }
            )
        } else {
            appViewModel.pageState.postValue(
                PageEvent.PageRoute(pageId, photoItem.mediaItemPath).apply {
                    isRemote = this@PhotoPreviewFragment.isRemote
                    isHome = this@PhotoPreviewFragment.isHome
                }
            )
        }
    }

    private fun updateCurrentMediaItem() {
        // The playlist's selection is the source of truth, and selectedIndex is copied from it
        // here.
        val photoItem: MediaItem = adapter.getItem(adapter.getSelectedPosition())
        selectedIndex = adapter.getSelectedPosition()
        requireView().findViewById<TextView>(R.id.viewTitle).text = photoItem.mediaItemFileName
        println("===========updateCurrentMediaItem" +
                "  selectedIndex=" + selectedIndex)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Keys written here must match those read in initData exactly, or the values fall back to
         * their defaults.
         */
        fun newInstance(
            mediaList: ArrayList<MediaItem>,
            selectedIndex: Int,
            pageId: Int,
            isRemote: Boolean,
            isHome: Boolean
        ): PhotoPreviewFragment {
            val bundle = Bundle()
            bundle.putParcelableArrayList("mediaList", mediaList)
            bundle.putInt("selectedIndex", selectedIndex)
            bundle.putInt("pageId", pageId)
            bundle.putBoolean("isRemote", isRemote)
            bundle.putBoolean("isHome", isHome)
            val fragment = PhotoPreviewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
