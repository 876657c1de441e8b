/*
 * Counts started activities across the application and, when the last one stops, sends an app-exit
 * notice to the device held in DeviceHolder on a background coroutine. A GalsaRix device is
 * notified only when the stopping activity is a ContentActivity opened with startType 1 and not
 * changing configuration. Its job and device are kept so stopPendingCase can wait for that notice.
 * Any other device is notified only when its type is ChipType.JL. Nothing is counted until
 * register has run.
 */
package app.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

import com.renvofen.shhcdvcam.ui.activity.ContentActivity

import app.camera.core.ChipType
import app.galsarix.GalsaRix

import casemanager.DeviceHolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AppExitNotifier {

    private const val TAG = "AppExitNotifier"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later exit notices can
     * still be launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile
    private var registered = false
    /**
     * Updated only from the lifecycle callbacks below, and held at zero or more.
     */
    private var startedCount = 0

    /**
     * Written together with pendingCase in notifyAppExit and read by stopPendingCase from another
     * coroutine.
     */
    @Volatile
    private var exitJob: Job? = null

    @Volatile
    private var pendingCase: GalsaRix? = null

    /**
     * 把所有 Activity 的 onStarted/onStopped回调集中到本类。
     * 只有"应用整体从前台到后台"的那一刻（startedCount 从 1 → 0）才视为APP_EXIT。
     */
    fun register(application: Application) {
        // A second call returns here, so callbacks are never registered twice, which would double
        // every count.
        if (registered) return
        registered = true
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {
                startedCount++
            }

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {
                // A stop with no counted start, such as for an activity started before register,
                // leaves the count at 0 rather than -1, and still reaches the exit check.
                startedCount = (startedCount - 1).coerceAtLeast(0)
                // Example: A starts (1), B starts (2), A stops (1), B stops (0), so only B's stop
                // sends the notice.
                if (startedCount == 0) {
                    // 仅在整个应用进入后台时触发
                    notifyAppExit(activity)
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * 若 currentCase 就是退出时记录的设备，则等待退出任务执行完毕
     */
    suspend fun stopPendingCase(currentCase: GalsaRix) {
        // Compared by identity, so an equal but different GalsaRix instance will not wait.
        if (pendingCase === currentCase) {
            // Returns at once when no job was launched or it already finished.
            exitJob?.join()
        }
    }

    @Suppress("DEPRECATION")
    private fun notifyAppExit(activity: Activity) {
        // The device is read at exit time, so whichever case DeviceHolder holds then is notified.
        val case = DeviceHolder.caseInstance
        if (case is GalsaRix) {
            //这里使用app第一次加载的时候是不是相应的ContentActivity来实现,还有就是在切换相应的状态的时候
            //各个页面的生命周 期会应该是什么样的执行顺序。这样就避免了页面每次因为切换不会掉却要执行
            // 的流程
            if (activity is ContentActivity) {
                // A missing startType extra reads as -1, which does not count as first load.
                val isFirstLoad = activity.intent.getIntExtra("startType",-1)==1
                // A rotation stops the activity briefly. Skipping it keeps a configuration change
                // from sending an exit notice.
                if (isFirstLoad && !activity.isChangingConfigurations) {
                    pendingCase = case
                    exitJob = scope.launch {
                        // A thrown error or a non-Boolean dataValue both end as a failure, which
                        // is logged and reported as sent=false.
                        val result = runCatching { case.notifyAppExit().dataValue as Boolean }
                        result.exceptionOrNull()?.let { throwable -> Log.w(
                            TAG,
                            "YiZhi exitrecorder failed",
                            throwable
                        ) }
                        Log.d(TAG, "YiZhi exitrecorder sent=${result.getOrDefault(false)}")
                    }
                }
            }
            // A GalsaRix is never handled by the JL path below, even when no exit job was
            // launched.
            return
        }
        // Non-JL devices and configuration changes return here without any notice.
        if (case.type != ChipType.JL || activity.isChangingConfigurations) return

        // This job is not stored, so stopPendingCase never waits for it.
        scope.launch {
            val result = runCatching { case.notifyAppExit().dataValue as Boolean }
            result.exceptionOrNull()?.let { throwable-> Log.w(TAG, "notify APP_EXIT failed", throwable) }
            Log.d(TAG, "notify APP_EXIT sent=${result.getOrDefault(false)}")
        }
    }
}
