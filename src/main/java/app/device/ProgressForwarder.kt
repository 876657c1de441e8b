/*
 * Relays progress to the listener, flagging completion once current reaches or exceeds total.
 */
package app.device

import app.api.ProgressListener

class ProgressForwarder(
    private val listener: ProgressListener
) : (Long, Long) -> Unit {
    override fun invoke(current: Long, total: Long) {
        listener.onRequestProgress(current, total, current >= total)
    }
}
