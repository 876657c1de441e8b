/*
 * Plays a recorded video, chosen either from a list of media items or from a single path, with a
 * horizontal playlist under the player. For remote files it also shows a strip of day labels and a
 * time ruler for jumping between recordings by time of day. initData reads the arguments, starts
 * playback and builds the PlaylistAdapter. The view model then calls onLoadGroupFile with date
 * groups, which fill groups and the currentGroupIndex/currentItemIndex pair that the ruler and
 * day-label methods read. Delete and download are posted as PageEvents to an application-level
 * PageViewModel, and results come back through pageState into onDataEvent.
 */
package player2

import android.app.Fragment
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import app.media.adapter.PlaylistAdapter

import app.core.PageEvent
import app.core.PageViewModel

import app.dvr.DvrLog

import app.map.MapPathLayer

import com.solnevo.camera.gpsparser.GpsInfo
import com.drameria.acase.bean.MediaItem
import com.drameria.common.MediaStorage
import com.drameria.common.base.BaseApp
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.base.FullscreenChangeActivity
import com.drameria.common.ex.showFragmentSnackbarDefault
import com.drameria.common.ex.throttleClickDefault
import com.drameria.common.net.wifi.WifiStatusObserver
import com.drameria.widget.rule.TimeRuleView
import com.renvofen.acase.core.observeLiveDataUntilDestroy
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import com.renvofen.shhcdvcam.bean.MediaFileGroupWrapper
import com.renvofen.shhcdvcam.bean.MediaFileWrapper
import com.renvofen.shhcdvcam.viewmodel.VideoPlayerViewModel

import dialogui.DialogFactory

import kotlinx.android.synthetic.main.fragment_video_player2.*

import m.rxt.player.NicePlayerView

import app.ui.dp
import app.ui.SpaceItemDecoration

import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MINUTE
import java.util.Calendar.MONTH
import java.util.Calendar.SECOND
import java.util.Calendar.YEAR
import java.util.Date

import map.track.TrackMapView

class VideoPlayerFragment : BaseSupportFragment<VideoPlayerViewModel>(), VideoPlayerViewModel.Event {

    /**
     * Index into groups and into that group's itemList. refreshTimeAndDays indexes with them
     * directly, so they must point at an existing group and item before it runs.
     */
    private var currentGroupIndex = 0
    private var currentItemIndex = 0
    private lateinit var adapter: PlaylistAdapter
    /**
     *选中的文件
     */
    private var selectedIndex: Int = 0
    /**
     *是否在线文件
     */
    private var remote = false
    /**
     *是否首页启动
     */
    private var home = false

    /**
     * Non-null only while map mode is on. onDestroy uses it to decide whether the network binding
     * cleared by the mode switch needs rebinding.
     */
    private var mapPresenter: MapPathLayer? = null
    private var fullScreenView: ImageView? = null

    var playerWidth: Int = 0
    var playerHeight: Int = 0

    /**
     *路径
     */
    private var path: String = ""
/**
 *文件列表
 */
    val mediaList: MutableList<MediaItem> = mutableListOf()
/**
 *当前页面id
 */
    private var pageId: Int = -1
    /**
     *多日期滚动时间标尺
     */
    var timeRulerVisibility: Boolean = true

    /**
     * 获取全局application的自带的viewModel
     */
    private val appViewModel: PageViewModel by lazy {
        // Resolved on first use from the application's provider. If the application is not a
        // BaseApp, this throws a NullPointerException instead of returning a model.
        val app = requireActivity().application as? BaseApp
            ?: throw NullPointerException("\u4f60\u7684Application\u6ca1\u6709\u7ee7\u627f\u6846\u67b6\u81ea\u5e26\u7684BaseApp\u7c7b\uff0c\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528getAppViewModel\u8be5\u65b9\u6cd5")
        app.getAppViewModelProvider().get(PageViewModel::class.java)
    }

    /**
     * Does nothing when the adapter's selection equals selectedIndex, unless forced. Otherwise it
     * records the new selection, tears down the old player before setting the new source, and
     * appends the uuid query even when currentSetting is empty. For example, URL a.mp4 with
     * setting abc becomes a.mp4?&uuid=abc.
     */
    private fun playCurrentItemForced(isForced: Boolean = false) {
        // Time-ruler callbacks call this unforced, so picking a range inside the clip already
        // selected does not restart it. The playlist click passes true, so reselecting the same
        // item replays it.
        if (selectedIndex == adapter.getSelectedPosition() && !isForced) return
        selectedIndex = adapter.getSelectedPosition()
        val mediaItem = adapter.getItem(adapter.getSelectedPosition())
        viewTitle.text = mediaItem.mediaItemFileName
        // Hidden until the view model reports GPS data again through gpsEvent.onGpsEnable.
        viewModeSwitch.visibility = View.INVISIBLE
        viewPlayer.stopPlayback()
        viewPlayer.releasePlayerAndViews()
        viewModel.enterPlaying()
        val videoUrl = mediaItem.mediaItemUrl + "?&uuid=${AppContext.currentSetting}"
        println("iasghduiagdayudgh  $videoUrl")
        viewPlayer.setDataSource(videoUrl)
    }

    /**
     * While an activity that supports fullscreen is in fullscreen orientation, back leaves
     * fullscreen instead of closing the screen.
     */
    override fun onBackPressed() {
        val activity = requireActivity()
        if (activity is FullscreenChangeActivity<*> && activity.isFullscreenOrientation)
            activity.setFullscreen(!activity.isFullscreenOrientation)
        else
            super.onBackPressed()
    }

    /**
     * Each item's date is taken as the end of its clip; the start is that second-of-day minus
     * duration, so duration is treated as seconds. Example: a clip ending 10:05:30 is 36330, and
     * with duration 60 the part is 36270..36330. A clip that began before midnight gets a negative
     * start.
     */
    private fun updateTimeRulerParts() {
        val timePartList = mutableListOf<TimeRuleView.TimePart>()
        val calendar = Calendar.getInstance()
        groups[currentGroupIndex].itemList.forEach {
            val timePart = TimeRuleView.TimePart()
            calendar.time = Date(it.date)
            val secondOfDay = ((calendar.get(HOUR_OF_DAY) * 60 * 60) + (calendar.get(MINUTE) * 60) + calendar.get(SECOND))
            timePart.start = secondOfDay - it.duration
            timePart.end = secondOfDay
            timePartList.add(timePart)
        }
        DvrLog.logDebug("timePartList=$timePartList")
        viewTimeRuler.setTimePartList(timePartList)
    }


    /**
     * Maps the selected playlist item back to its date group by building an unpadded "month/day"
     * string plus the year. For example, 7 March 2023 matches dateDay "3/7" and dateYear "2023".
     * first throws NoSuchElementException if no group or item matches.
     */
    private fun locateCurrentItem() {
        if (groups.isNotEmpty()) {
            val mediaItem = adapter.getItem(selectedIndex)
            calendar.time = Date(mediaItem.mediaItemCreateTime)
            val group = groups.first { it.dateDay == "${calendar.get(MONTH) + 1}/${calendar.get(DAY_OF_MONTH)}" && it.dateYear == calendar.get(YEAR).toString() }
            currentGroupIndex = groups.indexOf(group)
            val item = group.itemList.first { it.filePath == mediaItem.mediaItemPath }
            currentItemIndex = group.itemList.indexOf(item)
            refreshTimeAndDays()
            updateTimeRulerParts()
        }
    }

    /**
     * Moves the ruler cursor to the current item's second-of-day, then fills five day labels.
     * viewDay3 shows the current group, viewDay4 and viewDay5 the groups one and two indices
     * lower, viewDay2 and viewDay1 the groups one and two higher. Neighbours beyond the list
     * bounds are blanked.
     */
    private fun refreshTimeAndDays() {
        val calendar = Calendar.getInstance()
        calendar.time = Date(groups[currentGroupIndex].itemList[currentItemIndex].date)
        val h = calendar.get(HOUR_OF_DAY)
        val m = calendar.get(MINUTE)
        val secondOfDay = ((h * 60 * 60) + (m * 60) + calendar.get(SECOND))
        DvrLog.logDebug("onLoadGroupFile   h=$h m=$m  selectStr=$secondOfDay")
        viewTimeRuler.setCurrentTime(secondOfDay)
        calendar.time = Date()
        val year = calendar.get(YEAR)
        val month = calendar.get(MONTH)
        val day = calendar.get(DAY_OF_MONTH)
        // Each group's label is judged by its first item's date, so an empty itemList would throw
        // here.
        setDayLabel(viewDay3, groups[currentGroupIndex].itemList.first().date, groups[currentGroupIndex].dateDay, day, month, year)
        if (currentGroupIndex - 1 >= 0)
            setDayLabel(viewDay4, groups[currentGroupIndex - 1].itemList.first().date, groups[currentGroupIndex - 1].dateDay, day, month, year)
        else
            viewDay4.text = ""
        if (currentGroupIndex - 2 >= 0)
            setDayLabel(viewDay5, groups[currentGroupIndex - 2].itemList.first().date, groups[currentGroupIndex - 2].dateDay, day, month, year)
        else
            viewDay5.text = ""
        if (currentGroupIndex + 1 < groups.size)
            setDayLabel(viewDay2, groups[currentGroupIndex + 1].itemList.first().date, groups[currentGroupIndex + 1].dateDay, day, month, year)
        else
            viewDay2.text = ""
        if (currentGroupIndex + 2 < groups.size)
            setDayLabel(viewDay1, groups[currentGroupIndex + 2].itemList.first().date, groups[currentGroupIndex + 2].dateDay, day, month, year)
        else
            viewDay1.text = ""
    }

    /**
     * Shows the "today" string when point falls on the same year, month and day as the passed date
     * in the default time zone; otherwise shows dayStr. Both sides use Calendar's zero-based
     * month, so they compare consistently.
     */
    private fun setDayLabel(dayView: TextView, point: Long, dayStr: String, day: Int, month: Int, year: Int) {
        calendar.time = Date(point)
        val pointYear = calendar.get(YEAR)
        val pointDay = calendar.get(DAY_OF_MONTH)
        val pointMonth = calendar.get(MONTH)
        if (pointYear == year && pointMonth == month && pointDay == day)
            dayView.text = getString(com.drameria.acase.R.string.text_today)
        else
            dayView.text = dayStr
    }

    /**
     * Shared by locateCurrentItem and setDayLabel. Each call overwrites its time, so fields must
     * be read from it before the next call.
     */
    private val calendar: Calendar = Calendar.getInstance()
    /**
     * Replaced wholesale by onLoadGroupFile and empty until then; locateCurrentItem checks this
     * before indexing.
     */
    private val groups = mutableListOf<MediaFileGroupWrapper>()

    /**
     *删除文件
     */
    private fun requestDelete() {
        // Nothing is deleted here. A PagePath is posted to overlayState when opened from home,
        // otherwise to pageState, and only pageState is observed in onDataEvent. The guard covers
        // path-only mode, where no adapter is built.
        if (!::adapter.isInitialized) return
        viewPlayer.stopPlayback()
        val mediaItemPath = adapter.getItem(adapter.getSelectedPosition()).mediaItemPath
        if (home) appViewModel.overlayState.postValue(PageEvent.PagePath(pageId, mediaItemPath).apply {
            this.isRemote = this@VideoPlayerFragment.remote
            this.isHome = this@VideoPlayerFragment.home
        })
        else appViewModel.pageState.postValue(PageEvent.PagePath(pageId, mediaItemPath).apply {
            this.isRemote = this@VideoPlayerFragment.remote
            this.isHome = this@VideoPlayerFragment.home
        })
    }

    /**
     *下载文件
     */
    private fun requestDownload() {
        // Has no adapter check of its own; the download click handler checks before calling this.
        // The result comes back as a PageUrl in onDataEvent.
        viewPlayer.stopPlayback()
        val mediaItemPath = adapter.getItem(adapter.getSelectedPosition()).mediaItemPath
        appViewModel.pageState.postValue(PageEvent.PageLink(pageId, mediaItemPath).apply {
            this.isRemote = this@VideoPlayerFragment.remote
            this.isHome = this@VideoPlayerFragment.home
        })
    }

    /**
     *播放状态变化监听
     */
    private val playEventListener = object : NicePlayerView.PlayEventListener {
        // GPS parsing in the view model runs only while the player reports that it is playing.
        override fun onPlayingChanged(playing: Boolean) {
            if (playing)
                viewModel.startGpsInfoParse() //车机播放开始查询gps信息
            else
                viewModel.stopGpsInfoParse()//车机播放结束查询gps信息
        }

        override fun onLoadingChanged(loading: Boolean) {
            // The adapter check keeps path-only playback, which has no playlist, from touching an
            // uninitialised adapter.
            if (!loading && ::adapter.isInitialized) {
                // Each time loading finishes, the selected item's path is handed to loadVideo.
                val mediaItem = adapter.getItem(adapter.getSelectedPosition())
                viewModel.loadVideo(mediaItem.mediaItemPath)
            }
        }

        override fun onVideoSizeChanged(width: Int, height: Int) {
        }
    }

    /**
     * The flag is also read by onLoadGroupFile and applyOrientation, so a hidden ruler stays
     * hidden after later data loads and rotations.
     */
    override fun onChangeTimeRuler(show: Boolean) {
        timeRulerVisibility = show
        if (show) {
            viewTimeRuler.visibility = View.VISIBLE
            viewDayScroll.visibility = View.VISIBLE
        } else {
            viewTimeRuler.visibility = View.GONE
            viewDayScroll.visibility = View.GONE
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape is decided only from the new configuration; any other orientation gets the
        // portrait constraints.
        applyOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onDestroy() {
        // The map mode switch clears the network binding while the map shows, so it is restored
        // here if the map was still open. The player calls are null-safe because the synthetic
        // view may already be gone.
        if (mapPresenter != null) WifiStatusObserver.instance.rebindLastNetwork()
        viewPlayer?.stopPlayback()
        viewPlayer?.releasePlayerAndViews()
        super.onDestroy()
    }

    /**
     *多日期滑动界面数据回调
     */
    override fun onLoadGroupFile(fileGroup: List<MediaFileGroupWrapper>, groupIndex: Int, itemIndex: Int) {
        // Only remote files with the ruler enabled get date groups; otherwise both views are
        // hidden and groups keep their old content.
        if (remote && timeRulerVisibility) {
            viewDayScroll.visibility = View.VISIBLE
            viewTimeRuler.visibility = View.VISIBLE
            groups.clear()
            groups.addAll(fileGroup)
            currentGroupIndex = groupIndex
            currentItemIndex = itemIndex
            // A fresh listener is installed on every load. Its callbacks read the fields at call
            // time, not the values captured here.
            viewTimeRuler.setOnTimeChangedListener(object : TimeRuleView.OnTimeChangedListener {
                override fun onTimeRangeSelected(selected: Int) {
                    //选中一个时间段后得到具体播放视频时间点
                    val itemList = groups[currentGroupIndex].itemList
                    val list = mutableListOf<MediaFileWrapper>()
                    itemList.forEach {
                        val calendar = Calendar.getInstance()
                        calendar.time = Date(it.date)
                        val timepoint = ((calendar.get(HOUR_OF_DAY) * 60 * 60) + (calendar.get(MINUTE) * 60) + calendar.get(SECOND))
                        DvrLog.logDebug("selectStr=$timepoint  selected=$selected " )
                        // Keeps items whose span contains selected, start inclusive and end
                        // exclusive. For a clip ending at 36330 with duration 60, selected 36300
                        // is kept and selected 36330 is skipped.
                        if (timepoint - it.duration > selected || selected >= timepoint) return@forEach
                        list.add(it)
                    }
                    if (list.isNotEmpty()) {
                        //播放指定路径视频
                        adapter.selectByPath(list.first().filePath)
                        playCurrentItemForced()
                    }
                }

                override fun onNextGroup(time: Int) {
                    //当前视图显示下一组day视频
                    if (currentGroupIndex + 1 < groups.size) {
                        currentGroupIndex += 1
                        currentItemIndex = 0
                        refreshTimeAndDays()
                        adapter.selectByPath(groups[currentGroupIndex].itemList.first().filePath)
                        updateTimeRulerParts()
                        playCurrentItemForced()
                    }
                }

                override fun onPreviousGroup(time: Int) {
                    //当前视图显示上一组day视频
                    if (currentGroupIndex - 1 >= 0) {
                        currentGroupIndex -= 1
                        // Moving to an earlier group lands on its last item, and the adapter
                        // selection follows via last().
                        currentItemIndex = groups[currentGroupIndex].itemList.size - 1
                        refreshTimeAndDays()
                        adapter.selectByPath(groups[currentGroupIndex].itemList.last().filePath)
                        updateTimeRulerParts()
                        playCurrentItemForced()
                    }
                }

            })
            // Draws the ruler once for the group that was delivered; the listener above handles
            // later moves.
            updateTimeRulerParts()
            refreshTimeAndDays()
        } else {
            viewDayScroll.visibility = View.GONE
            viewTimeRuler.visibility = View.GONE
        }
    }
/**
 *页面暂停时暂停播放
 */
    override fun onPause() {
        super.onPause()
        // Cleared here and set again in onResume, so the screen stays on only while this page is
        // in front.
        requireActivity().window.decorView.keepScreenOn = false
        if (viewPlayer.isPlaying)
            viewPlayer.pausePlayback()
    }
/**
 *页面恢复时保持屏幕常亮
 */
    override fun onResume() {
        super.onResume()
        requireActivity().window.decorView.keepScreenOn = true
    }

    override fun onShowToast(stringResId: Int) {
        showFragmentSnackbarDefault(stringResId)
    }
/**
 *初始化监听按钮
 */
    override fun onPreInit() {
        viewBack.setOnClickListener {
            onBackPressed()
        }
        viewDownload.setOnClickListener {
            if (!::adapter.isInitialized) return@setOnClickListener
            // Downloading is skipped when a file with the same name already exists in local media
            // storage.
            if (MediaStorage.isMediaExists(adapter.getItem(adapter.getSelectedPosition()).mediaItemFileName))
                showFragmentSnackbarDefault(com.drameria.acase.R.string.text_file_already_download)
            else
                requestDownload()
        }
        viewDelete.setOnClickListener {
            requestDelete()
        }
        // Found by id through rootView instead of the synthetic views; every later use is
        // null-safe in case the layout lacks it.
        fullScreenView = rootView.findViewById(com.drameria.acase.R.id.fullScreenView)
        fullScreenView?.setImageResource(R.drawable.selector_full_screen)
        fullScreenView?.setOnClickListener {
            val activity = requireActivity() as? FullscreenChangeActivity<*>
            if (activity != null)
                activity.setFullscreen(!activity.isFullscreenOrientation)
        }
        viewCut.setOnClickListener {
            it.throttleClickDefault {
                // Saves to the media directory, or the cache directory when that is null. A
                // non-empty result is media-scanned and its path shown in a dialog.
                val screenshot = viewPlayer.saveScreenshot((MediaStorage.getDirectory() ?: MediaStorage.getCacheDirectory()).absolutePath)
                if (!screenshot.isNullOrEmpty()) {
                    MediaStorage.scanFiles(arrayOf(screenshot))
                    DialogFactory.createCustomDialog(
                        requireContext(), "${getString(com.drameria.acase.R.string.text_cut_success)}\n$screenshot"
                    ) {}
                }
            }
        }
        // Same action as viewCut. applyOrientation shows this button only in landscape.
        viewCut2.setOnClickListener {
            it.throttleClickDefault {
                val screenshot = viewPlayer.saveScreenshot((MediaStorage.getDirectory() ?: MediaStorage.getCacheDirectory()).absolutePath)
                if (!screenshot.isNullOrEmpty()) {
                    MediaStorage.scanFiles(arrayOf(screenshot))
                    DialogFactory.createCustomDialog(
                        requireContext(), "${getString(com.drameria.acase.R.string.text_cut_success)}\n$screenshot"
                    ) {}
                }
            }
        }
        viewModeSwitch.setOnClickListener {
            // The selected state acts as the mode. On, the network binding is cleared and the map
            // replaces the playlist. Off, the binding is restored, mapPresenter is dropped and the
            // container gets an empty Fragment to remove the map.
            viewModeSwitch.isSelected = !viewModeSwitch.isSelected
            if (viewModeSwitch.isSelected) {
                WifiStatusObserver.instance.clearBinding()
                mapContainer.visibility = View.VISIBLE
                viewPlayListRecyclerView.visibility = View.GONE
                showMapFragment(TrackMapView(Color.RED))
            } else {
                WifiStatusObserver.instance.rebindLastNetwork()
                mapPresenter = null
                requireActivity().fragmentManager.beginTransaction().replace(R.id.mapContainer, Fragment()).commit()
                mapContainer.visibility = View.GONE
                viewPlayListRecyclerView.visibility = View.VISIBLE
            }
        }
    }

    private fun showMapFragment(fragment: MapPathLayer) {
        // commit() only schedules the transaction, so initMap below runs before the map fragment
        // is attached. mapPresenter is set first so GPS callbacks reach the layer.
        requireActivity().fragmentManager.beginTransaction().replace(R.id.mapContainer, fragment.createFragment()).commit()
        mapPresenter = fragment
        fragment.initMap(requireContext(), R.mipmap.lib_ic_gps_map_car_mark)
    }

    /**
     * Copies the constraints from the landscape or portrait layout onto playerParentView.
     * ConstraintSet.applyTo also applies view visibility, so ruler and day-strip visibility are
     * set again afterwards from remote and timeRulerVisibility.
     */
    private fun applyOrientation(landscape: Boolean) {
        fullScreenView?.isSelected = landscape
        viewCut2.visibility = if (landscape) View.VISIBLE else View.GONE
        if (landscape) {
            viewBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
            viewBack.setImageResource(R.mipmap.return_0)
            ConstraintSet().also { set ->
                set.load(requireContext(), R.layout.fragment_video_player_land2)
                set.applyTo(playerParentView)
            }
        } else {
            viewBack.imageTintList = null
            viewBack.setImageResource(R.drawable.selector_btn_back_bg)
            ConstraintSet().also { set ->
                set.load(requireContext(), R.layout.fragment_video_player2)
                set.applyTo(playerParentView)
            }
        }
        if (remote && timeRulerVisibility) {
            viewDayScroll.visibility = View.VISIBLE
            viewTimeRuler.visibility = View.VISIBLE
        } else {
            viewDayScroll.visibility = View.GONE
            viewTimeRuler.visibility = View.GONE
        }
    }

    private fun scrollToSelectedItem() {
        // Posted from initData so it runs after the RecyclerView has been laid out.
        adapter.setSelectedPosition(selectedIndex, false)
    }

    /**
     *车机播放页面设置gps信息
     */
    val gpsEvent: VideoPlayerViewModel.GpsEvent = object : VideoPlayerViewModel.GpsEvent {
        // The view model reads playback duration and position from the player through these
        // getters. Map callbacks are dropped while mapPresenter is null, so map mode is off.
        override val duration: Long
            get() = viewPlayer.duration

        override val position: Long
            get() = viewPlayer.position

        override fun onGpsEnable(enable: Boolean) {
            viewModeSwitch.visibility = if (enable) View.VISIBLE else View.INVISIBLE
        }

        override fun onCoordinatePathChange(info: GpsInfo, list: List<GpsInfo>) {
            mapPresenter?.addPoint(info, list)
        }

        override fun onCoordinatePathReset(history: List<GpsInfo>) {
            mapPresenter?.drawTrack(history)
        }

        override fun onSpeedChange(speed: Int) {

        }

    }

    /**
     * 处理删除、下载结果事件
     */
    private fun onDataEvent(event: PageEvent) {
        // Events are matched on pageId and the remote flag, so results meant for other screens are
        // ignored. After a removal, an empty list leaves the screen; otherwise the remaining items
        // and current selection go back to formatFileList.
        if (event is PageEvent.PageCancel) {
            println("=======DeleteResultEvent  pageId=$pageId  success=${event.path} isRemote =$remote")
            if (event.pageId == pageId && event.isRemote == remote) {
                adapter.removeItemByPath(event.path)
                if (adapter.itemCount == 0) {
                    onBackPressed()
                } else
                    viewModel.formatFileList(adapter.getItems().toMutableList(), adapter.getSelectedPosition())
            }
        } else if (event is PageEvent.PageUrl) {
            println("=======DownloadResultEvent  pageId=$pageId  success=${event.path} isRemote =$remote")
            if (event.pageId == pageId && event.isRemote == remote) {
                // The current source is replaced by the path carried in the download result.
                viewPlayer.stopPlayback()
                viewPlayer.releasePlayerAndViews()
                viewPlayer.setDataSource(event.path)
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_video_player2

    override fun initData(extras: Bundle?) {
        viewModel.initEvent(this, gpsEvent)
        // getInt returns 0 for a missing key, so pageId falls back to -1 only when arguments is
        // null. A path-only launch therefore gets pageId 0 and selectedIndex 0.
        path = arguments?.getString("path", "") ?: ""
        selectedIndex = arguments?.getInt("selectedIndex") ?: 0
        pageId = arguments?.getInt("pageId") ?: -1
        remote = arguments?.getBoolean("isRemote", false) ?: false
        home = arguments?.getBoolean("isHome", false) ?: false
        val parcelableArrayList = arguments?.getParcelableArrayList<MediaItem>("mediaList") ?: arrayListOf()
        mediaList.addAll(parcelableArrayList)
        // Only remote lists are grouped by date; the view model answers through onLoadGroupFile.
        if (remote) viewModel.formatFileList(mediaList, selectedIndex)
        if (path.isNotEmpty() || mediaList.isNotEmpty()) {
            // A path wins over the list, and its title is the last segment after "/".
            // selectedIndex must lie inside mediaList, or indexing throws.
            viewTitle.text = if (path.isNotEmpty()) path.split("/").last() else parcelableArrayList[selectedIndex].mediaItemFileName
            viewPlayer.playEvent = playEventListener
            var videoUrl = path
            if (videoUrl.isEmpty())
                videoUrl = parcelableArrayList[selectedIndex].mediaItemUrl
            // Unlike playCurrentItemForced, the uuid query is added only when currentSetting is
            // non-empty.
            videoUrl = if (AppContext.currentSetting.isEmpty()) videoUrl else "$videoUrl?&uuid=${AppContext.currentSetting}"
            viewPlayer.setDataSource(videoUrl)
        }
        if (mediaList.isNotEmpty()) {
            // The adapter exists only when a list was passed. A playlist click forces a replay and
            // then re-syncs the ruler and day labels.
            adapter = PlaylistAdapter(mediaList, viewPlayListRecyclerView) {
                playCurrentItemForced(true)
                locateCurrentItem()
            }
            viewPlayListRecyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            viewPlayListRecyclerView.adapter = adapter

            viewPlayListRecyclerView.addItemDecoration(
                SpaceItemDecoration(top = dp(1), bottom = dp(1))
            )
            viewPlayListRecyclerView.post {
                scrollToSelectedItem()
            }
        }
    }

    override fun initView() {
        // Only pageState is observed; events posted to overlayState are not handled by this
        // fragment.
        observeLiveDataUntilDestroy(appViewModel.pageState, this, Observer {
            onDataEvent(it)
        })
    }

    override fun setCarNumberFile(path: String) {
    }

    companion object Factory {
        /**
         * Builds the list mode; all five arguments are read back in initData.
         */
        fun newInstance(
            mediaList: ArrayList<MediaItem>,
            selectedIndex: Int,
            pageId: Int,
            isRemote: Boolean,
            isHome: Boolean
        ): VideoPlayerFragment {
            val args = Bundle()
            args.putParcelableArrayList("mediaList", mediaList)
            args.putInt("selectedIndex", selectedIndex)
            args.putInt("pageId", pageId)
            args.putBoolean("isRemote", isRemote)
            args.putBoolean("isHome", isHome)
            return VideoPlayerFragment().apply { arguments = args }
        }

        /**
         * Builds path-only mode: no playlist, and remote and home stay false, so no ruler or
         * grouping.
         */
        fun newInstanceWithPath(path: String): VideoPlayerFragment {
            val args = Bundle()
            args.putString("path", path)
            return VideoPlayerFragment().apply { arguments = args }
        }

    }


}
