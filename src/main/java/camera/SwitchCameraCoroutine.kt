package camera

import kotlinx.coroutines.Deferred

/**
 * Suspends for the switch result; a failed deferred rethrows its exception here.
 */
private suspend fun switchCameraCoroutine(result: Deferred<Boolean>): Boolean = result.await()
