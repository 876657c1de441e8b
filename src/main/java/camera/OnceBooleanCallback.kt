/*
 * Turns a code reply into the result of a suspended coroutine: true only for code 1, false for any
 * other code or null.
 */
package camera

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class OnceBooleanCallback(
    private val done: AtomicBoolean,
    private val continuation: CancellableContinuation<Boolean>,
) : CodeCallback {
    override fun onCode(code: Int?) {
        // Only the first call resumes, because a second resume of the continuation would throw.
        // Since done is passed in, another holder that sets it first also blocks this resume.
        if (done.compareAndSet(false, true)) continuation.resume(code == 1)
    }
}
