/*
 * Forwards queue and listener calls to a swappable DownloaderDelegate, starting with one that does
 * nothing. setDelegate wipes the outgoing delegate's paths and listeners first, so listeners must
 * be added after the swap.
 */
package app.download

class DownloadController {
    private var delegate: DownloaderDelegate = NoOpDownloaderDelegate()
    var total = delegate.total

    fun addListener(event: DownloadListener) {
        delegate.addListener(event)
    }



    fun enqueue(path: String, fileName: String, createTime: Long = 0) {
        delegate.enqueue(path, fileName, createTime)
    }

    fun cancel(path: String) {

        delegate.cancel(path)
    }

    fun clearAll() {
        delegate.clearAll()
    }

    fun clear() {
        delegate.clear()
    }

    fun remove(path: String){
        delegate.remove(path)
    }
    fun removeListener(event: DownloadListener) {
        delegate.removeListener(event)
    }


    fun setDelegate(delegate: DownloaderDelegate) {
        this.delegate.clearAll()
        this.delegate = delegate
    }

    /**
     * total changes only here, becoming the current pending count. It does not follow enqueue or
     * remove by itself.
     */
    fun updateTotal() {
        total = delegate.getPendingCount()
    }


}
