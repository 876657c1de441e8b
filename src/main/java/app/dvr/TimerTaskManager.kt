/*
 * Runs ConditionalTask instances on a single background scheduler thread, either once after a
 * delay or repeatedly at a fixed rate. Pausing is done through each task's isEnabled flag, not
 * here.
 */
package app.dvr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class TimerTaskManager {
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val scope = CoroutineScope(Dispatchers.Default)

    fun schedule(task: ConditionalTask, delay: Long, period: Long = 0) {
        // A period of 0 or less means a single delayed run.
        if (period > 0) {
            executor.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS)
        } else {
            executor.schedule(task, delay, TimeUnit.MILLISECONDS)
        }
    }

    fun start() {
        scope.launch {
            delay(0)
            executor.submit {
                // 您的定时任务代码
            }
        }
    }

    fun stop() {
        // After shutdown the executor rejects new schedules, so the instance cannot be reused
        // after stop.
        executor.shutdown()
        scope.cancel()
    }
}
