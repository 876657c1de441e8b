/*
 * Plays one video file together with a horizontal playlist, an overlay view (algView) that follows
 * playback position, an optional GPS track map and, for remote files, a day-by-day time ruler.
 * Arguments name a single path or a playlist held in PlaybackSessionRegistry. loadSource hands
 * each source to viewPlayer, and content URIs on some builds are first copied on a worker thread.
 * Player events then drive the view model's GPS parsing and the overlay's frame-rate and page
 * loading. The app-scoped PageViewModel carries PageEvents out for delete, download and editor
 * returns, and handleViewModelEvent receives them back. Most handlers read `adapter`, which exists
 * only when a session playlist was supplied.
 */
package player2

import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.FileProvider
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.LinearLayoutManager

import com.solnevo.camera.gpsparser.GpsInfo
import com.drameria.acase.bean.MediaItem
import com.drameria.common.MediaStorage
import com.drameria.common.base.BaseApp
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.base.FullscreenChangeActivity
import com.drameria.common.ex.showFragmentSnackbar
import com.drameria.common.ex.showFragmentToast
import com.drameria.common.ex.throttleClick
import com.drameria.common.net.wifi.WifiStatusObserver
import com.drameria.widget.rule.TimeRuleView
import com.renvofen.acase.core.observeLiveDataUntilDestroy
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.bean.MediaFileGroupWrapper
import com.renvofen.shhcdvcam.ui.activity.VideoEditActivity
import com.renvofen.shhcdvcam.viewmodel.LocalVideoPlayerViewModel

import app.dvr.DvrLog

import java.io.File
import java.util.Calendar
import java.util.Date

import app.camera.CameraHost
import app.core.PageEvent
import app.core.PageViewModel

import app.media.adapter.PlaylistAdapter

import app.ui.GridLayoutItemDecoration
import app.ui.dp

import m.rxt.player.NicePlayerView

import app.media2.LocalAlbumSaf
import app.media2.PlaybackSessionRegistry

import dialogui.ScreenMetrics

import app.map.MapPathLayer
import map.track.TrackMapView

import kotlinx.android.synthetic.main.fragment_local_video_player2.*

import kotlin.math.max

/**
 * Works as the view model's Event sink (toasts, time-ruler visibility, grouped files) and as the
 * host of the player, playlist, map and time-ruler views.
 */
class LocalVideoPlayerFragment : BaseSupportFragment<LocalVideoPlayerViewModel>(),
    LocalVideoPlayerViewModel.Event {

    /**
     * Last size reported by onVideoSizeChanged. It stays 0 until the player reports one, and
     * setLandscape, adjustPlayerLayout and updatePlayerConstraints all read it.
     */
    var videoWidth = 0
    var videoHeight = 0
    /**
     * Set when the editor is opened from onCutClick. onResume consumes it once to post a
     * PageTarget.
     */
    var resumePending = false
    /**
     * Size handed to algView.setImageSize. It includes a fixed 200 px added to each axis after
     * every measurement.
     */
    var playerWidth = 0
    var playerHeight = 0
    /**
     * Created in initData and used by startProgressUpdates and onDestroy, so initData must run
     * before either of them.
     */
    private lateinit var progressHandler: Handler
    private lateinit var progressRunnable: Runnable

    /**
     * groupIndex indexes fileGroups, and itemIndex indexes that group's itemList. Both must stay
     * in range whenever updateDayLabels runs.
     */
    private var groupIndex = 0
    private var itemIndex = 0
    /**
     * Shared by formatDayLabel and selectTimeRulerPosition. Each call overwrites its time before
     * reading it.
     */
    private val calendar = Calendar.getInstance()
    private val fileGroups: MutableList<MediaFileGroupWrapper> = ArrayList()


    private lateinit var adapter: PlaylistAdapter
    /**
     * Adapter position of the item that is currently loaded. playSelected compares it with the
     * adapter's selection to skip reloading the same item.
     */
    private var selectedIndex = 0

    private var isRemote = false
    private var isHome = false

    /**
     * Incremented by every loadSource call. An async copy applies its result only if its request
     * id still equals this counter, so a slower, older copy cannot replace a newer source.
     */
    private var requestCounter = 0
    private var mapController: MapPathLayer? = null
    private var gpsEnabled: Boolean = false
    private var fullScreenView: ImageView? = null


    private var path = ""
    private val mediaItems: MutableList<MediaItem> = mutableListOf()
    private var pageId: Int = -1
    private var showTimeRuler = true
    /**
     * The source most recently handed to the player, which is the cache path when a content URI
     * was copied. onLoadingChanged prefers it over the playlist item path.
     */
    private var dataSource: String = ""

    /**
     * Id of the [PlaybackSessionRegistry] entry holding the full playback playlist for this
     * fragment.
     */
    private var playbackSessionId = ""

    /**
     * Comes from the application-level provider, so every page that asks for it shares the same
     * PageViewModel and PageEvents posted here reach other screens. It throws NullPointerException
     * when the Application is not a BaseApp.
     */
    val playbackViewModel: PageViewModel by lazy {
        val app = requireActivity().application as? BaseApp
            ?: throw NullPointerException("\u4f60\u7684Application\u6ca1\u6709\u7ee7\u627f\u6846\u67b6\u81ea\u5e26\u7684BaseApp\u7c7b\uff0c\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528getAppViewModel\u8be5\u65b9\u6cd5")
        app.getAppViewModelProvider().get(PageViewModel::class.java)
    }

    /**
     * Bridges player callbacks into the view model and the overlay view.
     */
    private val playEventListener = object : NicePlayerView.PlayEventListener {
        override fun onPlayingChanged(isPlaying: Boolean) {
            // GPS parsing runs only while the video is actually playing, and it is stopped on
            // pause or when playback ends.
            if (isPlaying) {
                viewModel.startGpsInfoParse()

            } else {
                viewModel.stopGpsInfoParse()

            }
        }

        override fun onLoadingChanged(isLoading: Boolean) {

            // Once loading finishes, the view model gets the path in use: the resolved dataSource,
            // or the selected playlist item's path when dataSource is still empty.
            if (!isLoading) {
                viewModel.loadVideo(dataSource.ifEmpty { adapter.getItem(adapter.getSelectedPosition()).mediaItemPath })
            }
        }

        // A size report triggers the overlay's scale update first, then frame-rate and page
        // loading. This lets initAlgorithm read media info that is available by this point.
        override fun onVideoSizeChanged(width: Int, height: Int) {
            videoWidth = width
            videoHeight = height

            println("austgdsaudt7ausf $width  $height")
            adjustAlgScale(width, height)
            initAlgorithm()

        }


    }
    /**
     * Lets the view model show the map, read the player clock, and push track updates to the
     * current map layer.
     */
    private val gpsEvent = object : LocalVideoPlayerViewModel.GpsEvent {
        // Enabling shows the switch, selects it and swaps the playlist for a new red-track map.
        // Disabling only hides the switch and clears gpsEnabled, and leaves the map container as
        // it is.
        override fun onGpsEnable(isEnable: Boolean) {
            println("sakgduskajfhguakfhgb $isEnable")
            viewModeSwitch.isInvisible = !isEnable
            viewModeSwitch.isSelected = isEnable
            gpsEnabled = isEnable
            if (isEnable) {
                mapContainer.isVisible = true
                viewPlayListRecyclerView.isVisible = false
                showMapFragment(TrackMapView(Color.RED))
            }


        }

        // The view model reads the player's duration and position through these two methods to
        // align GPS samples with playback.
        override fun getDuration(): Long {
            return viewPlayer.duration
        }

        override fun getPosition(): Long {
            return viewPlayer.position
        }

        // Both track callbacks are ignored while no map layer has been created, because
        // mapController is still null.
        override fun onCoordinatePathReset(gpsInfoList: List<GpsInfo>) {

            mapController?.drawTrack(gpsInfoList)

        }


        override fun onCoordinatePathChange(nowInfo: GpsInfo, gpsInfoList: List<GpsInfo>) {

            mapController?.addPoint(nowInfo, gpsInfoList)

        }

        override fun onSpeedChange(speed: Int) {

        }

    }

    /**
     * Wires the click handlers. The fullscreen button comes from another module's R, so it is
     * looked up on the root view instead of through synthetic properties.
     */
    override fun onPreInit() {
        viewBack.setOnClickListener(::onBackClick)
        viewDownload.setOnClickListener(::onDownloadClick)
        viewDelete.setOnClickListener(::onDeleteClick)
        fullScreenView = requireView().findViewById<ImageView>(com.drameria.acase.R.id.fullScreenView)
        fullScreenView?.setImageResource(R.drawable.selector_full_screen)

        fullScreenView?.setOnClickListener(::onFullscreenClick)
        viewCut.setOnClickListener(::onCutClick)
        viewModeSwitch.setOnClickListener(::onModeSwitchClick)


    }


    override fun initView() {

        // Page events are observed only until this fragment is destroyed, and every one of them is
        // routed through handleViewModelEvent.
        observeLiveDataUntilDestroy(playbackViewModel.pageState, this, ::handleViewModelEvent)
    }

    /**
     * In fullscreen orientation, back first toggles fullscreen off. Only a second back press
     * leaves the page.
     */
    override fun onBackPressed() {
        if ((requireActivity() as? FullscreenChangeActivity<*>)?.isFullscreenOrientation == true) {
            val changeActivity = requireActivity() as? FullscreenChangeActivity<*>
            changeActivity?.setFullscreen(!changeActivity.isFullscreenOrientation)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Setup must register view-model events first, then read the arguments, then fill mediaItems.
     * The playlist is only peeked here, because onDestroy removes it from the registry.
     */
    override fun initData(savedInstanceState: Bundle?) {
        viewModel.initEvent(this, gpsEvent)
        path = arguments?.getString("path", "") ?: ""
        selectedIndex = arguments?.getInt("selectedIndex") ?: 0
        pageId = arguments?.getInt("pageId") ?: -1
        isRemote = arguments?.getBoolean("isRemote", false) ?: false
        isHome = arguments?.getBoolean("isHome", false) ?: false
        playbackSessionId = arguments?.getString("playbackSessionId").orEmpty()
        val mediaList = PlaybackSessionRegistry.peek(playbackSessionId) ?: emptyList()
        mediaItems.addAll(mediaList)
        if (isRemote) {
            (viewModel as LocalVideoPlayerViewModel).formatFileList(mediaItems, selectedIndex)
        }
        // Download is offered only for remote files, and cut only for local ones.
        viewDownload.isVisible = isRemote
        viewCut.isVisible = !isRemote

        // With a path, the title is its last "/" segment, for example "/a/b/CLIP01.MP4" gives
        // "CLIP01.MP4". Otherwise the selected session item supplies both title and source, so
        // selectedIndex must be within mediaList.
        if (path.isNotEmpty() || !mediaItems.isNullOrEmpty()) {
            val fileName =
                if (path.isNotEmpty()) path.split("/").last() else mediaList[selectedIndex].mediaItemFileName
            viewTitle.text = fileName

            viewPlayer.playEvent = playEventListener
            loadSource(path.ifEmpty { mediaList[selectedIndex].mediaItemUrl})


        }


        // The adapter, and so every handler that reads `adapter`, exists only when the session
        // supplied items. The row callback passes true so that tapping the playing item reloads
        // it, then syncs the ruler.
        if (!mediaItems.isNullOrEmpty()) {
            adapter = PlaylistAdapter(mediaItems, viewPlayListRecyclerView){
                playSelected(true)
                selectTimeRulerPosition()
            }
            viewPlayListRecyclerView.layoutManager =
                LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            viewPlayListRecyclerView.adapter = adapter
            viewPlayListRecyclerView.addItemDecoration(
                GridLayoutItemDecoration(
                    itemVerticalSpace = 1.dp,
                    itemHorizontalSpace = 1.dp
                )
            )

            // Posted so that the selection is set after the RecyclerView has its layout manager
            // and adapter attached.
            viewPlayListRecyclerView.post {
                scrollToSelected()
            }

        }


        // The listener removes itself before doing anything, so it sizes algView from the first
        // real layout only. For a 1080×608 player the image size becomes 1280×808.
        viewPlayer.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                viewPlayer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                playerWidth = viewPlayer.width + 200 // 缓存测量后的宽度
                playerHeight = viewPlayer.height + 200 // 缓存测量后的高度
                Log.d("PlayerViewSize", "Width: $playerWidth, Height: $playerHeight")

                algView.setImageSize(playerWidth, playerHeight)


            }
        })

        // The three bubble bitmaps are decoded once and handed to the overlay.
        algView.setBitmaps3(
            BitmapFactory.decodeResource(resources, R.drawable.blue_bubble),
            BitmapFactory.decodeResource(resources, R.drawable.red_bubble),
            BitmapFactory.decodeResource(resources, R.drawable.yellow_bubble)
        )
        println("samujjsdhfn !!!")
        progressHandler = Handler(Looper.getMainLooper())
        // The progress loop copies the player position into algView and reposts itself. It keeps
        // running until onDestroy removes it, and startProgressUpdates restarts it.
        progressRunnable = object : Runnable {
            override fun run() {
                // 获取当前播放位置
                val position = viewPlayer.position
                algView.setPosition(position.toFloat())
                progressHandler.postDelayed(this, 200) // 每 200 毫秒更新一次
            }
        }

    }

    private fun onBackClick(view: View) {
        onBackPressed()

    }

    /**
     * The selected adapter item decides the action, so this needs the session playlist.
     */
    private fun onDownloadClick(view: View) {

        val mediaItem = adapter.getItem(adapter.getSelectedPosition())

        // A file already in MediaStorage only shows a snackbar. Otherwise requestDelete posts a
        // PageLink (download) for the selected item.
        if (MediaStorage.isMediaExists(mediaItem.mediaItemFileName)) {
            showFragmentSnackbar(com.drameria.acase.R.string.text_file_already_download)
        } else {
            requestDelete()
        }
    }

    /**
     * Stops playback and posts a PagePath event for the selected item through requestPlayback.
     */
    private fun onDeleteClick(view: View) {
        requestPlayback()

    }

    private fun onFullscreenClick(view: View) {
        val changeActivity = ( requireActivity() ) as? FullscreenChangeActivity<*>
        changeActivity?.setFullscreen(!changeActivity.isFullscreenOrientation)
    }

    private fun onCutClick(view: View) {

        // Throttled against repeated taps. The editor opens only when the selected file name
        // already exists in MediaStorage, and otherwise the tap does nothing.
        view.throttleClick {
            val mediaItem = adapter.getItem(adapter.getSelectedPosition())

            if (MediaStorage.isMediaExists(mediaItem.mediaItemFileName)) {
                VideoEditActivity.start(
                    requireContext(),
                    mediaItem.mediaItemPath,
                )
                resumePending = true

            }
        }
    }

    /**
     * Toggles between map and playlist. The map side rebinds the last Wi-Fi network before
     * building a fresh map layer, and the list side clears that binding.
     */
    private fun onModeSwitchClick(view: View) {


        viewModeSwitch.isSelected = !viewModeSwitch.isSelected;
        if (viewModeSwitch.isSelected) {
            WifiStatusObserver.getInstance().rebindLastNetwork()
            mapContainer.isVisible = true
            viewPlayListRecyclerView.isVisible = false
            showMapFragment(TrackMapView(Color.RED))
        } else {
            WifiStatusObserver.getInstance().clearBinding()
            // 创建一个空的 Fragment 实例
            val emptyFragment = Fragment()

            // 使用 FragmentTransaction 替换 mapContainer 中的内容
            requireActivity()
                .fragmentManager
                .beginTransaction()
                .replace(R.id.mapContainer, emptyFragment) // 替换 mapContainer 的内容为空 Fragment
                .commit()
            mapContainer.isVisible = false
            viewPlayListRecyclerView.isVisible = true
        }
    }


    /**
     * Selects the starting item without the second flag's behaviour. Which behaviour that is
     * depends on PlaylistAdapter.
     */
    private fun scrollToSelected() {
        adapter.setSelectedPosition(selectedIndex, false)
    }

    /**
     * loadPages may report progress off the main thread, so the work hops to the UI thread. It is
     * skipped once the fragment is no longer added.
     */
    private fun onAlgProgress(progress: Int) {
        activity?.runOnUiThread {
            if (isAdded) startProgressUpdates()
        }
    }


    /**
     * Removing before posting keeps exactly one 200 ms loop alive, however many progress callbacks
     * arrive.
     */
    private fun startProgressUpdates() {
        algView.refresh()
        progressHandler.removeCallbacks(progressRunnable)
        progressHandler.post(progressRunnable)
    }


    /**
     * Runs from a post after constraint changes, so the view sizes it reads are the measured ones.
     */
    private fun adjustPlayerLayout(isLandscape: Boolean) {

        // Landscape pins algView to the player's edges and derives the width at 16:9 from the
        // height. A height of 720 gives a width of 1280, and after padding 1480×920. A zero height
        // leaves the previous width in place.
        if (isLandscape) {
            algView.updateLayoutParams<ConstraintLayout.LayoutParams> {
                width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                startToStart = viewPlayer.id
                endToEnd = viewPlayer.id
                topToTop = viewPlayer.id
                bottomToBottom = viewPlayer.id
            }
            val heightValue = viewPlayer.height // 以视图的像素高度为基准
            playerHeight = heightValue // 缓存测量后的高度
            if (playerHeight > 0) {
                playerWidth = (16 * playerHeight) / 9
                Log.d("PlayerView", "Calculated Width (16:9): $playerWidth")
            }

            playerWidth += 200
            playerHeight += 200
            algView.setImageSize(playerWidth, playerHeight)

            adjustAlgScale(videoWidth, videoHeight)
            println("a8st7fuistguayftgva  width--${viewPlayer.width}=$playerWidth   height---${viewPlayer.height}=${playerHeight}")


        } else {
            // Portrait derives the height at 16:9 from the width with integer division. A width of
            // 1080 gives a height of 607, and after padding 1280×807.
            val widthSize = viewPlayer.width
            playerWidth = widthSize // 缓存测量后的宽度
            if (playerWidth > 0) {
                playerHeight = (9 * playerWidth) / 16
                Log.d("PlayerViewSize", "Calculated Height (16:9): $playerHeight")
            }

            algView.updateLayoutParams<ConstraintLayout.LayoutParams> {
                width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                matchConstraintPercentHeight = 1.0f
                matchConstraintPercentWidth = 1.0f
            }
            playerWidth += 200
            playerHeight += 200
            algView.setImageSize(playerWidth, playerHeight)
            // 调用 setImageSize 接口传递宽高

            adjustAlgScale(videoWidth, videoHeight)

        }

    }

    /**
     * Runs on a worker thread. copyToCache may return null, and applyResolvedSource then leaves
     * the player unchanged.
     */
    private fun resolveAndPlay(context: Context, path: String, reqId: Int) {
        val resolved = LocalAlbumSaf.copyToCache(context, path)
        activity?.runOnUiThread { applyResolvedSource(reqId, resolved) }
    }
    /**
     * Drops the result when a newer loadSource has started, when the fragment is detached, or when
     * its view is gone.
     */
    private fun applyResolvedSource(reqId: Int, resolved: String?) {
        if (reqId != requestCounter || isDetached || view == null) return
        val source = resolved ?: return
        dataSource = source
        viewPlayer.setDataSource(source)
    }




    // 统一处理 ViewModel 事件
    private fun handleViewModelEvent(id: PageEvent) {
        // 根据事件类型执行不同逻辑
        when (id) {
            is PageEvent.PageCancel -> {
                println("=======DeleteResultEvent  pageId=$pageId  success=${id.path} isRemote =$isRemote")
                // A deleted item is removed from the playlist. An empty list closes the page, and
                // otherwise the view model regroups the remaining items around the current
                // selection.
                if (id.pageId == pageId && id.isRemote == isRemote) {
                    adapter.removeItemByPath(id.path)
                    if (adapter.itemCount == 0) {
                        onBackPressed()
                    } else {
                        viewModel.formatFileList(adapter.getItems().toList(), adapter.getSelectedPosition())
                    }
                }
            }

            is PageEvent.PageUrl -> {
                println("=======DownloadResultEvent  pageId=$pageId  success=${id.path} isRemote =$isRemote")
                // A download result switches playback to the downloaded path. The old player is
                // released first so that the new source starts from a clean state.
                if (id.pageId == pageId && id.isRemote == isRemote) {
                    viewPlayer.stopPlayback()
                    viewPlayer.releasePlayerAndViews()


                    loadSource(id.path)
                }
            }

            is PageEvent.PageMediaList -> {
                // Only a local page accepts a replacement list. The old adapter is detached first,
                // then a new one is built whose taps go through playSelected without forcing a
                // reload.
                if (id.pageId == pageId && !isRemote) {

                    viewPlayListRecyclerView.adapter = null
                    mediaItems.clear()
                    mediaItems.addAll(id.list)

                    adapter = PlaylistAdapter(mediaItems, viewPlayListRecyclerView){
                        playSelected()
                    }
                    viewPlayListRecyclerView.layoutManager =
                        LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
                    viewPlayListRecyclerView.adapter = adapter
                    // Spacing is added only once, because decorations accumulate on each
                    // replacement.
                    if (viewPlayListRecyclerView.itemDecorationCount == 0) {
                        viewPlayListRecyclerView.addItemDecoration(
                            GridLayoutItemDecoration(
                                itemVerticalSpace = 1.dp,
                                itemHorizontalSpace = 1.dp
                            )
                        )
                    }
                    // After layout, selection moves to the item after the one last played.
                    viewPlayListRecyclerView.post {
                        scrollListToNext()
                    }

                }

            }

            else -> Unit
        }
    }


    /**
     * Applies the whole layout for one orientation. The matching XML layout is cloned and applied,
     * and in landscape a width-based dimension ratio follows for wider-than-tall video, for
     * example "w,1920:1080".
     */
    fun setLandscape(isLandscape: Boolean) {
        fullScreenView?.isSelected = isLandscape

        if (isLandscape) {
            viewBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
            viewBack.setImageResource(R.mipmap.return_0)
            val constraintSet: ConstraintSet = ConstraintSet()
            constraintSet.clone(requireContext(), R.layout.fragment_local_video_player_land2)
            constraintSet.applyTo( playerParentView )
            val landConstraintSet = ConstraintSet()
            landConstraintSet.clone( playerParentView )
            if (videoHeight < videoWidth) {
                landConstraintSet.setDimensionRatio(R.id.viewPlayer, "w,$videoWidth:$videoHeight")

            }
            landConstraintSet.applyTo( playerParentView )
            playViewBg.isVisible = true

        } else {
            viewBack.imageTintList = null
            viewBack.setImageResource(R.drawable.selector_btn_back_bg)

            val constraintSet: ConstraintSet = ConstraintSet()
            constraintSet.clone(requireContext(), R.layout.fragment_local_video_player2)
            constraintSet.applyTo( playerParentView )
            playViewBg.isVisible = false
        }
        // Map and playlist visibility are restored from the switch only in portrait.
        if(!isLandscape){
            mapContainer.isVisible =  viewModeSwitch.isSelected
            viewPlayListRecyclerView.isVisible = !viewModeSwitch.isSelected
        }
        viewModeSwitch.isInvisible = !gpsEnabled
        // Posted so that adjustPlayerLayout measures the player after the new constraints have
        // been laid out.
        viewPlayer.post {
            adjustPlayerLayout(isLandscape)
        }
        // The day strip and ruler are shown only for remote files while the ruler is enabled.
        if(isRemote && showTimeRuler){
            viewDayScroll.isVisible = true
            viewTimeRuler.isVisible = true
        }else{
            viewDayScroll.isVisible = false
            viewTimeRuler.isVisible = false
        }


    }


    /**
     * Every call claims a new request id. On builds where LocalAlbumSaf.isGoogleBuild() is true,
     * content URIs are copied on a new thread using the application context. Any other path is set
     * synchronously and becomes dataSource at once.
     */
    fun loadSource(path: String) {

        val reqId : Int = ++requestCounter
        if (LocalAlbumSaf.isGoogleBuild() && path.startsWith("content://")) {
            val appCtx = requireContext().applicationContext
            Thread { resolveAndPlay(appCtx, path, reqId) }.start()

        }else{
            dataSource = path
            viewPlayer.setDataSource(path)
        }
    }

    /**
     * The layer's fragment is committed into mapContainer before initMap runs, and the layer
     * becomes the target for track callbacks.
     */
    private fun showMapFragment(mapPathLayer: MapPathLayer) {
        requireActivity()
            .fragmentManager
            .beginTransaction()
            .replace(R.id.mapContainer, mapPathLayer.createFragment())
            .commit()
        mapController = mapPathLayer
        val context = requireContext()
        mapPathLayer.initMap(context, R.mipmap.lib_ic_gps_map_car_mark)

    }

    /**
     * Shares a file from internal storage as text. The FileProvider authority is the package name
     * plus ".logfile.fileprovider" and must match a declared provider. The read-permission flag
     * lets the receiving app open the URI. A missing file shows a toast, and any exception is only
     * printed.
     */
    fun shareLogFile(context: Context, fileName: String) {
        try {
            val file = File(context.filesDir, fileName)
            if (!file.exists()) {
                showFragmentToast("文件不存在")
                return
            }

            val fileUri: Uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.logfile.fileprovider",
                file
            )

            val intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, fileUri)
                putExtra(Intent.EXTRA_SUBJECT, "分享文件")
                putExtra(Intent.EXTRA_TEXT, "分享文本文件")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            context.startActivity(Intent.createChooser(intent, "分享文件"))
        } catch (e: Exception) {
            e.printStackTrace()
            println("分享文件失败: ${e.message}")
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_local_video_player2
    }

    /**
     * Remote pages hide the ruler with INVISIBLE so that it keeps its space. Local pages always
     * set it to GONE.
     */
    override fun onChangeTimeRuler(isShow: Boolean) {
        showTimeRuler = isShow
        if (isRemote) {
            viewTimeRuler.isInvisible = !isShow
            viewDayScroll.isInvisible = !isShow
        } else {
            viewTimeRuler.isVisible = false
            viewDayScroll.isVisible = false
        }
    }

    /**
     * Ignored, apart from hiding the ruler, unless the page is remote with the ruler enabled.
     * Otherwise the groups and indices are stored before the listener and labels read them.
     */
    override fun onLoadGroupFile(fileGroup: List<MediaFileGroupWrapper>, group: Int,item:Int) {

        if(isRemote&& showTimeRuler){
            viewDayScroll.isVisible = true
            viewTimeRuler.isVisible = true

        }else{
            viewDayScroll.isVisible = false
            viewTimeRuler.isVisible = false
            return
        }
        fileGroups.clear()
        fileGroups.addAll(fileGroup)
        groupIndex = group
        itemIndex = item

        viewTimeRuler.setOnTimeChangedListener(object : TimeRuleView.OnTimeChangedListener {

            // Next day moves to the following group's first file. Previous day moves to the
            // preceding group's last file. Both do nothing at the ends of the list.
            override fun onNextDay(time: Int) {
                if (groupIndex + 1 < fileGroups.size) {
                    groupIndex += 1
                    itemIndex = 0
                    updateDayLabels()
                    adapter.selectByPath(fileGroups[groupIndex].itemList.first().filePath)
                    updateTimeRulerParts()
                    playSelected()
                }

            }

            override fun onPreviousDay(time: Int) {
                if (groupIndex - 1 >= 0) {
                    groupIndex -= 1
                    itemIndex = fileGroups[groupIndex].itemList.size-1
                    updateDayLabels()
                    adapter.selectByPath(fileGroups[groupIndex].itemList.last().filePath)
                    updateTimeRulerParts()
                    playSelected()
                }
            }

            // Each file covers the seconds from its end time minus its duration up to its end
            // time. An item stamped 10:00:00 (36000) with duration 60 matches selections 35940 to
            // 35999. The first match in list order is played.
            override fun onTimeSelected(selected: Int) {
                // 先找到所有符合条件的项目

                val matchingItems = fileGroups[groupIndex].itemList.filter {

                    val c = Calendar.getInstance()
                    c.time = Date(it.date)
                    val secondOfDay =
                        c.get(Calendar.HOUR_OF_DAY) * 60 * 60 + c.get(Calendar.MINUTE) * 60 + c.get(
                            Calendar.SECOND
                        )
                    DvrLog.log("selectStr=${secondOfDay}  selected=${selected} ")
                    secondOfDay - it.duration <= selected && selected < secondOfDay
                }
                if (matchingItems.isNotEmpty()) {
                    adapter.selectByPath(matchingItems.first().filePath)
                    playSelected()
                }
            }
        })
        updateTimeRulerParts()
        updateDayLabels()


    }

    /**
     * Keeps the screen awake while visible. Back from the editor, it posts one PageTarget to the
     * overlay channel for this pageId, marked as home and local.
     */
    override fun onResume() {
        super.onResume()
        requireActivity().window.decorView.keepScreenOn = true

        if ( resumePending) {
            playbackViewModel.overlayState.postValue(PageEvent.PageTarget(pageId).also {
                it.isHome = true
                it.isRemote = false
            })
            resumePending = false
        }

    }

    /**
     * Pausing the player here stops GPS parsing through onPlayingChanged.
     */
    override fun onPause() {
        super.onPause()
        requireActivity().window.decorView.keepScreenOn = false

        if (viewPlayer.isPlaying) {
            viewPlayer.pausePlayback()
        }
    }

    override fun onShowToast(msg: Int) {
        showFragmentSnackbar(msg)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setLandscape(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)

    }

    /**
     * Releases the player, stops the progress loop and frees the registry playlist.
     * progressHandler must already be initialised at this point.
     */
    override fun onDestroy() {
        viewPlayer?.stopPlayback()
        viewPlayer?.releasePlayerAndViews()
        progressHandler.removeCallbacks(progressRunnable)
        // Drop the playback session held for this player instance.
        PlaybackSessionRegistry.remove(playbackSessionId)
        super.onDestroy()

    }




    /**
     * "H," ratios make the height follow the width. Width and height must both be positive, and
     * otherwise nothing is applied.
     */
    fun updateAspectRatio(width: Int, height: Int) {
        if (width > 0 && height > 0) {
            val ratio = "$width:$height" // 例如 "16:9"
            val constraintSet = ConstraintSet().apply {
                clone( playerParentView )
                setDimensionRatio(viewPlayer.id,"H,$ratio")
            }
            constraintSet.applyTo( playerParentView )
        }
    }

    /**
     * Each file in the current group becomes one ruler segment. It starts at end second minus
     * duration and ends at the second of day taken from its date, so 10:00:00 with duration 60
     * gives 35940 to 36000.
     */
    private fun updateTimeRulerParts() {
        val timePartList = ArrayList<TimeRuleView.TimePart>()
        val c = Calendar.getInstance()
        for (mediaFileWrapper in fileGroups[groupIndex].itemList) {
            val timePart = TimeRuleView.TimePart()
            c.time = Date(mediaFileWrapper.date)
            val secondOfDay =
                c.get(Calendar.HOUR_OF_DAY) * 60 * 60 + c.get(Calendar.MINUTE) * 60 + c.get(
                    Calendar.SECOND
                )
            timePart.startTime = secondOfDay - mediaFileWrapper.duration
            timePart.endTime = secondOfDay
            timePartList.add(timePart)
        }
        DvrLog.log("timePartList=$timePartList")
        viewTimeRuler.setTimePartList(timePartList)

    }
    /**
     * Maps the current playlist item to its day group and file index. The group is matched on an
     * unpadded "month/day" string (Calendar months are zero-based, hence +1) plus the year, and
     * the file on its path. Both lookups use first, which throws NoSuchElementException when no
     * entry matches.
     */
    private fun selectTimeRulerPosition(){


        if(fileGroups.isNotEmpty()){
            val item = adapter.getItem(selectedIndex)
            calendar.time = Date(item.mediaItemCreateTime)

            val itemDateDay = "${calendar.get(Calendar.MONTH) + 1}/${calendar.get(Calendar.DAY_OF_MONTH)}"
            val itemDateYear = "${calendar.get(Calendar.YEAR)}"
            val mediaFileGroupWrapper = fileGroups.first { it.dateDay == itemDateDay && it.dateYear == itemDateYear }
            groupIndex = fileGroups.indexOf(mediaFileGroupWrapper)
            itemIndex = mediaFileGroupWrapper.itemList.indexOf(mediaFileGroupWrapper.itemList.first { it.filePath == item.mediaItemPath })


            updateDayLabels()




        }

    }
    /**
     * Moves the ruler cursor to the current file's second of day. It then fills five labels:
     * viewDay3 is the current group, viewDay4 and viewDay5 are one and two groups before, and
     * viewDay2 and viewDay1 are one and two groups after. Labels with no group are blank.
     */
    private fun updateDayLabels() {
        val c = Calendar.getInstance()
        c.time = Date(fileGroups[groupIndex].itemList[itemIndex].date)
        val hour =c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)
        val secondOfDay =
            hour * 60 * 60 + minute * 60 + c.get(
                Calendar.SECOND
            )
        DvrLog.log("onLoadGroupFile   h=$hour m=$minute  selectStr=$secondOfDay")
        viewTimeRuler.setCurrentTime(secondOfDay)

        val today = Calendar.getInstance()
        today.time = Date()

        val currentYear  = today.get(Calendar.YEAR)
        val currentMonth = today.get(Calendar.MONTH)
        val currentDay   = today.get(Calendar.DAY_OF_MONTH)

        formatDayLabel(
            viewDay3,
            fileGroups[groupIndex].itemList.first().date,
            fileGroups[groupIndex].dateDay,
            currentDay,
            currentMonth,
            currentYear
        )

        if (groupIndex - 1 >= 0) {
            formatDayLabel(
                viewDay4,
                fileGroups[groupIndex - 1].itemList.first().date,
                fileGroups[groupIndex - 1].dateDay,
                currentDay,
                currentMonth,
                currentYear
            )
        } else {
            viewDay4.text = ""
        }

        if (groupIndex - 2 >= 0) {
            formatDayLabel(
                viewDay5,
                fileGroups[groupIndex - 2].itemList.first().date,
                fileGroups[groupIndex - 2].dateDay,
                currentDay,
                currentMonth,
                currentYear
            )
        }else{
            viewDay5.text = ""
        }

        if (groupIndex + 1 < fileGroups.size) {
            formatDayLabel(
                viewDay2,
                fileGroups[groupIndex + 1].itemList.first().date,
                fileGroups[groupIndex + 1].dateDay,
                currentDay,
                currentMonth,
                currentYear
            )
        }else{
            viewDay2.text = ""
        }

        if (groupIndex + 2 < fileGroups.size) {
            formatDayLabel(
                viewDay1,
                fileGroups[groupIndex + 2].itemList.first().date,
                fileGroups[groupIndex + 2].dateDay,
                currentDay,
                currentMonth,
                currentYear
            )
        }else{
            viewDay1.text = ""
        }
    }


    /**
     * Shows the localized "today" text when year, month and day equal the given values, and
     * otherwise the group's dateDay string.
     */
    fun formatDayLabel(
        textView: TextView, date: Long, dateDay: String, currentDay: Int, currentMonth: Int,
        currentYear: Int
    ) {
        calendar.time = Date(date)
        val year  = calendar .get(Calendar.YEAR)
        val day   = calendar.get(Calendar.DAY_OF_MONTH)
        val month = calendar.get(Calendar.MONTH)

        if (year == currentYear && month == currentMonth && day == currentDay) {
            textView.text = getString(com.drameria.acase.R.string.text_today)
        } else {
            textView.text = dateDay
        }

    }



    private fun scrollListToNext() {
        adapter.setSelectedPosition(selectedIndex + 1)
    }
    /**
     * Returns early when the adapter still points at the loaded item unless cache is true.
     * Otherwise it records the new index, hides the map switch until GPS is re-reported, releases
     * the player and loads the item's URL.
     */
    private fun playSelected(cache: Boolean = false) {
        if(selectedIndex == adapter.getSelectedPosition() && !cache){
            return
        }
        selectedIndex = adapter.getSelectedPosition()

        val mediaItem = adapter.getItem(adapter.getSelectedPosition())
        val path = mediaItem.mediaItemFileName
        viewTitle.text = path
        viewModeSwitch.isInvisible = true
        viewPlayer.stopPlayback()
        viewPlayer.releasePlayerAndViews()
        loadSource(mediaItem.mediaItemUrl)

    }

    /**
     * Home pages post on overlayState, and other pages on pageState. Both events carry the
     * selected item's path and the page's flags.
     */
    fun requestPlayback() {
        viewPlayer.stopPlayback()
        val mediaItem = adapter.getItem(adapter.getSelectedPosition())
        if(isHome)
            playbackViewModel.overlayState.postValue(PageEvent.PagePath(pageId, mediaItem.mediaItemPath).also {
                it.isRemote = isRemote
                it.isHome = isHome

            })
        else{
            playbackViewModel.pageState.postValue(PageEvent.PagePath(pageId, mediaItem.mediaItemPath).also {
                it.isRemote = isRemote
                it.isHome = isHome

            })
        }

    }

    /**
     * Always posts a PageLink on pageState for the selected item. PageUrl and PageCancel results
     * come back through handleViewModelEvent.
     */
    fun requestDelete() {
        viewPlayer.stopPlayback()
        val mediaItem = adapter.getItem(adapter.getSelectedPosition())
        playbackViewModel.pageState.postValue(PageEvent.PageLink(pageId, mediaItem.mediaItemPath).also {
            it.isRemote = isRemote
            it.isHome = isHome

        })
    }

    /**
     * A rotation of 2 clears the ratio and stretches the player to all four parent edges. Any
     * other value hangs it below textBack and applies the video ratio when both video dimensions
     * are known.
     */
    fun updatePlayerConstraints(rotation: Int) {
        val constraintSet = ConstraintSet().apply { clone( playerParentView ) }


        if (rotation == 2) {
            constraintSet.setDimensionRatio(viewPlayer.id, null) // Clear ratio
            constraintSet.constrainWidth(viewPlayer.id, 0)
            constraintSet.constrainHeight(viewPlayer.id, 0)
            constraintSet.connect(viewPlayer.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            constraintSet.connect(viewPlayer.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            constraintSet.connect(viewPlayer.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            constraintSet.connect(viewPlayer.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        } else {
            if (videoWidth > 0 && videoHeight > 0) {
                val ratio = "$videoWidth:$videoHeight"
                constraintSet.setDimensionRatio(viewPlayer.id, "H,$ratio")
            }
            constraintSet.constrainWidth(viewPlayer.id, 0)
            constraintSet.constrainHeight(viewPlayer.id, 0)
            constraintSet.connect(viewPlayer.id, ConstraintSet.TOP, R.id.textBack, ConstraintSet.BOTTOM)
            constraintSet.connect(viewPlayer.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            constraintSet.connect(viewPlayer.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        }

        constraintSet.applyTo( playerParentView )
    }

    /**
     * The overlay's maximum scale is the larger of video/screen on each axis. A 1920×1080 video on
     * a 1080×2340 screen gives 1.78 and 0.46, so 1.78. A zero video width returns before any
     * scaling.
     */
    fun adjustAlgScale(videoWidth: Int, videoHeight: Int) {
        // 获取原视频大小

        if (videoWidth == 0) return
        // 打印视频宽度和高度
        Log.i("sanmu", "videoWidth:$videoWidth")
        Log.i("sanmu", "videoHeight:$videoHeight")


        // 获取屏幕尺寸
        val screenWidth = ScreenMetrics.getScreenWidth( requireContext() )
        val screenHeight = ScreenMetrics.getScreenHeight( requireContext() )

        // 计算缩放比
        val scaleX = videoWidth.toFloat() / screenWidth
        val scaleY = videoHeight.toFloat() / screenHeight
        // 取较大值作为最大缩放比
        val maxScale = max(scaleX, scaleY)
        algView.setMax(maxScale)


        Log.d("PlayerViewSizeaa", " viewPlayer.width=${viewPlayer.width}  viewPlayer.height=${viewPlayer.height}")


        Log.d("AAASAAAAA", "max=${maxScale}  screenW=${screenWidth}  videoWidth=${videoWidth}  screenH=${screenHeight}  videoHeight=${videoHeight}")
        println("ASDAADADAD max=$maxScale")




    }

    /**
     * The overlay's frame interval in ms is 1000 divided by the first video stream's fps, so
     * 30000/1001 fps gives about 33.4. A zero denominator falls back to 33. Without a video stream
     * the rate is left unchanged.
     */
    fun initAlgorithm(){

        val mediaInfo = viewPlayer.mediaInfo
        val ijkMediaMeta = mediaInfo?.mMeta
        val videoStream = ijkMediaMeta?.mStreams
            ?.firstOrNull { it.mType == "video" }


        videoStream?.let {


            val frameRate = if (it.mFpsDen != 0) {
                it.mFpsNum.toFloat() / it.mFpsDen
            } else {
                null
            }


            if (frameRate == null) {
                algView.setRate(33f)
            } else {
                algView.setRate(1000 / frameRate)
            }
        }

        // The overlay data file sits in filesDir and is named after the video. "/x/CLIP01.MP4"
        // becomes "CLIP01.txt". The replace is case-sensitive, and a leading TIME…_ prefix is then
        // stripped.
        val path = (if (::adapter.isInitialized) adapter.getItem(adapter.getSelectedPosition()).mediaItemPath else this.path)
            .split("/").last().replace(".MP4", ".txt").removeTimePrefix()

        val fullPath = File(requireContext().filesDir, path).absolutePath
        algView.loadPages(fullPath ){
            onAlgProgress(it)
        }



    }



    /**
     * Inserts an "sd01/" segment after the camera host's root and swaps ".MP4" for ".ALG". Other
     * parts of the URL are kept unchanged.
     */
    fun toSdCardPath(originalPath: String): String {
        val result = originalPath
            .replace("http://${CameraHost.of("192.168.1.254")}/", "http://${CameraHost.of("192.168.1.254")}/sd01/")
            .replace(".MP4", ".ALG" )
        println("zhsuaifgashyufgasy $originalPath  $result")
        return result
    }

    /**
     * "TIMEA_clip.txt" becomes "clip.txt". Names that do not start with TIME or have no underscore
     * are returned as they are.
     */
    fun String.removeTimePrefix(): String {
        return if (startsWith("TIME") && contains("_")) substringAfter("_") else this
    }


    companion object {
        /**
         * A path-only instance carries no playlist, so the adapter is never created and only the
         * direct path plays.
         */
        fun newInstance(path: String): LocalVideoPlayerFragment {
            return LocalVideoPlayerFragment().apply {
                arguments = Bundle().apply { putString("path", path) }
            }
        }

        /**
         * The session id names a playlist that must already be registered in
         * PlaybackSessionRegistry, and selectedIndex must fall inside it.
         */
        fun newInstanceFromSession(
            sessionId: String,
            selectedIndex: Int,
            pageId: Int,
            isRemote: Boolean,
            isHome: Boolean
        ): LocalVideoPlayerFragment {
            return LocalVideoPlayerFragment().apply {
                arguments = Bundle().apply {
                    putString("playbackSessionId", sessionId)
                    putInt("selectedIndex", selectedIndex)
                    putInt("pageId", pageId)
                    putBoolean("isRemote", isRemote)
                    putBoolean("isHome", isHome)
                }
            }
        }
    }


}
