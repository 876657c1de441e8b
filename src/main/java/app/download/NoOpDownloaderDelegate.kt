/*
 * A delegate whose hooks do nothing, so enqueued paths stay pending and never begin.
 */
package app.download

class NoOpDownloaderDelegate:DownloaderDelegate() {
    override fun startDownload(path: String, fileName:String, createTime: Long) {

    }

    override fun onCleared() {

    }

    override fun onPathRemoved(path: String) {

    }
}
