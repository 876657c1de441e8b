/*
 * Repeats a callback on the main thread every intervalMillis, passing a counter that advances once
 * per tick and is capped at maxCount. stop resets the counter and reports (0, false).
 */
package app.dvr

import android.os.Handler
import android.os.Looper

/**
 * 循环定时器
 * @property task Function2<Int, Boolean, Unit>
 * @property intervalMillis Long
 * @property handler Handler
 * @property count Int
 * @property maxCount Int
 * @property flag Boolean
 * @property isRunning Boolean
 */
class LoopTimer(
    private val task: (second: Int, flag: Boolean) -> Unit,
    private val intervalMillis: Long
) : Runnable {
    var count = 0
    var maxCount = -1
    private var flag = true
    var isRunning = false
        /**
         * JvmName avoids a JVM signature clash with the isRunning() function.
         */
        @JvmName("isRunningValue") get
        private set

    private val handler = Handler(Looper.getMainLooper())

    fun start(second: Int = -1, maxCount: Int = -1, flag: Boolean = true) {
        this.maxCount = maxCount
        this.flag = flag
        // A negative second leaves the counter frozen, so ticks keep passing the old count to
        // task.
        this.isRunning = second >= 0
        if (second >= 0) {
            this.count = second
        }
        task(second, this.flag)
        handler.postDelayed(this, intervalMillis)
    }

    fun isRunning(): Boolean {
        return isRunning
    }

    fun stop() {
        this.count = 0
        this.flag = false
        task(0, this.flag)
        this.isRunning = false
        handler.removeCallbacksAndMessages(null)
    }

    override fun run() {
        if (isRunning) {
            count++
        }
        if (maxCount != -1 && count >= maxCount) {
            count = maxCount
        }
        task(count, flag)
        // Clearing before reposting keeps at most one pending tick, even after repeated start
        // calls. For example, start(5, 7) reports 5, then 6, 7, 7, and so on.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(this, intervalMillis) // 延迟重复执行自身
    }

}
