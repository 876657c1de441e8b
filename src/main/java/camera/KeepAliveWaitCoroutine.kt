/*
 * Suspends until jlCase.keepAliveCount reaches targetCount, checking every 40 ms. There is no time
 * limit, so only cancellation during delay ends it early.
 */
package camera

import kotlinx.coroutines.delay

internal suspend fun keepAliveWaitCoroutine(jlCase: JLCase, targetCount: Long) {
    while (jlCase.keepAliveCount < targetCount) {
        delay(40)
    }
}
