/*
 * Shows a local album as two swipeable pages (normal videos, photos) with a radio-button switch
 * and an edit toolbar. Pages are keyed by string resource ids kept in pageTypes, and every toolbar
 * action posts a PageEvent tagged with the key of the page on screen to a PageViewModel held by
 * the application. The page fragments are built from the same keys. initData must fill pageTypes
 * before any click handler or updateEditMode runs, since they all index it with
 * viewPagerView.currentItem.
 */
package player2

import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.core.PageEvent
import app.core.PageViewModel
import app.media.adapter.FragmentListAdapter
import com.drameria.acase.R
import com.drameria.common.base.BaseApp
import com.drameria.common.base.BaseSupportFragment
import com.renvofen.acase.core.observeLiveDataUntilDestroy
import com.renvofen.shhcdvcam.viewmodel.LocalAlbumViewModel
import kotlinx.android.synthetic.main.fragment_local_album.*

class LocalAlbumFragment :
    BaseSupportFragment<LocalAlbumViewModel>() {

    // Resolved on first use from the application's view-model provider, so the PageViewModel comes
    // from the application rather than from this fragment. Throws if the Application is not a
    // BaseApp.
    val appViewModel by lazy {
        with(requireActivity().application as? BaseApp) {
            this ?: throw NullPointerException("你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法")
        }.getAppViewModelProvider()[PageViewModel::class.java]
    }

    // Kept in step with pageTypes: index 0 is the normal-video page and index 1 is the photo page.
    private val fragments = mutableListOf<Fragment>()
    private val pageTypes = mutableListOf<Int>()

    private lateinit var pagerAdapter: FragmentListAdapter

    private var editMode = false
    // Read from arguments in initData; false until then.
    private var isHome = false

    companion object {
        /**
         * isHome defaults to true here, but initData falls back to false when the argument is
         * missing.
         */
        fun newInstance(isHome: Boolean = true): LocalAlbumFragment {
            return LocalAlbumFragment().apply {
                arguments = Bundle().apply { putBoolean("isHome", isHome) }
            }
        }
    }

    // Any PageOpened on the shared state drops edit mode. The PageToggle that updateEditMode posts
    // falls into the else branch, so it does not loop back here.
    private fun onEventChanged(event: PageEvent) {
        when (event) {
            is PageEvent.PageOpened -> {
                updateEditMode(false)
            }
            else -> {}
        }
    }

    // Radio selection drives the pager. The page callback in onPreInit drives the radios back, so
    // both stay in sync.
    private fun onFileTypeChanged(group: RadioGroup, checkedId: Int) {
        when (checkedId) {
            com.renvofen.shhcdvcam.R.id.rbNormal -> {
                viewPagerView.setCurrentItem(0)
            }
            com.renvofen.shhcdvcam.R.id.rbPhoto -> {
                viewPagerView.setCurrentItem(1)
            }
        }
    }

    // While editing, back only leaves edit mode and restores the label. Otherwise it goes back a
    // screen.
    private fun onBackClick(v: View) {
        if (viewEdit.isSelected) {
            viewEdit.isSelected = false
            viewSelectAll.isSelected = false
            updateEditMode(false)
            textEdit.setText(R.string.text_edit)
        } else {
            onBackPressed()
        }
    }

    private fun onThumbClick(v: View) {
        //缩略图
        viewThumb.isSelected = !viewThumb.isSelected
        // Every posted event carries the current page's key with isRemote false.
        appViewModel.pageState.postValue(
            PageEvent.PageSelected(
                pageTypes[viewPagerView.currentItem],
            ).apply { isRemote = false }
        )
        textThumb.setText(if (viewThumb.isSelected) {
            R.string.text_thumb_list
        } else {
            R.string.text_thumb
        })
    }

    private fun onEditClick(v: View) {
        // A tap while already editing posts PageLoaded for the current page and stays in edit
        // mode. A tap while not editing enters edit mode (editMode becomes true).
        if (viewEdit.isSelected) {
            appViewModel.pageState.postValue(
                PageEvent.PageLoaded(
                    pageTypes[viewPagerView.currentItem]
                ).apply { isRemote = false }
            )
        } else {
            editMode = !viewEdit.isSelected
            viewSelectAll.isSelected = false
            updateEditMode(!viewEdit.isSelected)
        }
    }

    private fun onSelectAllClick(v: View) {
        viewSelectAll.let {
            // The flag is toggled first, so the event carries the new state, e.g. unselected →
            // PageFlag(page, true).
            it.isSelected = !it.isSelected
            appViewModel.pageState.postValue(
                PageEvent.PageFlag(
                    pageTypes[viewPagerView.currentItem],
                    it.isSelected
                ).apply { isRemote = false }
            )
        }
    }

    private fun onDeleteClick(v: View) {
        appViewModel.pageState.postValue(
            PageEvent.PagePath(
                pageTypes[viewPagerView.currentItem]
            ).apply { isRemote = false }
        )
    }

    private fun onShareClick(v: View) {
        appViewModel.pageState.postValue(
            PageEvent.PageRoute(
                pageTypes[viewPagerView.currentItem]
            ).apply { isRemote = false }
        )
    }

    // Tells the current page to enter or leave edit mode, then swaps the toolbar between edit
    // controls and thumbnail controls.
    private fun updateEditMode(value: Boolean) {
        appViewModel.pageState.postValue(PageEvent.PageToggle(pageTypes[viewPagerView.currentItem], value).apply {
            isRemote = false
            isHome = this@LocalAlbumFragment.isHome
        })
        viewSelectAll.isVisible = value
        textSelectAll.isVisible = value
        viewThumb.isVisible = !value
        textThumb.isVisible = !value
        bottomBarGroup.isVisible = value
        // Back stays hidden only outside edit mode on the home screen. For isHome=true and
        // value=true it is shown, so the user can leave edit mode through onBackClick.
        viewBack.isVisible = !(!value && isHome)
        viewEdit.isSelected = value
        textEdit.setText(if (value) {
            R.string.text_counter_election
        } else R.string.text_edit)
        // Swiping and the radios are locked while editing, so currentItem, and therefore the page
        // key in every posted event, cannot change mid-edit.
        viewPagerView.isUserInputEnabled = !value
        rbNormal.isEnabled = !value
        rbPhoto.isEnabled = !value
        if (value) onPageSelected(0)
    }

    override fun initView() {
        appViewModel.pageState.observeLiveDataUntilDestroy(this, ::onEventChanged)
    }

    override
    fun onPreInit() {
        viewPagerView.registerOnPageChangeCallback(object :ViewPager2.OnPageChangeCallback(){
            override fun onPageSelected(position: Int) {
                when(position){
                    0 -> {
                        rbNormal.isChecked = true
                    }
                    1 -> {
                        rbPhoto.isChecked = true
                    }
                }
            }
        })
        viewFileType.setOnCheckedChangeListener(::onFileTypeChanged)
        viewBack.setOnClickListener(::onBackClick)
        viewEdit.setOnClickListener(::onEditClick)
        viewSelectAll.setOnClickListener(::onSelectAllClick)
        viewDelete.setOnClickListener(::onDeleteClick)
        viewShare.setOnClickListener(::onShareClick)
        viewThumb.setOnClickListener(::onThumbClick)
    }

    override fun initData(savedInstanceState: Bundle?) {
        isHome = arguments?.getBoolean("isHome") ?: false

        viewBack.isVisible = !isHome
        textBack.isVisible = !isHome

        // Page keys are string resource ids, presumably also the tab labels.
        pageTypes.add(R.string.text_normal_video)
        pageTypes.add(R.string.text_photo)

        fragments.add(LocalAlbumPageFragment.newInstance(pageTypes[0], isHome))
        fragments.add(LocalAlbumPageFragment.newInstance(pageTypes[1], isHome))

        pagerAdapter = FragmentListAdapter(this, fragments)
        viewPagerView.adapter = pagerAdapter
        // With two pages, a limit of 2 keeps both page fragments created while either one is
        // shown.
        viewPagerView.offscreenPageLimit = 2
    }

    override fun getLayoutId(): Int {
        return com.renvofen.shhcdvcam.R.layout.fragment_local_album
    }

    fun onPageSelected(position: Int) {
    }

    fun resetState() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
