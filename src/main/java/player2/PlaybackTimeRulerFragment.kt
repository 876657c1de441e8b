/*
 * Hosts a timeline ruler of recorded clips for one camera lens. It plays the clip chosen on the
 * ruler in a child TimelineVideoFragment and offers download and delete of that clip's media. The
 * view model loads TimelineData for each camera id, and the ruler controller reports clip
 * selection and playback start through rulerListener, which binds the matching Media to the
 * player. Player events come back through playerListener and set the preparing, loading and
 * playerReady flags. While a clip plays, a main-thread ticker polls the player every 250 ms to
 * move the ruler and the AlgView overlay, whose car-number pages are loaded per media file. A
 * delete records the target clip, then picks the clip to select once the refreshed timeline
 * arrives.
 */
package player2

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import app.core.PageEvent
import app.core.PageViewModel
import app.download.DownloaderDelegate
import app.download.DownloaderDialog
import app.download.VideoDownloader
import app.dvr.DvrLog
import app.glide.loadImagePreview
import app.playback.timeline.PlaybackTimeRulerController
import app.playback.timeline2.RecordingClip
import app.player2.BaseMediaFragment
import app.player2.TimelineVideoFragment
import app.ui.ActivityStack
import camera.JLCase
import casemanager.DeviceHolder
import com.bumptech.glide.Glide
import com.drameria.acase.bean.Media
import com.drameria.common.MediaStorage
import com.drameria.common.base.BaseApp
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.ex.showFragmentSnackbarDefault
import com.drameria.widget.PressImageView
import com.renvofen.playbacktimeruler.timeline.CameraPlaybackTimeRulerView
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.viewmodel.PlaybackTimeRulerViewModel
import com.pribelio.alglib.AlgView
import dialogui.DialogFactory
import dialogui.ScreenMetrics
import app.galsarix.GalsaRix
import java.io.File
import kotlin.math.roundToInt

class PlaybackTimeRulerFragment : BaseSupportFragment<PlaybackTimeRulerViewModel>() {
    /**
     * Pairs a camera id accepted by updateLenses with the string resource shown on its radio
     * button.
     */
    data class Lens(val cameraId: String, val titleResId: Int)
    companion object {
        /**
         * Bundle key for the camera id list; an empty list makes updateLenses fall back to the
         * view model's available ids.
         */
        const val CAMERA_ID_LIST_KEY = "camera_id_list"
        /**
         * Delay in milliseconds between progressTicker runs, so the ruler and overlay update about
         * four times a second.
         */
        const val POLL_INTERVAL_MS = 250L
        const val LOGGING_ENABLED = true
        /**
         * Log tag used by logLayoutState.
         */
        const val TAG = "TimelineVideoSize"

        /**
         * Stores a copy of the list as an ArrayList in the arguments; initData reads it back and
         * passes it to updateLenses.
         */
        fun newInstance(cameraIdList: List<String> = emptyList()): PlaybackTimeRulerFragment =
            PlaybackTimeRulerFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList(CAMERA_ID_LIST_KEY, ArrayList(cameraIdList))
                }
            }
    }

    /**
     * App-wide view model taken from the application's provider on first use; it throws
     * NullPointerException when the application is not a BaseApp. Download state events are posted
     * to its overlayState.
     */
    private val appViewModel: PageViewModel by lazy {
        (requireActivity().getApplication() as? BaseApp)?.getAppViewModelProvider()?.get(PageViewModel::class.java)
            ?: throw NullPointerException("你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法")
    }

    /**
     * Mirrors the player's wait indicator through onVisibilityChanged; together with preparing and
     * playerReady it gates downloadSelectedFile.
     */
    private var loading = false

    /**
     * True from a clip request until playerListener's onError or onRetry clears it; while it is
     * set, downloads are refused.
     */
    private var preparing = false
    private var playerReady = false
    /**
     * Offset in ms into the clip at which playback should start; onPlayingChanged(false) applies
     * it once and then resets it to 0.
     */
    private var startPosition = 0L
    /**
     * Set after a successful delete so the next timelineData emission selects pendingSelectClipId,
     * or pauses when that is null, instead of jumping to the newest clip.
     */
    private var refreshPending = false
    private var pendingSelectClipId: String? = null
    /**
     * Main-looper handler that runs progressTicker, so ruler and view updates stay on the UI
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var videoHeight: Int = 0
    private lateinit var playerFragment: TimelineVideoFragment
    private var playbackController: PlaybackTimeRulerController? = null
    private var timelineData: PlaybackTimeRulerViewModel.TimelineData? = null
    /**
     * Clip now bound to the player; findCurrentMedia, the ticker, delete and playNextClip all read
     * it, and null makes the ticker stop itself.
     */
    private var currentClip: RecordingClip? = null
    private var dialog: AlertDialog? = null
    private var downloader: DownloaderDialog? = null
    /**
     * Media and clip id of a delete in flight; the deleteResult observer reads and then clears
     * them.
     */
    private var deleteTarget: Media? = null
    private var deletingClipId: String? = null
    /**
     * Cover frame taken from the player once it is ready; showPreview reuses it while it is not
     * recycled.
     */
    private var previewBitmap: Bitmap? = null
    /**
     * Media path and local file of the car-number data; both must be set and must match the
     * current media before the overlay loads pages.
     */
    private var carNumberMediaPath: String? = null
    private var carNumberLocalPath: String? = null
    private var videoWidth: Int = 0
    private var lenses: List<Lens> = emptyList()
    /**
     * Camera id passed to initTimeRulerData; updateLenses replaces it with the first lens found.
     */
    private var selectedCameraId: String = "dir"
    /**
     * Maps each generated radio button id to its Lens; buildLensButtons rebuilds it.
     */
    private val lensByRadioId = mutableMapOf<Int, Lens>()
    /**
     * Repeating task that maps the player's getBufferedPosition value into absolute ruler time and
     * into the AlgView position, then reposts itself.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            val clip = currentClip ?: return
            val relativePosition = (playerFragment.getBufferedPosition()).coerceAtLeast(0L)
            // Absolute time is the clip start plus the offset, kept below the clip end: start
            // 10_000, end 70_000 and offset 65_000 give 75_000, clamped to 69_999.
            playbackController?.updatePlaybackPosition((clip.startTimeMs + relativePosition).coerceAtMost(clip.endTimeMs - 1))
            // runCatching keeps a tick from throwing when the view is gone.
            runCatching {
                requireView().findViewById<AlgView>(R.id.algView).setPosition(relativePosition.toFloat())
            }
            mainHandler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    /**
     * Receives ruler events from the controller and drives the player from them.
     */
    private val rulerListener = object : CameraPlaybackTimeRulerView.Listener {
        // The selection moved: the previous overlay state is dropped, the fragment is marked as
        // preparing, and the clip's media preview is shown if the timeline holds it.
        override fun onClipChanged(clip: RecordingClip) {
            resetPreviewState()
            preparing = true
            playerReady = false
            timelineData?.mediaByClipId?.get(clip.id)?.let(::showPreview)
        }

        // Ends playback: stops ticking, clears overlay state, releases the player and pauses the
        // ruler.
        override fun onPlaybackStopped() {
            playerReady = false
            stopProgressTickerTask()
            resetPreviewState()
            playerFragment.onReleasePlayer()
            playbackController?.pause()
        }

        // Starts a clip at an absolute time; it does nothing without timeline data or a Media for
        // the clip id.
        override fun onPlaybackStarted(clip: RecordingClip, time: Long) {
            val data = timelineData ?: return
            val media = data.mediaByClipId[clip.id] ?: return
            preparing = true
            loading = false
            playerReady = false
            currentClip = clip
            stopProgressTickerTask()
            resetPreviewState()
            // Car-number overlay data is requested only for cases that are neither JLCase nor
            // GalsaRix.
            if (!(DeviceHolder.caseInstance is JLCase) && !(DeviceHolder.caseInstance is GalsaRix)) {
                viewModel.loadCarNumberInfo(requireContext().applicationContext, media.mediaItemPath)
            }
            // Converts the absolute time into an offset within the clip: time 12_500 in a clip
            // starting at 10_000 gives 2_500, and times before the start give 0.
            startPosition = (time - clip.startTimeMs).coerceAtLeast(0L)
            logLayoutState("onPlaybackRequested clip=${clip.title} startPosition=$startPosition")
            // Binds the media with its index from positionByClipId (0 if missing) and the total
            // media count.
            playerFragment.bindMediaItem(media, data.positionByClipId[clip.id] ?: 0, data.mediaByClipId.size)
        }
    }

    /**
     * Receives player callbacks; each one is handled by what its body does rather than what its
     * name suggests.
     */
    private val playerListener = object : BaseMediaFragment.PlaybackCallback {
        override fun onFullscreenChanged(isFullscreen: Boolean) = Unit

        override fun onPlayingChanged(isPlaying: Boolean) {
            // While playing it runs the same idle reset as onRetry; otherwise the pending start
            // offset is applied once.
            if (isPlaying){
                onRetry()
            }else{
                playerFragment.onSeekTo(startPosition)
                startPosition = 0L
            }
        }

        // Marks the player ready and clears preparing and loading, then keeps the cover frame,
        // resumes the ruler and starts the ticker.
        override fun onError() {
            preparing = false
            loading = false
            playerReady = true
            logLayoutState("onFirstFrameRendered clip=${currentClip?.title}")
            DvrLog.logDebug("parent onFirstFrameRendered")
            loadPreviewBitmap()
            playbackController?.resume()
            startProgressTickerTask()
        }

        // Returns to idle: all three flags are false, the ticker is stopped, overlay state is
        // cleared and the ruler is paused.
        override fun onRetry() {
            preparing = false
            loading = false
            playerReady = false
            stopProgressTickerTask()
            resetPreviewState()
            playbackController?.pause()
        }

        override fun onVisibilityChanged(isVisible: Boolean) {
            loading = isVisible
            requireView().findViewById<ProgressBar>(R.id.wait_progress).visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        // At the end of a clip, the next one in the timeline starts.
        override fun onCompleted() {
            playerReady = false
            playNextClip()
        }

        // Stores the video size so updateSurfaceSizeFromLayout can scale the overlay and
        // updateAlgOverlayState can proceed.
        override fun onProgress(videoWidth: Int, videoHeight: Int) {
            this@PlaybackTimeRulerFragment.videoWidth = videoWidth
            this@PlaybackTimeRulerFragment.videoHeight = videoHeight
            logLayoutState("onVideoSizeChanged video=${videoWidth}x${videoHeight}")
            DvrLog.logDebug("parent onVideoSizeChanged video=${videoWidth}x${videoHeight}")
            updateSurfaceSizeFromLayout()
            updateAlgOverlayState()
        }

        // playerReady and the ticker both follow isPlaying; an ended state also advances to the
        // next clip.
        override  fun onBufferingChanged(isPlaying: Boolean, isEnded: Boolean) {
            playerReady = isPlaying
            if (isPlaying) startProgressTickerTask() else stopProgressTickerTask()
            if (isEnded) playNextClip()
        }
    }

    /**
     * Loads the timeline for the selected camera with playback reset.
     */
    override fun onLazyInit() {
        resetPlayback()
    }

    override fun onPreInit() {
        requireView().findViewById<ImageView>(R.id.viewBack).setOnClickListener{
            onBackPressed()
        }
        requireView().findViewById<PressImageView>(R.id.viewActionBottomBarDownload).setOnClickListener{
            downloadSelectedFile()
        }
        requireView().findViewById<PressImageView>(R.id.viewActionBottomBarDelete).setOnClickListener{
            deleteSelectedFile()
        }
    }

    /**
     * Lenses are resolved before buildLensButtons creates their buttons, and the player fragment
     * is created before the controller whose listener calls it.
     */
    override fun initData(bundle: Bundle?) {
        updateLenses(arguments?.getStringArrayList(CAMERA_ID_LIST_KEY).orEmpty())
        playerFragment = TimelineVideoFragment.newInstance().apply {
            setControlsVisible(false)
            setPreserveControllerLayout(true)
            setSizeDebugEnabled(true)
        }
        // The player fragment is placed in its container and gets playerListener as its callback.
        loadRootFragment(R.id.preview_player_container, playerFragment)
        playerFragment.setErrorCallback(playerListener)
        // The controller receives the preview, title, progress and ruler views and reports its
        // events to rulerListener.
        playbackController = PlaybackTimeRulerController(
            requireContext(),
            PlaybackTimeRulerController.RulerViews(
                previewContainer = requireView().findViewById(R.id.preview_container),
                previewImageView = requireView().findViewById(R.id.preview_image),
                fileTitleText = requireView().findViewById(R.id.file_name),
                waitProgressBar = requireView().findViewById(R.id.wait_progress),
                rulerView = requireView().findViewById(R.id.camera_playback_time_ruler)
            ),
            rulerListener,
            autoSelectInitialClip = true,
            newestFirst = true
        )
        buildLensButtons()
        applyOrientationLayout(resources.configuration.orientation)
        initAlgView()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_playback_time_ruler
    }

    override fun initView() {
        // Shows the overlay above the timeline while it loads.
        viewModel.isTimelineLoading.observe(viewLifecycleOwner){
            requireView().findViewById<FrameLayout>(R.id.timelineLoadingOverlay).visibility = if (it) View.VISIBLE else View.GONE
        }
        // Each new timeline replaces the old one and stops progress tracking; which clip to select
        // then depends on the flags a delete left behind.
        viewModel.timelineData.observe(viewLifecycleOwner) { data ->
            val shouldSelectClipId = refreshPending
            val selectClipId = pendingSelectClipId
            refreshPending = false
            pendingSelectClipId = null
            timelineData = data
            currentClip = null
            stopProgressTickerTask()
            playbackController?.setDays(data.days)
            val clips = data.days.flatMap { it.clips }
            // A clip id saved by the delete handler is looked up in the new data; if found, the
            // ruler seeks to its start.
            val selectClip = selectClipId?.let { clipId -> clips.firstOrNull { it.id == clipId } }
            if (selectClip != null) {
                playbackController?.seekTo(selectClip.startTimeMs, true)
            } else if (!shouldSelectClipId) {
                clips.maxByOrNull { it.endTimeMs }?.let { playbackController?.seekTo(it.startTimeMs, true) }
            } else {
                playbackController?.pause()
            }
        }
        // Handles the outcome of deleteMedia; null means there is no pending result.
        viewModel.deleteResult.observe(viewLifecycleOwner) { result ->
            if (result == null) {
                return@observe
            }

            // The in-flight fields are read and cleared and the result is consumed first, so each
            // result is handled once.
            val target = deleteTarget
            val clipId = deletingClipId
            deleteTarget = null
            deletingClipId = null
            viewModel.consumeDeleteResult()
            // On failure, the current clip restarts from its start.
            if (!result.success) {
                showFragmentSnackbarDefault(this, com.drameria.acase.R.string.opt_failed)
                currentClip?.let { playbackController?.seekTo(it.startTimeMs, true) }
                return@observe
            }
            // Picks the clip after the deleted one, else the one before: for clips a, b, c,
            // deleting b selects c and deleting c selects b, while a lone clip gives null. The
            // selection happens when the timeline re-emits after removeTimelineClip.
            if (clipId != null) {
                val clips = timelineData?.days.orEmpty().flatMap { it.clips }
                val currentIndex = clips.indexOfFirst { it.id == clipId }
                pendingSelectClipId = if (currentIndex >= 0) {
                    clips.getOrNull(currentIndex + 1)?.id
                        ?: clips.getOrNull(currentIndex - 1)?.id
                } else {
                    null
                }
                refreshPending = true
                viewModel.removeTimelineClip(clipId)
            }
            // The delete status is also posted to the app overlay, with result.path as the status
            // text.
            if (target != null) {
                postDownloadStatusTask(target,result.path)
            }
        }

        // Car-number data is kept only if it belongs to the media now playing; late results for an
        // earlier clip are dropped.
        viewModel.carNumberFile.observe(viewLifecycleOwner) { file ->
            val currentMedia = findCurrentMedia()
            if (file == null || currentMedia?.mediaItemPath != file.mediaPath) {
                return@observe
            }
            carNumberMediaPath = file.mediaPath
            carNumberLocalPath = file.localPath
            updateAlgOverlayState()
        }
    }

    /**
     * Applies the layout and passes the configuration to the controller, then waits for a layout
     * pass before sizing the overlay, since view sizes update only after it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        logLayoutState("onConfigurationChanged enter orientation=${newConfig.orientation}")
        applyOrientationLayout(newConfig.orientation)
        playbackController?.applyConfiguration(newConfig)
        DvrLog.logDebug("parent onConfigurationChanged after controller")
        requireView().findViewById<FrameLayout>(R.id.preview_container).post {
            logLayoutState("onConfigurationChanged afterLayout orientation=${newConfig.orientation}")
            DvrLog.logDebug("parent onConfigurationChanged afterLayout")
            updateSurfaceSizeFromLayout()
        }
    }

    /**
     * Stops ticking and clears playback, delete and preview state before the view goes. The
     * download dialog's callback is cleared before the dialog is dismissed.
     */
    override fun onDestroyView() {
        stopProgressTickerTask()
        currentClip = null
        timelineData = null
        deleteTarget = null
        deletingClipId = null
        previewBitmap = null
        loading = false
        playerReady = false
        preparing = false
        refreshPending = false
        pendingSelectClipId = null
        startPosition = 0
        resetPreviewState()
        dialog?.dismiss()
        dialog = null
        downloader?.callback = null
        downloader?.dismiss()
        downloader = null
        // playerFragment is lateinit and is unset if initData never ran.
        if (::playerFragment.isInitialized) {
            playerFragment.errorCallback = null
        }
        playbackController?.release()
        playbackController = null
        super.onDestroyView()
    }

    /**
     * Rebuilds one radio button per lens; the listener is removed first, so clearing and
     * pre-checking buttons causes no camera switch.
     */
    private fun buildLensButtons() {
        val group = requireView().findViewById<RadioGroup>(R.id.llLensGroup)
        group.setOnCheckedChangeListener(null)
        group.removeAllViews()
        lensByRadioId.clear()
        group.visibility = if (lenses.isEmpty()) View.GONE else View.VISIBLE
        // 15 dp of horizontal padding converted to pixels, for example 45 px at density 3.
        val hPadding = (15 * resources.displayMetrics.density).roundToInt()
        lenses.forEach { lens ->
            val button = RadioButton(requireContext()).apply {
                layoutParams = RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT
                )
                setPadding(hPadding, paddingTop, hPadding, paddingBottom)
            }
            val id = View.generateViewId()
            button.id = id
            button.setText(lens.titleResId)
            lensByRadioId[id] = lens
            if (lens.cameraId == selectedCameraId) {
                button.isChecked = true
            }
            group.addView(button)
        }
        // Picking a lens other than the current one switches selectedCameraId and reloads the
        // timeline through resetPlayback; re-picking the current lens does nothing.
        group.setOnCheckedChangeListener { _, checkedId ->
            val lens = lensByRadioId[checkedId] ?: return@setOnCheckedChangeListener
            if (lens.cameraId == selectedCameraId) {
                return@setOnCheckedChangeListener
            }
            selectedCameraId = lens.cameraId
            resetPlayback()
        }
    }

    /**
     * Gives the AlgView its three bubble bitmaps, then sizes it once the preview container has
     * been laid out.
     */
    private fun initAlgView() {
        val algView = requireView().findViewById<AlgView>(R.id.algView)
        algView.setBitmaps3(
            BitmapFactory.decodeResource(resources, R.drawable.blue_bubble),
            BitmapFactory.decodeResource(resources, R.drawable.red_bubble),
            BitmapFactory.decodeResource(resources, R.drawable.yellow_bubble)
        )
        requireView().findViewById<FrameLayout>(R.id.preview_container).post {
            updateSurfaceSizeFromLayout()
        }
    }

    /**
     * Shows the player's cover frame in the preview image and ignores a null or recycled frame.
     * Clearing Glide first stops a pending thumbnail load from replacing it.
     */
    private fun loadPreviewBitmap() {
        val bitmap = playerFragment.getCoverBitmap() ?: return
        if (bitmap.isRecycled) return
        previewBitmap = bitmap
        requireView().findViewById<ImageView>(R.id.preview_image).let {
            Glide.with(it).clear(it)
            it.setImageBitmap(bitmap)
        }
    }


    /**
     * Loads car-number pages into the AlgView only when both paths and the video size are known,
     * the local file exists, and the data belongs to the current media.
     */
    private fun updateAlgOverlayState() {
        val localPath = carNumberLocalPath ?: return
        val mediaPath = carNumberMediaPath ?: return
        if (videoWidth <= 0 || videoHeight <= 0 || !File(localPath).isFile) {
            return
        }

        val media = findCurrentMedia()
        if (media?.mediaItemPath != mediaPath) {
            return
        }
        val measuredRate = playerFragment.getFrameRate()
        // The frame rate falls back to 30 when the player reports none; the AlgView is given 1000
        // / rate, the frame interval in ms, for example 33.3 at 30.
        val rate = if (measuredRate > 0f) measuredRate else 30f
        val algView = requireView().findViewById<AlgView>(R.id.algView)
        algView.setRate(1000f / rate)
        // Pages load asynchronously, and the callback switches to the UI thread before it
        // refreshes.
        algView.loadPages(localPath) {
            activity?.runOnUiThread {
                // Ignore results for a file that is no longer the current one
                if (carNumberLocalPath != localPath) {
                    return@runOnUiThread
                }

                runCatching{
                    requireView().findViewById<AlgView>(R.id.algView).refresh()
                }
            }
        }
    }

    /**
     * Drops the car-number data and video size, so updateAlgOverlayState does nothing until the
     * next clip reports both.
     */
    private fun resetPreviewState() {
        viewModel.clearCarNumberInfo()
        carNumberMediaPath = null
        carNumberLocalPath = null
        videoWidth = 0
        videoHeight = 0
        // Guards requireView, which throws when no view exists.
        if (view != null) {
            runCatching{
                // The loaded pages are dropped too, so the progress ticker draws none of them.
                requireView().findViewById<AlgView>(R.id.algView).apply { pageSource = null }.refresh()
            }
        }
    }

    /**
     * Refuses a download while a clip is preparing, loading or not ready, when no media is
     * selected, when its path is empty, or when a file with that name is already stored.
     */
    private fun downloadSelectedFile() {
        if (preparing || loading || !playerReady) {
            showFragmentSnackbarDefault(this, com.drameria.acase.R.string.text_loading)
            return
        }
        val media = findCurrentMedia()
        if (media == null) {
            showFragmentSnackbarDefault(this, com.drameria.acase.R.string.text_select_file_first)
            return
        }
        val downloadUrl =
            DownloaderDialog.DownloadTask(media.mediaItemPath, media.mediaItemFileName, media.mediaItemCreateTime)
        if (downloadUrl.url.isEmpty()) {
            showFragmentSnackbarDefault(this, com.drameria.acase.R.string.text_select_file_first)
            return
        }
        if (MediaStorage.isMediaExists(downloadUrl.fileName)) {
            showFragmentSnackbarDefault(this, com.drameria.acase.R.string.text_already_download)
            return
        }
        // onResumePlayback is called on the player before the dialog; both dialog answers later
        // call onStartPlayback.
        playerFragment.onResumePlayback()
        // The second argument is the media-type string resource, which is later forwarded to
        // postDelayedDownloadStateTask.
        showDownloadDialog(downloadUrl,getMediaTypeTextRes(media))
    }

    /**
     * Prefers the cached cover frame; otherwise it loads the thumbnail only if the image is empty
     * and the path is not blank, so an existing image stays.
     */
    private fun showPreview(media: Media) {
        val previewImage = requireView().findViewById<ImageView>(R.id.preview_image)
        val bitmap = previewBitmap
        if (bitmap != null && !bitmap.isRecycled) {
            previewImage.setImageBitmap(bitmap)
        } else if (previewImage.drawable == null) {
            media.mediaItemThumbPath.takeIf { it.isNotBlank() }?.let { previewImage.loadImagePreview(it) }
        }
        previewImage.visibility = View.VISIBLE
    }

    /**
     * Confirmation dialog; on yes it prepares the download and starts the single task in a
     * DownloaderDialog.
     */
    private fun showDownloadDialog(downloadTask: DownloaderDialog.DownloadTask,position: Int) {
        dialog = DialogFactory.createMessageResTwoButtonDialog(
            ActivityStack.topActivity,
            com.drameria.acase.R.string.text_is_download_selected_file,
            {
                viewModel.prepareDownload()
                // Uses the cache directory when no media directory is available.
                val downloadDirectory = MediaStorage.getDirectory() ?: MediaStorage.getCacheDirectory()
                val galsaRix = DeviceHolder.caseInstance
                // JLCase devices get a download delegate from createDownloadSource; every other
                // case uses the default constructor.
                downloader = (if (galsaRix is JLCase) {
                    DownloaderDialog(
                        requireContext(), downloadDirectory, true,
                        delegate = galsaRix.createDownloadSource(downloadDirectory)
                    )
                } else {
                    DownloaderDialog(requireContext(), downloadDirectory, true)
                }).apply {
                    startDownloads(
                        listOf(downloadTask),
                        object : DownloaderDialog.ResultCallback {
                            // When the download finishes, the type text is posted to the app
                            // overlay and playback restarts.
                            override fun onResult(path: List<String>, localPath: List<String>) {
                                postDelayedDownloadStateTask(position)
                                playerFragment.onStartPlayback()
                            }

                            override fun onScanned(path: List<String>) = Unit
                        }
                    )
                }
            },  {   playerFragment.onStartPlayback() }
        )
        dialog?.show()
    }
    /**
     * After 1000 ms, posts a PageTarget event with the given type text to the app-wide overlay,
     * flagged home and not remote.
     */
    fun postDelayedDownloadStateTask(typeTextRes: Int) {
        viewModel.postDelay(1000L){
            appViewModel.overlayState.postValue(PageEvent.PageTarget(typeTextRes).apply {

                isHome = true
                isRemote = false
            })
        }

    }
    /**
     * Posts a PageCancel event with the media's type text and the status string, flagged remote
     * and not home.
     */
    fun postDownloadStatusTask(media: Media, downloadStatus:String) {
        appViewModel.overlayState.postValue(PageEvent.PageCancel(getMediaTypeTextRes(media),downloadStatus).apply {
            isHome = false
            isRemote = true
        })
    }

    /**
     * Delete needs a current clip with media. After confirmation, playback stops fully, the target
     * is recorded for the deleteResult observer, and the view model deletes by media path.
     */
    private fun deleteSelectedFile() {
        val clipId = currentClip?.id
        if (clipId != null) {
            val media = findCurrentMedia()
            if (media == null) {
                showFragmentSnackbarDefault(this, com.drameria.acase.R.string.text_select_file_first)
                return
            }
            dialog = DialogFactory.createMessageResTwoButtonDialog(
                ActivityStack.topActivity,
                com.drameria.acase.R.string.text_is_delet_selected_file,
                {
                    stopProgressTickerTask()
                    playerFragment.onReleasePlayer()
                    playbackController?.pause()
                    deleteTarget = media
                    deletingClipId = clipId
                    viewModel.deleteMedia(media.mediaItemPath)
                }, {}
            )
            dialog?.show()
        } else {
            showFragmentSnackbarDefault(this, com.drameria.acase.R.string.text_select_file_first)
        }
    }

    /**
     * Selected media count as event video; otherwise the media type picks the label: 1 is photo, 3
     * event, 4 parking, and any other value or null media is normal video.
     */
    private fun getMediaTypeTextRes(media: Media?): Int {
        return if (media?.selected == true) {
            com.drameria.acase.R.string.text_event_video
        } else when (media?.mediaType) {
            1 -> com.drameria.acase.R.string.text_photo
            3 -> com.drameria.acase.R.string.text_event_video
            4 -> com.drameria.acase.R.string.text_parking_video
            else -> com.drameria.acase.R.string.text_normal_video
        }
    }

    /**
     * Media of the current clip from the timeline's map, or null when either one is missing.
     */
    private fun findCurrentMedia(): Media? {
        val clip = currentClip ?: return null
        return timelineData?.mediaByClipId?.get(clip.id)
    }

    /**
     * Sets the AlgView image size to the laid-out preview container plus 200 px each way. Its max
     * is the larger video-to-screen ratio: a 1920x1080 video on a 1080x2340 screen gives max(1.78,
     * 0.46) = 1.78. Each part is skipped until its sizes are positive.
     */
    private fun updateSurfaceSizeFromLayout() {
        val previewContainer = requireView().findViewById<FrameLayout>(R.id.preview_container)
        if (previewContainer.width > 0 && previewContainer.height > 0) {
            requireView().findViewById<AlgView>(R.id.algView).setImageSize(
                previewContainer.width + 200,
                previewContainer.height + 200
            )
        }

        if (videoWidth > 0 && videoHeight > 0) {
            val screenWidth = ScreenMetrics.getScreenWidth(requireContext())
            val screenHeight = ScreenMetrics.getScreenHeight(requireContext())
            if (screenWidth > 0 && screenHeight > 0) {
                val max = maxOf(
                    videoWidth.toFloat() / screenWidth.toFloat(),
                    videoHeight.toFloat() / screenHeight.toFloat()
                )
                requireView().findViewById<AlgView>(R.id.algView).setMax(max)
            }
        }
    }

    /**
     * In landscape, the title, back and corner views and the bottom action bar are hidden, and
     * portrait shows them again; views missing from the layout are skipped by the null-safe call.
     */
    private fun applyOrientationLayout(orientation: Int) {
        val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        //全屏隐藏
        listOf<View?>(
            requireView().findViewById(R.id.topLeft),
            requireView().findViewById(R.id.topRight),
            requireView().findViewById<TextView>(R.id.viewTitle),
            requireView().findViewById<TextView>(R.id.textBack),
            requireView().findViewById<ImageView>(R.id.viewBack)
        ).forEach {
            it?.visibility = if (isLandscape) View.GONE else View.VISIBLE
        }
        requireView().findViewById<FrameLayout>(R.id.viewActionBottomBar).visibility = if (isLandscape) View.GONE else View.VISIBLE
    }

    /**
     * Returns to a clean state and asks the view model for the selected camera's timeline;
     * clearing the pending-delete flags makes the next emission select the newest clip.
     */
    private fun resetPlayback() {
        preparing = true
        playerReady = false
        loading = false
        stopProgressTickerTask()
        currentClip = null
        startPosition = 0L

        if (::playerFragment.isInitialized) {
            playerFragment.onReleasePlayer()
        }
        resetPreviewState()
        playbackController?.pause()
        refreshPending = false
        pendingSelectClipId = null
        this.viewModel.initTimeRulerData(selectedCameraId)
    }

    /**
     * Uses the given ids or, if there are none, the view model's. Duplicates are removed and only
     * "dir" and "reardir" become lenses: [reardir, dir, reardir, x] gives rear then front, with
     * reardir selected.
     */
    private fun updateLenses(cameraIdList: List<String>) {
        val iterable = cameraIdList.takeIf { it.isNotEmpty() } ?: viewModel.availableCameraIds()
        lenses = iterable.distinct().mapNotNull { id ->
            when (id) {
                "dir" -> Lens(id, R.string.playback_lens_front)
                "reardir" -> Lens(id, R.string.playback_lens_rear)
                else -> null
            }
        }
        selectedCameraId = lenses.firstOrNull()?.cameraId ?: "dir"
        Log.d("lensdebug", "updateLenses: $lenses")
    }

    /**
     * Advances through the flattened clip list; if the current clip is not found, index -1 + 1
     * picks the first clip. At the end of the list it clears playback and hides the preview.
     */
    private fun playNextClip() {
        stopProgressTickerTask()
        val clip = currentClip ?: return
        val data = timelineData ?: return
        val clips = data.days.flatMap { it.clips }
        val nextClip = clips.getOrNull(clips.indexOfFirst { it.id == clip.id } + 1)
        if (nextClip == null) {
            currentClip = null
            resetPreviewState()
            playbackController?.pause()
            requireView().findViewById<ImageView>(R.id.preview_image).visibility = View.GONE
            return
        }
        logLayoutState("playNextClip ${clip.title} -> ${nextClip.title}")
        // Moves the ruler without starting it, then requests the clip directly at its start, so
        // its offset is 0.
        playbackController?.seekTo(nextClip.startTimeMs, false)
        rulerListener.onPlaybackStarted(nextClip, nextClip.startTimeMs)
    }

    /**
     * Removing the callback first keeps only one ticker chain running; nothing starts without a
     * current clip.
     */
    private fun startProgressTickerTask() {
        mainHandler.removeCallbacks(progressTicker)
        if (currentClip != null) {
            mainHandler.post(progressTicker)
        }
    }

    private fun stopProgressTickerTask() {
        mainHandler.removeCallbacks(progressTicker)
    }

    /**
     * Logs window, root, preview and player container sizes for layout debugging; it is skipped
     * when there is no view.
     */
    private fun logLayoutState(event: String) {
        if (view == null) {
            return
        }
        val previewContainer = requireView().findViewById<FrameLayout>(R.id.preview_container)
        val playerContainer = requireView().findViewById<FrameLayout>(R.id.preview_player_container)
        val orientation = resources.configuration.orientation
        val displayWidth = resources.displayMetrics.widthPixels
        val displayHeight = resources.displayMetrics.heightPixels
        val rootWidth = requireView().findViewById<ConstraintLayout>(R.id.playback_fragment_root).width
        val rootHeight = requireView().findViewById<ConstraintLayout>(R.id.playback_fragment_root).height
        val previewWidth = previewContainer.width
        val previewHeight = previewContainer.height
        val previewMeasuredWidth = previewContainer.measuredWidth
        val previewMeasuredHeight = previewContainer.measuredHeight
        val rootMeasuredWidth = requireView().findViewById<ConstraintLayout>(R.id.playback_fragment_root).measuredWidth
        val rootMeasuredHeight = requireView().findViewById<ConstraintLayout>(R.id.playback_fragment_root).measuredHeight
        val containerWidth = playerContainer.width
        val containerHeight = playerContainer.height
        val containerMeasuredWidth = playerContainer.measuredWidth
        val containerMeasuredHeight = playerContainer.measuredHeight
        val previewLp = previewContainer.layoutParams
        val playerLp = playerContainer.layoutParams
        Log.d(
            TAG,
            "fragmentHost $event orientation=$orientation" +
                " window=${displayWidth}x$displayHeight" +
                " root=${rootWidth}x$rootHeight" +
                " rootMeasured=${rootMeasuredWidth}x$rootMeasuredHeight" +
                " preview=${previewWidth}x$previewHeight" +
                " previewMeasured=${previewMeasuredWidth}x$previewMeasuredHeight" +
                " previewLp=${previewLp.width}x${previewLp.height}" +
                " playerContainer=${containerWidth}x$containerHeight" +
                " playerContainerMeasured=${containerMeasuredWidth}x$containerMeasuredHeight" +
                " playerContainerLp=${playerLp.width}x${playerLp.height}"
        )
    }
}

/** A JieLi camera's files are fetched over its HTTP server, like the others'. */
private fun JLCase.createDownloadSource(directory: File): DownloaderDelegate =
    VideoDownloader(directory, true)
