package app.camera

import android.content.Context
import app.api.ApiResult
import app.camera.core.BaseCamera
import app.camera.core.CaseMode
import app.dvr.DeviceUtils
import app.dvr.DvrLog
import app.preference.Preference
import com.drameria.mstarcase.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MStarCaseStrategy : BaseCamera(), CameraEventClient.MessageListener {

    companion object {
        const val PREVIEW_KEY_PREFIX = "Camera.Preview.*"
        const val MJPEG_STATUS_PREFIX = "Camera.Preview.MJPEG.status.*"
        const val IMAGE_RES_MENU_KEY = "Camera.Menu.ImageRes"
        const val MODE_ONE = 1
    }


    private val api = CameraClient.getInstance()
    private var listener: CameraEventClient? = null

    private val mutex = Mutex()
    private val sessions = mutableMapOf<MediaListCacheKey, MediaListCacheEntry>()

    private var maxLoopRecordTimeIndex = 1

    private var stateFlag = false
    private var pendingFlag = false

    override suspend fun getPreferences(
        mode: CaseMode,
        context: Context
    ): ApiResult<List<Preference>> {

        val propertyMapList = mutableMapOf<String, String>()
        val menuValuesMap = api.getMenuValues()
        // When the device returns no menu values, Wi-Fi info comes from the alternate query
        // instead.
        val wifiInfo = if (menuValuesMap.isNotEmpty()) {
            api.getWifiInfo()
        } else {
            api.getWifiInfo2()
        }
        propertyMapList.putAll(menuValuesMap)
        // Falls back to bundled defaults so the menu can still be built when the device reports
        // nothing.
        if (propertyMapList.isEmpty()) {
            propertyMapList.putAll(getValueMap(context, R.raw.ms_preferences))
        }
        // An empty SSID or key leaves any value from the menu or the defaults in place.
        if (wifiInfo.first.isNotEmpty()) {
            propertyMapList["Net.WIFI_AP.SSID"] = wifiInfo.first
        }
        if (wifiInfo.second.isNotEmpty()) {
            propertyMapList["Net.WIFI_AP.CryptoKey"] = wifiInfo.second
        }
        propertyMapList["app_version"] = DeviceUtils.getVersionName(context)

        // Extended models drop the EV menu entry.
        if (isExtendedModel()) {
            propertyMapList.remove("Camera.Menu.EV")
        }

        val menuListMap = api.getMenuList()

        // Only this exact resolution table selects the 875 menu file; any other value, or a
        // missing key, uses the default file.
        val is875 = propertyMapList["Camera.Menu.ResolutionTable"] ==
                "4K30-4K15-1440P30-1296P30-1080P60-1080P30-"

        val preferences = if (isCommonMenuSupported()) {
            DeviceCapability(getSessionId(), context, propertyMapList, menuListMap)
                .loadMenuFromMap(menuListMap, R.raw.ms_common_preferences)
        } else {
            DeviceCapability(getSessionId(), context, propertyMapList, menuListMap)
                .loadMenu(
                    if (is875) R.raw.ms_875_preferences
                    else R.raw.ms_preferences
                )
        }

        return ApiResult(data = preferences)
    }

    override suspend fun getRecordState() {
        // Only extended models are queried; other models return without sending any request.
        if (!isExtendedModel()) {
            return
        }
        api.getMjpegStatus()
        api.queryProperty("Camera.Preview.Source.1.Camid")
        api.queryProperty("Camera.Preview.Adas.*")
    }


    private suspend fun clearMediaListCache() {
        mutex.withLock { sessions.clear() }
    }

    override suspend fun setParameterValue(name: String, value: String): ApiResult<Boolean> {
        // A state above zero turns off video case work before the property is written.
        if (getStateAsync().dataValue.toInt() > 0) {
            setCaseWork(CaseMode.CASE_MODE_VIDEO, false)
        }
        val result = api.setProperty(name, value)
        if (result.isSuccess) {
            if ("LoopingVideo" == name) {
                // Strips the "MIN" suffix, so "3MIN" gives 3; a value that still isn't a number
                // falls back to 1. Only a successful set updates it.
                maxLoopRecordTimeIndex =
                    value.replace("MIN", "").toIntOrNull()
                        ?: 1
                DvrLog.logDebug("set  LoopingVideo  maxLoopRecordTimeIndex=${maxLoopRecordTimeIndex}")
            }
        }
        return result.mapStatusToBoolean()
    }


    override suspend fun setWorkMode(mode: CaseMode): ApiResult<Boolean> {
        val success = when (mode) {
            CaseMode.CASE_MODE_ALBUM_IN -> api.setPlayback(true).isSuccess
            CaseMode.CASE_MODE_ALBUM_OUT -> api.setPlayback(false).isSuccess
            CaseMode.CASE_MODE_CONTROL_IN -> api.enterApp()
            CaseMode.CASE_MODE_CONTROL_OUT -> api.exitApp()
            CaseMode.CASE_MODE_SETTING_IN -> api.enterSettings()
            CaseMode.CASE_MODE_PLAYBACK_PLAYING -> api.enterPlaying()
            CaseMode.CASE_MODE_DOWNLOADING -> api.enterDownloading()
            else -> {
                setCaseMode(mode)

                true
            }
        }
        // Wait before reporting the result of the mode switch
        delay(500)
        return success.wrapBooleanResult()
    }
}
