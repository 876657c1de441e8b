/*
 * Suspends until the deferred completes, then returns its boolean or rethrows its failure.
 */
package camera

import kotlinx.coroutines.Deferred

internal suspend fun switchCameraCoroutine(result: Deferred<Boolean>): Boolean = result.await()
