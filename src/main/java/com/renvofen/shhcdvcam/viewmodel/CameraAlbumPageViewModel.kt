/*
 * Drives a camera album page: it asks the service from getService for pages of media, deletes
 * files on the camera and reports results through the Event set by initEvent. initEvent must run
 * before loadAlbum, delete or cover updates, because they use the lateinit event. cameraId picks
 * the directory to query, and both initEvent and switchCamera can change it. For GalsaRix,
 * loadAlbum and switchCamera share a generation counter and a job, so a stale load is cancelled or
 * its result is dropped. For JLCase, the class observes the service for cover paths and passes
 * loaded lists back to it.
 */
package com.renvofen.shhcdvcam.viewmodel

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewModelScope
import app.camera.MStarCaseStrategy
import camera.JLCase
import app.camera.core.CaseMode
import app.galsarix.GalsaRix
import app.dvr.DvrLog
import app.media2.LocalAlbumSaf
import app.media2.MediaStoreHelper
import app.player3.ProductModel
import app.shutter.CaseEventListener
import app.shutter.ShutterEvent
import app.utils.getService
import com.drameria.acase.bean.Media
import com.drameria.acase.bean.MediaItem
import com.drameria.common.MediaStorage
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class CameraAlbumPageViewModel : BaseViewModel(), CaseEventListener {

    /**
     * Starts as "dir" when errorCode is 1, 2 or 3 or cameraName is "front" or "0", and as
     * "reardir" otherwise; for example, errorCode 5 with cameraName "rear" gives "reardir".
     */
    private var cameraId = when {
        getService().errorCode == 2 ||
                getService().errorCode == 3 ||
                getService().errorCode == 1 ||
                getService().cameraName == "front" ||
                getService().cameraName == "0" -> "dir"
        else -> "reardir"
    }
    /**
     * Raised by loadAlbum and by switchCamera on GalsaRix; a GalsaRix result is delivered only
     * while its captured value still matches.
     */
    private var albumLoadGeneration = 0
    /**
     * Holds the latest GalsaRix load so the next loadAlbum or switchCamera can cancel it; it stays
     * null for other services.
     */
    private var albumLoadJob: Job? = null

    lateinit var event: Event

    /**
     * Does nothing unless isFlagK is true. A positive state value first takes the service out of
     * video mode, and in every case it then switches to downloading mode. The state is cast to
     * Number, so a state of another type throws.
     */
    fun checkStopRecord() {
        viewModelScope.launch {
            if (!getService().isFlagK()) return@launch
            if ((getService().getStateAsync().dataValue as Number).toInt() > 0)
                getService().setCaseModeWithFlag(CaseMode.CASE_MODE_VIDEO, false)
            getService().switchCaseMode(CaseMode.CASE_MODE_DOWNLOADING)
        }
    }

    /**
     * Deletes the paths one at a time and reports the full request together with the subset whose
     * result was true. An empty list is answered at once, with no dialog.
     */
    open fun delete(path: List<String>) {
        if (path.isEmpty()) {
            event.onDeleteCallback(path, listOf())
            return
        }
        showDialog()
        viewModelScope.launch {
            val deleteList = mutableListOf<String>()
            path.forEach {
                val res = getService().deleteMediaFile(it, AppContext.currentSetting)
                if (res.dataValue as Boolean)
                    deleteList.add(it)
            }
            dismissDialog()
            event.onDeleteCallback(path, deleteList)
        }
    }

    open fun delete(activity: FragmentActivity, uris: List<Uri>, paths: List<String>, callBack: (Boolean) -> Unit) {
    }

    fun enterPlaying() {
        viewModelScope.launch {
            if (getService() is MStarCaseStrategy)
                getService().switchCaseMode(CaseMode.CASE_MODE_PLAYBACK_PLAYING)
        }
    }

    open fun filePagingLoadSize(): Int {
        return getService().getDefaultMode()
    }

    /**
     * JLCase services get this object as an observer, and onLifecycleDestroy removes it. A known
     * product with zoom level at most 1 forces "reardir", overriding the choice made at
     * construction.
     */
    fun initEvent(event: Event) {
        this.event = event
        if (getService() is JLCase) getService().addObserver(this)
        if (ProductModel.isKnownProduct(getService().getFileName()) && getService().getZoomLevel() <= 1) {
            cameraId = "reardir"
        }
    }

    /**
     * On Google builds a name counts as downloaded if either MediaStore or the SAF album has it;
     * otherwise MediaStorage decides.
     */
    open fun isDownload(pageId: Int, fileName: String): Boolean {
        if (LocalAlbumSaf.isGoogleBuild) {
            return MediaStoreHelper.isInMediaStore(AppContext.getApp(), fileName) ||
                LocalAlbumSaf.containsName(AppContext.getApp(), fileName)
        }
        return MediaStorage.isMediaExists(fileName, true)
    }

    open fun isPagingLoad(): Boolean {
        return getService().isDefaultFalse()
    }

    open fun loadAlbum(typeRes: Int, currentPage: Int) {
        val yiZhiAlbum = getService() is GalsaRix
        if (yiZhiAlbum) albumLoadJob?.cancel()
        // Each call bumps the generation, and so does switchCamera. A GalsaRix result whose
        // generation is no longer current is dropped without a callback.
        val generation = ++albumLoadGeneration
        // Captured now so that a GalsaRix query keeps the camera it was requested for, even if
        // switchCamera runs before the coroutine starts.
        val requestCameraId = cameraId
        // Maps the tab's string resource to a media type code; any other resource throws
        // IllegalArgumentException before a coroutine starts.
        val type = when (typeRes) {
            R.string.text_normal_video -> 2
            R.string.text_event_video -> 3
            R.string.text_photo -> 1
            R.string.text_parking_video -> 4
            else -> throw IllegalArgumentException()
        }
        val job = viewModelScope.launch {
            // On Google builds the SAF cache and MediaStore names are reloaded on the IO
            // dispatcher before the camera is queried.
            if (LocalAlbumSaf.isGoogleBuild) {
                withContext(Dispatchers.IO) {
                    LocalAlbumSaf.refreshCache(AppContext.getApp())
                    MediaStoreHelper.loadKnownNames(AppContext.getApp())
                }
            }
            DvrLog.logDebug("camera-album request case=${getService().javaClass.simpleName} " +
                "type=$type cameraId=$cameraId page=$currentPage")
            // Services other than GalsaRix read cameraId only at this point, so a switchCamera
            // that runs before it changes which directory they query.
            val queryCam = if (yiZhiAlbum) requestCameraId else cameraId
            var res = getService().getMediaListAsync(type, queryCam, currentPage)
            // A newer load or a camera switch has superseded this request
            if (yiZhiAlbum && generation != albumLoadGeneration) return@launch
            // Only GalsaRix reports failure. The page is handed back through
            // onLoadFileListFailed, so the caller can request it again.
            if (yiZhiAlbum && !res.isSuccess) {
                DvrLog.logDebug("camera-album failed type=$type cameraId=$requestCameraId " +
                    "page=$currentPage resultCode=${res.resultCodeValue}; page remains retryable")
                event.onLoadFileListFailed(currentPage)
                return@launch
            }
            var mediaList = res.dataValue as List<Media>
            DvrLog.logDebug("camera-album response type=$type cameraId=$cameraId page=$currentPage " +
                "resultCode=${res.resultCodeValue} count=${mediaList.size}")
            // For services other than GalsaRix, an empty page gets exactly one retry after 500 ms,
            // and the retry's result is delivered even if it is also empty.
            if (mediaList.isEmpty() && !yiZhiAlbum) {
                DvrLog.logDebug("camera-album retry-empty type=$type cameraId=$cameraId " +
                    "page=$currentPage delayMs=500")
                delay(500)
                res = getService().getMediaListAsync(type, cameraId, currentPage)
                mediaList = res.dataValue as List<Media>
                DvrLog.logDebug("camera-album retry-response type=$type cameraId=$cameraId " +
                    "page=$currentPage resultCode=${res.resultCodeValue} count=${mediaList.size}")
            }
            (getService() as? JLCase)?.updateMediaList(mediaList, currentPage == 0)
            // A JLCase service has already received this list, with true as the flag only for page
            // 0, before the page reaches the event.
            event.onLoadFileList(mediaList, currentPage)
        }
        // A job is kept only for GalsaRix, because only that path cancels earlier loads.
        if (yiZhiAlbum) albumLoadJob = job
    }

    /**
     * Ignored unless the service is a JLCase and initEvent has run; only a PathsEvent is
     * forwarded, on the main dispatcher, as a cover update.
     */
    override fun onCaseEventChange(caseEvent: ShutterEvent) {
        if (getService() !is JLCase || !::event.isInitialized) return

        if (caseEvent is ShutterEvent.PathsEvent)
            viewModelScope.launch(Dispatchers.Main) {
                event.onCoverUpdated(caseEvent.paths)
            }
    }

    override fun onLifecycleDestroy() {
        if (getService() is JLCase) getService().removeObserver(this)
        super.onLifecycleDestroy()
    }

    /**
     * Items that are not Media are dropped, and nothing is launched if none remain. The rest go to
     * a JLCase service with true, the same flag loadAlbum uses for page 0.
     */
    fun prioritizeAlbumCovers(items: List<MediaItem>) {
        val mediaList = items.mapNotNull { it as? Media }
        if (mediaList.isEmpty()) return
        viewModelScope.launch {
            (getService() as? JLCase)?.updateMediaList(mediaList, true)
        }
    }

    /**
     * On GalsaRix the generation bump and cancel drop any load in flight, so the caller must
     * request the page again for the new directory. On other services a pending load is not
     * cancelled, and one that has not queried yet uses the new cameraId.
     */
    fun switchCamera(rearCamera: Boolean) {
        if (getService() is GalsaRix) {
            albumLoadGeneration++
            albumLoadJob?.cancel()
        }
        cameraId = if (rearCamera) "reardir" else "dir"
    }

    /**
     * onDeleteCallback receives the requested paths first and the paths the service confirmed as
     * deleted second; onLoadFileListFailed receives a page that can be requested again.
     */
    interface Event {
        fun onLoadFileList(mediaList: List<Media>, page: Int)
        fun onLoadFileListFailed(page: Int)
        fun onDeleteCallback(deleteList: List<String>, deletedList: List<String>)
        fun onShowToast(msgRes: Int)
        fun onDownloadCallback(deleteList: List<String>, deletedList: List<String>)
        fun onDeleteProgressCallback(deleteList: List<String>, deletedList: List<String>)
        fun onCoverUpdated(paths: List<String>)
    }
}
