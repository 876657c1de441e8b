package app.util

import ad.a1_2
import ad.g1_2
import od.f_2

/**
 * Closes this resource if it is not null; a failure while closing is added as suppressed
 * to [e] when the resource is closed because of that exception.
 */
@a1_2
@g1_2(version = "1.2")
fun AutoCloseable?.closeFinally(e: Throwable?) {
    if (this != null) {
        if (e == null) {
            // With no earlier failure, an exception from close reaches the caller.
            close()
        } else {
            try {
                close()
            } catch (closeException: Throwable) {
                e.addSuppressed(closeException)
            }
        }
    }
}

/**
 * Runs [block] on this resource and closes it afterwards, whether or not the block throws.
 */
@g1_2(version = "1.2")
@f_2
inline fun <T : AutoCloseable?, R> T.use(block: (T) -> R): R {
    var exception: Throwable? = null
    try {
        return block(this)
    } catch (e: Throwable) {
        // Recorded so the finally block adds a close failure as suppressed instead of replacing
        // this exception.
        exception = e
        throw e
    } finally {
        this.closeFinally(exception)
    }
}
