/*
 * Callbacks a DownloaderDelegate posts per URL: a start, progress updates, and a completion whose
 * last argument carries how many paths are still active.
 */
package app.download

interface DownloadListener{
    /**
     *
     * http://xxxx/ddds.mp4 开始下载
     */
    fun onDownloadBegin(path:String,index:Int)

    /**
     *
     * http://xxxx/ddds.mp4 下载成功
     */
    fun onDownloadComplete(path: String,localPath:String,index: Int,success:Boolean,error:Exception?,folder:Int)

    /**
     *
     * http://xxxx/ddds.mp4 进度
     */
    fun onDownloading(path:String,index:Int,downloaded:Long,total:Long,percent:Int)

}
