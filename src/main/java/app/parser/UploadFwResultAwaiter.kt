/*
 * Suspends until the deferred filled by uploadFile holds its success flag and message, then
 * returns that pair.
 */
package app.parser

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

/**
 * 等待上传结果
 */
suspend fun CompletableDeferred<Pair<Boolean, String>>.awaitResult(): Pair<Boolean, String> {
    return coroutineScope { this@awaitResult.await() }
}
