/*
 * Acts as a FirmwareSession that resumes a continuation once, with true only when the code is 1.
 * Notifications are ignored.
 */
package camera

import com.jieli.lib.dv.control.json.bean.NotifyInfo
import device.FirmwareSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class OnceResultCallback(
    private val done: AtomicBoolean,
    private val continuation: Continuation<Boolean>,
) : FirmwareSession() {
    /**
     * A plain Continuation cannot be resumed twice, and the done flag is the only guard against
     * that here.
     */
    override fun onCode(code: Int?) {
        if (done.compareAndSet(false, true)) continuation.resume(code == 1)
    }

    /**
     * Notifications play no part in the result.
     */
    override fun onNotify(info: NotifyInfo?) {}
}
