/*
 * Forwards current and total counts unchanged to the callback's onProgress.
 */
package app.device

import app.camera.core.ProgressCallback

class ProgressDelegate(private val callback: ProgressCallback) : (Long, Long) -> Unit {

    override fun invoke(current: Long, total: Long) {
        callback.onProgress(current, total)
    }
}
