/*
 * Adapts a ProgressListener to a (bytesRead, contentLength) function, marking completion once
 * bytesRead reaches contentLength.
 */
package app.galsarix

import app.api.ProgressListener

internal class RequestProgressAdapter(private val listener: ProgressListener) : (Long, Long) -> Unit {
    override fun invoke(bytesRead: Long, contentLength: Long) {
        listener.onRequestProgress(bytesRead, contentLength, bytesRead >= contentLength)
    }
}
