/*
 * Counts started activities to see when the application comes to the foreground, and raises a
 * one-shot flag that a caller takes with consumeHomePending. The atHome field keeps the flag from
 * being raised again until the whole application has really gone to the background. A
 * configuration change does not count as going to the background. register must run before any of
 * this is tracked.
 */
package app.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

/**
 * 监听应用回到前台：首次启动，或应用整体进入后台后再次有 Activity 启动时，
 * 把 [homePending] 置为 true，由 [consumeHomePending] 取走一次。
 */
object HomeDeviceDiscovery {
    private var registered = false
    private var startedCount = 0
    private var atHome = false
    private var homePending = false

    fun register(application: Application) {
        // Returning on a second call keeps the callbacks from being registered twice and the count
        // from doubling.
        if (registered) return
        registered = true
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {
                // Example: first start at count 0 with atHome false raises the flag. After a
                // rotation, the stop drops the count to 0 but leaves atHome true, so the recreated
                // activity's start does not raise it again.
                if (startedCount == 0 && !atHome) {
                    atHome = true
                    homePending = true
                    Log.i("HomeDeviceDiscovery", "app foreground: home detection pending")
                }
                startedCount++
            }

            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                // Clamped so an unmatched stop cannot make the count negative.
                startedCount = (startedCount - 1).coerceAtLeast(0)
                if (startedCount == 0 && !activity.isChangingConfigurations) {
                    // 整个应用进入后台——宣告home page不可见
                    atHome = false
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * 若有待处理的回到前台事件，则取走并返回 true
     */
    fun consumeHomePending(): Boolean {
        // Returns true once per return to the foreground. Later calls return false until the next
        // one.
        if (!homePending) return false
        homePending = false
        return true
    }
}
