/*
 * Plays a list of media files inside a child player fragment and keeps several views in step with
 * it: a horizontal playlist, a day-by-day time ruler, an optional GPS track map and an overlay
 * (algView) that draws per-frame data against the playback position. initData reads the arguments,
 * builds the child player and schedules the playlist. Choosing a playlist entry runs
 * loadSelectedItem, which binds the item to the player. The player's callbacks then report video
 * size and play state, and these drive overlay sizing, overlay data loading and GPS parsing in the
 * view model. Download and delete requests go out as PageEvents on the application-wide
 * PageViewModel, and their results come back through onPageEvent.
 */
package player2

import android.app.Fragment
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solnevo.camera.gpsparser.GpsInfo
import com.drameria.acase.bean.MediaItem
import com.drameria.common.MediaStorage
import com.drameria.common.base.BaseApp
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.base.FullscreenChangeActivity
import com.drameria.common.ex.showFragmentSnackbar
import com.drameria.common.ex.throttleClick
import com.drameria.common.ex.showFragmentToast
import com.drameria.common.net.wifi.WifiStatusObserver
import com.drameria.common.net.wifi.WifiTools
import com.drameria.widget.rule.TimeRuleView
import com.renvofen.acase.core.observeLiveDataUntilDestroy
import com.renvofen.acase.core.observeEvent
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.bean.MediaFileGroupWrapper
import com.renvofen.shhcdvcam.bean.MediaFileWrapper
import com.renvofen.shhcdvcam.ui.activity.ContentActivity
import com.renvofen.shhcdvcam.viewmodel.VideoPlayerViewModel
import casemanager.DeviceHolder
import app.dvr.DvrLog
import app.media.adapter.PlaylistAdapter
import app.core.AppSettings
import app.core.PageEvent
import app.core.PageViewModel
import app.utils.VideoSizeHelper
import app.utils.deviceInfo
import kotlinx.android.synthetic.main.fragment_video_list_player.*
import app.map.MapPathLayer
import map.track.TrackMapView
import camera.JLCase
import app.player2.BaseMediaFragment
import app.player2.TimelineVideoFragment
import app.player2.VideoContentFragment
import app.ui.SpaceItemDecoration
import app.ui.dp
import dialogui.DialogFactory
import dialogui.ScreenMetrics
import app.galsarix.GalsaRix
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import kotlin.math.max

/**
 * Implements VideoPlayerViewModel.Event so the view model can call back into this fragment (day
 * groups, time-ruler switch, toasts); initData registers it through initEvent.
 */
class VideoPlayerFragment2: BaseSupportFragment<VideoPlayerViewModel>(), VideoPlayerViewModel.Event {

    companion object {
        /**
         * Sets only "path", so initData finds no media list: no playlist is built, isRemote and
         * isHome stay false, and Bundle.getInt on the missing keys gives selectedIndex 0 and
         * pageId 0.
         */
        fun newByPath(path: String): VideoPlayerFragment2 {
            val bundle = Bundle()
            bundle.putString("path", path)
            val fragment = VideoPlayerFragment2()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Every key written here is read back in initData; selectedIndex must be a valid index
         * into mediaList, because the adapter is selected by that position.
         */
        fun newByList(
            mediaList: ArrayList<MediaItem>,
            selectedIndex: Int,
            pageId: Int,
            isRemote: Boolean,
            isHome: Boolean
        ): VideoPlayerFragment2 {
            val bundle = Bundle()
            bundle.putParcelableArrayList("mediaList", mediaList)
            bundle.putInt("selectedIndex", selectedIndex)
            bundle.putInt("pageId", pageId)
            bundle.putBoolean("isRemote", isRemote)
            bundle.putBoolean("isHome", isHome)
            val fragment = VideoPlayerFragment2()
            fragment.arguments = bundle
            return fragment
        }
    }

    /* 记录当前的播放路径 */
    private var currentPath: String = ""

    /* 播放列表 */
    private val mediaItems: MutableList<MediaItem> = mutableListOf()

    /* 选中项 */
    private var selectedIndex = 0

    /* 是否是远程视频 */
    private var isRemote = false

    /**
     * When true, the time-ruler button stays hidden and deletes are posted to overlayState instead
     * of pageState.
     */
    private var isHome = false

    /* gps地图控制类 */
    private var gpsMapController: MapPathLayer? = null
    /**
     * The size handed to algView.setImageSize: the player view's measured size plus 200 in each
     * direction (see the layout listener in initData and applyPlayerLayout).
     */
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0

    /**
     * Filled only by the player's onProgress callback; they stay 0 until then, and updateVideoSize
     * does nothing while the width is 0.
     */
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0

    /* 时间轴显示开关 */
    private var timeRulerEnabled = true

    /**
     * Incoming PageEvents are acted on only when their pageId and isRemote match this fragment's
     * values.
     */
    private var pageId: Int = -1
    /**
     * adapter exists only after setupPlayList has run, which happens 300 ms after initData and
     * only for a non-empty list; contentFragment is set in initData and replaced in onRetry.
     */
    private lateinit var adapter: PlaylistAdapter
    private lateinit var contentFragment: BaseMediaFragment<*>
    private lateinit var progressHandler: Handler
    private lateinit var progressRunnable: Runnable

    override fun getLayoutId(): Int {
        return R.layout.fragment_video_list_player
    }

    /**
     * Shared across pages through the application's ViewModelProvider, so events posted here reach
     * other pages and theirs reach this one; it throws if the Application is not a BaseApp.
     */
    private val appViewModel: PageViewModel by lazy {
        val app = requireActivity().application as? BaseApp
            ?: throw NullPointerException("你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法")
        app.getAppViewModelProvider().get(PageViewModel::class.java)
    }

    /**
     * The view model pushes track updates here and reads the player's timing through the getters;
     * while the map is not shown gpsMapController is null and the track updates are dropped.
     */
    private val gpsEvent = object : VideoPlayerViewModel.GpsEvent {
        override fun onCoordinatePathChange(info: GpsInfo, list: List<GpsInfo>) {
            gpsMapController?.addPoint(info, list)
        }

        override fun onCoordinatePathReset(history: List<GpsInfo>) {
            gpsMapController?.drawTrack(history)
        }

        override fun onSpeedChange(speedKm: Int) {

        }

        // Reports the child player's buffered position (not its play position) as the GPS timing
        // reference.
        override val position: Long get() {
            return contentFragment.getBufferedPosition()
        }

        override val duration: Long get() {
            return contentFragment.getDuration()
        }

        // INVISIBLE rather than GONE keeps the switch's space in the layout while GPS is
        // unavailable.
        override fun onGpsEnable(enable: Boolean) {
            viewModeSwitch.visibility = if (enable) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * 每个日期的文件窗口
     */
    private val fileGroups = mutableListOf<MediaFileGroupWrapper>()

    /**
     * 当前选中的日期
     */
    private var groupIndex = 0

    /**
     * 某日期窗口中选中的影片
     */
    private var itemIndex = 0

    /**
     * In fullscreen orientation, Back leaves fullscreen (isFullscreenOrientation is true, so
     * setFullscreen gets false) instead of closing the page.
     */
    override fun onBackPressed() {
        if ((requireActivity() as? FullscreenChangeActivity<*>)?.isFullscreenOrientation == true) {
            val activity = requireActivity() as? FullscreenChangeActivity<*>
            activity?.setFullscreen(!activity.isFullscreenOrientation)
        } else {
            super.onBackPressed()
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Registered before formatFileList runs below, so callbacks such as onLoadGroupFile can
        // reach this fragment.
        viewModel.initEvent(this, gpsEvent)
        currentPath = arguments?.getString("path", "") ?: ""
        selectedIndex = arguments?.getInt("selectedIndex") ?: 0
        pageId = arguments?.getInt("pageId") ?: -1
        isRemote = arguments?.getBoolean("isRemote", false) ?: false
        isHome = arguments?.getBoolean("isHome", false) ?: false
        val list: ArrayList<MediaItem> = arguments?.getParcelableArrayList("mediaList") ?: arrayListOf()
        mediaItems.addAll(list)

        //通过 URL 播放远端录像 向mediaItems添加数据
        if (isRemote) {
            // Only remote lists are grouped here; local lists are grouped again only after a
            // delete, in onPageEvent.
            viewModel.formatFileList(mediaItems, selectedIndex)
        }

        // 初始化播放器
        val isTS = mediaItems.any { it.mediaItemFileName.endsWith("ts", ignoreCase = true) }

        println("safaisugfyasfg ==$isRemote" +
                "  ==${!AppSettings.getInstance().isNewPlayerEnabled(WifiTools.getInstance().getSsid())}" +
                "  ==${DeviceHolder.caseInstance.isOldP()}" +
                "  ==${isTS}" +
                "  ==${DeviceHolder.caseInstance.isTheNew107()}"
        )
        contentFragment = when {
            isRemote && (!AppSettings.getInstance().isNewPlayerEnabled(WifiTools.getInstance().getSsid()) ||
                    DeviceHolder.caseInstance.isOldP() || isTS ||
                    DeviceHolder.caseInstance.isTheNew107()) -> {
                println("sjfgysuijfsyhufshuf  1111")
                TimelineVideoFragment()
            }
            else -> {
                println("sjfgysuijfsyhufshuf  2222")
                TimelineVideoFragment()
            }
        }
        // Places the chosen player into the viewPlayer container as this fragment's child.
        loadRootFragment(R.id.viewPlayer, contentFragment)


        // 初始化播放列表
        if(mediaItems.isNotEmpty()){
            // setupPlayList creates the adapter, so any adapter access before this delayed call
            // has run would hit an uninitialized lateinit.
            viewPlayListRecyclerView.postDelayed({ setupPlayList() }, 300)
        }


        // Runs once: the listener removes itself on the first layout pass, after viewPlayer has a
        // measured size. A 1080x608 player gives an overlay image size of 1280x808.
        viewPlayer.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewPlayer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                setViewWidth(viewPlayer.width + 200)
                setViewHeight(viewPlayer.height + 200)

                Log.d("PlayerViewSize", "Width: ${getViewWidth()}, Height: ${getViewHeight()}")
                algView.setImageSize(getViewWidth(), getViewHeight())
            }
        })


        // Three bubble bitmaps for the overlay; they are decoded from resources once per initData
        // call.
        algView.setBitmaps3(
            BitmapFactory.decodeResource(resources, R.drawable.blue_bubble),
            BitmapFactory.decodeResource(resources, R.drawable.red_bubble),
            BitmapFactory.decodeResource(resources, R.drawable.yellow_bubble)
        )

        // The loop is only defined here. onAlgDone starts it and onDestroy stops it; while it runs
        // it pushes the buffered position to algView every 200 ms.
        progressHandler = Handler(Looper.getMainLooper())
        progressRunnable = object : Runnable {
            override fun run() {
                // Errors from the player or the overlay are swallowed so that the re-post below
                // still happens and the loop keeps running.
                try{
                    val currentPos =  contentFragment.getBufferedPosition()
                    algView.setPosition(currentPos.toFloat())
                }catch (e: Throwable){

                }
                progressHandler.postDelayed(this, 200)
            }
        }

        // Uses the same rule as the portrait branch of applyOrientation.
        btnTimeRuler.visibility = if (isHome) View.GONE else View.VISIBLE
    }

    override fun setCarNumberFile(path: String) {

    }

    /**
     * A tap on an entry loads it, then moves the time ruler to that entry's day;
     * syncSelectionToItem reads selectedIndex, which loadSelectedItem has just updated.
     */
    private fun setupPlayList() {
        // 初始化 Adapter，条目选中时加载该条目并同步时间轴
        adapter = PlaylistAdapter(mediaItems, viewPlayListRecyclerView) {
            loadSelectedItem(true)
            syncSelectionToItem()
        }
        viewPlayListRecyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            adapter = this@VideoPlayerFragment2.adapter

            // 条目之间的间距
            addItemDecoration(SpaceItemDecoration(right = dp(1), bottom = dp(1)))

            // Posted so the selection is applied after the RecyclerView has its adapter and layout
            // manager.
            post {
                scrollToSelected() // 初始滚动
            }
        }
    }

    /**
     * Passes true to loadSelectedItem because at start selectedIndex already equals the adapter
     * position, so without it the first item would never be bound.
     */
    private fun scrollToSelected() {
        adapter.setSelectedPosition(selectedIndex, false)
        loadSelectedItem(true)
    }

    /**
     * Passes false, so the player reloads only if the selection moved while the edit mode was
     * switched.
     */
    fun setAdapterEditMode(isEdit: Boolean) {
        adapter.setEditMode(isEdit)
        loadSelectedItem(false)
    }

    /**
     * Always false, so updateTimelineVisibility keeps the day scroller and the ruler GONE.
     */
    private fun isTimeRulerAvailable(): Boolean = false

    /**
     * registerPlayerListener reads contentFragment, so initData must have run before this method.
     */
    override fun onPreInit() {

        findViewById_btnTimeRulerListener()

        viewBack.setOnClickListener {
            onBackPressed()
        }
        viewDownload.setOnClickListener {
            // Checks by file name only: a file of the same name already in MediaStorage blocks the
            // download.
            if (MediaStorage.isMediaExists(adapter.getItem(adapter.getSelectedPosition()).mediaItemFileName)) {
                showFragmentSnackbar(com.drameria.acase.R.string.text_file_already_download)
            } else {
                onDownloadClick()
            }
        }
        viewDelete.setOnClickListener {
            deleteCurrentItem()
        }
        viewCut.setOnClickListener {
            it.throttleClick {
                // A null frame from the player ends in the opt_failed snackbar and no file is
                // written.
                val videoBitmap = contentFragment.getCoverBitmap()
                if (videoBitmap != null) {
                    // 准备保存路径
                    val mediaDir = (MediaStorage.getDirectory() ?: MediaStorage.getCacheDirectory())
                    // Names by the current time in milliseconds, so two captures in the same
                    // millisecond would go to the same file.
                    val imageFile = File(mediaDir.absolutePath, "screenshot_${System.currentTimeMillis()}.jpg")

                    // 压缩并保存
                    val fos = FileOutputStream(imageFile)
                    videoBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos)
                    fos.close()
                    showFragmentToast(imageFile.absolutePath)

                    // 扫描系统媒体库
                    MediaStorage.scanFiles(arrayOf(imageFile.absolutePath))

                    DialogFactory.createCustomDialog(context = requireContext(),
                        message = getString(com.drameria.acase.R.string.text_cut_success) + "\n" + imageFile.absolutePath
                        ).show()
                } else {
                    showFragmentSnackbar(com.drameria.acase.R.string.opt_failed)
                }
            }
        }


        /**
         * 横屏时截屏
         */
        viewCut2.setOnClickListener {
            it.throttleClick {
                val videoBitmap = contentFragment.getCoverBitmap()
                if (videoBitmap != null) {
                    // 准备保存路径
                    val mediaDir = (MediaStorage.getDirectory() ?: MediaStorage.getCacheDirectory())
                    val imageFile = File(mediaDir.absolutePath, "screenshot_${System.currentTimeMillis()}.jpg")

                    // 压缩并保存
                    val fos = FileOutputStream(imageFile)
                    videoBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos)
                    fos.close()
                    showFragmentToast(imageFile.absolutePath)

                    // 扫描系统媒体库
                    MediaStorage.scanFiles(arrayOf(imageFile.absolutePath))

                    DialogFactory.createCustomDialog(context = requireContext(),
                        message = getString(com.drameria.acase.R.string.text_cut_success) + "\n" + imageFile.absolutePath
                        ).show()
                } else {
                    showFragmentSnackbar(com.drameria.acase.R.string.opt_failed)
                }
            }
        }

        // The selected state of the switch is the mode: selected shows the map, not selected shows
        // the playlist.
        viewModeSwitch.setOnClickListener {
            viewModeSwitch.isSelected = !viewModeSwitch.isSelected

            if (viewModeSwitch.isSelected) {
                // 切换到地图View
                WifiStatusObserver.getInstance().pause()
                mapContainer.visibility = View.VISIBLE
                viewPlayListRecyclerView.visibility = View.GONE
                // The new TrackMapView becomes gpsMapController in showMapFragment, so GPS updates
                // start reaching it from then on.
                showMapFragment(TrackMapView(Color.RED))
            } else {
                // 切换回列表View
                WifiStatusObserver.getInstance().resume()
                // Swapping in an empty Fragment takes the map fragment out of mapContainer.
                requireActivity().fragmentManager.beginTransaction().replace(R.id.mapContainer, Fragment()).commit()
                mapContainer.visibility = View.GONE
                viewPlayListRecyclerView.visibility = View.VISIBLE
            }
        }

        // 注册播放事件
        registerPlayerListener(contentFragment)
    }

    /**
     * Opens ContentActivity with both camera directories when the device has more than one camera,
     * otherwise with one. With cameraCount 1, cameraType 0 and cameraId "1", useRear is true and
     * the list is ["reardir"]; with cameraType 2 it is ["dir"].
     */
    private fun findViewById_btnTimeRulerListener() {
        // 打开摄像头内容页
        btnTimeRuler.setOnClickListener { view ->
            view.throttleClick {
                val useRear = viewModel.deviceInfo.cameraType != 2 && viewModel.deviceInfo.cameraType != 3 &&
                        viewModel.deviceInfo.cameraType != 1 && viewModel.deviceInfo.cameraId != "front" &&
                        viewModel.deviceInfo.cameraId != "0"
                val cameraIds = if (viewModel.deviceInfo.cameraCount > 1) {
                    arrayListOf("dir", "reardir")
                } else {
                    arrayListOf(if (useRear) "reardir" else "dir")
                }
                val intent = Intent(requireContext(), ContentActivity::class.java)
                intent.putExtra("startType", 13)
                intent.putStringArrayListExtra("extra_camera_id_list", cameraIds)
                startActivity(intent)
            }
        }
    }

    /**
     * Callbacks are tied to the given fragment, so a replacement player must be registered again
     * (onRetry does so).
     */
    private fun registerPlayerListener(fragment: BaseMediaFragment<*>){

        fragment.setErrorCallback(object : BaseMediaFragment.PlaybackCallback {

            // Asks the view model to load the currently selected item's path again.
            override fun onError() {
                println("ashujasfygfyas  onPrepareComplete")
                val item: MediaItem = adapter.getItem(adapter.getSelectedPosition())
                viewModel.loadVideo(item.mediaItemPath)
            }

            // Receives the video's pixel size. It stores it, rescales the overlay, then loads the
            // overlay data, which also needs the player's frame rate.
            override fun onProgress(width: Int, height: Int) {
                setVideoWidth(width)
                setVideoHeight(height)
                updateVideoSize(width, height)
                loadAlgData() // 加载运动数据
            }

            // GPS parsing runs only while the video is playing.
            override fun onPlayingChanged(isPlaying: Boolean) {
                println("ashujasfygfyas  onPlayStatus")
                if (isPlaying) {
                    viewModel.startGpsInfoParse()
                } else {
                    viewModel.stopGpsInfoParse()
                }
            }

            // Acts only when the failing player is a VideoContentFragment. It swaps in a
            // TimelineVideoFragment, rebinds the current item after 400 ms so the new fragment can
            // attach, and for remote playback turns the new player off for the current Wi-Fi SSID.
            // For any other player type it does nothing.
            override fun onRetry() {
                println("ashujasfygfyas  onPLayError")

                // 检查当前播放器类型
                if (fragment is VideoContentFragment) {
                    // 切换到 TimelineVideoFragment
                    val newFragment = TimelineVideoFragment()
                    contentFragment = newFragment
                    loadRootFragment(R.id.viewPlayer, newFragment)

                    // 重新加载当前视频
                    requireView().postDelayed({ loadSelectedItem(true) }, 400)
                    if (isRemote) AppSettings.getInstance().disableNewPlayer(WifiTools.getInstance().getSsid())

                    //继续注册播放回调
                    registerPlayerListener(newFragment)
                }
            }

            override fun onBufferingChanged(buffering: Boolean, ready: Boolean) = Unit

            override fun onVisibilityChanged(visible: Boolean) = Unit

            override fun onCompleted() = Unit

            // Posted so the new layout is computed after viewPlayer has been measured for the new
            // mode.
            override fun onFullscreenChanged(isFullscreen: Boolean) {
                viewPlayer.post { applyPlayerLayout(isFullscreen) }
            }
        })
    }

    /**
     * Fullscreen: a portrait video gets a 0x0 (match-constraint) overlay pinned to the parent on
     * all four sides, a landscape video an explicit size of the player width plus 100 by the
     * player height. A 2340x1080 player gives 2440x1080, then an image size of 2640x1280.
     * Otherwise the height is derived as 16:9 from the width: 1080 gives 1080*9/16 = 607 with
     * integer division, then an image size of 1280x807.
     */
    private fun applyPlayerLayout(isFullscreen: Boolean) {
        if (isFullscreen) {
            val isPortrait = VideoSizeHelper.isPortrait(getVideoWidth(), getVideoHeight())
            Log.d("layout_dev", "onChangScreenOrientation: $isPortrait")
            setViewHeight(viewPlayer.height)
            setViewWidth(viewPlayer.width + 100)
            val layoutParams = algView.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.width = if (isPortrait) 0 else getViewWidth()
            layoutParams.height = if (isPortrait) 0 else getViewHeight()
            layoutParams.startToStart = 0
            layoutParams.endToEnd = 0
            layoutParams.topToTop = 0
            layoutParams.bottomToBottom = 0
            algView.layoutParams = layoutParams
            setViewWidth(getViewWidth() + 200)
            setViewHeight(getViewHeight() + 200)
            algView.setImageSize(getViewWidth(), getViewHeight())
            updateVideoSize(getVideoWidth(), getVideoHeight())
            Log.d("layout_dev",
                "a8st7fuistguayftgva  width--${viewPlayer.width}=${getViewWidth()}   height---${viewPlayer.height}=${getViewHeight()}")
        } else {
            setViewWidth(viewPlayer.width)
            if (getViewWidth() > 0) {
                setViewHeight(getViewWidth() * 9 / 16)
                Log.d("PlayerViewSize", "Calculated Height (16:9): ${getViewHeight()}")
            }
            val layoutParams = algView.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.width = getViewWidth()
            getViewHeight()
            layoutParams.width = 0
            layoutParams.height = 0
            // With width and height at 0, these percentages make the overlay fill its constraints.
            layoutParams.matchConstraintPercentWidth = 1.0f
            layoutParams.matchConstraintPercentHeight = 1.0f
            algView.layoutParams = layoutParams
            setViewWidth(getViewWidth() + 200)
            setViewHeight(getViewHeight() + 200)
            algView.setImageSize(getViewWidth(), getViewHeight())
            updateVideoSize(getVideoWidth(), getVideoHeight())
        }
    }

    /**
     * Runs when the adapter's selection differs from selectedIndex, or always when isAdd is true.
     * It updates selectedIndex, title and currentPath, then binds the item; currentPath is later
     * used by loadAlgData.
     */
    private fun loadSelectedItem(isAdd: Boolean) {

        if (selectedIndex != adapter.getSelectedPosition() || isAdd) {
            selectedIndex = adapter.getSelectedPosition()
            val item: MediaItem = adapter.getItem(adapter.getSelectedPosition())
            viewTitle.text = item.mediaItemFileName


            /* 播放前隐藏地图切换按钮 */
            viewModeSwitch.visibility = View.INVISIBLE
            viewModel.enterPlaying()

            /* 加载播放内容 */
            currentPath = item.mediaItemPath
            // Car-number info is not fetched for JLCase or GalsaRix devices.
            if (DeviceHolder.caseInstance !is JLCase && DeviceHolder.caseInstance !is GalsaRix) {
                viewModel.downCarNumberInfo(requireContext(), currentPath)
            }
            // The player also gets the position and item count.
            contentFragment.bindMediaItem(item, adapter.getSelectedPosition(), adapter.itemCount)
        }
    }

    /**
     * This fragment also observes pageState, so the event posted here reaches its own onPageEvent,
     * which ignores it because it handles only PageCancel and PageUrl.
     */
    private fun onDownloadClick() {
        contentFragment.onResumePlayback()


        val item: MediaItem = adapter.getItem(adapter.getSelectedPosition())
        val path = item.mediaItemPath
        // The result comes back as PageEvent.PageUrl through onPageEvent.
        // A download request is PageLink, the event the album page downloads on (as the other players post it).
        val event: PageEvent = PageEvent.PageLink(pageId, path)
        event.isRemote = isRemote
        event.isHome = isHome
        appViewModel.pageState.postValue(event)
    }

    /**
     * Releases the player before the delete request goes out. The result is expected back on
     * pageState as PageCancel; isHome requests go to overlayState, which this fragment does not
     * observe.
     */
    private fun deleteCurrentItem() {

        contentFragment.onReleasePlayer()

        val item: MediaItem = adapter.getItem(adapter.getSelectedPosition())
        val path = item.mediaItemPath

        if (isHome) {
            val pa: PageEvent = PageEvent.PagePath(pageId, path)
            pa.isRemote = isRemote
            pa.isHome = isHome
            appViewModel.overlayState.postValue(pa)
        } else {
            val pa: PageEvent = PageEvent.PagePath(pageId, path)
            pa.isRemote = isRemote
            pa.isHome = isHome
            appViewModel.pageState.postValue(pa)
        }
    }

    /**
     * Checks pageId and isRemote first, so events for other pages or for the other storage kind
     * are ignored. A delete that was not cancelled removes the item and closes the page once the
     * list is empty; otherwise the remaining items are grouped by day again around the current
     * selection.
     */
    private fun onPageEvent(bean: PageEvent) {
        if (bean is PageEvent.PageCancel) {
            println("=======DeleteResultEvent  pageId=$pageId  success=${bean.path} isRemote =$isRemote")
            if (bean.pageId == pageId && (bean.isRemote == isRemote)) {
                if (bean.isCancel) {
                    contentFragment.setEditMode()
                } else {
                    adapter.removeItemByPath(bean.path)
                    if (adapter.itemCount == 0) {
                        onBackPressed()
                    } else {
                        viewModel.formatFileList(adapter.getItems().toMutableList(), adapter.getSelectedPosition())
                    }
                }
            }
        } else if (bean is PageEvent.PageUrl) {
            println("=======DownloadResultEvent  pageId=$pageId  success=${bean.path} isRemote =$isRemote")
            if (bean.pageId == pageId && (bean.isRemote == isRemote)) {
                contentFragment.setEditMode()
            }
        }
    }

    override fun initView() {
        // The observation ends when this fragment is destroyed.
        appViewModel.pageState.observeLiveDataUntilDestroy(this) { pageEvent ->
            onPageEvent(pageEvent)
        }
    }

    override fun onShowToast(resId: Int) {
        showFragmentSnackbar(resId)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any orientation other than landscape gets the portrait layout.
        applyOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onResume() {
        super.onResume()
        // The screen stays on only while this fragment is resumed; onPause turns it off again.
        requireActivity().window.decorView.keepScreenOn = true
    }

    override fun onPause() {
        super.onPause()
        requireActivity().window.decorView.keepScreenOn = false
    }

    /**
     * Replaces the day groups and the selected group and item, and installs a new ruler listener
     * on each call. updateTimeRuler and refreshDayLabels index fileGroups[i] and its itemList[j],
     * so both must be in range.
     */
    override fun onLoadGroupFile(fileGroup: List<MediaFileGroupWrapper>, i: Int, j: Int) {
        //更新滑条的日期显示
        updateTimelineVisibility()
        fileGroups.clear()
        fileGroups.addAll(fileGroup)
        groupIndex = i
        itemIndex = j
        viewTimeRuler.setOnTimeChangedListener(object : TimeRuleView.OnTimeChangedListener {

            // Moves to the group at index groupIndex-1 and selects that group's last item; it does
            // nothing at index 0.
            override fun onPreviousDay(i: Int) {
                //向后滑动一天
                if (groupIndex - 1 >= 0) {
                    groupIndex--
                    itemIndex = fileGroups[groupIndex].itemList.size - 1
                    refreshDayLabels()
                    adapter.selectByPath(fileGroups[groupIndex].itemList.last().filePath)
                    updateTimeRuler()
                    loadSelectedItem(false)
                }
            }

            // Matches the ruler position in seconds of the day. Each item's date is taken as its
            // end time and its duration as the length in seconds. An item ending at 10:15:30
            // (36930) with duration 60 covers [36870, 36930), so selected 36900 matches; when
            // several items match, the first in list order wins.
            override fun onTimeChanged(selected: Int) {
                val mediaFileWrapperList: List<MediaFileWrapper> = fileGroups[groupIndex].itemList
                //滑条选中时间，跳转相应的视频
                val mediaList: MutableList<MediaFileWrapper> = ArrayList<MediaFileWrapper>()
                for (bean in mediaFileWrapperList) {
                    val date = Calendar.getInstance()
                    date.setTime(Date(bean.date))
                    val h = date[Calendar.HOUR_OF_DAY]
                    val m = date[Calendar.MINUTE]
                    val s = date[Calendar.SECOND]
                    val secondOfDay = h * 60 * 60 + m * 60 + s
                    DvrLog.logDebug("selectStr=$secondOfDay  selected=$selected ")
                    if (secondOfDay - bean.duration <= selected && selected < secondOfDay) {
                        mediaList.add(bean)
                    }
                }

                if (mediaList.isNotEmpty()) {
                    adapter.selectByPath(mediaList.first().filePath)

                    loadSelectedItem(false)
                }
            }

            // Moves to the group at index groupIndex+1 and selects that group's first item; it
            // does nothing at the last group.
            override fun onNextDay(i: Int) {
                //向前滑动一天
                if (groupIndex + 1 < fileGroups.size) {
                    groupIndex++
                    itemIndex = 0
                    refreshDayLabels()
                    adapter.selectByPath(fileGroups[groupIndex].itemList.first().filePath)
                    updateTimeRuler()
                    loadSelectedItem(false)
                }
            }
        })

        updateTimeRuler()
        refreshDayLabels()
    }

    /**
     * One TimePart per item of the current group, with end = time of day of its date and start =
     * end minus its duration.
     */
    private fun updateTimeRuler() {
        //视图上的时间
        val timePartList: MutableList<TimeRuleView.TimePart> = ArrayList<TimeRuleView.TimePart>()
        val calendar = Calendar.getInstance()
        for (bean in fileGroups[groupIndex].itemList) {
            val tp = TimeRuleView.TimePart()
            calendar.setTime(Date(bean.date))
            val h = calendar[Calendar.HOUR_OF_DAY]
            val m = calendar[Calendar.MINUTE]
            val s = calendar[Calendar.SECOND]
            val end: Int = h * 60 * 60 + m * 60 + s
            tp.startTime = end - bean.duration
            tp.endTime = end
            timePartList.add(tp)
        }

        DvrLog.logDebug("timePartList=$timePartList")
        viewTimeRuler.setTimePartList(timePartList)
    }


    /**
     * Sets the ruler's current time to the selected item and relabels five day slots. viewDay3
     * shows the current group, viewDay4 and viewDay5 show groupIndex-1 and -2, and viewDay2 and
     * viewDay1 show +1 and +2. A slot outside the list is cleared: with groupIndex 0 and three
     * groups, viewDay4 and viewDay5 are blank.
     */
    private fun refreshDayLabels() {
        val calendar = Calendar.getInstance()
        calendar.time = Date(fileGroups[groupIndex].itemList[itemIndex].date)

        val h = calendar[Calendar.HOUR_OF_DAY]
        val m = calendar[Calendar.MINUTE]
        val s = calendar[Calendar.SECOND]
        val secondOfDay = h * 60 * 60 + m * 60 + s
        DvrLog.logDebug("onLoadGroupFile   h=$h m=$m  selectStr=$secondOfDay")
        viewTimeRuler.setCurrentTime(secondOfDay)
        calendar.time = Date()

        val yearCurrent = calendar[Calendar.YEAR]
        val monthCurrent = calendar[Calendar.MONTH]
        val dayCurrent = calendar[Calendar.DAY_OF_MONTH]
        var mediaFileGroupWrapper: MediaFileGroupWrapper

        mediaFileGroupWrapper = fileGroups[groupIndex]
        updateDayLabel(viewDay3, fileGroups[groupIndex].itemList.first().date, mediaFileGroupWrapper.dateDay, dayCurrent, monthCurrent, yearCurrent)
        val dayViews = listOf(
            Pair(viewDay4, groupIndex-1),
            Pair(viewDay5, groupIndex-2),
            Pair(viewDay2, groupIndex+1),
            Pair(viewDay1, groupIndex+2)
        )

        for ((textView, index) in dayViews) {
            when {
                index >= 0 && index < fileGroups.size -> {
                    mediaFileGroupWrapper = fileGroups[index]
                    updateDayLabel(textView, fileGroups[index].itemList.first().date, mediaFileGroupWrapper.dateDay, dayCurrent, monthCurrent, yearCurrent)
                }
                else -> textView.text = ""
            }
        }
    }


    //刷新选中的时间
    private fun syncSelectionToItem() {

        if (fileGroups.isEmpty()) return
        val item: MediaItem = adapter.getItem(selectedIndex)
        calendar.time = Date(item.mediaItemCreateTime)
        val day = "${calendar.get(Calendar.MONTH) + 1}/${calendar.get(Calendar.DAY_OF_MONTH)}"
        val year = calendar.get(Calendar.YEAR).toString()
        val groupItem = fileGroups.first { it.dateDay == day && it.dateYear == year }
        groupIndex = fileGroups.indexOf(groupItem)
        itemIndex = groupItem.itemList.indexOf(groupItem.itemList.first { it.filePath == item.mediaItemPath })
        refreshDayLabels()
    }




    /**
     * Used by onLoadGroupFile, onChangeTimeRuler and applyOrientation.
     */
    protected fun updateTimelineVisibility() {
        val isAvailable = isTimeRulerAvailable()
        viewDayScroll.visibility = if (isAvailable) View.VISIBLE else View.GONE
        viewTimeRuler.visibility = if (isAvailable) View.VISIBLE else View.GONE
    }

    /**
     * Stores the flag. Any error from the visibility update is ignored.
     */
    override fun onChangeTimeRuler(isDvr: Boolean) {
        timeRulerEnabled = isDvr
        try {
            updateTimelineVisibility()
        } catch (_: Throwable) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the overlay progress loop, which would otherwise keep re-posting itself on the
        // main looper.
        progressHandler.removeCallbacks(progressRunnable)
    }

    /**
     * Uses the activity's android.app fragment manager, the same one the switch-back path uses to
     * clear mapContainer.
     */
    fun showMapFragment(controller: MapPathLayer) {
        // 显示地图Fragment
        requireActivity().fragmentManager.beginTransaction()
            .replace(R.id.mapContainer, controller.createFragment())
            .commit()
        gpsMapController = controller

        // 初始化地图及车辆图标
        controller.initMap(requireContext(), R.mipmap.lib_ic_gps_map_car_mark)
    }

    /**
     * Shared by syncSelectionToItem and updateDayLabel; both overwrite its time before reading it,
     * and both run on the main thread.
     */
    private val calendar = Calendar.getInstance()  // 缓存Calendar实例

    /**
     * Shows the "today" text when the timestamp's year, month and day all equal the given current
     * date; otherwise it shows the group's dateDay text.
     */
    fun updateDayLabel(label: TextView, timestamp: Long, dateDayText: String, currentDay: Int, currentMonth: Int, currentYear: Int) {
        calendar.time = Date(timestamp)
        val targetYear = calendar.get(Calendar.YEAR)
        val targetDay = calendar.get(Calendar.DAY_OF_MONTH)
        val targetMonth = calendar.get(Calendar.MONTH)

        label.text = if (targetYear == currentYear &&
            targetMonth == currentMonth &&
            targetDay == currentDay) {
            getString(com.drameria.acase.R.string.text_today)
        } else {
            dateDayText
        }
    }


    /**
     * @param isOrientaRandscape 横屏
     * 画面旋转的时候设置判断
     */
    fun applyOrientation(isOrientaRandscape: Boolean) {
        viewCut2.visibility = if (isOrientaRandscape) View.VISIBLE else View.GONE
        if (isOrientaRandscape) {
            // 横屏布局
            viewBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
            viewBack.setImageResource(R.mipmap.return_0)
            topLeft.background = null
            topRight.background = null
            playerParentView.setBackgroundColor(Color.BLACK)
            ConstraintSet().also {
                it.clone(requireContext(), R.layout.fragment_video_list_player_cam_land)
                it.applyTo(playerParentView)
            }
            btnTimeRuler.visibility = View.GONE
        } else {
            // 竖屏布局
            viewBack.imageTintList = null
            viewBack.setImageResource(R.drawable.selector_btn_back_bg)
            topLeft.setBackgroundResource(R.mipmap.left_side_bg)
            topRight.setBackgroundResource(R.mipmap.right_side_bg)
            val parentView = playerParentView
            parentView.setBackgroundResource(R.mipmap.ic_main_bg)

            ConstraintSet().also {
                it.clone(requireContext(), R.layout.fragment_video_list_player)
                it.applyTo(playerParentView)
            }
            btnTimeRuler.visibility = if (isHome) View.GONE else View.VISIBLE
        }

        updateTimelineVisibility()
    }



    /**
     * Plain accessors for the overlay and video size fields used by applyPlayerLayout and the
     * player callbacks.
     */
    fun getViewWidth(): Int {
        return viewWidth
    }

    fun getViewHeight(): Int {
        return viewHeight
    }

    fun setViewWidth(width: Int) {
        viewWidth = width
    }

    fun setViewHeight(height: Int) {
        viewHeight = height
    }

    fun getVideoWidth(): Int {
        return videoWidth
    }

    fun getVideoHeight(): Int {
        return videoHeight
    }

    fun setVideoWidth(width: Int) {
        this.videoWidth = width
    }

    fun setVideoHeight(height: Int) {
        this.videoHeight = height
    }

    /**
     * The scale is the larger of video/screen along each axis: a 1920x1080 video on a 1080x2340
     * screen gives max(1.778, 0.462) = 1.778 for algView.setMax.
     */
    fun updateVideoSize(videoWidth: Int, videoHeight: Int) {
        if (videoWidth == 0) return
        Log.i("player_dev", "videoWidth:$videoWidth")
        Log.i("player_dev", "videoHeight:$videoHeight")


        val screenWidth = ScreenMetrics.getScreenWidth(requireContext())
        val screenHeight = ScreenMetrics.getScreenHeight(requireContext())

        // 计算视频相对屏幕的缩放比例
        val scaleWidth = videoWidth.toFloat() / screenWidth
        val scaleHeight = videoHeight.toFloat() / screenHeight
        val maxScaleFactor = max(scaleWidth, scaleHeight) // 取最大缩放比例

        algView.setMax(maxScaleFactor)
        Log.d("mobile-ffmpeg", "changeVideoSize: 2222")
        println("ASDAADADAD max=$maxScaleFactor")
    }

    /**
     * 视频尺寸确定后加载运动数据并显示
     */
    fun loadAlgData() {


        if(DeviceHolder.caseInstance is JLCase) return
        algView.setRate(1000.0f / contentFragment.getFrameRate())
        val splitResult = viewModel.modifyFilePath(currentPath).split("/").last().replace(".ALG", ".txt")
        val algDir = requireContext().filesDir
        val filePath = File(algDir, splitResult).absolutePath
        println("setAlgData $filePath  ${File(filePath).exists()}")
        algView.loadPages(filePath){
            println("setAlgData $it")
            // The callback is moved to the UI thread and dropped if the fragment is no longer
            // added, so views of a detached fragment are not touched.
            activity?.runOnUiThread { if (isAdded) onAlgDone() }

        }

    }

    /**
     * Removing the runnable before posting it keeps exactly one progress loop running, even though
     * every onProgress call leads here again.
     */
    private fun onAlgDone() {
        try {
            algView.refresh()
        } catch (e: Throwable) {
        }
        progressHandler.removeCallbacks(progressRunnable)
        progressHandler.post(progressRunnable)
    }
}

/** While the track map shows, the process leaves the camera's Wi-Fi so the map loads over mobile data. */
private fun WifiStatusObserver.pause() {
    clearBinding()
    setSkipBind(true)
}

/** Back to the file list: bound to the camera's Wi-Fi again. */
private fun WifiStatusObserver.resume() {
    // Undoes pause in reverse order: the skip flag is lifted first, then the last network is bound
    // again.
    setSkipBind(false)
    rebindLastNetwork()
}
