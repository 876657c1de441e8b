/*
 * Plays a video from a single path or from a list of media items, with a horizontal playlist, an
 * optional GPS track map and, for remote lists, a day-grouped time ruler. initData reads the
 * arguments, creates the player and the playlist adapter, and starts playback. Callbacks from the
 * view model (Event and GpsEvent) then update the ruler, day labels and map. Ruler and playlist
 * share the selection through groupIndex/itemIndex in fileGroups and through selectedIndex against
 * adapter.selectedPosition. Delete and download are posted as PageEvents to an app-wide
 * PageViewModel, and their results come back through handleResultEvent, matched by pageId and
 * remote flag.
 */
package player2

import android.app.Fragment
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solnevo.camera.gpsparser.GpsInfo
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.drameria.acase.bean.MediaItem
import com.drameria.common.MediaStorage
import com.drameria.common.base.BaseApp
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.base.FullscreenChangeActivity
import com.drameria.common.ex.showFragmentSnackbar
import com.drameria.common.ex.throttleClick
import com.drameria.common.net.wifi.WifiStatusObserver
import com.drameria.widget.PressImageView
import com.drameria.widget.SelectorImageView
import com.drameria.widget.rule.TimeRuleView
import com.renvofen.acase.core.observeLiveDataUntilDestroy
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.bean.MediaFileGroupWrapper
import com.renvofen.shhcdvcam.ui.activity.VideoEditActivity
import com.renvofen.shhcdvcam.viewmodel.LocalVideoPlayerViewModel

import app.core.PageEvent
import app.core.PageViewModel
import app.dvr.DvrLog
import app.map.MapPathLayer
import app.media.adapter.PlaylistAdapter
import map.track.TrackMapView
import m.rxt.exoplayer.NiceTextureView
import player.VideoPlayer
import app.ui.SpaceItemDecoration
import app.ui.dp

import java.util.Calendar
import java.util.Date

class LocalVideoPlayerFragment2: BaseSupportFragment<LocalVideoPlayerViewModel>(),
    LocalVideoPlayerViewModel.Event {

    /**
     * Index into fileGroups of the day shown on the ruler. itemIndex is the position inside that
     * group's itemList. Both are set only on the remote-with-ruler path and in
     * syncSelectionFromPlaylist.
     */
    private var groupIndex=0
    private var itemIndex=0

    /**
     * Assigned only in initData, and only when there is a non-empty path or a non-empty media
     * list.
     */
    private lateinit var exoSimplePlayer: VideoPlayer
    /**
     * Created only when the media list is non-empty, so a single-path page has no adapter. Several
     * handlers check isInitialized before touching it.
     */
    private lateinit var adapter: PlaylistAdapter
    /**
     * Index of the item last handed to the player. playItemAt compares it with
     * adapter.selectedPosition to skip replaying the same item.
     */
    private var selectedIndex = 0
    private var isRemote = false
    private var isHome = false
    /**
     * Set by showMapFragment. GPS callbacks go through ?. so they do nothing until map mode has
     * been turned on once.
     */
    private var mapController: MapPathLayer? = null
    /**
     * Cached from onGpsEnable so applyFullscreenLayout can restore the switch's visibility after a
     * constraint set has overwritten it.
     */
    private var gpsEnabled: Boolean = false
    /**
     * True while map mode has cleared the Wi-Fi binding. Toggling map mode off and onDestroy call
     * rebindLastNetwork only through this flag.
     */
    private var wifiBindingCleared = false

    private var pageId = -1
    /**
     * Changed by onChangeTimeRuler. Together with isRemote it decides whether the ruler and day
     * row are shown.
     */
    private var timeRulerVisible=true
    /**
     * Filled only by the single-path factory. When non-empty it takes priority over the list for
     * the title and the first file played.
     */
    private var path = ""
    private val mediaList = mutableListOf<MediaItem>()
    private val fileGroups = mutableListOf<MediaFileGroupWrapper>()
    /**
     * Shared by setDayLabel and syncSelectionFromPlaylist, each of which overwrites its time.
     * updateRulerAndDays and updateTimePartList use their own Calendar instances.
     */
    private val calendar = Calendar.getInstance()

    companion object {
        // Single-file factory: only "path" is stored. initData therefore sees isRemote false, an
        // empty list and no adapter.
        fun newInstance(path:String): LocalVideoPlayerFragment2 {
            val args = Bundle().apply {
                putString("path", path)
            }

            return LocalVideoPlayerFragment2()
                .apply { arguments = args }
        }

        // List factory. selectedIndex must be a valid index into mediaList, because initData reads
        // list[selectedIndex] without a bounds check. pageId and isRemote tag the PageEvents this
        // page posts and filter the ones it accepts.
        fun newInstance(
            mediaList: ArrayList<MediaItem>,
            selectedIndex: Int,
            pageId: Int,
            isRemote: Boolean,
            isHome: Boolean
        ): LocalVideoPlayerFragment2 {
            val args = Bundle().apply {
                putParcelableArrayList("mediaList", mediaList)
                putInt("selectedIndex", selectedIndex)
                putInt("pageId", pageId)
                putBoolean("isRemote", isRemote)
                putBoolean("isHome", isHome)
            }
            return LocalVideoPlayerFragment2()
                .apply { arguments = args }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_local_video_player
    }

    /**
     * Application-scoped PageViewModel taken from BaseApp's provider, so events posted here are
     * shared across the app. It is lazy so requireActivity runs only on first use after attach,
     * and it throws if the Application is not a BaseApp.
     */
    private val appViewModel: PageViewModel by lazy {
        val application = requireActivity().application
        if (application is BaseApp) {
            application.getAppViewModelProvider()[PageViewModel::class.java]
        } else {
            throw NullPointerException("你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法")
        }
    }

    /**
     * Receives player callbacks. Only the pending and state changes do work.
     */
    private val playerListener = object : VideoPlayer.PlayerCallback {

        override fun onVideoSizeChanged(width: Int, height: Int) {
        }

        // On any pending change, reloads the selected playlist item through viewModel.loadVideo.
        // The adapter check covers single-path pages, and -1 means nothing is selected. The
        // pending argument itself is not read.
        override fun onPendingChanged(pending: Boolean) {
            if (!this@LocalVideoPlayerFragment2::adapter.isInitialized) return
            if(adapter.selectedPosition < adapter.items.size){
                // 继续播放
                if(adapter.selectedPosition != -1){
                    adapter.getItem(adapter.selectedPosition).let {
                        viewModel.loadVideo(it.mediaItemPath)
                    }
                }
            }
        }

        // GPS parsing follows the player: it starts when the player is active and stops otherwise,
        // so the track only advances during playback.
        override fun onStateChanged(isActive: Boolean, isReady: Boolean) {
            if (isActive) {
                viewModel.startGpsInfoParse()
            } else {
                viewModel.stopGpsInfoParse()
            }
        }

        override fun onPreparing() {
        }
    }

    /**
     * Handed to the view model in initData. getDuration and getPosition let it read the player's
     * timeline.
     */
    private val gpsEvent = object : LocalVideoPlayerViewModel.GpsEvent {

        override fun onCoordinatePathChange(
            info: GpsInfo,
            list: List<GpsInfo>
        ) {
            // Adds the newest point, with the list passed alongside it, to the map layer if one
            // exists.
            mapController?.addPoint(info, list)
        }

        override fun onSpeedChange(speed: Int) {
        }

        // INVISIBLE rather than GONE keeps the switch's space in the layout when GPS is
        // unavailable.
        override fun onGpsEnable(enable: Boolean) {
            requireView().findViewById<SelectorImageView>(R.id.viewModeSwitch).visibility =
                if (enable) View.VISIBLE else View.INVISIBLE
            gpsEnabled = enable
        }

        // These read the lateinit player, so they are valid only after initData has created it.
        override fun getDuration(): Long  = exoSimplePlayer.duration
        override fun getPosition(): Long =exoSimplePlayer.currentPosition
        // Redraws the whole track from the given history, as opposed to the point-by-point
        // addPoint path.
        override fun onCoordinatePathReset(history: List<GpsInfo>) {
            mapController?.drawTrack(history)
        }
    }

    override fun onBackPressed() {
        // In fullscreen, back leaves fullscreen (isFullscreenOrientation is true, so
        // setFullscreen gets false) instead of closing the page.
        if ((requireActivity() as? FullscreenChangeActivity<*>)?.isFullscreenOrientation == true) {
            (requireActivity() as? FullscreenChangeActivity<*>)
                ?.setFullscreen((requireActivity() as? FullscreenChangeActivity<*>)?.isFullscreenOrientation?.not()?:false)
        } else
            super.onBackPressed()
    }

    /**
     * Moves the ruler to the current item and fills five day slots around the current group.
     * Example: an item stamped 14:05:30 gives 14*3600+5*60+30 = 50730 seconds of day. Requires
     * fileGroups to be non-empty with valid groupIndex/itemIndex. first() throws on an empty
     * group.
     */
    private fun updateRulerAndDays() {
        val calendar = Calendar.getInstance()
        calendar.time=Date(fileGroups[groupIndex].itemList[itemIndex].date)
        val h = calendar.get(Calendar.HOUR_OF_DAY)
        val m = calendar.get(Calendar.MINUTE)
        val s = calendar.get(Calendar.SECOND)
        val secondOfDay=h*60*60+m*60+s
        DvrLog.logDebug("onLoadGroupFile   h=$h m=$m  selectStr=$secondOfDay")

        requireView().findViewById<TimeRuleView>(R.id.viewTimeRuler).apply {
            setCurrentTime(secondOfDay)
        }

        // The same calendar is reused to capture today, which setDayLabel compares against to show
        // the "today" text.
        calendar.time =Date()
        val  currentMonth = calendar.get(Calendar.MONTH)
        val  currentDay = calendar.get(Calendar.DAY_OF_MONTH)
        val  currentYear = calendar.get(Calendar.YEAR)

        // viewDay3 always shows the current group. viewDay4/viewDay5 show groups at index -1/-2
        // and viewDay2/viewDay1 show +1/+2, and each slot is blanked when its index falls outside
        // fileGroups.
        val dayView = requireView().findViewById<TextView>(R.id.viewDay3)
        setDayLabel(dayView, fileGroups[groupIndex].itemList.first().date, fileGroups[groupIndex].dateDay,currentDay,currentMonth,currentYear)

        if(groupIndex-1>=0){
            val dayView = requireView().findViewById<TextView>(R.id.viewDay4)
            setDayLabel(dayView, fileGroups[groupIndex-1].itemList.first().date, fileGroups[groupIndex-1].dateDay,currentDay,currentMonth,currentYear)
        }else{
            requireView().findViewById<TextView>(R.id.viewDay4).text = ""
        }
        if(groupIndex-2>=0){
            val dayView = requireView().findViewById<TextView>(R.id.viewDay5)
            setDayLabel(dayView, fileGroups[groupIndex-2].itemList.first().date, fileGroups[groupIndex-2].dateDay,currentDay,currentMonth,currentYear)
        }else{
            requireView().findViewById<TextView>(R.id.viewDay5).text = ""
        }

        if(groupIndex+1<fileGroups.size){
            val dayView = requireView().findViewById<TextView>(R.id.viewDay2)
            setDayLabel(dayView, fileGroups[groupIndex+1].itemList.first().date, fileGroups[groupIndex+1].dateDay,currentDay,currentMonth,currentYear)
        }else{
            requireView().findViewById<TextView>(R.id.viewDay2).text = ""
        }
        if(groupIndex+2<fileGroups.size){
            val dayView = requireView().findViewById<TextView>(R.id.viewDay1)
            setDayLabel(dayView, fileGroups[groupIndex+2].itemList.first().date, fileGroups[groupIndex+2].dateDay,currentDay,currentMonth,currentYear)
        }else{
            requireView().findViewById<TextView>(R.id.viewDay1).text = ""
        }
    }

    /**
     * Used by the delete button. It stops playback and posts a PagePath for the selected item, to
     * the overlay state when isHome and to the page state otherwise. A matching PageCancel later
     * removes the item in handleResultEvent.
     */
    private fun postPlayEvent() {
        exoSimplePlayer.pause()
        exoSimplePlayer.stop()
        val path = adapter.getItem(adapter.selectedPosition).mediaItemPath
        val pageState = if (isHome) appViewModel.getOverlayState() else appViewModel.getPageState()
        pageState.postValue(PageEvent.PagePath(pageId, path).apply {
            remote = this@LocalVideoPlayerFragment2.isRemote
            home = this@LocalVideoPlayerFragment2.isHome
        })
    }

    /**
     * Stops playback and posts a PageLink for the selected item, always on the page state whatever
     * isHome is. A matching PageUrl answer makes handleResultEvent play the returned path.
     */
    private fun postDownloadEvent() {
        exoSimplePlayer.pause()
        exoSimplePlayer.stop()
        val path = adapter.getItem(adapter.selectedPosition).mediaItemPath
        val pageState = appViewModel.getPageState()
        pageState.postValue(PageEvent.PageLink(pageId, path).apply {
            remote = this@LocalVideoPlayerFragment2.isRemote
            home = this@LocalVideoPlayerFragment2.isHome
        })
    }

    /**
     * Subscribes handleResultEvent to the shared page state, the channel on which delete and
     * download results arrive.
     */
    override fun initView() {
        observeLiveDataUntilDestroy(appViewModel.getPageState(), this) { handleResultEvent(it) }
    }

    /**
     * Acts only on events whose pageId and remote flag match this page, so results meant for other
     * pages are ignored.
     */
    private fun handleResultEvent(it: PageEvent) {
        if (it is PageEvent.PageCancel) {
            println("=======DeleteResultEvent  pageId=${pageId}  success=${it.path} isRemote =${isRemote}")
            if (it.pageId == pageId && (it.remote == isRemote)) {
                // When the last item is removed, the page closes through onBackPressed. Otherwise
                // the remaining items are handed back to the view model with the current selection
                // so the groups can be rebuilt.
                adapter.removeItemByPath(it.path)
                if (adapter.itemCount == 0) {
                    onBackPressed()
                } else {
                    viewModel.formatFileList(adapter.items.toMutableList(), adapter.selectedPosition)
                }
            }
        } else if (it is PageEvent.PageUrl) {
            println("=======DownloadResultEvent  pageId=${pageId}  success=${it.path} isRemote =${isRemote}")
            if (it.pageId == pageId && (it.remote == isRemote)) {
                // Plays the path carried by the download result.
                exoSimplePlayer.playFile(it.path)
                exoSimplePlayer.play()
            }
        }
    }

    /**
     * The flag is stored so that onLoadGroupFile and applyFullscreenLayout respect it later.
     * INVISIBLE keeps the ruler area's layout space.
     */
    override fun onChangeTimeRuler(visible: Boolean) {
        timeRulerVisible=visible
        requireView().findViewById<TimeRuleView>(R.id.viewTimeRuler).visibility =
            if (visible) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<LinearLayout>(R.id.viewDayScroll).visibility =
            if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape counts as fullscreen, so each rotation reapplies the matching constraint set.
        val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        applyFullscreenLayout(isLandscape)
    }

    /**
     * If map mode left the Wi-Fi binding cleared, the last network is rebound before the player is
     * stopped and released.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (wifiBindingCleared) {
            WifiStatusObserver.instance.rebindLastNetwork()
            wifiBindingCleared = false
        }
        exoSimplePlayer.stop()
        exoSimplePlayer.release()
    }

    /**
     * For remote pages with the ruler on, copies the groups and indices, installs a ruler listener
     * (replacing any earlier one), then draws the time parts and day labels. Both draws read
     * groupIndex/itemIndex, so the indices must be assigned first.
     */
    override fun onLoadGroupFile(
        fileGroup: List<MediaFileGroupWrapper>,
        groupIndex: Int,
        itemIndex: Int
    ) {
        if (isRemote && timeRulerVisible) {
            requireView().findViewById<LinearLayout>(R.id.viewDayScroll).visibility = View.VISIBLE
            requireView().findViewById<TimeRuleView>(R.id.viewTimeRuler).visibility =  View.VISIBLE
            fileGroups.clear()
            fileGroups.addAll(fileGroup)
            this.groupIndex=groupIndex
            this.itemIndex=itemIndex
            requireView().findViewById<TimeRuleView>(R.id.viewTimeRuler).apply {
                setOnTimeChangedListener(object : TimeRuleView.OnTimeChangedListener{

                    // Steps to the group at the lower index and selects its last item, so the
                    // ruler continues from that day's end. The value argument is not used.
                    override fun onPreviousGroup(value: Int) {
                        if(this@LocalVideoPlayerFragment2.groupIndex-1>=0){
                            this@LocalVideoPlayerFragment2.groupIndex--

                            this@LocalVideoPlayerFragment2.itemIndex=fileGroups[this@LocalVideoPlayerFragment2.groupIndex].itemList.size-1

                            updateRulerAndDays()

                            // selectByPath moves the adapter selection. The non-forced playItemAt
                            // that follows plays it only if it differs from selectedIndex.
                            adapter.selectByPath(fileGroups[this@LocalVideoPlayerFragment2.groupIndex].itemList.last().filePath)

                            updateTimePartList()
                            playItemAt()
                        }
                    }

                    // value is a second of day. An item matches when value lies in [end -
                    // duration, end), with item.date as the end. Example: an item ending at 36000
                    // with duration 60 covers 35940..35999, so 35970 selects it. The first match
                    // wins, and no match does nothing.
                    override fun onTimeSelected(value: Int) {
                        val found=fileGroups[this@LocalVideoPlayerFragment2.groupIndex].itemList.filter {item->
                            val  calendar=Calendar.getInstance()
                            calendar.time=Date(item.date)
                            val secondOfDay= calendar.get(Calendar.HOUR_OF_DAY)*60*60+calendar.get(Calendar.MINUTE)*60+ calendar.get(Calendar.SECOND)
                            DvrLog.logDebug("selectStr=${secondOfDay}  selected=${value} ")
                            secondOfDay-item.duration<=value&& value<secondOfDay
                        }
                        if(found.isNotEmpty()){
                            adapter.selectByPath(found.first().filePath)
                            playItemAt()
                        }
                    }

                    // Steps to the group at the next index and selects its first item. The value
                    // argument is not used.
                    override fun onNextGroup(value: Int) {
                        if(this@LocalVideoPlayerFragment2.groupIndex+1<fileGroups.size){
                            this@LocalVideoPlayerFragment2.groupIndex++
                            this@LocalVideoPlayerFragment2.itemIndex=0
                            updateRulerAndDays()
                            adapter.selectByPath(fileGroups[this@LocalVideoPlayerFragment2.groupIndex].itemList.first().filePath)

                            updateTimePartList()
                            playItemAt()
                        }
                    }
                })
            }

            updateTimePartList()
            updateRulerAndDays()
        }else{
            // In this branch fileGroups and the indices keep their previous contents, and no
            // listener is installed.
            requireView().findViewById<LinearLayout>(R.id.viewDayScroll).visibility = View.INVISIBLE
            requireView().findViewById<TimeRuleView>(R.id.viewTimeRuler).visibility = View.INVISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        // Lets the screen turn off once the page is no longer in the foreground, matching
        // onResume.
        requireActivity().window.decorView.keepScreenOn = false
        if (exoSimplePlayer.isPlaying) {
            exoSimplePlayer.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        requireActivity().window.decorView.keepScreenOn = true
    }

    override fun onShowToast(resId: Int) {
        showFragmentSnackbar(resId)
    }

    /**
     * Swaps constraints by cloning either the landscape or the portrait layout onto
     * playerParentView. A cloned ConstraintSet also carries visibility, which is why the map,
     * playlist, switch and ruler visibilities are set again after applying it.
     */
    private fun applyFullscreenLayout(fullscreen: Boolean) {
        requireView().findViewById<ImageView>(R.id.exo_fullscreen).isSelected = fullscreen
        if (fullscreen) {
            requireView().findViewById<ImageView>(R.id.viewBack).apply {
                imageTintList = ColorStateList.valueOf(-1)
                setImageResource(R.mipmap.return_0)
            }
            val landscapeContraintSet = ConstraintSet()
            landscapeContraintSet.clone(requireContext(), R.layout.fragment_local_video_player_land)
            landscapeContraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.playerParentView))
        } else {
            requireView().findViewById<ImageView>(R.id.viewBack).apply {
                imageTintList = null
                setImageResource(R.drawable.selector_btn_back_bg)}
            val landscapeContraintSet2 = ConstraintSet()
            landscapeContraintSet2.clone(requireContext(), R.layout.fragment_local_video_player)
            landscapeContraintSet2.applyTo(requireView().findViewById<ConstraintLayout>(R.id.playerParentView))
        }

        // In portrait, the switch's selected state chooses between the map container and the
        // playlist. In fullscreen, the landscape set's visibilities are left as applied.
        if(!fullscreen){
            requireView().findViewById<FrameLayout>(R.id.mapContainer).visibility=
                if (requireView().findViewById<SelectorImageView>(R.id.viewModeSwitch).isSelected) View.VISIBLE else View.GONE
            requireView().findViewById<RecyclerView>(R.id.viewPlayListRecyclerView).visibility =
                if (!requireView().findViewById<SelectorImageView>(R.id.viewModeSwitch).isSelected) View.VISIBLE else View.GONE
        }
        requireView().findViewById<SelectorImageView>(R.id.viewModeSwitch).visibility =
            if (gpsEnabled) View.VISIBLE else View.INVISIBLE

        // Same ruler rule as onLoadGroupFile, reapplied because the constraint set may have reset
        // these views.
        if (isRemote && timeRulerVisible) {
            requireView().findViewById<LinearLayout>(R.id.viewDayScroll).visibility = View.VISIBLE
            requireView().findViewById<TimeRuleView>(R.id.viewTimeRuler).visibility =  View.VISIBLE
        }else{
            requireView().findViewById<LinearLayout>(R.id.viewDayScroll).visibility = View.INVISIBLE
            requireView().findViewById<TimeRuleView>(R.id.viewTimeRuler).visibility = View.INVISIBLE
        }
    }

    /**
     * Uses the platform fragmentManager to put the controller's fragment into mapContainer, and
     * keeps the controller so GPS callbacks can reach it.
     */
    private fun showMapFragment(controller: MapPathLayer) {
        requireActivity().fragmentManager.beginTransaction()
            .replace(R.id.mapContainer, controller.createFragment()).commit()
        mapController = controller
        controller.initMap(requireContext(), R.mipmap.lib_ic_gps_map_car_mark)
    }

    /**
     * Wires the header and toolbar buttons to their private click handlers.
     */
    override fun onPreInit() {
        requireView().findViewById<ImageView>(R.id.viewBack).setOnClickListener { onBackClick(it) }
        requireView().findViewById<PressImageView>(R.id.viewDownload).setOnClickListener { onDownloadClick(it) }
        requireView().findViewById<PressImageView>(R.id.viewDelete).setOnClickListener { onDeleteClick(it) }
        requireView().findViewById<ImageView>(R.id.exo_fullscreen).setOnClickListener { onFullscreenClick(it) }
        requireView().findViewById<PressImageView>(R.id.viewCut).setOnClickListener { onCutClick(it) }
        requireView().findViewById<SelectorImageView>(R.id.viewModeSwitch).setOnClickListener { onViewModeClick(it) }
    }

    private fun onBackClick(v: View) {
        onBackPressed()
    }

    private fun onDownloadClick(v: View) {
        // Checks local storage by file name. An already stored file shows a snackbar instead of
        // starting a download.
        val file = MediaStorage.isMediaExists(adapter.getItem(adapter.selectedPosition).mediaItemFileName)
        if (file) {
            showFragmentSnackbar(com.drameria.acase.R.string.text_file_already_download)
        } else {
            postDownloadEvent()
        }
    }

    /**
     * The delete request goes through postPlayEvent. Single-path pages have no adapter and do
     * nothing.
     */
    private fun onDeleteClick(v: View) {
        if (!::adapter.isInitialized) return
        postPlayEvent()
    }

    /**
     * Inverts the activity's fullscreen flag. If the activity is not a FullscreenChangeActivity,
     * nothing happens.
     */
    private fun onFullscreenClick(v: View) {
        (requireActivity() as? FullscreenChangeActivity<*>)?.setFullscreen((requireActivity() as? FullscreenChangeActivity<*>)?.isFullscreenOrientation?.not() ?: false)
    }

    /**
     * Cut is shown only for non-remote pages. The editor opens only when the selected file exists
     * in local storage, and throttleClick wraps the action.
     */
    private fun onCutClick(v: View) {
        if (!::adapter.isInitialized) return
        v.throttleClick {
            val mediaItem = adapter.getItem(adapter.selectedPosition)
            if (MediaStorage.isMediaExists(mediaItem.mediaItemFileName)) {
                VideoEditActivity.start(requireContext(), mediaItem.mediaItemPath)
            }
        }
    }

    /**
     * Map mode clears the Wi-Fi binding and records that in wifiBindingCleared, then shows a red
     * TrackMapView instead of the playlist. Turning it off rebinds, replaces the map with an empty
     * Fragment and shows the playlist again.
     */
    private fun onViewModeClick(v: View) {
        val viewModeSwitch = requireView().findViewById<SelectorImageView>(R.id.viewModeSwitch)
        viewModeSwitch.isSelected = !viewModeSwitch.isSelected
        if (viewModeSwitch.isSelected) {
            WifiStatusObserver.instance.clearBinding()
            wifiBindingCleared = true
            requireView().findViewById<FrameLayout>(R.id.mapContainer).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.viewPlayListRecyclerView).visibility = View.GONE
            showMapFragment(TrackMapView(Color.RED))
        } else {
            WifiStatusObserver.instance.rebindLastNetwork()
            wifiBindingCleared = false
            requireActivity().fragmentManager.beginTransaction()
                .replace(R.id.mapContainer, Fragment()).commit()
            requireView().findViewById<FrameLayout>(R.id.mapContainer).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.viewPlayListRecyclerView).visibility = View.VISIBLE
        }
    }

    /**
     * Compares year, month and day of date with today. A match shows the "today" string, and
     * anything else shows the group's own label.
     */
    private fun setDayLabel(view: TextView, date: Long, label: String, currentDay: Int, currentMonth: Int, currentYear: Int) {
        calendar.time = Date(date)
        val  year = calendar.get(Calendar.YEAR)
        val  day = calendar.get(Calendar.DAY_OF_MONTH)
        val  month = calendar.get(Calendar.MONTH)
        if (year == currentYear && month == currentMonth && day == currentDay) {
            view.text = getString(com.drameria.acase.R.string.text_today)
        } else {
            view.text = label
        }
    }

    /**
     * initEvent runs first so the view model can call back during formatFileList. For remote pages
     * the list is grouped for the ruler. Download is shown only for remote pages and cut only for
     * local ones.
     */
    override fun initData(savedInstanceState: Bundle?) {
        viewModel.initEvent(this, gpsEvent)
        path = arguments?.getString("path", "") ?: ""
        // Bundle.getInt returns 0 for a missing key, so these fallbacks apply only when arguments
        // is null. A single-path page ends up with pageId 0.
        selectedIndex = arguments?.getInt("selectedIndex") ?: 0
        pageId = arguments?.getInt("pageId") ?: -1
        isRemote = arguments?.getBoolean("isRemote", false) ?: false
        isHome = arguments?.getBoolean("isHome", false) ?: false
        val list = arguments?.getParcelableArrayList<MediaItem>("mediaList") ?: mutableListOf<MediaItem>()
        mediaList.addAll(list)

        if (isRemote) {
            viewModel.formatFileList(mediaList, selectedIndex)
        }
        requireView().findViewById<PressImageView>(R.id.viewDownload).visibility = if (isRemote) View.VISIBLE else View.GONE
        requireView().findViewById<PressImageView>(R.id.viewCut).visibility = if (isRemote) View.GONE else View.VISIBLE

        if (path.length > 0 || mediaList.isNotEmpty()) {
            // For a path the title is its last segment, e.g. "/a/b/clip.mp4" gives "clip.mp4".
            requireView().findViewById<TextView>(R.id.viewTitle).text = if (path.length > 0) path.split("/").last() else list[selectedIndex].mediaItemFileName
            val playerView = requireView().findViewById<AspectRatioFrameLayout>(com.drameria.acase.R.id.exo_content_frame)
            playerView?.setAspectRatio(16f / 9f)

            val textureView = NiceTextureView(requireContext())
            exoSimplePlayer = VideoPlayer(requireView().findViewById<StyledPlayerView>(R.id.viewPlayer), playerListener, textureView)
            // A non-empty path is played as given. Otherwise the selected list item's URL is
            // played.
            exoSimplePlayer.playFile(if (path.isEmpty()) list[selectedIndex].mediaItemUrl else path)
            exoSimplePlayer.play()
        }

        if (mediaList.isNotEmpty()) {
            // A tapped item is replayed even if it is already selected (force), then the ruler is
            // synced to it.
            adapter = PlaylistAdapter(
                mediaList,
                requireView().findViewById<RecyclerView>(R.id.viewPlayListRecyclerView),
                itemClickHandler = {
                    playItemAt(force = true)
                    syncSelectionFromPlaylist()
                }
            )
            requireView().findViewById<RecyclerView>(R.id.viewPlayListRecyclerView).layoutManager = LinearLayoutManager(
                requireContext(),
                RecyclerView.HORIZONTAL,
                false
            )
            requireView().findViewById<RecyclerView>(R.id.viewPlayListRecyclerView).adapter = adapter

            requireView().findViewById<RecyclerView>(R.id.viewPlayListRecyclerView).addItemDecoration(SpaceItemDecoration(0, 0, dp(1), dp(1)))
            // Posted so the selection is applied after the RecyclerView has been laid out.
            requireView().findViewById<RecyclerView>(R.id.viewPlayListRecyclerView).post { scrollToSelected() }
        }
    }

    private fun scrollToSelected() {
        adapter.setSelectedPosition(selectedIndex, smooth = false)
    }

    /**
     * Without force, does nothing when the adapter selection equals selectedIndex. The map switch
     * is hidden here, and onGpsEnable is what shows it again.
     */
    private fun playItemAt(force: Boolean = false) {
        if (selectedIndex == adapter.selectedPosition && !force) {
            return
        }
        selectedIndex = adapter.selectedPosition
        val item = adapter.getItem(adapter.selectedPosition)
        requireView().findViewById<TextView>(R.id.viewTitle).text=item.mediaItemFileName
        if (exoSimplePlayer.isPlaying) {
            exoSimplePlayer.pause()
            exoSimplePlayer.stop()
        }
        requireView().findViewById<SelectorImageView>(R.id.viewModeSwitch).visibility = View.INVISIBLE
        exoSimplePlayer.playFile(item.mediaItemUrl)
        exoSimplePlayer.play()
    }

    /**
     * Finds the ruler group for the selected item by formatting its create time as month+1 "/" day
     * (Calendar.MONTH is zero-based, so month index 2 and day 5 give "3/5") plus the year string.
     * first{} throws if no group or item matches.
     */
    private fun syncSelectionFromPlaylist() {
        if (fileGroups.isNotEmpty()) {
            val mcurrentItem = adapter.getItem(selectedIndex)
            calendar.time=Date(mcurrentItem.mediaItemCreateTime)
            val day = (calendar.get(Calendar.MONTH) + 1).toString() + "/" + calendar.get(Calendar.DAY_OF_MONTH)
            val year = (calendar.get(Calendar.YEAR)).toString() + ""
            val mediaFileGroupWrapper = fileGroups.first { group: MediaFileGroupWrapper -> group.dateDay == day && group.dateYear == year }
            groupIndex=fileGroups.indexOf(mediaFileGroupWrapper)
            val item=mediaFileGroupWrapper.itemList.first {item-> item.filePath==mcurrentItem.mediaItemPath }
            itemIndex=mediaFileGroupWrapper.itemList.indexOf(item)
            updateRulerAndDays()
            updateTimePartList()
        }
    }

    /**
     * Turns each item of the current group into a ruler part from end-duration to end, in seconds
     * of day. Example: end 50730 and duration 120 give a part from 50610 to 50730. The list
     * replaces the ruler's previous parts.
     */
    private fun updateTimePartList() {
        val updateTimePartList=ArrayList<TimeRuleView.TimePart>()
        val calendar=Calendar.getInstance()
        fileGroups[groupIndex].itemList.forEach {item->
            val timePart=TimeRuleView.TimePart()
            calendar.time=Date(item.date)
            val secondOfDay=calendar.get(Calendar.HOUR_OF_DAY)*60*60+calendar.get(Calendar.MINUTE)*60+calendar.get(Calendar.SECOND)
            timePart.start=secondOfDay-item.duration
            timePart.end= secondOfDay
            updateTimePartList.add(timePart)
        }
        DvrLog.logDebug("timePartList=${updateTimePartList}")
        requireView().findViewById<TimeRuleView>(R.id.viewTimeRuler).setTimePartList(updateTimePartList)
    }
}
