/*
 * Downloads firmware files while the phone is on network 0, then switches to network 1 and pushes
 * a file to the camera, polling the camera's progress through each stage. initEvent must run
 * before any other call, because it sets the lateinit event and registers this object with the
 * DownloadController, whose onDownloading and onDownloadComplete callbacks drive the download
 * side. fwFileList, hasFailedFile and retryCount carry state from downloadFile through each
 * completion callback to the final check. uploadFile then runs upgrade mode, the file upload, the
 * upgrade itself and a restart countdown in order, and stops early with onUploadResult(false) on
 * any negative progress value.
 */
package com.renvofen.shhcdvcam.viewmodel

import androidx.lifecycle.viewModelScope
import app.api.ProgressListener
import app.utils.getService
import com.drameria.common.MediaStorage
import com.drameria.common.net.wifi.WifiStatusObserver
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.app.AppContext
import app.camera.core.CaseMode
import app.camera.core.ChipType
import app.galsarix.GalsaRix
import app.download.DownloadController
import app.download.DownloadListener
import app.download.VideoDownloader
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import util.Logger
import util.Md5Utils

class UpdateFwViewModel : BaseViewModel(), DownloadListener {

    /**
     * Reset to 0 only by downloadFile and never by a retry, so automatic retries of the last file
     * stop at four per downloadFile call.
     */
    private var retryCount = 0
    private val downloader = DownloadController()

    /**
     * Read before initEvent has run, this throws UninitializedPropertyAccessException.
     */
    internal lateinit var event: Event

    /**
     * Pairs of (remote path, local path). Cleared at the start of every download call; a retry
     * drops only the pairs of the paths it fetches again.
     */
    private val fwFileList = mutableListOf<Pair<String, String>>()

    /** Set when a file other than the last of the current download fails or comes back empty. */
    private var hasFailedFile = false


    fun downloadFile(filePath: ArrayList<String>) {
        // The list and the flag are reset before the coroutine starts, so they are reset even when
        // filePath is empty.
        fwFileList.clear()
        hasFailedFile = false
        viewModelScope.launch {

            // With an empty list the downloading flag is never set, and no callback will ever
            // clear it.
            if (filePath.isEmpty()) return@launch
            retryCount = 0
            AppContext.setDownloading(true)

            // A null result counts the same as false; the loop adds up to six more tries, seven in
            // all.
            var isWifi = WifiStatusObserver.instance.switchNetworkAwait(0) == true

            var i = 0
            while (!isWifi && i < 6) {
                isWifi = WifiStatusObserver.instance.switchNetworkAwait(0) == true
                i++
            }
            delay(400)
            // Waits up to 60 polls 500 ms apart, about 30 s, for the service to answer; the files
            // are queued even if it never does.
            for (i in 0..59) {
                val isSuccess = getService().isOnlineAsync().isSuccess
                System.out.println("hgbsyugfsdyuf $isSuccess")
                if (isSuccess) {
                    break
                }
                delay(500)
            }
            filePath.forEach {

                // The local name is the last path segment, so "fw/a.bin" is saved as "a.bin".
                downloader.enqueue(
                    it, it.split("/").last()
                )


            }

        }
    }

    fun downloadFileRetry(filePath: ArrayList<String>) {
        fwFileList.removeAll { it.first in filePath }
        viewModelScope.launch {

            // Unlike downloadFile, this leaves retryCount and hasFailedFile as they are, so
            // retries count toward the same limit.
            if (filePath.isEmpty()) return@launch

            AppContext.setDownloading(true)
            var isWifi = WifiStatusObserver.instance.switchNetworkAwait(0) == true

            var i = 0
            while (!isWifi && i < 6) {
                isWifi = WifiStatusObserver.instance.switchNetworkAwait(0) == true
                i++
            }
            delay(400)
            for (i in 0..59) {
                val isSuccess = getService().isOnlineAsync().isSuccess
                if (isSuccess) {
                    break
                }
                delay(500)
            }
            filePath.forEach {

                downloader.enqueue(
                    it, it.split("/").last()
                )


            }

        }
    }

    fun initEvent(event: Event) {
        this.event = event
        // Downloads go into the media cache directory; the delegate must be set before anything is
        // enqueued.
        downloader.setDelegate(VideoDownloader(MediaStorage.getCacheDirectory(), false))
        // Registered once here; onLifecycleDestroy removes it.
        downloader.addListener(this)
    }

    override fun onDownloadBegin(
        path: String,
        index: Int
    ) {
        // The controller starts each queued download by itself.
    }

    override fun onDownloading(
        path: String,
        index: Int,
        sent: Long,
        total: Long,
        percent: Int
    ) {
        Logger.log(" onDownloading  progress=$percent")
        event.onDownloadProgress(sent, total, percent)
    }

    override fun onDownloadComplete(
        path: String,
        localPath: String,
        index: Int,
        isSuccessful: Boolean,
        error: Exception?,
        workCount: Int
    ) {
        // Each callback records its pair, even for a failed file, so fwFileList grows by one for
        // every completed download.
        viewModelScope.launch {
            System.out.println("isdyhuifghsy7uf 22 $workCount")
            fwFileList.add(path to localPath)
            // The controller's calls might arrive with workCount 2, 1 and then 0; a failure on
            // either of the first two sets the flag, and the call with 0 reads it.
            if (workCount != 0 && (error != null || File(localPath).length() <= 0)) {
                hasFailedFile = true
            }
            // Only the callback with workCount 0 goes on to check and finish; it checks its own
            // file and whether any earlier file failed.
            if (workCount == 0) {
                Logger.log(" onDownloadComplete   error=$error ")
                delay(1000)
                if (hasFailedFile) {
                    event.onDownloadFailed()
                } else if (error == null && File(localPath).length() > 0) {
                    // Only the file from the last callback is hashed and handed to
                    // event.md5Comparison.
                    val md5 = Md5Utils.getFileMd5(File(localPath))

                    if (event.md5Comparison(md5)) {
                        event.onDownloadComplete(fwFileList)
                    } else {
                        event.onDownloadFailed()
                    }

                } else {

                    // Retries run while retryCount is 0 to 3, so the fifth failure of this file
                    // reports onDownloadFailed.
                    if (retryCount < 4) {
                        retryCount++
                        downloader.cancel(path)
                        // The retry fetches only this path and keeps the pairs of the other files.
                        downloadFileRetry(arrayListOf(path))
                        // Returning here skips the network switch and leaves the downloading flag
                        // set while the retry runs.
                        return@launch
                    }
                    event.onDownloadFailed()
                }

                // Reached after success or after any final failure; the phone goes back to network
                // 1 in both cases.
                WifiStatusObserver.getInstance()
                    .switchNetwork(1)
                AppContext.setDownloading(false)
            }
        }

    }

    /** YiZhi cameras restart in 5 s after an upgrade, the others in 30 s. */
    fun isYiZhiUpgrade(): Boolean = getService() is GalsaRix

    /** Pushes a firmware file already on the phone. */
    fun uploadLocalFile(localPath: String) {
        // The same path fills both halves of the pair; uploadFile reads only the second.
        uploadFile(listOf(localPath to localPath))
    }

    /**
     * Reads only the second value of the first pair; an empty list makes first() throw
     * NoSuchElementException.
     */
    fun uploadFile(localPath: List<Pair<String, String>>) {
        viewModelScope.launch {

            WifiStatusObserver.getInstance().switchNetwork(1)
            delay(400)
            event.onChangeConnectDVR()
            val localFile = File(localPath.first().second)
            // The session, video mode and upgrade mode are set in this order, before upgrade-mode
            // progress is first read.
            getService().beginSession()
            getService().setCaseModeWithFlag(CaseMode.CASE_MODE_VIDEO, false)
            getService().enterUpgradeMode()

            val modeProgressResult =
                getService().getUpgradeModeProgress()
            // A first reading of 100 or more skips polling; a negative one fails after a 300 ms
            // wait.
            val firstModeProgress = modeProgressResult.data.toInt()
            if (firstModeProgress < 100) {
                delay(300)
                if (firstModeProgress < 0) {
                    event.onUploadResult(false)
                    return@launch

                }


                var progress =
                    getService().getUpgradeModeProgress().data
                        .toInt()
                // Poll until the device reports 100, failing on a negative value
                while (true) {
                    // Only values 1 to 100 reach the UI; 0 is not reported, and a value above 100
                    // ends the loop unreported.
                    if (progress in 1..100) {
                        event.onUploadProgress(progress.toLong(), 100L, true)
                    }
                    if (progress >= 100) {
                        break
                    }
                    delay(300)
                    // A negative value ends the upload only after the 300 ms wait, and it is never
                    // reported as progress.
                    if (progress < 0) {
                        event.onUploadResult(false)
                        return@launch
                    }
                    progress =
                        getService().getUpgradeModeProgress().data
                            .toInt()

                }
            }

            // Upload progress is relayed through UploadProgressListener, which posts each update
            // to the main dispatcher.
            val uploadProgress = UploadProgressListener(this@UpdateFwViewModel)
            val triple = getService()
                .uploadFirmware(localFile, object : ProgressListener {
                    override fun onRequestProgress(bytesWritten: Long, contentLength: Long, done: Boolean) =
                        uploadProgress.onRequestProgress(bytesWritten, contentLength, done)
                })
            if (!triple.first) {
                event.onUploadComplete(123213L, 123213L, false)
                event.onUploadResult(false)
                return@launch
            }
            event.onUploadProgress(100L, 100L, true)
            event.onUploadComplete(123213L, 123213L, true)

            // Same polling pattern as upgrade mode, reported through onUpgradeProgress.
            val upgradeProgressResult =
                getService().getUpgradeProgress()
            val firstUpgradeProgress = upgradeProgressResult.data.toInt()

            if (firstUpgradeProgress < 100) {
                delay(300)
                if (firstUpgradeProgress < 0) {
                    event.onUploadResult(false)
                    return@launch
                }



                var upgradeProgress = getService().getUpgradeProgress().data
                    .toInt()


                while (true) {
                    if (upgradeProgress in 1..100) {
                        event.onUpgradeProgress(upgradeProgress.toLong(), 100L, true)
                    }
                    if (upgradeProgress >= 100) {
                        break
                    }
                    delay(300)
                    if (upgradeProgress < 0) {
                        event.onUploadResult(false)
                        return@launch
                    }

                    upgradeProgress =
                        getService().getUpgradeProgress().data
                            .toInt()
                }
            }




            // Count down once per second while the DVR restarts
            var time = if (isYiZhiUpgrade()) 5L else 30L
            // From 30 the UI gets 29 down to 0, one per second after a first 1 s wait; from 5 it
            // gets 4 down to 0.
            var startTime = System.currentTimeMillis()
            delay(1000)
            while (true) {
                val currentTimeMillis = System.currentTimeMillis() - startTime
                // If the delay returned early, this waits out the rest of the second.
                if (currentTimeMillis < 1000) {
                    delay(1000 - currentTimeMillis)
                }
                time--
                event.onDVRRestartProgress(time.toInt())
                if (getService().type == ChipType.JL) event.onJlUpgradeCountdown(time.toInt())
                if (time <= 0) {
                    break
                }
                startTime = System.currentTimeMillis()
                delay(1000)
            }


            // Success is reported only after the countdown reaches 0.
            event.onUploadResult(true)
            if (getService().type == ChipType.JL) event.onJlUpgradeExitToHome()
        }

    }




    /**
     * Detaching and clearing the controller stops callbacks into a destroyed view model.
     */
    override fun onLifecycleDestroy() {
        super.onLifecycleDestroy()
        downloader.removeListener(this)
        downloader.clearAll()
    }

    /**
     * Supplied through initEvent; every download and upload result reaches the UI only through
     * these methods.
     */
    interface Event {

        fun onChangeConnectDVR()

        fun onShowToast(res: Int)

        fun onDVRRestartProgress(time: Int)

        fun onUploadProgress(
            bytesWritten: Long, contentLength: Long,
            isUploading: Boolean
        )

        fun onUploadResult(
            isSuccessful: Boolean
        )


        fun onUploadComplete(
            bytesWritten: Long, contentLength: Long,
            isSuccess: Boolean
        )

        fun onUpgradeProgress(
            bytesWritten: Long, contentLength: Long,
            isUploading: Boolean
        )

        fun onDownloadProgress(
            sent: Long, total: Long, percent: Int
        )

        /**
         * Receives the MD5 of the last downloaded file; returning false makes the download fail.
         */
        fun md5Comparison(
            downFileMd5: String
        ): Boolean

        /**
         * Receives fwFileList itself, not a copy, so a later downloadFile call empties it.
         */
        fun onDownloadComplete(
            uriList: List<Pair<String, String>>
        )

        /** A JieLi camera restarts on its own after the upgrade: seconds left. */
        fun onJlUpgradeCountdown(countdown: Int)

        /** The JieLi camera has restarted: back to the home screen. */
        fun onJlUpgradeExitToHome()

        fun onDownloadFailed()

    }


}
