/*
 * Builds java.util.concurrent.CancellationException instances that carry a cause, which its
 * constructors don't accept.
 */
package app.exceptions

import java.util.concurrent.CancellationException

@Suppress("NOTHING_TO_INLINE")
@SinceKotlin("1.4")
public inline fun CancellationException(message: String?, cause: Throwable?): CancellationException =
    CancellationException(message).also { it.initCause(cause) }

@Suppress("NOTHING_TO_INLINE")
@SinceKotlin("1.4")
public inline fun CancellationException(cause: Throwable?): CancellationException =
    CancellationException(cause?.toString()).also { it.initCause(cause) }

@SinceKotlin("1.4")
fun noOp() {}
