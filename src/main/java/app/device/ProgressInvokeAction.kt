/*
 * Calls the action once with the value as both current and total.
 */
package app.device

class ProgressInvokeAction(
        private val action: (Long, Long) -> Unit,
        private val value: Long
    ) : Function0<Unit> {

        override fun invoke() {
            action(value, value)
        }
    }
