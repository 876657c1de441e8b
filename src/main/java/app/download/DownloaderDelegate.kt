/*
 * Tracks queued download URLs and relays begin, progress and completion events to registered
 * listeners, while subclasses do the transfer through startDownload, onCleared and onPathRemoved.
 * pending holds queued URLs and gives each its position index. active holds URLs whose work hasn't
 * finished, and its size is reported as the remaining count on completion. Workers call beginWork,
 * then reportProgress or reportUnknownProgress, then finishWork. Each of these posts to the
 * Handler created with the object, so listener calls run on that Handler's looper thread.
 */
package app.download

import android.os.Handler
import app.dvr.DvrLog
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

abstract class DownloaderDelegate {
    private val listeners = mutableListOf<DownloadListener>()
    private val pending =  mutableSetOf<String>()
    /**
     * finishWork removes from this set on the caller's thread, while notifyComplete later reads
     * its size on the handler thread.
     */
    private val active =  ConcurrentHashMap.newKeySet<String>()
    var total = pending.size
    /**
     * Holds the position in pending of the path most recently begun, set in notifyBegin. It is -1
     * until then, or if that path is no longer pending.
     */
    private var index = -1
    /**
     * beginWork resets this to -1, so the first progress report of each download always posts,
     * even at 0%.
     */
    private var lastPercent = -1
    private val handler = Handler()

    fun addListener(event: DownloadListener) {
        listeners += event
    }

    fun enqueue(path: String, fileName: String, createTime: Long) {
        println("====================add Work:${pending.joinToString()} ,${pending.contains(path)}")
        // A path still pending is ignored, so startDownload runs only for new paths.
        if (pending .contains(path)) return


        pending.add(path)
        active.add(path)
        startDownload(path, fileName, createTime)
    }

    protected abstract fun startDownload(path: String, fileName: String, createTime: Long)

    fun clear() {
        // Each pending path is reported as removed (not successful) with an empty local path. The
        // sets are emptied before those posts run, so listeners see 0 remaining.
        pending.forEach {
            finishWork(it, "", true)
        }
        pending.clear()
        active.clear()
        println("====================add Work:clear")
        onCleared()
    }

    protected abstract fun onCleared()

    /**
     * Unlike clear, this posts nothing and skips onCleared. It also drops every listener.
     */
    open fun clearAll() {
        pending.clear()
        active.clear()
        listeners.clear()
    }

    /**
     * Drops the path, lets the subclass stop it, then reports it as an unsuccessful completion.
     */
    fun remove(path: String) {
        pending.remove(path)
        active.remove(path)
        onPathRemoved(path)
        finishWork(path, "", true)
    }

    protected abstract fun onPathRemoved(path: String)

    /**
     * Only takes the path out of pending. It stays in active, no subclass hook runs and no
     * completion is posted.
     */
    fun cancel(path: String) {
        if (pending.contains(path)) {
            pending.remove(path)
        }
    }
    fun getPendingCount() = pending.size

    private var percent = 0


    fun reportProgress(path: String, downloaded: Long, totalBytes: Long, max: Float = 100f) {
        // For example, 512 of 2048 bytes with max 100 gives 25. A report that rounds to the last
        // posted value is dropped, so at most one post goes out per whole step.
        val newPercent = (downloaded * max / totalBytes).roundToInt()
        percent = newPercent
        if (newPercent != lastPercent) {
            lastPercent = newPercent
            // the index is taken when the update is posted, not when it runs
            val currentIndex = index
            handler.post{
                notifyProgress(path, currentIndex, downloaded, totalBytes, newPercent)
            }
        }
    }

    /**
     * Posts on every call, with no percent filter. downloaded is reported as -1 so listeners can
     * tell this from byte progress.
     */
    fun reportUnknownProgress(path: String, size: Long, value: Int) {
        val currentIndex = index
        handler.post{
            notifyUnknownProgress(path, currentIndex, size, value)
        }

    }

    fun removeListener(event: DownloadListener) {
        listeners -= event
    }

     fun beginWork(path: String) {
         DvrLog.log("XiaZai qwc DownloaderDelegate workBegin  $path")

         lastPercent = -1
         handler.post{
             notifyBegin(path)
         }
        }

    /**
     * Success means neither removed nor failed. active shrinks at once, so the remaining count
     * sent to listeners already excludes this path.
     */
    fun finishWork(path: String, localPath: String, removed: Boolean = false, error: Exception? = null) {
        active.remove(path)
        handler.post{
            notifyComplete(path,localPath, !removed && error == null, error)
        }
    }

    private fun notifyComplete(path: String,localPath:String, success: Boolean, error: Exception?) {
        listeners.forEach {
            it.onDownloadComplete(path,localPath, index, success, error, active.size)
        }
    }

    private fun notifyProgress(path: String, index: Int, downloaded: Long, totalBytes: Long, value: Int) {
        listeners.forEach {
            it.onDownloading(path, index, downloaded, totalBytes, value)
        }
    }

    private fun notifyUnknownProgress(path: String, index: Int, size: Long, value: Int) {
        listeners.forEach {
            it.onDownloading(path, index, -1, size, value)
        }
    }

    private fun notifyBegin(path: String) {
        // This runs on the handler thread when the begin event is delivered, so it reflects
        // pending at that moment.
        index = pending.indexOf(path)
        listeners.forEach {
            it.onDownloadBegin(path, index)
        }
    }
}
