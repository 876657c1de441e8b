/*
 * Runs process-wide setup when the app starts and keeps shared state in its companion: the running
 * instance, one session string readable under several names, and two firmware flags. onCreate sets
 * up crash reporting and logging first, then image loading, Wi-Fi, storage and the app manager,
 * checks codecs, and registers listeners. A lifecycle callback counts started activities and tells
 * the camera event observer when the app as a whole moves between foreground and background.
 */
package com.renvofen.shhcdvcam.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.facebook.drawee.backends.pipeline.Fresco
import com.drameria.acase.CameraEventObserver
import com.drameria.common.MediaStorage
import com.drameria.common.base.BaseApp
import com.drameria.common.net.wifi.WifiTools
import com.tencent.bugly.crashreport.CrashReport
import app.core.AppExitNotifier
import app.core.AppSettings
import app.core.HomeDeviceDiscovery
import app.dvr.CodecChecker
import app.dvr.DvrLog
import manager.AppManager
import app.shutter.ShutterEvent

class AppContext :BaseApp() {
    /**
     * Number of activities started but not yet stopped; only the lifecycle callback changes it.
     */
    private var foregroundCount = 0



    companion object{
        const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID" // 你的 appId
        const val WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET" // 你的 appSecret


        fun getApp(): BaseApp {
            return instance
        }

        var isAgreed : Boolean = false
        var currentSetting = "";

        var isRecording = false

        /** The running application, under the names that callers use. */
        val app: AppContext get() = BaseApp.instance as AppContext
        val instance: AppContext get() = app

        @JvmName("obtain")
        fun getInstance(): AppContext = app

        /** The camera session token (currentSetting), under the names that callers use. */
        @JvmName("currentSettingValue")
        fun getCurrentSetting(): String = currentSetting
        /**
         * Each alias returns currentSetting unchanged, so the value written by setFilePassword is
         * also what deviceIp and getSessionId report.
         */
        fun currentDeviceId(): String = currentSetting
        fun getDeviceUuid(): String = currentSetting
        fun getSessionId(): String = currentSetting
        val deviceIp: String get() = currentSetting

        /** Sets the token sent with protected camera requests ("" where the camera has no file password). */
        fun setFilePassword(password: String) {
            currentSetting = password
        }

        /** True while a firmware file downloads / while the camera's firmware is being upgraded. */
        private var downloading = false
        private var fwUpgrading = false

        fun setDownloading(value: Boolean) {
            downloading = value
        }

        fun setFwUpgrading(value: Boolean) {
            fwUpgrading = value
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The crash server; the system property dashcam.bugly.server points it elsewhere (tests: this machine).
        System.getProperty("dashcam.bugly.server")?.let { CrashReport.setServerUrl(it) }
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
        // Configured with the stored log setting before the initialisers below run.
        DvrLog.configure(
            "AutoDVR",
            AppSettings.getInstance().getLogSetting(),
            false
        )
        // Fresco 纯静态图加载器全局初始化（必须第一次使用前调用）
        Fresco.initialize(this)

        WifiTools.getInstance().init(this)
        MediaStorage.setAppContext(this)
        AppManager.getInstance().init(this)
        CodecChecker.checkCodecs()
        registerForegroundTracker()
        AppExitNotifier.register(this)
        HomeDeviceDiscovery.register(this)
    }

    private fun registerForegroundTracker() {
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

            }

            // Counting starts and stops across all activities keeps a move between two screens
            // from looking like leaving the app: A starts (1, foreground event), B starts (2), A
            // stops (1, nothing), B stops (0, background event).
            override fun onActivityStarted(activity: Activity) {
                foregroundCount += 1
                if (foregroundCount == 1) {
                    Log.d("TAG", "ActivityLifecycleCallbacks  onActivityResumed 进入前台")
                    CameraEventObserver.dispatchCaseEvent(
                        ShutterEvent.BackgroundEvent(false)
                    )

                }
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {

            }

            // Mirrors onActivityStarted, so the background event fires only when the last started
            // activity stops.
            override fun onActivityStopped(activity: Activity) {
                foregroundCount -= 1
                if (foregroundCount == 0) {
                    Log.d("TAG", "ActivityLifecycleCallbacks  onActivityPaused 进入后台")
                    CameraEventObserver.dispatchCaseEvent(
                        ShutterEvent.BackgroundEvent(true)
                    )
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        })
    }


}
