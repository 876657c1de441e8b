/*
 * Suspends on the deferred and returns its boolean result, rethrowing if the deferred failed.
 */
package camera

import kotlinx.coroutines.Deferred

internal suspend fun restartCameraCoroutine(result: Deferred<Boolean>): Boolean = result.await()
