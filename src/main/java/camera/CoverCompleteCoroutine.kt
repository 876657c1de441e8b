/*
 * Waits 180 ms, then completes the deferred with Unit, unless the cancelled flag is set or the
 * deferred has already completed.
 */
package camera

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

internal suspend fun coverCompleteCoroutine(
    cancelled: AtomicBoolean,
    completion: CompletableDeferred<Unit>,
    reason: String,
) {
    delay(180L)
    // Both checks are needed: if the flag is set or the deferred is already complete, it stays
    // untouched and no log line is written.
    if (!cancelled.get() && !completion.isCompleted) {
        Log.d("JLCase", "album-cover complete without frame reason=$reason")
        completion.complete(Unit)
    }
}
