/*
 * Downloads video URLs with OkHttp and streams each response body into a file in saveDirectory,
 * reporting start, progress and the result through the inherited delegate hooks. When isTransVideo
 * is set and the file ends in .ts, it reads GPS data from a cache copy into a side file, then
 * converts the stream to an .MP4 path with FFmpeg on a worker pool while the OkHttp callback
 * thread waits. pendingCalls is keyed by URL and holds the call, the file name and a number that
 * buildTempFile uses as a creation time; if the entry is gone when a download finishes, the
 * download is reported as removed. For each transcode, one AtomicBoolean and one CountDownLatch
 * are shared between the worker and the waiting thread, so that finishWork runs once and the wait
 * ends.
 */
package app.download

import android.util.Log
import com.solnevo.camera.gpsparser.GPSParser
import com.solnevo.camera.gpsparser.GpsInfo
import com.drameria.common.MediaStorage
import com.mobile.ffmpeg.FFprobe
import com.mobile.ffmpeg.util.FFmpegAsyncUtils
import com.mobile.ffmpeg.util.FFmpegExecuteCallback
import com.mobile.ffmpeg.util.FFmpegUtils
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class VideoDownloader(
    private val saveDirectory: File,
    private val isTransVideo: Boolean = false
) : DownloaderDelegate(), Callback {

    /**
     * A dispatcher limit of one means only one HTTP call runs at a time, and later calls queue
     * behind it.
     */
    private var client: OkHttpClient = OkHttpClient.Builder()
        .dispatcher(Dispatcher().apply { maxRequests = 1 })
        .build()
    /**
     * Entries are added in startDownload and dropped by onPathRemoved, clearAll and onCleared, so
     * a missing entry at finish time gives removed = true.
     */
    private val pendingCalls = ConcurrentHashMap<String, Triple<Call, String, Long>>()
    /**
     * Fixed pool of three threads, created the first time a transcode is scheduled.
     */
    private val threadPool: ExecutorService by lazy(LazyThreadSafetyMode.NONE) { Executors.newFixedThreadPool(3) }


    /**
     * The FFmpeg callback ends in finishOnce on cancel, failure and success, which releases the
     * thread waiting in finishDownload. tempPath is the .ts source, targetVideo the MP4 output,
     * and input the GPS metadata file.
     */
    private fun createCallback(
        path: String,
        tempPath: String,
        removed: Boolean = false,
        targetVideo: String,
        input: File? = null,
        completed: AtomicBoolean,
        latch: CountDownLatch,
    ) = object : FFmpegExecuteCallback {
        override fun onFFmpegCancel() {
            // On cancel, the partial output and the metadata file are deleted and the .ts source
            // is rescanned. The finally block still releases the latch if this cleanup throws.
            try {
                println("onFFmpegCancel")
                try {
                    File(targetVideo).delete()
                    MediaStorage.scanFiles(arrayOf(tempPath))
                    input?.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } finally {
                finishOnce(
                    completed = completed,
                    latch = latch,
                    path = path,
                    outputPath = targetVideo,
                    removed = removed,
                    error = Exception("FFmpeg Cancel")
                )
            }
        }

        // Follows the cancel path, but reports a different error message.
        override fun onFFmpegFailed(executeOutput: String?) {
            try {
                println("onFFmpegFailed  executeOutput=$executeOutput")
                try {
                    File(targetVideo).delete()
                    MediaStorage.scanFiles(arrayOf(tempPath))
                    input?.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } finally {
                finishOnce(
                    completed = completed,
                    latch = latch,
                    path = path,
                    outputPath = targetVideo,
                    removed = removed,
                    error = Exception("FFmpeg Failed")
                )
            }
        }

        override fun onFFmpegProgress(progress: Int?) {
            println("onFFmpegProgress  progress=$progress")
            // Integer division by 1000, so 45300 gives 45 and null gives 0. Only this path passes
            // 98, and only onFFmpegSucceed passes 100.
            val seconds = try {
                progress?.div(1000) ?: 0
            } catch (e: Exception) {
                0
            }

            reportUnknownProgress(path, seconds.toLong(), 98)
        }

        override fun onFFmpegStart() {
            println("onFFmpegStart ")
        }

        override fun onFFmpegSucceed(executeOutput: String?) {
            // On success, the .ts source is deleted and the MP4 is scanned. A failed rename of the
            // metadata file is swallowed by runCatching, while any other exception becomes the
            // error passed to finishWork.
            var error: Exception? = null
            try {
                reportUnknownProgress(path, 0, 100)
                println("onFFmpegSucceed   executeOutput=$executeOutput")
                File(tempPath).delete()
                MediaStorage.scanFiles(arrayOf(targetVideo))
                runCatching { input?.renameTo(MediaStorage.getCachedVideoFile(targetVideo)) }
            } catch (e: Exception) {
                error = e
            }
            finishOnce(
                completed = completed,
                latch = latch,
                path = path,
                outputPath = targetVideo,
                removed = removed,
                error = error
            )
        }
    }

    /**
     * A nonzero createTime adds a prefix, so 1700 and "a.ts" give "TIME1700_a.ts". Zero keeps the
     * name unchanged.
     */
    private fun buildTempFile(fileName: String, createTime: Long): File {
        val tempName = if (createTime != 0L) {
            "TIME${createTime}_$fileName"
        } else {
            fileName
        }
        return File(saveDirectory, tempName)
    }

    private fun isTsFile(file: File): Boolean {
        // The extension check ignores case, so "clip.TS" also qualifies, but only when
        // isTransVideo is set.
        return isTransVideo && file.absolutePath.endsWith(".ts", ignoreCase = true)
    }

    private fun moveFile(source: File, targetName: String): File {
        val target = File(saveDirectory, targetName)
        // The result of renameTo is not checked, and the returned File always points at the target
        // path.
        source.renameTo(target)
        return target
    }

    @Throws(IOException::class)
    private fun copyFile(source: File): File {
        // The copy goes to the cache directory as "copy_<name>". An existing copy that cannot be
        // deleted aborts with an IOException.
        val targetFile = File(MediaStorage.getCacheDirectory(), "copy_${source.name}")
        if (targetFile.exists() && !targetFile.delete()) {
            throw IOException("Failed to delete old file")
        }
        return source.copyTo(targetFile, overwrite = true)
    }

    /**
     * An empty list gives null. Entries are joined with "|", so two points become "A|B". A write
     * error also returns null, and the transcode then runs without metadata.
     */
    private fun writeGpsMetadata(targetPath: String, gpsList: List<GpsInfo>): File? {
        if (gpsList.isEmpty()) return null
        val metadata = gpsList.joinToString("|", transform = GpsInfo::toFormatString)
        return try {
            val metadataFile = MediaStorage.getCachedVideoFile(targetPath)
            metadataFile.writeText(metadata)
            metadataFile
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Runs on a pool thread. Once execute is called, the FFmpeg callback owns completion. An
     * exception raised earlier, including one from FFprobe, deletes the output and the metadata
     * and finishes with that error, so the latch is still released.
     */
    private fun startTranscode(
        tsFile: File,
        path: String,
        removed: Boolean,
        targetVideo: String,
        metadataFile: File?,
        completed: AtomicBoolean,
        latch: CountDownLatch,
    ) {
        try {
            val source = tsFile.absolutePath
            // Null when no stream has type "video" or reading the streams fails. It is passed to
            // transformVideo unchanged.
            val fps = getFrameRate(source)
            FFmpegAsyncUtils().apply {
                setCallback(
                    createCallback(
                        path = path,
                        tempPath = tsFile.absolutePath,
                        removed = removed,
                        targetVideo = targetVideo,
                        input = metadataFile,
                        completed = completed,
                        latch = latch
                    )
                )
                execute(
                    arrayOf(
                        FFmpegUtils.transformVideo(tsFile.absolutePath, targetVideo, fps)
                    )
                )
            }
        } catch (e: Exception) {
            File(targetVideo).delete()
            metadataFile?.delete()
            finishOnce(completed, latch, path, targetVideo, removed, e)
        }
    }

    private fun finishOnce(
        completed: AtomicBoolean,
        latch: CountDownLatch,
        path: String,
        outputPath: String,
        removed: Boolean,
        error: Exception?,
    ) {
        // compareAndSet lets only the first caller run finishWork, whether that is the callback or
        // a catch block. countDown sits in a finally so the waiter is released even if finishWork
        // throws.
        if (completed.compareAndSet(false, true)) {
            try {
                finishWork(path, outputPath, removed, error)
            } finally {
                latch.countDown()
            }
        }
    }

    private fun getFrameRate(path: String): String? {
        val info = FFprobe.getMediaInformation(path)
        return try {
            // forEach is inline, so the return inside it leaves getFrameRate with the first video
            // stream's rate.
            info.streams.forEach {
                Log.d("dvorin", "readStream: ${it.allProperties}")
                if (it.type == "video") {
                    val realRate = it.realFrameRate
                    return FFmpegUtils.getFpsByRealFrameRate(realRate)
                }
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    private fun finishDownload(path: String, sourceFile: File) {
        // Read before the move, so a path removed during the download is reported with removed =
        // true.
        val justRemove = pendingCalls[path] == null

        val tempName = sourceFile.absolutePath.split("/").last()
        Log.d("TAG", "readStreamasda 1 : $tempName  ${sourceFile.absolutePath}")
        val targetFile = moveFile(sourceFile, tempName)
        Log.d("TAG", "readStreamasda 2 : $tempName  ${targetFile.absolutePath}")
        val targetVideo = targetFile.absolutePath

        // Files that need no transcoding finish at once with their own path as the output.
        if (!isTsFile(targetFile)) {
            finishWork(path, targetVideo, justRemove, null)
            return
        }

        val targetPath = targetFile.absolutePath
        val transName = targetPath.split("/").last()
        // Swaps the last extension in the file name for ".MP4", so /dir/TIME5_clip.ts becomes
        // /dir/TIME5_clip.MP4.
        val finalTempFileName = targetPath.replace(
            transName,
            transName.replace(
                ".${targetPath.split(".").last()}",
                ".MP4",
                ignoreCase = false
            ), ignoreCase = false
        )
        Log.d("TAG", "readStreamsad: $finalTempFileName")
        // GPS is parsed from a throwaway copy in the cache directory, which is deleted before
        // transcoding starts. If the copy or the parse fails, the transcode goes ahead without GPS.
        val copiedFile = runCatching { copyFile(targetFile) }.getOrNull()
        val gpsList = copiedFile?.let { runCatching { GPSParser.parse(it.absolutePath) }.getOrNull() }.orEmpty()
        val metaFile = if (gpsList.isNotEmpty()) {
            writeGpsMetadata(finalTempFileName, gpsList)
        } else null

        copiedFile?.delete()

        // These two values are shared only by this wait and the task scheduled below.
        val latch = CountDownLatch(1)
        val completed = AtomicBoolean(false)
        try {
            // If scheduling fails, the cleanup and finishOnce below still count the latch down, so
            // the wait that follows cannot hang.
            threadPool.execute {
                startTranscode(
                    tsFile = targetFile,
                    path = path,
                    removed = justRemove,
                    targetVideo = finalTempFileName,
                    metadataFile = metaFile,
                    completed = completed,
                    latch = latch
                )
            }
        } catch (e: Exception) {
            File(finalTempFileName).delete()
            metaFile?.delete()
            finishOnce(completed, latch, path, finalTempFileName, justRemove, e)
        }
        // Block until the transcode has reported its result, keeping any interrupt for later.
        var interrupted = false
        while (true) {
            try {
                latch.await()
                break
            } catch (e: InterruptedException) {
                interrupted = true
            }
        }
        // Restores the interrupt flag cleared by the interrupted await calls.
        if (interrupted) {
            Thread.currentThread().interrupt()
        }
    }

    @Throws(IOException::class)
    private fun writeStream(
        path: String,
        fileName: String,
        stream: InputStream,
        contentLength: Long,
    ) {
        var target: BufferedOutputStream? = null

        // With no pending entry the creation time is 0, so the file keeps its plain name.
        val tempFile = buildTempFile(fileName, pendingCalls[path]?.third ?: 0L)
        val needTranscode = isTsFile(tempFile)

        // beginWork is called before any bytes are read, so even a failed stream is reported as
        // started.
        beginWork(path)

        var readLength = 0L
        val bytes = ByteArray(1024 * 500)
        var len: Int
        var exception: Exception? = null
        var throwable: Throwable? = null
        try {
            // The first read happens before the file is opened. If it throws, target stays null
            // and no output stream is opened.
            len = stream.read(bytes)
            target = BufferedOutputStream(FileOutputStream(tempFile))
            // The loop ends when read returns 0 or -1 (end of stream).
            while (len > 0) {
                readLength += len
                target.write(bytes, 0, len)
                // The 98 passed when a transcode follows keeps the download below 100.
                reportProgress(
                    path, readLength, contentLength, when {
                        needTranscode -> 98f
                        else -> 100f
                    }
                )
                len = stream.read(bytes)
            }
        } catch (e: Exception) {
            // Ordinary exceptions and other Throwables are kept apart because they are handled
            // differently below.
            exception = e
        } catch (e: Throwable) {
            throwable = e
        }
        try {
            // Close errors are ignored, so the outcome depends only on the read and write loop.
            target?.close()
        } catch (e: Exception) {
        }

        if (exception == null && throwable == null) {
            finishDownload(path, tempFile)
        } else {
            // On a non-Exception Throwable, the partial file still goes through finishDownload
            // before the Throwable is rethrown. On an Exception, the partial file is deleted and
            // finishWork gets an empty output path.
            if (throwable != null) {
                finishDownload(path, tempFile)
                throw throwable
            } else {
                val justRemove = pendingCalls[path] == null
                tempFile.delete()
                finishWork(path, "", justRemove, exception)
            }
        }
    }


    override fun startDownload(path: String, fileName: String, contentLength: Long) {
        val httpCall =
            client.newCall(Request.Builder().url(path).build())
        // The entry is stored before enqueue so that onResponse can find the file name.
        pendingCalls[path] = Triple(httpCall, fileName, contentLength)
        httpCall.enqueue(this@VideoDownloader)
    }

    /**
     * Clears the base state, then forgets the pending entries and cancels both queued and running
     * calls.
     */
    override fun clearAll() {
        super.clearAll()
        pendingCalls.clear()
        client.dispatcher.cancelAll()
    }

    override fun onCleared() {
        pendingCalls.clear()
        client.dispatcher.cancelAll()
    }

    override fun onPathRemoved(path: String) {
        // Removing the entry also makes any later finish of this path report removed = true.
        pendingCalls.remove(path)?.first?.cancel()
    }

    /**
     * HTTP failures always report removed = false and an empty output path.
     */
    override fun onFailure(call: Call, e: IOException) {
        val path = call.request().url.toString()
        finishWork(path, "", false, e)
        e.printStackTrace()
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val path = call.request().url.toString()
        val fileName = pendingCalls[path]?.second.orEmpty().ifEmpty { File(path).name }
        if (response.isSuccessful) {
            val body = response.body
            if (body != null) {
                // The content length can be -1 when the server does not send one, and it goes to
                // reportProgress unchanged.
                writeStream(path, fileName, body.byteStream(), body.contentLength())
            } else {
                finishWork(path, "", false, Exception("body == null"))
            }
        } else {
            finishWork(path, "", false, Exception("response.isSuccessful == false"))
        }
    }
}
