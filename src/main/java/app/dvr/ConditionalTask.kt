package app.dvr

/**
 * isWorking is checked on every run, so a scheduled task can be paused and resumed without
 * cancelling its schedule.
 */
class ConditionalTask(
    var isWorking: Boolean = true,
    val block: () -> Unit
) : Runnable {

    override fun run() {
        if (isWorking) {
            block()
        }
    }
}
