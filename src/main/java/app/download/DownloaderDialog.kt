/*
 * Shows a horizontal progress dialog that queues downloads through a DownloadController and reacts
 * to its events. A begin event sets a position title such as 2/5, progress moves the bar, and a
 * completion with nothing left active dismisses the dialog. Successful URL and local path pairs
 * collect in results. On dismissal the dialog detaches, clears the queue, sends the local files to
 * the media scanner, and hands the pairs to the ResultCallback before clearing the delegate
 * entirely. When showInfo is set, each completion also fetches a companion file on a new thread.
 */
package app.download

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.media.MediaScannerConnection
import android.widget.TextView
import app.camera.CameraHost
import app.dvr.DvrLog
import com.drameria.common.R
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

class DownloaderDialog(
    context: Context, saveDirectory: File, isTransVideo: Boolean = false,
    themeId: Int = 0,
    delegate: DownloaderDelegate = VideoDownloader(saveDirectory, isTransVideo),
    downloadInfoEnabled: Boolean = true,
) : ProgressDialog(context, themeId), DownloadListener {


    /**
     * onResult calls onDone by default, so an implementer that overrides only onDone is still told
     * when the batch ends.
     */
    interface ResultCallback {
        fun onScanned(path: List<String>)


        fun onResult(path: List<String>, localPath: List<String>) {
            onDone()
        }

        fun onDone() {

        }
    }

    class DownloadTask(
        var url: String,
        val fileName: String,
        val createTime: Long,
    )

    private var cancelButton: TextView? = null

    private val transcode = isTransVideo

    private val showInfo = downloadInfoEnabled
    private val controller = DownloadController().apply {
        setDelegate(delegate)
    }
    private var active = true

    init {
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        setOnDismissListener {
            handleDismiss(it)
        }
        // The click handler itself does nothing. Pressing an AlertDialog button dismisses the
        // dialog, which runs handleDismiss.
        setButton(
            DialogInterface.BUTTON_NEGATIVE, context.resources.getString(
                android.R.string.cancel
            )
        ) { _, _ -> }
    }


    /**
     * The listener is detached before clear, so the unsuccessful completions clear posts for
     * leftover paths never reach this dialog.
     */
    private fun handleDismiss(it: DialogInterface) {
        val downloadedPaths = results.map { it.first }
        val localPaths = results.map { it.second }

        controller.removeListener(this@DownloaderDialog)
        controller.clear()
        scanFiles()
        callback?.onResult(
            downloadedPaths,
            localPaths
        )
        callback = null
        // clearAll drops every listener on the delegate, not only this dialog.
        clearDownloads()
    }


    fun clearDownloads() {
        controller.clearAll()
    }

    private val results = mutableListOf<Pair<String, String>>()


    /**
     * The scan uses the local paths, but onScanned receives the source URLs. Nothing happens when
     * no download succeeded.
     */
    fun scanFiles() {
        if (results.isEmpty()) return
        val path = Array(results.size) {
            results[it].second
        }
        println("============scan:${path.joinToString()} ${callback}")
        MediaScannerConnection.scanFile(context, path, null, null)
        DvrLog.log("XiaZai qwc DownloaderDialog scan  $path")
        callback?.onScanned(results.map { it.first })
    }

    var callback: ResultCallback? = null
    /**
     * Removing before adding keeps this dialog registered once across repeated calls. The delegate
     * drops duplicate URLs that are still pending.
     */
    fun startDownloads(paths: List<DownloadTask>, event: ResultCallback) {

        this.callback = event
        active = true
        results.clear()
        setCancelable(false)
        controller.removeListener(this)
        controller.addListener(this)
        paths.forEach {
            controller.enqueue(it.url, it.fileName,it.createTime)
        }
        progress = 0
        setTitle(context.resources.getString(R.string.case_ui_core_downloader_title) + "...")
        show()


    }



    override fun onDownloadBegin(path: String,total:Int) {
        controller.updateTotal()
        // The total argument is the zero-based position from the delegate. With index 1 and 3
        // pending, the title ends in :2/3. With one or no pending path, it shows no counter.
        if (controller.total <= 1) {
            setTitle(context.resources.getString(R.string.case_ui_core_downloader_title))
        } else {
            setTitle(
                context.resources.getString(R.string.case_ui_core_downloader_title) + ":" + (total + 1) + "/" + controller.total
            )
        }
    }

    override fun onDownloadComplete(
        path: String,
        localPath: String,
        total:Int,
        success: Boolean,
        error: Exception?,
        countRemaining: Int,
    ) {
        println("======onDownloadComplete:${path} , ${localPath},$success ,${error}, $countRemaining" )

        // This runs for every completion, including failures. It uses its own thread because
        // downloadFile blocks on the network call.
        if (showInfo) {
            Thread {
                downloadTranscoded(
                    path,
                )
            }.start()
        }
        // countRemaining is the delegate's active count, so the last path to finish closes the
        // dialog and makes it cancelable.
        if (countRemaining == 0) {
            setTitle(
                context.resources.getString(R.string.case_ui_core_downloader_complete_title)
            )
            cancelButton?.setText(android.R.string.ok)

            setCancelable(true)
            dismiss()
        }
        // Only successful completions are kept. These feed the scan and onResult.
        if (success) {
            results.add(path to localPath)
        }
    }

    /**
     * This call blocks. It returns true only when a 2xx response body was fully copied to
     * outputFilePath. A missing body, any other status or any exception gives false.
     */
    fun downloadFile(url: String, outputFilePath: String): Boolean {
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()
        try {
            client.newCall(request).execute().use { response -> response.run {
                if (isSuccessful) {
                    val body = body ?: return false
                    val input = body.byteStream()
                    val output = FileOutputStream(File(outputFilePath))
                    input.use {
                        output.use {
                            input.copyTo(output)
                        }
                    }
                    println("sagasyfasfasb 2 文件下载成功: $outputFilePath")
                    return true
                }
            } }
        } catch (e: Exception) {
            println("sagasyfasfasb 3 $e")
            e.printStackTrace()
            return false
        }
        return false
    }


    /**
     * For a URL ending in /A.MP4 directly under the camera host, this fetches sd01/A.ALG and saves
     * it as A.txt in filesDir.
     */
    private fun downloadTranscoded(url: String) {
        val deviceUrl = toDeviceUrl(url)
        val deviceFileName = deviceUrl.split("/").last()
        val name = deviceFileName.replace(".ALG", ".txt")
        val fullFileName = File(context.filesDir, name).absolutePath
        downloadFile(deviceUrl, fullFileName)
    }

    /**
     * Inserts sd01/ after the host root and swaps every .MP4 for .ALG. A URL without that host
     * prefix only gets the extension change.
     */
    fun toDeviceUrl(originalPath: String) = originalPath.replace(
        "http://${CameraHost.of("192.168.1.254")}/",
        "http://${CameraHost.of("192.168.1.254")}/sd01/"
    ).replace(".MP4", ".ALG")

    /**
     * A downloaded value of -1 marks reports from reportUnknownProgress, and their size is shown
     * in a transcoding title. Passing null hides the numeric progress text.
     */
    override fun onDownloading(path: String, index : Int, downloaded: Long, total: Long, percent: Int) {
        progress = percent
        setProgressNumberFormat(null)
        if (downloaded == -1L) {
            setTitle(context.resources.getString(R.string.tx_transcoding, total.toString()))
        }
    }

    /**
     * The negative button's view exists only once show() has built the layout. onDownloadComplete
     * later relabels it OK.
     */
    override fun show() {
        super.show()
        cancelButton = findViewById(android.R.id.button2)
        cancelButton?.setText(android.R.string.cancel)
        cancelButton?.setTextColor(Color.BLACK)
    }


}
