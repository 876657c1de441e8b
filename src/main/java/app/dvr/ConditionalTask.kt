package app.dvr

/**
 * isEnabled is checked on every run, so a scheduled task can be paused and resumed without
 * cancelling its schedule.
 */
class ConditionalTask(
    var isEnabled: Boolean = true,
    val block: () -> Unit
) : Runnable {

    override fun run() {
        if (isEnabled) {
            block()
        }
    }
}
