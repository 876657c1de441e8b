/*
 * Suspends until the deferred completes and returns its boolean, rethrowing any failure it holds.
 */
package camera

import kotlinx.coroutines.Deferred

internal suspend fun onlineStatusCoroutine(result: Deferred<Boolean>): Boolean = result.await()
