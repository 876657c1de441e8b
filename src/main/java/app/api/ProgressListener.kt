/*
 * Callback reporting bytes written so far against the content length, and whether writing is done.
 */
package app.api

interface ProgressListener {
    fun onRequestProgress(bytesWritten: Long, contentLength: Long, done: Boolean)
}
