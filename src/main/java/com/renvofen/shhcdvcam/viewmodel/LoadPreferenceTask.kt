/*
 * Loads the settings menu from the current service and posts the prepared list to the page's event
 * sink. The public entry wraps the steps. Cancellation is always rethrown. Other errors reach the
 * caller unchanged unless a YiZhi case was given; then they are logged, and if the page is still
 * live and that case is still the service, the page reports failure and goes back. The steps
 * prepare YiZhi mode at most once, reset the service and load the menu for its current mode. They
 * leave early on JL or GalsaRix load failures, and check HaiSi firmware before posting the list.
 */
package com.renvofen.shhcdvcam.viewmodel

import android.util.Log
import app.camera.core.CaseMode
import app.galsarix.GalsaRix
import app.dvr.DvrLog
import app.fourg.DeviceWifiSnapshot
import app.parser.HaiSiCase
import app.preference.Preference
import app.utils.getService
import camera.JLCase
import com.drameria.common.net.wifi.WifiStatusObserver
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import com.renvofen.shhcdvcam.bean.CheckFwResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import net.AppService
import java.util.concurrent.CancellationException

/** Prepares settings menu data. */
internal suspend fun SettingsViewModel.loadPreferenceTask(
    yiZhiCase: GalsaRix?,
    yiZhiEntryDelayMs: Long,
    yiZhiWasRecording: Boolean,
    isGk: Boolean
) {
    try {
        loadPreferenceSteps(yiZhiCase, yiZhiEntryDelayMs, yiZhiWasRecording, isGk)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (yiZhiCase == null) throw error
        Log.w("mobile-ffmpeg", "YiZhi settings preparation/menu load failed", error)
        // This also guards against the service having been swapped while the steps were suspended.
        if (!yiZhiSettingsExiting && !yiZhiSettingsDestroyed &&
            getService() === yiZhiCase
        ) {
            event.onOperationFailed()
            onBack()
        }
    }
}

private suspend fun SettingsViewModel.loadPreferenceSteps(
    yiZhiCase: GalsaRix?,
    yiZhiEntryDelayMs: Long,
    yiZhiWasRecording: Boolean,
    isGk: Boolean
) {
    // Preparation is skipped with no YiZhi case, with a negative entry delay such as -1, or when a
    // previous run already set yiZhiSettingsPrepared.
    if (yiZhiCase == null || yiZhiEntryDelayMs < 0 || yiZhiSettingsPrepared) {
        // Fall through directly to fetching the settings menu.
    } else {
        Log.i("mobile-ffmpeg", "YiZhi settings page preparing mode before menu load")
        val prepared = prepareYiZhiSettings(
            yiZhiCase,
            yiZhiEntryDelayMs,
            yiZhiWasRecording
        )
        // The page may have started exiting, or the service may have changed, while preparation
        // was suspended, so the steps stop here without reporting.
        if (yiZhiSettingsExiting || getService() !== yiZhiCase) return
        if (!prepared) {
            Log.w("mobile-ffmpeg", "YiZhi settings entry unconfirmed; returning to preview")
            event.onToastMsg(R.string.failed_setting)
            onBack()
            return
        }
        // This flag makes later reloads skip straight to the menu fetch.
        yiZhiSettingsPrepared = true
    }
    println("ysdfgsyidgasyuf  -2 " + getService().isFlagQ())
    DvrLog.logDebug("hyh jintusett 获取设置信息")
    if (isGk) {
        getService().switchCaseModeAsync(CaseMode.CASE_MODE_VIDEO, false)
    }
    getService().resetAsync()
    // The snapshot is taken before the menu request and is later passed to prepareSettingsDisplay.
    val wifiSnapshot = DeviceWifiSnapshot.currentSnapshot()
    val mode = getService().getCaseMode()
    val appCtx = AppContext.getApp()
    val pref = getService().loadMenu(mode, appCtx)
    // This repeats the liveness check after the suspending loadMenu.
    if (yiZhiCase != null && (yiZhiSettingsExiting || getService() !== yiZhiCase)) return
    if (getService() is JLCase && !pref.isSuccess) {
        Log.w("mobile-ffmpeg", "JL settings menu load unconfirmed; returning to preview")
        event.onOperationFailed()
        // Bounded wait before leaving the settings page.
        withTimeoutOrNull(2500L) {
            getService().switchCaseModeAsync(CaseMode.CASE_MODE_VIDEO, false)
        }
        dismissDialog()
        stopHeart()
        event.onExitSettings()
        return
    }
    if (getService() is GalsaRix && !pref.isSuccess) {
        Log.w("mobile-ffmpeg", "YiZhi settings menu load failed; returning to preview")
        event.onOperationFailed()
        onBack()
        return
    }
    // This cast assumes that a successful JL menu is a List of Preference.
    if (getService() is JLCase) {
        @Suppress("UNCHECKED_CAST")
        updateJlFirmwareVersionCache(pref.dataValue as List<Preference>)
    }

    println("ysdfgsyidgasyuf  -3 " + getService().isFlagQ())
    println("ysdfgsyidgasyuf  00 " + getService().isFlagQ())
    DvrLog.logDebug("hyh jintusett 3 =" + (getService() is HaiSiCase) + " =" + getService().isFlagQ())
    if (getService() is HaiSiCase && getService().isFlagQ()) {

        // isConnected starts false here. It becomes true only if the server reports a version that
        // is non-empty, contains no "null" and is newer than defaultString.
        getService().isConnected = false
        val wifiStatusObserver = WifiStatusObserver.instance
        // The network is switched with 0 before the firmware request and with 1 afterwards,
        // whatever the result.
        val switchWifi = wifiStatusObserver.switchNetworkAwait(0)
        println("ysdfgsyidgasyuf  11 " + switchWifi)
        if (switchWifi == true) {
            println("ysdfgsyidgasyuf 22")


            DvrLog.logDebug("hyh jintusett 请求固件信息 1 " + isNetworkAvailable(scontext!!))
            val appService = AppService.getInstance()
            val checkFwResp = appService.checkFwVersion(getService().fileName)
            if (checkFwResp.isSuccess) {
                val data = (checkFwResp.dataValue as CheckFwResult).version
                val version = getService().defaultString
                val newer = isHaiSiFirmwareNewer(version, data)
                getService().isConnected = data.isNotEmpty() && !data.contains("null") && newer
            }
            DvrLog.logDebug("hyh jintusett 请求固件信息 2 " + checkFwResp.isSuccess)

        }
        WifiStatusObserver.instance.switchNetwork(1)

        if (getService().isConnected) {
            @Suppress("UNCHECKED_CAST")
            (pref.dataValue as Iterable<Preference>).find { it.key == "fw_update" }?.hint = "newFw"
        }

    }

    Log.d("123->", pref.toString())
    println("ysdfgsyidgasyuf 55")
    DvrLog.logDebug("hyh jintusett 加载列表 " + pref.dataValue)
    val settingsEvent = event
    @Suppress("UNCHECKED_CAST")
    val result = prepareSettingsDisplay(
        pref.dataValue as List<Preference>? ?: emptyList(),
        wifiSnapshot
    )
    settingsEvent.onPreferenceLoad(result)
    // The pause after posting is 600 ms when flag K is set and 300 ms otherwise.
    if (getService().isFlagK()) delay(600) else delay(300)
}
