/*
 * Hosts a camera album screen in which a ViewPager2 holds four album pages, one for each file
 * type, and a radio group, a lens switch and edit controls drive which page shows and what it
 * does. Commands reach the pages only as PageEvent values posted to the shared pageState LiveData,
 * each tagged with the current page's title resource id as pageId. Page events coming back on the
 * same LiveData end edit mode. The titles list must hold its four entries before onEnterAlbum
 * builds the pages or before any handler indexes it by pager position.
 */
package player2

import app.media.adapter.FragmentListAdapter
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.drameria.common.base.BaseApp
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.ex.showFragmentSnackbar
import com.drameria.widget.PressImageView
import com.renvofen.acase.core.observeLiveDataUntilDestroy
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.ui.activity.ContentActivity
import com.renvofen.shhcdvcam.viewmodel.CameraAlbumViewModel
import app.core.PageEvent
import app.core.PageViewModel
import app.utils.getService

/**
 * Receives the album callbacks from CameraAlbumViewModel after initData registers this fragment
 * through initEvent.
 */
class CameraAlbumFragment : BaseSupportFragment<CameraAlbumViewModel>(),
    CameraAlbumViewModel.Event {
    private var editMode = false
    /**
     * Chooses the camera: it is sent inside PageFacing and picks the camera id list for the time
     * ruler screen.
     */
    private var rearCamera = false
    /**
     * Set once in initData from the view model; when false, taps on the lens switch do nothing.
     */
    private var lensSwitchVisible = false
    /**
     * Comes from the application-wide provider, so other users of that provider get the same
     * instance and its pageState; it throws if the application is not a BaseApp.
     */
    private val appViewModel: PageViewModel by lazy {
        (requireActivity().application as? BaseApp
            ?: throw NullPointerException("你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法"))
            .getAppViewModelProvider()[PageViewModel::class.java]
    }

    private lateinit var pagerAdapter: FragmentListAdapter
    private val pages = mutableListOf<Fragment>()
    /**
     * String resource ids in the order normal, event, parking, photo; an index here equals both
     * the pager position and the radio index.
     */
    private val titles = mutableListOf<Int>()
    /**
     * Stays -1 until switchToPage first runs, and until then swipes only sync the radios. For
     * example, after a lens tap on page 0 sets it to 0, swiping to page 1 posts
     * PageFacing(rearCamera, text_event_video).
     */
    private var currentPage = -1

    /**
     * A back press while in edit mode only leaves edit mode. Otherwise it pauses image loading and
     * hands off to the view model. It always returns true, so the host never handles back itself.
     */
    override fun onBackPressedSupport(): Boolean {
        if (requireView().findViewById<PressImageView>(R.id.viewEdit).isSelected) {
            requireView().findViewById<PressImageView>(R.id.viewEdit).isSelected = false
            requireView().findViewById<PressImageView>(R.id.viewSelectAll).isSelected = false
            setEditMode(false)
            return true
        }
        Glide.with(this).pauseRequests()
        viewModel.onBack()
        return true
    }


    override fun initView() {
        // Both PageOpened and PageUrl end edit mode, so the screen leaves selection once a page
        // reports one of them.
        observeLiveDataUntilDestroy(
            appViewModel.pageState,
            this
        ) { event ->
            when (event) {
                is PageEvent.PageOpened -> {
                    println(" EditResultEvent  ====== ")
                    setEditMode(false)
                }

                is PageEvent.PageUrl -> {
                    println(" DownloadResultEvent  ====== ")
                    setEditMode(false)
                }
            }
        }
    }

    private fun switchToPage(page: Int) {
        // Positions outside 0..3 return early and leave currentPage unchanged.
        val type = titles.getOrNull(page) ?: return
        currentPage = page
        // postValue delivers on the main thread later, and the event is flagged isRemote.
        appViewModel.pageState.postValue(
            PageEvent.PageFacing(
                rearCamera,
                type
            ).apply { isRemote = true }
        )
    }

    /**
     * Tells the current page about the new mode first, then adjusts the screen: select-all and the
     * bottom bar show, and the thumb hides while keeping its layout space. Swiping, the lens
     * switch and the radios are disabled, so the page cannot change during selection.
     */
    private fun setEditMode(editing: Boolean) {
        appViewModel.pageState.postValue(
            PageEvent.PageToggle(
                pageId = titles[requireView().findViewById<ViewPager2>(R.id.viewPagerView).currentItem],
                editing
            )
        )
        requireView().findViewById<PressImageView>(R.id.viewSelectAll).isVisible = editing
        requireView().findViewById<PressImageView>(R.id.viewThumb).isInvisible =
            editing
        requireView().findViewById<Group>(R.id.bottomBarGroup).isVisible = editing
        requireView().findViewById<PressImageView>(R.id.viewEdit).isSelected = editing
        requireView().findViewById<ViewPager2>(R.id.viewPagerView).isUserInputEnabled = !editing
        requireView().findViewById<ImageView>(R.id.viewLensSwitch).isEnabled = !editing
        requireView().findViewById<RadioButton>(R.id.rbNormal).isEnabled = !editing
        requireView().findViewById<RadioButton>(R.id.rbEvent).isEnabled = !editing
        requireView().findViewById<RadioButton>(R.id.rbParking).isEnabled = !editing
        requireView().findViewById<RadioButton>(R.id.rbPhoto).isEnabled = !editing
        // resetCurrentPage has an empty body, so entering edit mode does nothing more here.
        if (editing) {
            resetCurrentPage(0)
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_camera_album

    override fun onAlbumEntryFailed() {
        showFragmentSnackbar(R.string.yizhi_album_entry_failed)
    }

    /**
     * Builds the pages in titles order, so titles must already hold four ids. With
     * offscreenPageLimit 4, every page is kept alive.
     */
    override fun onEnterAlbum() {
        pages.add(AlbumPageFragment.factory.createInstance(titles[0]))
        pages.add(AlbumPageFragment.factory.createInstance(titles[1]))
        pages.add(AlbumPageFragment.factory.createInstance(titles[2]))
        pages.add(AlbumPageFragment.factory.createInstance(titles[3]))
        pagerAdapter = FragmentListAdapter(this, pages)
        requireView().findViewById<ViewPager2>(R.id.viewPagerView).adapter = pagerAdapter
        requireView().findViewById<ViewPager2>(R.id.viewPagerView).offscreenPageLimit = 4
    }

    override fun onExitAlbum() {
        requireActivity().finish()
    }

    /**
     * Each time the fragment becomes visible again, it asks the view model to enter playback.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        println("============ onHiddenChanged=$hidden")
        if (!hidden) {
            viewModel.enterPlayback()
        }
    }

    /**
     * Maps a pager position to its radio; any other value leaves the radios unchanged.
     */
    private fun checkFileTypeRadio(fileType: Int) {
        when (fileType) {
            0 -> requireView().findViewById<RadioButton>(R.id.rbNormal).isChecked = true
            1 -> requireView().findViewById<RadioButton>(R.id.rbEvent).isChecked = true
            2 -> requireView().findViewById<RadioButton>(R.id.rbParking).isChecked = true
            3 -> requireView().findViewById<RadioButton>(R.id.rbPhoto).isChecked = true
        }
    }

    override fun onPreInit() {
        requireView().findViewById<ImageView>(R.id.viewBack).setOnClickListener {
            onBackPressedSupport()
        }
        requireView().findViewById<ImageView>(R.id.viewLensSwitch).setOnClickListener {
            // The lens switch is ignored while it is hidden or while edit mode is on.
            if (!lensSwitchVisible) {
                return@setOnClickListener
            }
            if (requireView().findViewById<PressImageView>(R.id.viewEdit).isSelected) {
                return@setOnClickListener
            }
            // Flips the camera, shows it in the switch's selected state and tells the current
            // page.
            rearCamera = !rearCamera
            requireView().findViewById<ImageView>(R.id.viewLensSwitch).isSelected = rearCamera
            switchToPage(requireView().findViewById<ViewPager2>(R.id.viewPagerView).currentItem)
        }
        requireView().findViewById<ViewPager2>(R.id.viewPagerView).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            // The radio listener below sets the pager, and this callback sets the radio. The
            // currentItem equality check in the radio listener stops the two from looping.
            override fun onPageSelected(position: Int) {
                checkFileTypeRadio(position)
                if (currentPage >= 0 && currentPage != position) {
                    switchToPage(position)
                }
            }
        })
        requireView().findViewById<RadioGroup>(R.id.viewFileType).setOnCheckedChangeListener { group, checkedId ->
            val index = when (checkedId) {
                R.id.rbNormal -> 0
                R.id.rbEvent -> 1
                R.id.rbParking -> 2
                R.id.rbPhoto -> 3
                else -> {
                    return@setOnCheckedChangeListener
                }
            }
            val vp2 = requireView().findViewById<ViewPager2>(R.id.viewPagerView)
            if (vp2.currentItem == index) {
                return@setOnCheckedChangeListener
            }
            vp2.currentItem = index
        }
        requireView().findViewById<PressImageView>(R.id.viewEdit).setOnClickListener {
            // The first tap enters edit mode. A tap while already editing instead posts PageLoaded
            // to the current page; leaving edit mode happens through back or the page events
            // observed in initView.
            if (!requireView().findViewById<PressImageView>(R.id.viewEdit).isSelected) {
                editMode = !requireView().findViewById<PressImageView>(R.id.viewEdit).isSelected
                requireView().findViewById<PressImageView>(R.id.viewSelectAll).isSelected = false
                setEditMode(!requireView().findViewById<PressImageView>(R.id.viewEdit).isSelected)
                return@setOnClickListener
            }
            appViewModel.pageState.postValue(
                PageEvent.PageLoaded(
                    pageId = titles[requireView().findViewById<ViewPager2>(R.id.viewPagerView).currentItem],
                ).apply { isRemote = true }
            )
        }
        requireView().findViewById<PressImageView>(R.id.viewSelectAll).setOnClickListener {
            // Toggles select-all and sends the new state to the current page as PageFlag.
            requireView().findViewById<PressImageView>(R.id.viewSelectAll).isSelected =
                !requireView().findViewById<PressImageView>(R.id.viewSelectAll).isSelected
            appViewModel.pageState.postValue(
                PageEvent.PageFlag(
                    pageId = titles[requireView().findViewById<ViewPager2>(R.id.viewPagerView).currentItem],
                    requireView().findViewById<PressImageView>(R.id.viewSelectAll).isSelected
                )
            )
        }
        // Delete and download each post a single event with the current page's id; what they act
        // on is left to that page.
        requireView().findViewById<PressImageView>(R.id.viewDelete).setOnClickListener {
            appViewModel.pageState.postValue(
                PageEvent.PagePath(
                    pageId = titles[requireView().findViewById<ViewPager2>(R.id.viewPagerView).currentItem],
                )
            )
        }
        requireView().findViewById<PressImageView>(R.id.viewDownload).setOnClickListener {
            appViewModel.pageState.postValue(
                PageEvent.PageLink(
                    pageId = titles[requireView().findViewById<ViewPager2>(R.id.viewPagerView).currentItem],
                )
            )
        }
        requireView().findViewById<PressImageView>(R.id.viewThumb).setOnClickListener {
            // Toggles the thumb's selected state and notifies the current page with PageSelected.
            requireView().findViewById<PressImageView>(R.id.viewThumb).isSelected =
                !requireView().findViewById<PressImageView>(R.id.viewThumb).isSelected
            appViewModel.pageState.postValue(
                PageEvent.PageSelected(
                    pageId = titles[requireView().findViewById<ViewPager2>(R.id.viewPagerView).currentItem],
                )
            )
        }
        requireView().findViewById<Button>(R.id.btnTestTimeRuler).setOnClickListener {
            // With both front and rear cameras, both ids are passed; otherwise only the one
            // matching rearCamera, for example "reardir" when rearCamera is true.
            val extraCameraIds = if (viewModel.hasFrontRear()) {
                arrayListOf("dir", "reardir")
            } else {
                arrayListOf(if (!rearCamera) "dir" else "reardir")
            }
            startActivity(
                Intent(requireContext(), ContentActivity::class.java).also { it ->
                    it.putExtra("startType", 13)
                    it.putStringArrayListExtra("extra_camera_id_list", extraCameraIds)
                }
            )
        }
    }

    // Intentionally does nothing.
    private fun resetCurrentPage(page: Int) {
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Adding the titles in this order fixes the mapping of pager positions and radio buttons
        // to file types.
        titles.add(com.drameria.acase.R.string.text_normal_video)
        titles.add(com.drameria.acase.R.string.text_event_video)
        titles.add(com.drameria.acase.R.string.text_parking_video)
        titles.add(com.drameria.acase.R.string.text_photo)
        viewModel.initEvent(this)
        // Starts on the rear camera unless the lens settings point to the front one.
        rearCamera = viewModel.getService().lensMode != 2 && viewModel.getService().lensMode != 3
                && viewModel.getService().lensMode != 1
                && viewModel.getService().lensId != "front" && viewModel.getService().lensId != "0"
        // The lens switch and its label share one visibility, and the switch's selected state
        // starts from rearCamera.
        lensSwitchVisible = viewModel.shouldShowAlbumLensSwitch()
        requireView().findViewById<ImageView>(R.id.viewLensSwitch).isVisible = lensSwitchVisible
        requireView().findViewById<TextView>(R.id.textLensSwitch).isVisible = lensSwitchVisible
        requireView().findViewById<ImageView>(R.id.viewLensSwitch).isSelected = rearCamera
        // The time ruler test button is always hidden, so its click handler is unreachable through
        // the UI.
        requireView().findViewById<Button>(R.id.btnTestTimeRuler).isGone = true
    }

    companion object {
        /**
         * Returns a fresh fragment with an empty arguments bundle.
         */
        fun newInstance() = CameraAlbumFragment().apply {
            arguments = Bundle().apply {

            }
        }
    }
}
