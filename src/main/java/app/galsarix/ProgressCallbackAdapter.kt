/*
 * Lets a ProgressCallback be used where a (done, total) function is expected, forwarding each call
 * unchanged.
 */
package app.galsarix

import app.camera.core.ProgressCallback

internal class ProgressCallbackAdapter(private val callback: ProgressCallback) : (Long, Long) -> Unit {
    override fun invoke(done: Long, total: Long) {
        callback.onProgress(done, total)
    }
}
