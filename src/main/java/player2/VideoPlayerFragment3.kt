/*
 * Plays either one video file or a playlist of media items, with an optional time ruler, a row of
 * day labels and a GPS track map. initData reads the arguments that the companion factories set,
 * builds the VideoPlayer, starts playback and, for a list, binds a PlaylistAdapter; later
 * selection changes go through playSelectedItem and then locateSelectedMedia. onLoadGroupFile, an
 * Event callback, fills fileGroups for remote playback, and groupIndex/itemIndex point into that
 * list to drive the day labels, the ruler parts and group paging. Delete and download requests go
 * out as PageEvents on the app-wide PageViewModel, and pageState events come back into
 * handleFileEvent. Player state callbacks start and stop GPS parsing, whose points reach the map
 * layer only while map mode is on.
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
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.PageEvent
import app.core.PageViewModel
import app.dvr.DvrLog
import app.map.MapPathLayer
import app.media.adapter.PlaylistAdapter
import com.solnevo.camera.gpsparser.GpsInfo
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.drameria.acase.bean.MediaItem
import com.drameria.common.MediaStorage
import com.drameria.common.base.BaseApp
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.base.FullscreenChangeActivity
import com.drameria.common.ex.showFragmentSnackbarDefault
import com.drameria.common.ex.throttleClickDefault
import com.drameria.common.net.wifi.WifiStatusObserver
import com.drameria.widget.PressImageView
import com.drameria.widget.SelectorImageView
import com.drameria.widget.rule.TimeRuleView
import com.renvofen.acase.core.observeLiveDataUntilDestroy
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import com.renvofen.shhcdvcam.bean.MediaFileGroupWrapper
import com.renvofen.shhcdvcam.bean.MediaFileWrapper
import com.renvofen.shhcdvcam.viewmodel.VideoPlayerViewModel
import dialogui.DialogFactory
import java.util.Calendar
import java.util.Date
import map.track.TrackMapView
import player.VideoPlayer
import m.rxt.exoplayer.NiceTextureView
import app.ui.SpaceItemDecoration
import app.ui.dpi

class VideoPlayerFragment3 : BaseSupportFragment<VideoPlayerViewModel>(), VideoPlayerViewModel.Event {

    companion object {
        /**
         * Builds a single-file player with only "path" set, so initData sees an empty list, pageId
         * reads as 0 from the bundle default and no adapter is created.
         */
        fun createFromPath(path: String): VideoPlayerFragment3 = VideoPlayerFragment3().apply {
            arguments = Bundle().apply {
                putString("path", path)
            }
        }

        /**
         * initData reads these keys back under the same names; selectedIndex must be a valid index
         * into mediaList, since initData indexes it directly for the title and the first URL.
         */
        fun createFromList(
            mediaList: ArrayList<MediaItem>,
            selectedIndex: Int,
            pageId: Int,
            isRemote: Boolean,
            isHome: Boolean
        ): VideoPlayerFragment3 = VideoPlayerFragment3().apply {
            arguments = Bundle().apply {
                putParcelableArrayList("mediaList", mediaList)
                putInt("selectedIndex", selectedIndex)
                putInt("pageId", pageId)
                putBoolean("isRemote", isRemote)
                putBoolean("isHome", isHome)
            }
        }
    }

    /**
     * Assigned in initData only when a path or a non-empty list was passed; lifecycle methods and
     * click handlers use it without a check and rely on that assignment having happened.
     */
    private lateinit var exoSimplePlayer: VideoPlayer

    private var selectedIndex: Int = 0
    private var isRemote: Boolean = false
    private var isHome: Boolean = false

    /**
     * Exists only in list mode; handlers that can run in single-file mode test
     * ::adapter.isInitialized first.
     */
    private lateinit var adapter: PlaylistAdapter
    /**
     * Non-null only while map mode is on, and GPS callbacks draw through it only then.
     */
    private var mapController: MapPathLayer? = null

    /**
     * groupIndex and itemIndex point into fileGroups: the day group shown on the ruler and the
     * item inside it. They mean something only after onLoadGroupFile or locateSelectedMedia has
     * set them against a non-empty fileGroups.
     */
    private var groupIndex = 0
    private var itemIndex = 0

    override fun getLayoutId(): Int {
        return R.layout.fragment_video_player
    }

    override fun initListener() {
        // Runs until destroy; handleFileEvent filters the events by page and by remote/local kind.
        observeLiveDataUntilDestroy(appViewModel.pageState, this) {
            handleFileEvent(it)
        }
    }

    /**
     * Kept so that later calls to onLoadGroupFile and applyOrientationLayout leave the ruler
     * hidden once it was turned off, even after new groups load or the orientation changes.
     */
    private var timeRulerVisible = true

    override fun onChangeTimeRuler(show: Boolean) {
        timeRulerVisible = show
        requireView().findViewById<TimeRuleView>(R.id.viewTimeRuler).isVisible = show
        requireView().findViewById<LinearLayout>(R.id.viewDayScroll).isVisible = show
    }

    /**
     * Moves the ruler to the selected item's time and fills five day labels: viewDay3 shows the
     * current group, viewDay4 and viewDay5 the groups one and two places earlier in fileGroups,
     * viewDay2 and viewDay1 those one and two places later. Labels with no group are cleared. Each
     * group needs at least one item, since first() throws on an empty list.
     */
    private fun updateDayViews() {

        val calendar = Calendar.getInstance()
        // The date is a millisecond timestamp, read in the device's default time zone.
        calendar.time = Date(fileGroups[groupIndex].itemList[itemIndex].date)
        val h = calendar.get(Calendar.HOUR_OF_DAY)
        val m = calendar.get(Calendar.MINUTE)
        val s = calendar.get(Calendar.SECOND)

        // Seconds since midnight, e.g. 13:05:20 gives 13*3600 + 5*60 +
        // 20 = 47120, the unit the time ruler works in.
        val secondOfDay = h * 60 * 60 + m * 60 + s
        DvrLog.log("onLoadGroupFile   h=$h m=$m  selectStr=$secondOfDay")
        requireView().findViewById<TimeRuleView>(R.id.viewTimeRuler).setCurrentTime(secondOfDay)

        // The reference date is the current date, not the selected item's; setDayLabelText labels
        // a group "today" only when its first item falls on this day.
        calendar.time = Date()
        val selectY = calendar.get(Calendar.YEAR)
        val selectM = calendar.get(Calendar.MONTH)
        val selectD = calendar.get(Calendar.DAY_OF_MONTH)

        setDayLabelText(
            requireView().findViewById<TextView>(R.id.viewDay3),
            fileGroups[groupIndex].itemList.first().date,
            fileGroups[groupIndex].dateDay,
            selectD,
            selectM,
            selectY
        )

        if (groupIndex - 1 >= 0) {
            setDayLabelText(
                requireView().findViewById<TextView>(R.id.viewDay4),
                fileGroups[groupIndex - 1].itemList.first().date,
                fileGroups[groupIndex - 1].dateDay,
                selectD,
                selectM,
                selectY
            )
        } else {
            requireView().findViewById<TextView>(R.id.viewDay4).text = ""
        }

        if (groupIndex - 2 >= 0) {
            setDayLabelText(
                requireView().findViewById<TextView>(R.id.viewDay5),
                fileGroups[groupIndex - 2].itemList.first().date,
                fileGroups[groupIndex - 2].dateDay,
                selectD,
                selectM,
                selectY
            )
        } else {
            requireView().findViewById<TextView>(R.id.viewDay5).text = ""
        }

        if (groupIndex + 1 < fileGroups.size) {
            setDayLabelText(
                requireView().findViewById<TextView>(R.id.viewDay2),
                fileGroups[groupIndex + 1].itemList.first().date,
                fileGroups[groupIndex + 1].dateDay,
                selectD,
                selectM,
                selectY
            )
        } else {
            requireView().findViewById<TextView>(R.id.viewDay2).text = ""
        }

        if (groupIndex + 2 < fileGroups.size) {
            setDayLabelText(
                requireView().findViewById<TextView>(R.id.viewDay1),
                fileGroups[groupIndex + 2].itemList.first().date,
                fileGroups[groupIndex + 2].dateDay,
                selectD,
                selectM,
                selectY
            )
        } else {
            requireView().findViewById<TextView>(R.id.viewDay1).text = ""
        }
    }

    /**
     * Shows the ruler and day labels only for remote playback with the ruler enabled. Otherwise
     * both are hidden and fileGroups keeps its earlier content.
     */
    override fun onLoadGroupFile(
        fileGroup: List<MediaFileGroupWrapper>,
        groupIndex: Int,
        itemIndex: Int
    ) {
        if (isRemote && timeRulerVisible) {
            requireView().findViewById<LinearLayout>(R.id.viewDayScroll).isVisible = true
            requireView().findViewById<TimeRuleView>(R.id.viewTimeRuler).isVisible = true

            // The list is replaced rather than appended to, so the passed indexes address the new
            // list.
            fileGroups.clear()
            fileGroups.addAll(fileGroup)


            // The parameters shadow the fields, hence this. here; inside the listener the fields
            // are read through this@VideoPlayerFragment3, so paging sees the live indexes and not
            // the values passed to this call.
            this.groupIndex = groupIndex
            this.itemIndex = itemIndex

            requireView().findViewById<TimeRuleView>(R.id.viewTimeRuler)
                .setOnTimeChangedListener(object : TimeRuleView.OnTimeChangedListener {
                    // Finds the items whose span contains the chosen second. An item's date is
                    // taken as its end and date minus duration as its start, with duration in
                    // seconds: an item stamped 10:00:00 (36000) lasting 60 covers 35940 up to
                    // 35999, and 36000 falls outside it. Only the first match is played, and
                    // nothing happens when the second lies in a gap.
                    override fun onTimeSelected(selected: Int) {

                        val result = mutableListOf<MediaFileWrapper>()
                        fileGroups[this@VideoPlayerFragment3.groupIndex].itemList.forEach { item ->
                            val calendar = Calendar.getInstance()
                            calendar.time = Date(item.date)
                            val h = calendar.get(Calendar.HOUR_OF_DAY)
                            val m = calendar.get(Calendar.MINUTE)
                            val s = calendar.get(Calendar.SECOND)
                            val secondOfDay = h * 60 * 60 + m * 60 + s
                            DvrLog.log("selectStr=${secondOfDay}  selected=$selected ")
                            if (secondOfDay - item.duration <= selected && selected < secondOfDay) {
                                result.add(item)
                            }
                        }
                        if (result.isNotEmpty()) {
                            val ite = result.first()
                            adapter.selectByPath(ite.filePath)
                            // With false, playback switches only when the adapter's selection
                            // actually moved, so a pick inside the current clip does not restart
                            // it.
                            playSelectedItem(false)
                        }
                    }

                    // Steps to the previous group in fileGroups and selects its last item; at
                    // index 0 it does nothing. The time argument is not used.
                    override fun onPrevGroup(time: Int) {

                        if (this@VideoPlayerFragment3.groupIndex - 1 >= 0) {
                            this@VideoPlayerFragment3.groupIndex--
                            this@VideoPlayerFragment3.itemIndex =
                                fileGroups[this@VideoPlayerFragment3.groupIndex].itemList.size - 1
                            // Order matters: labels, then adapter selection, then ruler parts,
                            // then playback. playSelectedItem reads the adapter's new position, so
                            // selectByPath must come before it.
                            updateDayViews()
                            adapter.selectByPath(
                                fileGroups[this@VideoPlayerFragment3.groupIndex].itemList.last().filePath
                            )
                            refreshTimePartList()
                            playSelectedItem(false)
                        }
                    }

                    // Mirror of onPrevGroup: moves to the next group and selects its first item,
                    // and does nothing at the last group.
                    override fun onNextGroup(time: Int) {
                        if (this@VideoPlayerFragment3.groupIndex + 1 < fileGroups.size) {
                            this@VideoPlayerFragment3.groupIndex++
                            this@VideoPlayerFragment3.itemIndex = 0

                            updateDayViews()
                            adapter.selectByPath(
                                fileGroups[this@VideoPlayerFragment3.groupIndex].itemList.first().filePath
                            )
                            refreshTimePartList()
                            playSelectedItem(false)
                        }
                    }
                })

            // Draws the starting ruler parts and labels for the passed indexes once the listener
            // is installed.
            refreshTimePartList()
            updateDayViews()
        } else {
            requireView().findViewById<LinearLayout>(R.id.viewDayScroll).isVisible = false
            requireView().findViewById<TimeRuleView>(R.id.viewTimeRuler).isVisible = false
        }
    }


    /**
     * In fullscreen, a back press only leaves fullscreen, because setFullscreen receives the
     * negation of true. Otherwise the base behaviour runs.
     */
    override fun onBackPressed() {
        if (requireActivity() is FullscreenChangeActivity<*> &&
            (requireActivity() as FullscreenChangeActivity<*>).isFullscreenOrientation
        ) {
            (requireActivity() as? FullscreenChangeActivity<*>)?.setFullscreen(
                !(requireActivity() as FullscreenChangeActivity<*>).isFullscreenOrientation
            )
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Comes from BaseApp's app-wide provider, so events posted here reach other screens that hold
     * the same PageViewModel; any other Application class leads to the thrown exception.
     */
    private val appViewModel: PageViewModel by lazy {
        val app = requireActivity().application
        if (app is BaseApp)
            return@lazy app.getAppViewModelProvider()
                .get(PageViewModel::class.java)
        else {
            throw NullPointerException("你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法")
        }
    }

    /**
     * Stops playback, then asks for the selected item to be deleted. Home screens post to
     * overlayState and others to pageState, while this fragment observes only pageState.
     */
    private fun requestDelete() {
        exoSimplePlayer.pause()
        exoSimplePlayer.stop()

        val item = adapter.getItem(adapter.getSelectedPosition())
        (if (isHome) appViewModel.overlayState else appViewModel.pageState)
            .postValue(
                PageEvent.PagePath(
                    pageId,
                    item.mediaItemPath
                ).apply {
                    // Inside apply the bare names refer to the event's own isRemote and isHome, so
                    // the fragment's values are read through the qualified this.
                    isRemote = this@VideoPlayerFragment3.isRemote
                    isHome = this@VideoPlayerFragment3.isHome
                }
            )
    }

    /**
     * Like requestDelete, but always posts a PageLink on pageState; handleFileEvent plays the path
     * of a matching PageUrl.
     */
    private fun requestDownload() {
        exoSimplePlayer.pause()
        exoSimplePlayer.stop()

        val item = adapter.getItem(adapter.getSelectedPosition())
        appViewModel.pageState
            .postValue(PageEvent.PageLink(pageId, item.mediaItemPath).apply {
                isRemote = this@VideoPlayerFragment3.isRemote
                isHome = this@VideoPlayerFragment3.isHome
            })
    }

    /**
     * Ignores events for other pages or of the other remote/local kind by matching both pageId and
     * isRemote.
     */
    private fun handleFileEvent(it: PageEvent?) {
        if (it is PageEvent.PageCancel) {
            println("=======DeleteResultEvent" + "  pageId=" + pageId + "  success=" + it.path + " isRemote =" + isRemote)
            if (it.pageId == pageId && it.isRemote == isRemote) {
                // After a removal the remaining items are regrouped through formatFileList. An
                // empty list closes the page through onBackPressed, which in fullscreen only
                // leaves fullscreen.
                adapter.removeItemByPath(it.path)
                if (adapter.itemCount == 0) {
                    onBackPressed()
                } else {
                    viewModel.formatFileList(
                        adapter.getItems().toMutableList(),
                        adapter.getSelectedPosition()
                    )
                }
            }

        } else if (it is PageEvent.PageUrl) {
            println("=======DownloadResultEvent" + "  pageId=" + pageId + "  success=" + it.path + " isRemote =" + isRemote)
            if (it.pageId == pageId && it.isRemote == isRemote) {
                exoSimplePlayer.playFile(it.path)
                exoSimplePlayer.play();
            }
        }
    }

    /**
     * A non-null mapController means map mode was on and the network binding had been cleared, so
     * the binding is restored here, as in the map-off branch.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mapController != null) {
            WifiStatusObserver.getInstance().rebindLastNetwork()
        }

        exoSimplePlayer.stop()
        exoSimplePlayer.release()
    }

    override fun onPreInit() {
        requireView().findViewById<ImageView>(R.id.viewBack).setOnClickListener {
            onBackClicked(it)
        }
        requireView().findViewById<PressImageView>(R.id.viewDownload).setOnClickListener {
            onDownloadClicked(it)
        }
        requireView().findViewById<PressImageView>(R.id.viewDelete).setOnClickListener {
            onDeleteClicked(it)
        }
        requireView().findViewById<ImageView>(R.id.exo_fullscreen).setOnClickListener {
            onFullscreenClicked(it)
        }
        requireView().findViewById<PressImageView>(R.id.viewCut).setOnClickListener {
            onCutClicked(it)
        }
        requireView().findViewById<PressImageView>(R.id.viewCut2).setOnClickListener {
            onCutAltClicked(it)
        }
        requireView().findViewById<SelectorImageView>(R.id.viewModeSwitch).setOnClickListener {
            onViewModeSwitchClicked(it)
        }
    }

    /**
     * The screen is kept on only while the fragment is resumed; playback is paused, not stopped.
     */
    override fun onPause() {
        super.onPause()
        requireActivity().window.decorView.keepScreenOn = false

        if (exoSimplePlayer.isPlaying) {
            exoSimplePlayer.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        requireActivity().window.decorView.keepScreenOn = true
    }

    /**
     * pageId keeps -1 only if arguments is null; a bundle without the key gives 0 from getInt.
     */
    private var pageId: Int = -1
    private var path: String = ""
    private val mediaList = mutableListOf<MediaItem>()
    private val fileGroups = mutableListOf<MediaFileGroupWrapper>()

    /**
     * Registers the view model callbacks, reads the arguments, starts the selected file and, for a
     * list, builds the playlist. Every step uses requireView, so it needs the view to exist.
     */
    override fun initData(savedInstanceState: Bundle?) {
        println("sjfgysuijfsyhufshuf  1111")
        viewModel.initEvent(this, object : VideoPlayerViewModel.GpsEvent {
            override fun onGpsEnable(enable: Boolean) {
                // The mode switch keeps its layout space but is hidden while GPS is unavailable;
                // playSelectedItem hides it again until this reports true.
                requireView().findViewById<SelectorImageView>(R.id.viewModeSwitch).isInvisible = !enable
            }

            override fun onCoordinatePathReset(history: List<GpsInfo>) {
                mapController?.drawTrack(history)
            }

            override fun onCoordinatePathChange(info: GpsInfo, list: List<GpsInfo>) {
                mapController?.addPoint(info, list)
            }

            override fun onSpeedChange(speed: Int) {

            }

            // These getters let the view model read the player's position and duration; they touch
            // exoSimplePlayer, so initData must have created it.
            override val position: Long get() {
                return exoSimplePlayer.currentPosition
            }

            override val duration: Long get() {
                return exoSimplePlayer.duration
            }
        })

        val bundle = arguments

        path = bundle?.getString("path", "") ?: ""
        selectedIndex = bundle?.getInt("selectedIndex") ?: 0
        pageId = bundle?.getInt("pageId") ?: -1
        isRemote = bundle?.getBoolean("isRemote") ?: false
        isHome = bundle?.getBoolean("isHome") ?: false
        // Copied into mediaList, the list the adapter is built on.
        mediaList.addAll(bundle?.getParcelableArrayList("mediaList") ?: mutableListOf())

        if (isRemote) {
            viewModel.formatFileList(mediaList, selectedIndex)
        }

        if (path.isNotEmpty() || mediaList.isNotEmpty()) {
            // A single path takes priority: "/sd/video/a.mp4" shows "a.mp4". Otherwise the title
            // is the selected item's file name.
            requireView().findViewById<TextView>(R.id.viewTitle).text =
                if (path.isNotEmpty()) path.split("/").last() else mediaList[selectedIndex].mediaItemFileName
            val videoFrameLayout =
                rootView.findViewById<AspectRatioFrameLayout>(com.drameria.acase.R.id.exo_content_frame)
            // Fixes the video frame at 16:9 whatever the file's size; onVideoSizeChanged does
            // nothing.
            videoFrameLayout?.setAspectRatio(16f / 9f)

            val surface = NiceTextureView(requireContext())
            exoSimplePlayer = VideoPlayer(
                requireView().findViewById<StyledPlayerView>(R.id.viewPlayer),
                playerListener,
                surface
            )

            var filePath = path
            if (filePath.isEmpty()) {
                filePath = mediaList[selectedIndex].mediaItemUrl
            }

            // A non-empty setting is appended as a query, so "x.mp4" with "abc" becomes
            // "x.mp4?&uuid=abc"; playSelectedItem builds its URLs the same way.
            val uuid = AppContext.currentSetting
            if (uuid.isNotEmpty()) {
                filePath = "${filePath}?&uuid=${uuid}"
            }
            exoSimplePlayer.playFile(filePath)
            exoSimplePlayer.play();
        }

        if (mediaList.isNotEmpty()) {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.viewPlayListRecyclerView)
            // The callback plays the chosen item with force set, then moves the ruler and labels
            // to it.
            adapter = PlaylistAdapter(mediaList, recyclerView) {
                playSelectedItem(true)
                locateSelectedMedia()
            }
            requireView().findViewById<RecyclerView>(R.id.viewPlayListRecyclerView).layoutManager =
                LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            requireView().findViewById<RecyclerView>(R.id.viewPlayListRecyclerView).adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.viewPlayListRecyclerView)
                .addItemDecoration(SpaceItemDecoration(right = 1.dpi, bottom = 1.dpi))

            // Posted so that it runs after the RecyclerView's pending layout pass.
            recyclerView.post {
                scrollToSelected()
            }
        }
    }

    private fun scrollToSelected() {
        adapter.setSelectedPosition(selectedIndex, false)
    }

    private fun onBackClicked(v: View) {
        onBackPressed()
    }

    /**
     * Works only in list mode; a file already stored under the same name produces a snackbar
     * instead of a request.
     */
    private fun onDownloadClicked(v: View) {
        if (!::adapter.isInitialized) return
        val name = adapter.getItem(adapter.getSelectedPosition()).mediaItemFileName

        if (MediaStorage.isMediaExists(name)) {
            showFragmentSnackbarDefault(
                this,
                com.drameria.acase.R.string.text_file_already_download
            )
        } else {
            requestDownload()
        }
    }

    private fun onDeleteClicked(v: View) {
        if (!::adapter.isInitialized) return
        requestDelete()
    }

    private fun onFullscreenClicked(v: View) {
        (requireActivity() as? FullscreenChangeActivity<*>)?.setFullscreen(
            !(requireActivity() as FullscreenChangeActivity<*>).isFullscreenOrientation
        )
    }

    /**
     * Runs inside throttleClickDefault and saves to the media directory, or to the cache directory
     * when that is null. A null or empty result means nothing is scanned and no dialog appears.
     */
    private fun onCutClicked(v: View) {
        v.throttleClickDefault {
            val result =
                exoSimplePlayer.saveScreenshot((MediaStorage.getDirectory() ?: MediaStorage.getCacheDirectory()).absolutePath)
            if (!result.isNullOrEmpty()) {
                MediaStorage.scanFiles(arrayOf(result))
                DialogFactory.createCustomDialog(context = requireContext(), message = getString(com.drameria.acase.R.string.text_cut_success) + "\n" + result).show()
            }
        }
    }

    /**
     * Same action as onCutClicked, for viewCut2, which applyOrientationLayout shows only in
     * landscape.
     */
    private fun onCutAltClicked(v: View) {
        v.throttleClickDefault {
            val result =
                exoSimplePlayer.saveScreenshot((MediaStorage.getDirectory() ?: MediaStorage.getCacheDirectory()).absolutePath)
            if (!result.isNullOrEmpty()) {
                MediaStorage.scanFiles(arrayOf(result))
                DialogFactory.createCustomDialog(context = requireContext(), message = getString(com.drameria.acase.R.string.text_cut_success) + "\n" + result).show()
            }
        }
    }


    /**
     * Switches between map and playlist. Turning the map on clears the network binding, shows
     * mapContainer in place of the playlist and installs a red TrackMapView. Turning it off
     * rebinds the network, drops mapController so GPS callbacks stop drawing, and puts an empty
     * Fragment in the container.
     */
    private fun onViewModeSwitchClicked(v: View) {

        requireView().findViewById<SelectorImageView>(R.id.viewModeSwitch)
            .run { isSelected = !isSelected }

        if (requireView().findViewById<SelectorImageView>(R.id.viewModeSwitch).isSelected) {
            WifiStatusObserver.getInstance().clearBinding()
            requireView().findViewById<FrameLayout>(R.id.mapContainer).isVisible = true
            requireView().findViewById<RecyclerView>(R.id.viewPlayListRecyclerView).isVisible = false
            showMapFragment(TrackMapView(Color.RED))
        } else {
            WifiStatusObserver.getInstance().rebindLastNetwork()
            mapController = null
            // Uses the same activity fragment manager that showMapFragment used to add the map.
            requireActivity().fragmentManager.beginTransaction()
                .replace(R.id.mapContainer, Fragment()).commit()
            requireView().findViewById<FrameLayout>(R.id.mapContainer).isVisible = false
            requireView().findViewById<RecyclerView>(R.id.viewPlayListRecyclerView).isVisible = true
        }
    }

    /**
     * Shared by locateSelectedMedia and setDayLabelText, which both overwrite its time; the other
     * methods use local instances.
     */
    private val calendar = Calendar.getInstance()

    /**
     * onPendingChanged loads the selected item's path into the view model whatever the flag's
     * value. Play and pause changes start and stop GPS parsing, so the track follows playback.
     */
    private val playerListener = object : VideoPlayer.PlayerCallback {

        override fun onPendingChanged(isPending: Boolean) {
            if (!this@VideoPlayerFragment3::adapter.isInitialized) return
            val item = adapter.getItem(adapter.getSelectedPosition())
            viewModel.loadVideo(item.mediaItemPath)
        }

        override fun onPreparing() {}

        override fun onVideoSizeChanged(width: Int, height: Int) {}

        override fun onStateChanged(isPlaying: Boolean, isCompleted: Boolean) {
            if (!isPlaying) {
                viewModel.stopGpsInfoParse()
            } else {
                viewModel.startGpsInfoParse()
            }
        }
    }

    /**
     * Builds one part per item of the current group, spanning date minus duration up to date in
     * seconds of day: an item at 08:30:00 (30600) lasting 180 gives start 30420 and end 30600.
     */
    private fun refreshTimePartList() {

        val timePartList = mutableListOf<TimeRuleView.TimePart>()

        val calendar = Calendar.getInstance()
        fileGroups[groupIndex].itemList.forEach {
            val part = TimeRuleView.TimePart()

            calendar.time = Date(it.date)
            val h = calendar.get(Calendar.HOUR_OF_DAY)
            val m = calendar.get(Calendar.MINUTE)
            val s = calendar.get(Calendar.SECOND)
            val secondOfDay = h * 60 * 60 + m * 60 + s
            part.start = secondOfDay - it.duration
            part.end = secondOfDay

            timePartList.add(part)
        }
        DvrLog.log("timePartList=$timePartList")
        requireView().findViewById<TimeRuleView>(R.id.viewTimeRuler).setTimePartList(timePartList)
    }


    /**
     * Finds the group and item of the new selection by creation date and path. playSelectedItem
     * must already have copied the adapter's position into selectedIndex. first() throws
     * NoSuchElementException when no group has matching day and year text, or when the group holds
     * no item with that path. Does nothing while fileGroups is empty.
     */
    private fun locateSelectedMedia() {
        if (fileGroups.isNotEmpty()) {
            val selected = adapter.getItem(selectedIndex)
            calendar.time = Date(selected.mediaItemCreateTime)
            // Calendar.MONTH is zero-based, hence + 1: 7 March gives "3/7" with no padding, and
            // this must match dateDay exactly.
            val day = "${calendar.get(Calendar.MONTH) + 1}/${calendar.get(Calendar.DAY_OF_MONTH)}"
            val year = "${calendar.get(Calendar.YEAR)}"

            fileGroups.first { it.dateDay == day && it.dateYear == year }.let { group ->
                this.groupIndex = fileGroups.indexOf(group)
                group.itemList
                    .first { it.filePath == selected.mediaItemPath }
                    .let { item ->
                        itemIndex = group.itemList.indexOf(item)
                        updateDayViews()
                        refreshTimePartList()
                    }
            }
        }
    }

    /**
     * Uses the "today" string only on an exact year, month and day match; the month is Calendar's
     * zero-based value on both sides.
     */
    private fun setDayLabelText(
        dayTextView: TextView,
        date: Long,
        dateDay: String,
        selectedDay: Int,
        selectedMonth: Int,
        selectedYear: Int
    ) {
        calendar.time = Date(date)
        val year = calendar.get(Calendar.YEAR)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val month = calendar.get(Calendar.MONTH)
        if (year == selectedYear && month == selectedMonth && day == selectedDay) {
            dayTextView.text = getString(com.drameria.acase.R.string.text_today)
        } else {
            dayTextView.text = dateDay
        }
    }

    override fun setCarNumberFile(path: String) {

    }

    /**
     * Switches to the adapter's selection when it differs from selectedIndex or when force is set.
     * Stops the current clip, hides the GPS mode switch and calls enterPlaying, then plays the
     * item's URL with the optional uuid query.
     */
    private fun playSelectedItem(force: Boolean) {
        if (selectedIndex != adapter.getSelectedPosition() || force) {
            selectedIndex = adapter.getSelectedPosition()

            val item = adapter.getItem(adapter.getSelectedPosition())
            requireView().findViewById<TextView>(R.id.viewTitle).text = item.mediaItemFileName
            if (exoSimplePlayer.isPlaying) {
                exoSimplePlayer.pause()
                exoSimplePlayer.stop()
            }
            requireView().findViewById<SelectorImageView>(R.id.viewModeSwitch).isInvisible = true
            viewModel.enterPlaying()

            val uuid = AppContext.currentSetting
            exoSimplePlayer.playFile(
                if (uuid.isEmpty()) item.mediaItemUrl else {
                    "${item.mediaItemUrl}?&uuid=${uuid}"
                }
            )
            exoSimplePlayer.play();
        }
    }

    /**
     * Commits the map fragment and records the layer as mapController so GPS callbacks reach it,
     * then initialises it with the car marker.
     */
    private fun showMapFragment(v1: MapPathLayer) {
        requireActivity().fragmentManager.beginTransaction()
            .replace(R.id.mapContainer, v1.createFragment()).commit()
        mapController = v1
        v1.initMap(requireContext(), R.mipmap.lib_ic_gps_map_car_mark)
    }

    override fun onShowToast(msg: Int) {
        showFragmentSnackbarDefault(this, msg)
    }

    /**
     * Swaps the player constraints between the landscape and portrait layouts, tints the back
     * button white in landscape and shows the second screenshot button only in landscape.
     */
    private fun applyOrientationLayout(landscape: Boolean) {
        requireView().findViewById<ImageView>(R.id.exo_fullscreen).isSelected = landscape

        requireView().findViewById<PressImageView>(R.id.viewCut2)
            .setVisibility(if (landscape) View.VISIBLE else View.GONE)

        val playerParentView = requireView().findViewById<ConstraintLayout>(R.id.playerParentView)

        if (landscape) {
            requireView().findViewById<ImageView>(R.id.viewBack).apply {
                this.imageTintList = ColorStateList.valueOf(Color.WHITE)
                this.setImageResource(R.mipmap.return_0)
            }

            // clone copies the constraints from the named layout resource, and applyTo puts them
            // on playerParentView's children, so the view ids in both layouts must match.
            val newConstraintSet = ConstraintSet()
            newConstraintSet.clone(requireContext(), R.layout.fragment_video_player_land)
            newConstraintSet.applyTo(playerParentView)

        } else {
            requireView().findViewById<ImageView>(R.id.viewBack).apply {
                this.imageTintList = null
                this.setImageResource(R.drawable.selector_btn_back_bg)
            }

            val newConstraintSet = ConstraintSet()
            newConstraintSet.clone(requireContext(), R.layout.fragment_video_player)
            newConstraintSet.applyTo(playerParentView)
        }

        // Applied after the constraint swap, so the ruler's visibility still follows isRemote and
        // timeRulerVisible.
        if (isRemote && timeRulerVisible) {
            requireView().findViewById<LinearLayout>(R.id.viewDayScroll).isVisible = true
            requireView().findViewById<TimeRuleView>(R.id.viewTimeRuler).isVisible = true
        } else {
            requireView().findViewById<LinearLayout>(R.id.viewDayScroll).isVisible = false
            requireView().findViewById<TimeRuleView>(R.id.viewTimeRuler).isVisible = false
        }
    }

    /**
     * Rebuilds the layout for the orientation given in newConfig.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyOrientationLayout(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }
}
