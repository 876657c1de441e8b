/*
 * Sets the done flag to true on each call and ignores the throwable, which may be null.
 */
package camera

import java.util.concurrent.atomic.AtomicBoolean

internal class ErrorResetCallback(private val done: AtomicBoolean) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        done.set(true)
    }
}
