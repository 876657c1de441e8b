/*
 * Drives the camera settings page, and initEvent must run first. It stores the Event callback and
 * the application context, registers for camera events, starts loading the menu and starts a
 * heartbeat. Loading puts the camera in settings mode, hands off to loadPreferenceTask and
 * attaches LoadPreferenceErrorHandler to the load job. Each changed row is written with
 * setParameter and then saved or restored, with outcomes reported through Event. onBack cancels
 * loading, leaves settings mode and stops the heartbeat; destroy stops the heartbeat and
 * unregisters.
 */
package com.renvofen.shhcdvcam.viewmodel

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import app.camera.MStarCaseStrategy
import app.camera.core.CaseMode
import app.camera.core.ChipType
import app.fourg.DeviceWifiSnapshot
import app.galsarix.GalsaRix
import app.parser.HaiSiCase
import app.preference.Preference
import app.preference.ResetPreference
import app.preference.SdFormatPreference
import app.preference.WifiNamePreference
import app.shutter.CaseEventListener
import app.shutter.ShutterEvent
import app.utils.getService
import camera.JLCase
import com.drameria.acase.CameraEventObserver
import com.drameria.common.net.wifi.WifiStatusObserver
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.bean.CheckFwResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.AppService

/**
 * The camera's settings page (SettingsFragment): loads the menu from the camera
 * (loadPreferenceTask), writes each changed row back, checks the camera firmware on the server,
 * and leaves the settings mode on back.
 */
class SettingsViewModel : BaseViewModel(), CaseEventListener {

    /**
     * Any use before initEvent throws UninitializedPropertyAccessException.
     */
    lateinit var event: Event
    var scontext: Context? = null

    var yiZhiSettingsPrepared = false
    /**
     * Guards onBack against running twice.
     */
    var yiZhiSettingsExiting = false
    var yiZhiSettingsDestroyed = false

    /** The JL camera's firmware version, read from its menu (key "fw_version"). */
    var jlFirmwareVersion = ""
        /**
         * Stays empty until updateJlFirmwareVersionCache finds a fw_version row.
         */
        private set

    private var heartJob: Job? = null
    /**
     * Kept so that onBack can cancel a load still in progress.
     */
    private var loadJob: Job? = null

    fun initEvent(event: Event, context: Context, entryDelayMs: Long, wasRecording: Boolean) {
        this.event = event
        // Keeps the application context rather than the caller's, so no activity is referenced.
        scontext = context.applicationContext
        CameraEventObserver.addObserver(this)
        loadPreferences(entryDelayMs, wasRecording)
        startHeart()
    }

    private fun loadPreferences(entryDelayMs: Long = -1L, wasRecording: Boolean = false) {
        val yiZhiCase = getService() as? GalsaRix
        // GalsaRix cameras report loading through onSettingsLoading; all others get the base
        // dialog.
        if (yiZhiCase != null) event.onSettingsLoading(true) else showDialog()
        loadJob = viewModelScope.launch {
            getService().setCaseMode(CaseMode.CASE_MODE_SETTING_IN)
            loadPreferenceTask(yiZhiCase, entryDelayMs, wasRecording, getService().type == ChipType.GK)
        }
        // invokeOnCompletion runs the handler however the job ends, including cancellation by
        // onBack.
        loadJob?.invokeOnCompletion(LoadPreferenceErrorHandler(yiZhiCase, this))
    }

    /**
     * YiZhi cameras must leave recording before their menu can be read: wait the entry delay,
     * stop a running recording and enter the settings mode. True when the camera took it.
     */
    suspend fun prepareYiZhiSettings(case: GalsaRix, entryDelayMs: Long, wasRecording: Boolean): Boolean {
        // A delay of zero or less skips the wait.
        if (entryDelayMs > 0) delay(entryDelayMs)
        if (wasRecording) case.stopRecordingAsync()
        // Only the mode switch decides the result; stopping the recording is not checked.
        return case.setModeAsync(CaseMode.CASE_MODE_SETTING_IN, true).isSuccess
    }

    /** Fills the Wi-Fi name row from the phone's current network when the camera sent none. */
    fun prepareSettingsDisplay(preferences: List<Preference>, wifiSnapshot: DeviceWifiSnapshot?): List<Preference> {
        if (wifiSnapshot != null) {
            // Only rows with an empty summary get the phone's network name; the same list is
            // returned, changed in place.
            preferences.filterIsInstance<WifiNamePreference>()
                .filter { it.summary.isEmpty() }
                .forEach { it.summary = wifiSnapshot.name }
        }
        return preferences
    }

    fun updateJlFirmwareVersionCache(preferences: List<Preference>) {
        // displayValue wins, and summary is used when it is empty; without a fw_version row the
        // cache keeps its value.
        preferences.firstOrNull { it.key == "fw_version" }?.let { jlFirmwareVersion = it.displayValue.ifEmpty { it.summary } }
    }

    /**
     * Compares dotted versions part by part, numerically where both parts are numbers: true when
     * the server's is newer than the camera's.
     */
    fun isHaiSiFirmwareNewer(localVersion: String, serverVersion: String): Boolean {
        // Splitting drops every character that is not a letter or digit. Parts [1, 2, 10] against
        // [1, 2, 9] give diff > 0, so the result is false.
        val regex = Regex("[0-9A-Za-z]+")
        val local = regex.findAll(localVersion).map(FirmwareLocalPart).toList()
        val server = regex.findAll(serverVersion).map(FirmwareServerPart).toList()
        for (i in 0 until maxOf(local.size, server.size)) {
            // Missing parts count as "0", so the parts of "1.2" and "1.2.0" compare equal.
            val l = local.getOrElse(i) { "0" }
            val s = server.getOrElse(i) { "0" }
            // BigInteger compares digit runs of any length; a part with letters on either side
            // falls back to string order.
            val diff = if (FirmwareNumericCheck(l) && FirmwareNumericCheck(s) && l.isNotEmpty() && s.isNotEmpty()) {
                l.toBigInteger().compareTo(s.toBigInteger())
            } else {
                l.compareTo(s)
            }
            if (diff != 0) return diff < 0
        }
        // Equal versions are not newer.
        return false
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** A row was changed on the page: actions open their page, values are written to the camera. */
    fun onPreferenceChange(preference: Preference) {
        when {
            preference.key == "fw_update" -> {
                event.onCheckFw(preference.title)
                return
            }
            preference.key == "sd_info" -> {
                event.onSDCardInfo()
                return
            }
        }
        showDialog()
        viewModelScope.launch {
            val result: Any? = runCatching { getService().setParameter(preference.key, preference.displayValue) }.getOrNull()
            // A thrown exception becomes null through runCatching and counts as failure. ApiResult
            // is judged by isSuccess, Boolean as is, and any other value counts as success.
            val ok = when (result) {
                is ApiResult<*> -> result.isSuccess
                is Boolean -> result
                null -> false
                else -> true
            }
            dismissDialog()
            if (!ok) {
                // On failure the row goes back to its previous value before the failure is
                // reported.
                preference.restore()
                event.onOperationFailed()
                return@launch
            }
            preference.save()
            when {
                preference is ResetPreference -> event.onBackToHome()
                preference is SdFormatPreference -> event.onToastMsg(R.string.text_format_success)
                // A row with needRefresh 1 reloads the whole menu, with no entry delay and no
                // recording stop.
                preference.needRefresh == 1 -> loadPreferences()
            }
        }
    }

    /** Asks the firmware server (over mobile data) for a newer version of this camera's firmware. */
    fun checkFwVersion() {
        showDialog()
        viewModelScope.launch {
            val observer = WifiStatusObserver.instance
            // switchNetworkAwait(0) runs before the request; switchNetwork(1) follows the answer,
            // before any result is checked.
            observer.switchNetworkAwait(0)
            val resp = AppService.getInstance().checkFwVersion(getService().fileName)
            observer.switchNetwork(1)
            dismissDialog()
            val fw = resp.dataValue as? CheckFwResult
            if (!resp.isSuccess || fw == null || fw.version.isEmpty()) {
                event.onToastMsg(R.string.text_check_fw_failed)
                return@launch
            }
            // JL cameras are compared by the cached menu version, others by the service's
            // sessionId.
            val current = if (getService() is JLCase) jlFirmwareVersion else getService().sessionId
            if (isHaiSiFirmwareNewer(current, fw.version)) {
                event.onHasNewFwVersion(fw.url, fw.version, fw.md5)
            } else {
                event.onToastMsg(R.string.text_latest_version_now)
            }
        }
    }

    private fun startHeart() {
        heartJob = viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                // Ticks every 3 s for GalsaRix and 5 s otherwise, on IO until cancelled; only
                // HaiSi and MStar cameras are polled.
                delay(if (getService() is GalsaRix) 3000 else 5000)
                if (getService() is HaiSiCase || getService() is MStarCaseStrategy) getService().isReadyAsync2()
            }
        }
    }

    fun stopHeart() {
        heartJob?.cancel()
        heartJob = null
    }

    /** Leaves the settings mode and the page. */
    fun onBack() {
        if (yiZhiSettingsExiting) return
        yiZhiSettingsExiting = true
        // The load is cancelled before leaving settings mode, so it cannot go on afterwards.
        loadJob?.cancel()
        showDialog()
        viewModelScope.launch {
            // A failed switch out of settings mode is ignored, and the page still exits.
            runCatching { getService().setCaseMode(CaseMode.CASE_MODE_SETTING_OUT) }
            if (getService() is GalsaRix) (getService() as GalsaRix).enterRecorderSession()
            stopHeart()
            dismissDialog()
            event.onExitSettings()
        }
    }

    override fun onCaseEventChange(caseEvent: ShutterEvent) {
        if (caseEvent is ShutterEvent.BackgroundEvent) {
            // Only background events are applied; all other camera events are ignored.
            viewModelScope.launch { applyCaseEvent(caseEvent) }
        }
    }

    override fun onLifecycleDestroy() {
        yiZhiSettingsDestroyed = true
        stopHeart()
        CameraEventObserver.removeObserver(this)
        super.onLifecycleDestroy()
    }

    interface Event {
        fun onPreferenceLoad(preferences: List<Preference>)
        fun onResolutionChange(resolutionIndex: String)
        fun onPreferenceReLoad(preferences: List<Preference>)
        fun onOperationTips(strId: Int)
        fun onSDCardInfo()
        fun onOperationFailed()
        fun onWifiConnectDisconnect(isConnected: Boolean)
        fun onEnterTo(strId: Int)
        fun onBackToHome()
        fun onExitSettings()
        fun onCheckFw(title: String)
        fun onSettingsLoading(isLoading: Boolean)
        fun onHasNewFwVersion(downloadUrl: String, newVersion: String, md5: String)
        fun onUpgradeLocalFirmware(title: String, localPath: String)
        fun onToastMsg(strId: Int)
    }
}
