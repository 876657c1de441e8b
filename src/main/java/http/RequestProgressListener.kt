package http

/** Progress of a request body being written: [bytesWritten] of [contentLength], [done] once all is sent. */
interface RequestProgressListener {
    fun onRequestProgress(bytesWritten: Long, contentLength: Long, done: Boolean)
}
