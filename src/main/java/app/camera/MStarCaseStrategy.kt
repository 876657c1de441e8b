/*
 * Drives an MStar dashcam through MsProtocol's CGI property calls and turns the string replies
 * into ApiResult values for BaseCamera. connectTo has to run first: it clears the media cache,
 * probes the camera, and sets the stopped state, model flags, loop-record table, lens count and
 * preview URLs, then creates the event client that startCameraEvent opens and onPause closes.
 * Media lists come in pages of 20 through requestMediaListByType and are cached per type, folder
 * and page under one mutex; getFilesByTypeAsync walks those pages, merges them and fills in
 * missing durations. Recording state comes from getStateAsync, and several setters check it to
 * stop recording before they change the camera.
 */
package app.camera

import android.content.Context
import android.util.Log
import androidx.annotation.RawRes
import app.api.ApiResult
import app.api.ProgressListener
import app.camera.core.BaseCamera
import app.camera.core.CaseMode
import app.camera.core.ChipType
import app.camera.core.FeatureFlags
import app.camera.core.ProgressCallback
import app.camera.model.FileSummary
import app.camera.model.ModeOption
import app.camera.model.PreferenceEntry
import app.camera.model.RecordingStatus
import app.camera.model.SettingsSummary
import app.camera.model.SpaceInfo
import app.core.AppSettings
import app.dvr.DeviceUtils
import app.dvr.DvrLog
import app.player3.VideoPlayer
import app.preference.Preference
import app.preview.PreviewPlayer
import app.shutter.ShutterEvent
import com.drameria.acase.bean.DeviceInfo
import com.drameria.acase.bean.Media
import com.drameria.mstarcase.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Camera strategy for the MStar protocol (Config.cgi on port 80, device info and upgrade on 8000,
 * EDR telemetry on 58699) at the camera's address ip. It holds the camera state and handles the
 * media list, settings, recording and firmware calls. Cached media lists are dropped on every
 * connect, after a successful format, record, capture or delete.
 */
class MStarCaseStrategy(private val ip: String = STATION_IP) : BaseCamera(),
    CameraEventClient.MessageListener {

    /**
     * Every request in this class goes through this one protocol object, bound to ip.
     */
    private val api = MsProtocol(ip)

    /** The EDR telemetry channel (TCP 58699); opened by startCameraEvent as the live view opens, closed by onPause. */
    private var listener: CameraEventClient? = null

    /**
     * Folder name as getMediaFiles last received it, with any trailing "@" removed.
     */
    private var cachedName: String = ""
    /**
     * True when that folder name ended in "@", which selects the rear lens.
     */
    private var cachedRear = false

    // 存储相机状态
    private var cameraState: MsProtocol.CgiResult = MsProtocol.CgiResult()

    /**
     * Guards the media-list cache and the request and delivery steps that fill it.
     */
    private val mutex = Mutex()
    /**
     * Holds the same lock as mutex; kotlinx Mutex is not reentrant, so code running inside
     * withLock must not call clearMediaListCache.
     */
    private val mediaListCacheMutex get() = mutex

    /**
     * cache of media list
     * */
    private val sessions: MutableMap<MediaListCacheKey, MediaListCacheEntry> = LinkedHashMap()
    /**
     * Keys are type, folder and requested page; each entry keeps the list and the camera page that
     * was last read to fill it.
     */
    private val mediaListCache get() = sessions

    // 循环录像档位 -> 时长
    private val loopRecordTimeMap = HashMap<Int, Int>().apply {
        // Maps a loop-record option to seconds, for example 3 to 180; applyLoopTimes rebuilds the
        // map from the camera menu on connect.
        put(0, 0)
        put(1, 60)
        put(2, 120)
        put(3, 180)
    }

    /**
     * connectTo sets this to true; it is passed as hasSdCard in DeviceInfo and as a field of
     * RecordingStatus.
     */
    var initialized = true

    /**
     * Makes the first connect read getStatusOrDefault and every later connect read getMjpegStatus.
     */
    var firstConnect = true
    /**
     * getStateAsync clears this when queryRecording fails; connectTo sets it back to true once
     * past the probe.
     */
    var queryRecordingAvailable = true

    /**
     * Key into loopRecordTimeMap, parsed from a menu value with "MIN" removed, so "3MIN" gives 3.
     */
    var maxLoopRecordTimeIndex = 0

    /**
     * Cleared once getRecordingTime returns -1, after which getStateAsync stops asking for the
     * time; this class only ever sets it to false.
     */
    var listening = true

    /**
     * When set, the K-firmware branch of getDeviceWorkState reads the status once and clears the
     * flag, so the next call runs the full query set.
     */
    var autoReconnect = false

    /** Number of lenses the camera reports (Camera.Preview.Source.Totals). */
    var cameraNum = 1
    /**
     * Read by getFilesByTypeAsync to decide whether the rear folder is listed.
     */
    val lensCount: Int get() = cameraNum

    /** The RTSP stream id the camera reports (Camera.Preview.RTSP.av). */
    var liveStreamId = ""

    /** The DVR-only firmware, which reports no recording time. */
    var isDvrMode = false

    /**
     * The JVM name keeps this getter from clashing with getLoopRecordTime(), which has the same
     * JVM signature.
     */
    @get:JvmName("loopRecordTimeValue")
    val loopRecordTime: Int get() = getLoopRecordTime()

    /**
     * Both flags are set in connectTo from the firmware version string.
     */
    fun isExtendedModel(): Boolean = isX25MStar || isX25XMStar

    /**
     * Set in connectTo from the Camera.Menu.CustomId value; it selects the common preference
     * resource.
     */
    fun isCommonMenuSupported(): Boolean = isX25MStarK

    companion object {
        /**
         * init gives the access-point address error code 2 and any other address 1.
         */
        const val AP_IP = "192.72.1.1"
        const val STATION_IP = "192.168.1.1"

        // CGI 查询/菜单常量
        const val CAMERA_MENU_PATTERN = "Camera.Menu.*"
        const val SD_CARD_STATUS_KEY = "Camera.Menu.SD0"
        const val NO_CARD_VALUE = "NO_CARD"

        // 预览/录制相关 Key
        const val PREVIEW_KEY_PREFIX = "Camera.Preview.*"
        const val MJPEG_STATUS_PREFIX = "Camera.Preview.MJPEG.status.*"
        const val MJPEG_MODE_KEY = "Camera.Preview.MJPEG.status.mode"
        const val MJPEG_RECORD_KEY = "Camera.Preview.MJPEG.status.record"
        const val RECORDING_KEY = "Recording"

        // 设置项 Key
        const val FW_VERSION_KEY = "Camera.Menu.FWversion"
        const val IMAGE_RES_KEY = "Camera.Menu.ImageRes"
        const val VIDEO_RES_MENU_KEY = "Camera.Menu.VideoRes"
        const val MODE_VIDEO_KEY = "ms_mode_video"
        const val MODE_PHOTO_KEY = "ms_mode_photo"
        const val VIDEO_RES_KEY = "Camera.Menu.VideoRes"
        const val IMAGE_RES_MENU_KEY = "Camera.Menu.ImageRes"
        const val WIFI_AP_SSID_KEY = "Net.WIFI_AP.SSID"
        const val WIFI_AP_PASSWORD_KEY = "Net.WIFI_AP.CryptoKey"

        // CGI 参数
        const val FRONT_CAMERA = "front"
        const val REAR_CAMERA = "rear"
        const val CAMERA_FRONT = "front"
        const val CAMERA_REAR = "rear"
        const val PLAYBACK_MODE = "PLAYBACK"
        const val MODE_PLAYBACK = "PLAYBACK"
        const val MS_MODE_VIDEO = "ms_mode_video"
        const val STATUS_NONE = 0
        const val STATUS_ONE = 1
        const val STATUS_TWO = 2
        const val MODE_ONE = 1
        const val CAMERA_PORT_COUNT = 2
        const val DELAY_MS = 1000
        /**
         * getMaxLoopRecordTime returns this when the current index has no entry in
         * loopRecordTimeMap.
         */
        const val MAX_LOOP_RECORD_MINUTES = 60
        const val DEFAULT_CHANNEL = 1
        const val DEFAULT_PAGE = 1

        const val MAX_RETRIES = 10

        /** SD state of the EDR-only firmware, which records no image beside each video. */
        const val MS_EDR = "EDR"
        /**
         * deleteMediaFiles uses these to derive the image name from a video name, so "A.MP4"
         * becomes "A.JPG".
         */
        const val MP4_SUFFIXES = ".MP4"
        const val JPG_SUFFIXES = ".JPG"
    }

    /**
     * Forwards to setShutterResult in BaseCamera.
     */
    fun notifyRecordChange(mode: CaseMode, work: Boolean, success: Boolean, errorCode: Int) =
        setShutterResult(mode, work, success, errorCode)

    /**
     * Called while the cache lock is already held; it stores the result without locking again.
     */
    fun deliverMediaList(type: Int, cameraId: String, page: Int, result: MediaListLoadResult) =
        cacheMediaList(type, cameraId, page, result)

    /**
     * connectTo reads this map to set sessionId, storagePath, the stopped state and the playback
     * switch.
     */
    override suspend fun getSettingsAsync(): ApiResult<Map<String, String>> = api.getMenuValues2()

    /** One firmware file goes to the upload port with its MD5, as the camera checks it. */
    override suspend fun uploadFileAsync(file: File, listener: ProgressListener): Pair<Boolean, String> {
        // The whole file is read into memory and hashed; each byte becomes two lowercase hex
        // digits, so 0x0A becomes "0a".
        val md5 = MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        val result = api.uploadFile(file, md5, 2, listener).await()
        // The upload counts as failed only when the reply is exactly "error"; the reply text is
        // returned either way.
        return (result != "error") to result
    }

    /** A file on the camera, as deleteMediaFilesInternal deletes it. */
    inner class RemoteFile(val path: String) {
        suspend fun delete(): Boolean = api.deleteFile(path)().isSuccess()
    }

    fun getCase() = this
    fun file(path: String) = RemoteFile(path)
    /**
     * Locks the cache mutex, so callers must not already hold it.
     */
    suspend fun onMediaFilesDeleted() = clearMediaListCache()

    /**
     * The extension forms delegate to the member functions below; the JVM names prevent a clash,
     * because an extension compiles to a method that takes the receiver as its first parameter,
     * the same signature as the member.
     */
    @JvmName("mapStatusToBooleanExt")
    fun ApiResult<MsProtocol.CgiResult>.mapStatusToBoolean(): ApiResult<Boolean> = mapStatusToBoolean(this)
    @JvmName("wrapBooleanResultExt")
    fun Boolean.wrapBooleanResult(): ApiResult<Boolean> = wrapBooleanResult(this)
    @JvmName("wrapIntResultExt")
    fun Int.wrapIntResult(): ApiResult<Int> = wrapIntResult(this)

    init {
        // getStateAsync and getDeviceWorkState skip the recording-time query while the code is 2;
        // connectTo later passes -1.
        setErrorCode(if (ip == AP_IP) 2 else 1)
    }

    // 存储相机状态


    /**
     * cache of media list
     * */

    // 循环录像档位 -> 时长







    override fun getRecording(): ApiResult<Boolean> = ApiResult(0, data = recording)


    override suspend fun getFileList(): ApiResult<List<PreferenceEntry>> {
        TODO("Not yet implemented")
    }

    override suspend fun getSettingsByMode(mode: CaseMode): ApiResult<Map<String, String>> {
        TODO("Not yet implemented")
    }

    /**
     * The map is wrapped with code 0 whatever the camera returned, including an empty map.
     */
    override suspend fun getMenuValues(): ApiResult<Map<String, String>> {
        val result = api.getMenuValues()
        return ApiResult(0, data = result)
    }

    /**
     * The lock is held across the request and the caching so concurrent callers cannot interleave;
     * unlike getTimeRulerMediaList, this always asks the camera and never serves from the cache.
     */
    override suspend fun getMediaListByType(type: Int, cameraId: String, page: Int): ApiResult<List<Media>> =
        mediaListCacheMutex.withLock {
            val result = requestMediaListByType(type, cameraId, page)
            deliverMediaList(type, cameraId, page, result)
            result.toApiResult()
        }


    override suspend fun uploadFilesAsync(
        file: List<Pair<File, String>>,
        listener: ProgressListener
    ) {
        // Files go up one at a time with a 2-second pause after each; results are only logged, so
        // a failed upload does not stop the rest.
        file.forEach { (localFile, remotePath) ->
            val result = api.uploadFile(localFile, remotePath, 2, listener).await()
            DvrLog.logDebug("uploadFwFile  r=$result")
            delay(2000)
        }
    }

    override suspend fun syncTime(): ApiResult<Boolean> {
        val result = api.setDeviceTime()
        return result.mapStatusToBoolean()
    }

    override suspend fun isLock(): ApiResult<Boolean> {
        val result = api.getMjpegStatus()
        // Only the exact status "RecordingLock" counts as locked; plain "Recording" gives false.
        val locked = result.data.getValue(MJPEG_RECORD_KEY) == "RecordingLock"
        return locked.wrapBooleanResult()
    }

    override suspend fun record(mode: CaseMode, work: Boolean): ApiResult<Boolean> {
        val startResult = api.startRecord()

        // Firmware without flag K gets a 300 ms pause before the shutter result is reported.
        if (!isFlagK()) {
            delay(300)
        }
        // The shutter result uses the raw success of the start call with error code -1, before it
        // is mapped to a Boolean.
        notifyRecordChange(mode, work, startResult.isSuccess, -1)
        val result = startResult.mapStatusToBoolean()
        // The cache is dropped only on success, since only then can a new file exist.
        if (result.data) {
            clearMediaListCache()
        }
        return result
    }


    // 存储最大循环录制时间

    // 相机连接相关

    // 相机状态缓存
    // 循环录制时间（分钟）到秒数的对应关系

     override suspend fun reset(): ApiResult<Boolean> {
        // A positive state value means recording, which is stopped before the reset; the stopped
        // state then chooses between the two reset calls.
        if (getStateAsync().dataValue > 0) {
            setRecordMode(CaseMode.CASE_MODE_VIDEO ,false)
        }
        Log.d("TAG", "setParameterValuedsada: ==FactoryReset 0 =${isStopped()} ")

        if(isStopped())
            return wrapBooleanResult(api.factoryReset2())
        else
            return wrapBooleanResult(api.factoryReset())

    }

    /**
     * Only the two album modes are offered, with ids "1" and "2".
     */
    override fun getModes(): Array<ModeOption> {
        return arrayOf(
            ModeOption(CaseMode.CASE_MODE_ALBUM_IN, "1"),
            ModeOption(CaseMode.CASE_MODE_ALBUM_OUT, "2"),
        )
    }

    override suspend fun isReadyAsync2(): ApiResult<Boolean> {
        return wrapBooleanResult(api.sendAlbumHeartbeat())
    }

    override suspend fun getSettingsSummary(): ApiResult<SettingsSummary> {
        TODO("Not yet implemented")
    }
    /**
     * Called by CameraEventClient; a null message is ignored, and a non-null one is cast to
     * String, so any other type throws.
     */
    override fun onMessage(code: Int, message: Any?) {
        message?.let { notifyCaseEvent(ShutterEvent.DataEvent(code, it as String)) }
    }

    // 应用循环录制时间映射表
    private fun applyLoopTimes(
        tokenized: Map<String, MsMenu>
    ){
        // The key lookup ignores case and prefers a LoopingVideo entry over a VideoClipTime entry;
        // with neither present the map is left as it is.
        val targetKey = tokenized.keys.firstOrNull {
            it.lowercase(Locale.ROOT) == "LoopingVideo".lowercase(Locale.ROOT)
        } ?: tokenized.keys.firstOrNull {
            it.lowercase(Locale.ROOT) == "VideoClipTime".lowercase(Locale.ROOT)
        } ?: return
        val menu = tokenized[targetKey]
        val items = menu?.items ?: return
        // An empty option list also leaves the old map in place.
        if (items.isNotEmpty()) {
            // 清空原有映射表
            loopRecordTimeMap.clear()
            // 构建新映射表
            for (i in items.indices) {
                // The first run of digits in the title is the key, so "3 min" gives map[3] = 180,
                // which matches the index parsed from "3MIN"; an option without digits, such as an
                // off entry at position 0, is stored under its position as map[0] = 0.
                val number = Regex("\\d+").find(items[i].titleValue)?.value?.toIntOrNull()
                println("=========  number=$number  it[i]=${items[i]}")
                if (number != null) {
                    loopRecordTimeMap[number] = number * 60 // 转换为秒
                } else {
                    // 没有数字的选项使用索引作为时间值
                    loopRecordTimeMap[i] = i*60
                }
            }
        }
    }
 /**
  * Flag-K firmware reports recTime only as a flag, 1 or 0; other firmware reports seconds from
  * getStateAsync.
  */
 override suspend fun getDeviceWorkState(): ApiResult<RecordingStatus> {
     Log.d("mobile-ffmpeg", "getDeviceWorkState: ${isFlagK()}")

     if (isFlagK()) {
         var isRec= false
         var recTime = 0
         // This path makes one status read so a reconnect is not slowed by the extra property
         // queries.
         if (autoReconnect) {
             val name = api.getMjpegStatus()
             isRec = name.dataValue.getValue(MJPEG_RECORD_KEY)== "Recording"
            if (isRec) {
                recTime=1
            }
            autoReconnect = false
        }else{
             // These queries are sent for their effect on the camera; their replies are not read.
             api.queryProperty("Camera.Preview.MJPEG.TimeStamp.*")
             api.queryProperty("Camera.Preview.RTSP.av")
             val name = api.getMjpegStatus()
             isRec = name.dataValue.getValue(MJPEG_RECORD_KEY)== "Recording"
             if(!isRec){
                 setRecordMode(CaseMode.CASE_MODE_VIDEO ,true)
             }
             api.queryProperty("Camera.Preview.Source.1.Camid")
             api.queryProperty("Camera.Preview.Adas.*")
             // On this path recTime is 1 while recording and 0 otherwise, never a real time.
             recTime= if (isRec) {
                 1
             } else 0
         }
         // 返回设备状态
         var userNameV = ""
         var codeV = 0

         return ApiResult(
             0,
             dataValue = RecordingStatus(
             CaseMode.CASE_MODE_VIDEO,
             isRec,
             recTime,
             initialized,
             userNameV,
             codeV,
             sessionId
            )
        )
    }
    // Non-K path: the record flag comes from the MJPEG status, and the time from getStateAsync
    // unless the error code is 2.
    val isRec = api.getMjpegStatus().dataValue.getValue(MJPEG_RECORD_KEY) == "Recording"
    val errorStateF = errorCode
    var recTime = -1
        if (errorStateF != 2&& !isFlagK()
        ) {
            recTime = getStateAsync().dataValue
        }
        // A camera that is recording but reports no time gets 1, so callers still see it as
        // active; for example, recording with a state of -1 gives 1, while idle with -1 stays -1.
        if (isRec && recTime <= 0) {
            recTime = 1
        }
        println("======== recTime=$recTime  maxLoopRecordTime=$maxLoopRecordTimeIndex")
    // 返回设备状态
    var userNameV = ""
    var codeV = 0
    return ApiResult(
            0,
            dataValue = RecordingStatus(
        CaseMode.CASE_MODE_VIDEO,
        isRec ,
        recTime,
        initialized,
        userNameV,
        codeV,
        sessionId
    )
        )
    }
    /**
     * Only successful, non-empty lists are cached, so empty pages are asked for again on every
     * call; callers must hold mutex because this method does not lock.
     */
    fun cacheMediaList(type:Int, folderId:String,currentPage:Int,result: MediaListLoadResult){
        val data = result.resultValue
        if (data.isSuccess() && !data.dataValue.isEmpty()) {
            sessions[MediaListCacheKey(type,folderId,currentPage)]= MediaListCacheEntry(
                mediaList = data.dataValue.toMutableList(),
                realPage = result.realPageNumber
            )
        }
    }


    private var stateFlag = false
    private var pendingFlag = false

    /**
     * Values come from the live menu; when that is empty, they are rebuilt from the bundled
     * preference resource by querying each key in turn.
     */
    override suspend fun getPreferences(
        mode: CaseMode,
        context: Context
    ): ApiResult<List<Preference>> {

        val propertyMapList = mutableMapOf<String, String>()
        val menuValuesMap = api.getMenuValues()
        // An empty menu reply selects the second Wi-Fi query.
        val wifiInfo = if (menuValuesMap.isNotEmpty()) {
            api.getWifiInfo()
        } else {
            api.getWifiInfo2()
        }
        propertyMapList.putAll(menuValuesMap)
        if (propertyMapList.isEmpty()) {
            propertyMapList.putAll(getValueMap(context, R.raw.ms_preferences))
        }
        // Only non-empty Wi-Fi values overwrite the menu entries.
        if (wifiInfo.first.isNotEmpty()) {
            propertyMapList["Net.WIFI_AP.SSID"] = wifiInfo.first
        }
        if (wifiInfo.second.isNotEmpty()) {
            propertyMapList["Net.WIFI_AP.CryptoKey"] = wifiInfo.second
        }
        propertyMapList["app_version"] = DeviceUtils.getVersionName(context)

        // Extended models drop the EV entry, so no EV preference is shown for them.
        if (isExtendedModel()) {
            propertyMapList.remove("Camera.Menu.EV")
        }

        val menuListMap = api.getMenuList()

        // An exact match on this resolution table selects the 875 preference resource; connectTo
        // uses the same string to set inProgress.
        val is875 = propertyMapList["Camera.Menu.ResolutionTable"] ==
                "4K30-4K15-1440P30-1296P30-1080P60-1080P30-"

        // The CustomId flag takes priority over the resolution-table check.
        val preferences = if (isCommonMenuSupported()) {
            CameraPreferenceFactory(getSessionId(), context, propertyMapList, menuListMap)
                .loadMenu(menuListMap, R.raw.ms_common_preferences)
        } else {
            CameraPreferenceFactory(getSessionId(), context, propertyMapList, menuListMap)
                .loadMenu(menuListMap,
                    if (is875) R.raw.ms_875_preferences
                    else R.raw.ms_preferences
                )
        }

        return ApiResult(data = preferences)
    }

    /**
     * Only extended models send these status queries, and the replies are not read.
     */
    override suspend fun getRecordState() {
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

    /**
     * A positive state means recording, which is stopped before the property is written.
     */
    override suspend fun setParameterValue(name: String, value: String): ApiResult<Boolean> {
        if (getStateAsync().dataValue.toInt() > 0) {
            setCaseWork(CaseMode.CASE_MODE_VIDEO, false)
        }
        val result = api.setProperty(name, value)
        if (result.isSuccess) {
            // The "3118" property is the storage path that connectTo reads from Camera.Menu.3118.
            if ("3118" == name) storagePath = value
            // For example, "2MIN" gives index 2; a value that does not parse gives 1.
            if ("LoopingVideo" == name) {
                maxLoopRecordTimeIndex =
                    value.replace("MIN", "").toIntOrNull()
                        ?: 1
                DvrLog.logDebug("set  LoopingVideo  maxLoopRecordTimeIndex=${maxLoopRecordTimeIndex}")
            }
        }
        return result.mapStatusToBoolean()
    }


    /**
     * Album in and out map to the playback switch; the control, setting, playing and download
     * modes each have their own call.
     */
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
                // Any other mode only sends a heartbeat event and reports true.
                sendHeartEvent(mode)

                true
            }
        }
        // Wait before reporting the result of the mode switch
        delay(500)
        return success.wrapBooleanResult()
    }


  /**
   * Returns seconds recorded when the time query works; otherwise 1 for recording, 0 with code 0
   * for idle, or 0 with code -1 when every query failed.
   */
  override suspend fun getStateAsync(): ApiResult<Int> {
    // -1 means no time: the access-point address, the DVR-only firmware and a disabled time query
    // all skip the request.
    val timeSec =
      if (errorCode == 2 || isDvrMode || !listening) -1
      else api.getRecordingTime().also { if (it == -1) listening = false }

    val isDVR = isDvrMode
    // Any time other than -1 is returned as is, so 45 gives 45 with code 0 and 0 gives 0 with code
    // 0.
    if (!isDVR && timeSec != -1) {
      return timeSec.wrapIntResult()
    }
    val recordingResult = api.isRecording()
    // DVR-only firmware relies on isRecording alone.
    return if (isDVR) {
      if (recordingResult.dataValue) {
        1.wrapIntResult()
      } else ApiResult(if (recordingResult.isSuccess) 0 else -1, dataValue = 0)
    } else {
      // queryRecording is consulted only when queryRecordingAvailable is set and isRecording failed; a failed
      // query clears queryRecordingAvailable.
      val queryResult = if (!queryRecordingAvailable || recordingResult.isSuccess) false.wrapBooleanResult()
      else api.queryRecording().also {
        queryRecordingAvailable = it.isSuccess
      }

      // Either source reporting recording gives 1; the result counts as failed only when both
      // calls failed.
      if (recordingResult.dataValue || queryResult.dataValue) {
        1.wrapIntResult()
      } else ApiResult(if (recordingResult.isSuccess || queryResult.isSuccess) 0 else -1, dataValue = 0)
    }
  }

  /**
   * Returns the first positive value in the HashMap's iteration order, which is not key order by
   * contract, or 60 when no value is positive.
   */
  fun getLoopRecordTime(): Int = loopRecordTimeMap.values
    .filter { it > 0 }
    .firstOrNull() ?: 60

  /**
   * Returns whatever setCameraState stored last, which starts as an empty CgiResult.
   */
  fun getSettings() = cameraState

  override suspend fun getFileInfoAsync(md5: String, type: Int): ApiResult<JSONObject> = api.checkFileMd5(md5, type)

  override suspend fun getBatteryAsync(): ApiResult<Int> {
    return getStateAsync()
  }

  /**
   * Serves from the cache first; only a miss makes a camera request, and its result is cached when
   * it is successful and non-empty.
   */
  suspend fun getTimeRulerMediaList(type: Int, cameraId: String, page: Int):
      ApiResult<List<Media>> = mutex.withLock {
    val key =
      MediaListCacheKey(type, cameraId, page)
    sessions[key]?.also { cache ->
      DvrLog.logDebug(
        "time-ruler media cache hit type=$type cameraId=$cameraId page=$page count=${cache.mediaItems.size}"
      )
      // A cache hit returns straight out of withLock, so no request is sent.
      return@withLock ApiResult(0, dataValue = cache.mediaItems)
    }
    requestMediaListByType(type, cameraId, page).also { result ->
      cacheMediaList(type, cameraId, page, result)
    }.resultValue
  }

  /**
   * A missing resource or invalid JSON gives an empty map rather than an error.
   */
  suspend fun getValueMap(context: Context, @RawRes id: Int): Map<String, String> {
    val map = mutableMapOf<String, String>()
    val json = try {
      context.resources.openRawResource(id).reader().use { reader ->
        reader.readText()
      }
    } catch (_: Exception) {
      return map
    }

    val root = try {
      JSONObject(json)
    } catch (_: Exception) {
      return map
    }
    val prefs = root.optJSONArray("preferences") ?: return map

    for (i in 0 until prefs.length()) {
      val pref = prefs.optJSONObject(i)
      // Entries that are not objects or are marked disable are skipped.
      if (pref == null || pref.optBoolean("disable")) continue

      val ui = pref.optString("ui") ?: ""
      val cmd = pref.optString("cmd") ?: ""

      // Only list and switch entries have a value to read.
      if (ui != "UIList" && ui != "UISwitch") continue

      // The resource spells the command "Videores"; it is renamed so the key becomes
      // Camera.Menu.VideoRes.
      val real = if (cmd == "Videores") "VideoRes" else cmd
      val key = "Camera.Menu.$real"

      // Each preference costs one camera request, made in order.
      val property = api.queryProperty(key)
      val value = property.dataValue.getValue(key)
      map[key] = value
    }
    return map
  }

  /**
   * getFilesByTypeAsync passes the fallback seconds as lastIndex and the loop time as recordTime;
   * for example, recordTime 60 gives a 60000 ms cap and a 70000 ms limit on gaps, and lastIndex
   * 180 is clamped to 60 s.
   */
  fun fillMediaDurations(list: List<Media>, lastIndex: Int, recordTime: Int) {
    val defaultDurationMs = recordTime.coerceAtLeast(1).seconds.inWholeMilliseconds
    val maxDurationMs = lastIndex.coerceIn(1, recordTime.coerceAtLeast(1)).seconds.inWholeMilliseconds
    val maxIntervalMs = defaultDurationMs + 10.seconds.inWholeMilliseconds

    list.forEachIndexed { i, media ->
      if (media.duration > 1) return@forEachIndexed
      val startMs = media.getMediaItemCreateTime()
      val endTime = list.getOrNull(i + 1)?.getMediaItemCreateTime() ?: 0L
      val interval = endTime - startMs
      // A plausible gap to the next item is used, capped at the record length; otherwise the fallback duration applies
      val durationMs = if (interval in 1L..maxIntervalMs) interval.coerceAtMost(defaultDurationMs) else maxDurationMs
      // Milliseconds are truncated to whole seconds with a minimum of 1, so 1500 ms becomes 1.
      media.duration = durationMs.milliseconds.inWholeSeconds.coerceAtLeast(1).toInt()
    }
  }


    private var status = 0





    /**
     * The probe result is the data, and the code is 0 even when the probe fails.
     */
    override suspend fun startAsync(): ApiResult<Boolean> {
        return ApiResult(resultCode = 0, data = api.verifyDevice())
    }

    override suspend fun loadCapabilities(password: String): ApiResult<Boolean> {
        TODO("Not yet implemented")
    }

    override suspend fun getCaptureSettingsAsync(): ApiResult<SpaceInfo> {
        val space = api.getSdCardLifeInfo()

        val spaceInfo = SpaceInfo()

        // Values that do not parse count as 0, and used space is total minus free.
        spaceInfo.totalSpace = space.dataValue.first.toLongOrNull() ?: 0L
        spaceInfo.freeSpace = space.dataValue.second.toLongOrNull() ?: 0L
        spaceInfo.usedSpace = spaceInfo.totalSpace - spaceInfo.freeSpace

        return ApiResult(resultCode = 0, data = spaceInfo)
    }

    fun setCameraState(msgResult: MsProtocol.CgiResult) {
        cameraState = msgResult
    }

    override suspend fun getFilesByTypeAsync(lensType: Int): ApiResult<List<Media>> {
        // For example, an index of 3 with the default map gives 180 s; a value of 0 or less falls
        // back to 60.
        val fallbackDurationSeconds = getMaxLoopRecordTime().dataValue.takeIf { it > 0 } ?: 60
        val maxDurationSeconds = loopRecordTime
        val typeList = listOf(2, 3, 4)
        // Lens type 0 lists the front folder, and the rear folder too when more than one lens was
        // reported; 3 lists only the rear folder; any other value lists only the front.
        val directoryList = when (lensType) {
            0 -> buildList {
                add("dir")
                if (lensCount > 1) add("reardir")
            }
            3 -> listOf("reardir")
            else -> listOf("dir")
        }
        val mergedMedias = LinkedHashMap<String, Media>()
        val mediaDirMap = LinkedHashMap<String, String>()

        for (path in directoryList) {
            for (type in typeList) {
                val fetchedKeys = LinkedHashSet<String>()
                var itemOpId = 0
                // At most 1000 pages are read per folder and type.
                while (itemOpId < 1000) {
                    val page = getTimeRulerMediaList(type, path, itemOpId)
                    // Any failed page ends the whole call with that failure, and nothing gathered
                    // so far is returned.
                    if (!page.isSuccess) return page
                    // Only video items are merged; other items are dropped.
                    val items = page.dataValue.filter { it.isMediaItemVideo() }
                    var newItems = 0
                    items.forEach { item ->
                        val key = mediaKey(item)
                        // newItems counts keys not yet seen in this folder and type pass, so a
                        // page that repeats earlier items ends the loop.
                        if (fetchedKeys.add(key)) newItems++
                        when (type) {
                            // Items from type 3 are tagged 3 and selected, type 4 items are tagged
                            // 4, and type 2 items keep their own type.
                            3 -> { item.mediaType = 3; item.selected = true }
                            4 -> item.mediaType = 4
                        }
                        // An item listed under more than one type keeps the tag of the last type
                        // read, so 4 wins over 2.
                        mergedMedias[key] = item
                        mediaDirMap[key] = path
                    }
                    // isDefaultFalse returns true here, so paging stops only on an empty page or a
                    // page with no new items.
                    val noMoreData = !isDefaultFalse() || page.dataValue.isEmpty() || newItems == 0
                    if (noMoreData) break
                    itemOpId++
                }
            }
        }

        // The combined list is newest first.
        val allMedias = mergedMedias.values.sortedByDescending { it.createTime }
        // Durations are filled per folder in ascending time, so each item's next item is the next
        // recording from the same lens; the Media objects are changed in place, so allMedias sees
        // the durations.
        mediaDirMap.entries.groupBy({ it.value }, { it.key }).forEach { (_, timeKeys) ->
            val orderedGroup = timeKeys
                .mapNotNull { mergedMedias[it] }
                .sortedBy { it.createTime }
            fillMediaDurations(orderedGroup, fallbackDurationSeconds, maxDurationSeconds)
        }

        return ApiResult(resultCode = 0, data = allMedias)
    }

    suspend fun requestMediaListByType(
        type: Int,
        currentFolder: String,
        page: Int
    ): MediaListLoadResult {

        // Types 2, 3 and 4 all request event lists; 3 adds the picture flag and 4 the parking
        // flag.
        val isEvent = type == 2 || type == 3 || type == 4
        val isRear = currentFolder == "reardir"
        val isPicture = type == 3
        val isParking = type == 4
        var realPageValue = page

        // In the stopped state a requested page maps to a camera page: if the cached entry for
        // page 1 reached camera page 5, page 2 starts at 6; with no cached entry, the requested
        // number is used.
        if (isStopped() && page > 0) {
            val previousKey = MediaListCacheKey(type, currentFolder, page - 1)
            realPageValue = sessions[previousKey]?.realPageValue?.plus(1) ?: page
        }

        // The offset is the camera page times 20, so camera page 6 asks for items 120 to 139.
        var result: ApiResult<List<Media>> =
            api.getMediaList(isEvent, realPageValue * 20, 20, isRear, isPicture, isParking)

        if (isStopped()) {
            // In the stopped state, a reply shorter than 20 items triggers more requests until the
            // list reaches 20 or the end marker appears.
            var hasNextPage = result.dataValue.size < 20
            val collected = ArrayList<Media>()
            collected.addAll(result.dataValue)

            // Keep requesting pages until 20 items are collected or the end marker shows up
            while (hasNextPage) {
                realPageValue++

                val nextPage = api.getMediaList(isEvent, realPageValue * 20, 20, isRear, isPicture, isParking).dataValue

                // An empty page, or a first item with an empty path, marks the end of the list
                if (nextPage.isEmpty() || nextPage.firstOrNull()?.path?.isEmpty() == true) {
                    hasNextPage = false
                } else {
                    if (nextPage.isNotEmpty()) {
                        collected.addAll(nextPage)
                    }
                    // The list can pass 20, for example 15 plus a full page of 20 gives 35, and
                    // all of them are kept.
                    if (collected.size >= 20) {
                        hasNextPage = false
                    }
                }
            }

            // The merged list is returned with code 0, whatever code the first request had.
            result = ApiResult(resultCode = 0, data = collected)
        }

        // A first item with an empty path turns the whole reply into an empty list.
        val trimmedResult = if (result.dataValue.firstOrNull()?.path?.isEmpty() == true) {
            ApiResult<List<Media>>(
                resultCode = 0,
                data = listOf()
            )
        } else {
            result
        }
        // realPage is the last camera page read, which the next requested page continues from.
        return MediaListLoadResult(
            result = trimmedResult,
            realPage = realPageValue
        )
    }

    /**
     * Items without a path are told apart by title, file name and create time together.
     */
    fun mediaKey(media: Media): String {
        return media.path.ifEmpty {
            "${media.title}|${media.fileName}|${media.createTime}"
        }
    }

    /**
     * The code is copied from the CGI reply code, and the data is whether that reply was a
     * success.
     */
    fun mapStatusToBoolean(result: ApiResult<MsProtocol.CgiResult>): ApiResult<Boolean> {
        return ApiResult(resultCode = result.data.code, data = result.data.isSuccess())
    }

    /**
     * False becomes code -1, true becomes code 0.
     */
    fun wrapBooleanResult(value: Boolean): ApiResult<Boolean> {
        return ApiResult(resultCode = if (value) 0 else -1, data = value)
    }

    /**
     * Only -1 counts as failure, so 0 seconds is a success.
     */
    fun wrapIntResult(value: Int): ApiResult<Int> {
        return ApiResult(resultCode = if (value != -1) 0 else -1, data = value)
    }


    override fun getCaseType(): ChipType = ChipType.MStar
    private var useMenuImageResolution = false



    override suspend fun getFileSummary(url: String): ApiResult<FileSummary> {
        TODO("Not yet implemented")
    }

    /**
     * 连接并初始化相机状态
     */
    override suspend fun connectTo(): ApiResult<DeviceInfo> {
        // Lists from a previous camera or session must not be served after reconnecting.
        clearMediaListCache()
        // Only the station address is probed; a failed probe returns -1 before any state is
        // changed.
        if (ip == "192.168.1.1") {
            val deviceInfo = api.verifyDevice()
            if (!deviceInfo) {
                return ApiResult(
                    -1,
                    errorMsg = "MStar protocol probe failed",
                    data = DeviceInfo()
                )
            }
        }
        queryRecordingAvailable = true
        setErrorCode(-1)

        FeatureFlags.refresh()
        // firstConnect is consumed once here and reset, so the next connect goes back to
        // getMjpegStatus.
        val connect = if (!firstConnect) {
            // A failed status read does not stop the connect, but it makes the final result code
            // -1.
            api.getMjpegStatus().isSuccess
        } else {
            firstConnect = false
            api.getStatusOrDefault().isSuccess
        }
        initialized = true
        // The EDR channel is made once per strategy; startCameraEvent opens it.
        if (listener == null) listener = CameraEventClient(ip, this)
        val menuResult = getSettingsAsync()
        val menuValues = menuResult.dataValue
        // When the UI mode is present and does not contain "Video", playback is switched off; when
        // the key is absent, it is always switched off.
        if (menuValues.containsKey("Camera.Menu.UIMode")) {
            val uiMode = menuValues["Camera.Menu.UIMode"]
            if (uiMode != null && !uiMode.contains("Video", ignoreCase = true)) {
                api.setPlayback(false).isSuccess
            }
        } else {
            api.setPlayback(false).isSuccess
        }
        // The firmware version also serves as the session id and the device name, and the model
        // checks below read it.
        sessionId = menuValues["Camera.Menu.FWversion"].orEmpty()
        storagePath = menuValues["Camera.Menu.3118"].orEmpty()
        fileName = getInfoAsync().dataValue.optString("model")
        AppSettings.getInstance().setDeviceModel(fileName)
        // An empty menu marks the camera as stopped, which selects the alternate reset, Wi-Fi and
        // paging calls elsewhere in this class.
        if (menuValues.isNotEmpty()) {
            stopped = false
        } else {
            stopped = true
            sessionId =
                api.queryProperty("Camera.Menu.FWversion").dataValue["Camera.Menu.FWversion"]
        }
        val clipTimes = api.getMenuValues()
        // Prefer the looping-video entry; fall back to the clip time only when looping is absent
        val clipTimeKey = if (clipTimes.containsKey("Camera.Menu.VideoClipTime")) {
            if (clipTimes.containsKey("Camera.Menu.LoopingVideo")) {
                "Camera.Menu.LoopingVideo"
            } else {
                "Camera.Menu.VideoClipTime"
            }
        } else {
            "Camera.Menu.LoopingVideo"
        }
        // For example, "2MIN" gives 2; a missing or unparsable value gives 0.
        maxLoopRecordTimeIndex =
            clipTimes[clipTimeKey]?.replace("MIN", "")?.toIntOrNull() ?: 0
        // Set only on an exact match of the resolution table; buildOptions then picks player type
        // 2.
        inProgress =
            menuValues["Camera.Menu.ResolutionTable"] == "4K30-4K15-1440P30-1296P30-1080P60-1080P30-"
        isX25MStar =
            sessionId.contains("YH323F37H") || sessionId.contains(
                "YH72022053"
            );
        isX25XMStar =
            sessionId.startsWith("YH39AHD30WG")
        DvrLog.logMessage("=====     isX25MStar=$isX25XMStar")
        // Set from the CustomId value; getPreferences then loads the common preference resource.
        isX25MStarK = menuValues["Camera.Menu.CustomId"] == "NewAutoDVR"

        val uiModeJson = api.getPreviewInfo()
        val availability = uiModeJson.dataValue["Camera.Preview.RTSP.av"]
        val cameraId = uiModeJson.dataValue["Camera.Preview.Source.1.Camid"]
        val totalCount = uiModeJson.dataValue["Camera.Preview.Source.Totals"]
        DvrLog.logMessage(
            "mstar-camera-capability resultCode=${uiModeJson.resultCodeValue} parserCode=${uiModeJson.dataValue.code} totals=$totalCount cameraId=$cameraId rtspAv=$availability bodyChars=${uiModeJson.bodyStringValue.length}"
        )
        // The RTSP av value serves as both the stream id and sdCardState; getPreviewUrl reads it
        // back, and deleteMediaFiles compares it with MS_EDR.
        liveStreamId = availability
        sdCardState = availability
        // A missing camera id, or a single lens, gives "front".
        cameraName = cameraId.ifEmpty { "front" }
        // For example, "2" gives two lenses; a blank or non-numeric total gives 1.
        cameraNum = totalCount.ifEmpty { "1" }.toIntOrNull() ?: 1
        if (cameraNum < 2) {
            cameraName = "front"
        }
        zoomLevel = cameraNum
        // One live-preview address per lens, as the screens read them from FeatureFlags.
        repeat(cameraNum) { FeatureFlags.modes.add(api.rtspUrl(if (isFlagK()) "" else liveStreamId)) }
        FeatureFlags.available = true
        DvrLog.logMessage(
            "mstar-camera-capability applied cameraNum=$cameraNum cameraId=$cameraName liveStreamId=$liveStreamId"
        )
        val settingList = api.getMenuList()
        // The loop-time map is rebuilt from the menu list, so the index parsed above is looked up
        // in the new map.
        applyLoopTimes(settingList)
        // hasSdCard takes initialized, which is true at this point.
        val info = DeviceInfo(
            name = sessionId,
            hasSdCard = initialized,
            chip = ChipType.MStar,
            version = "Mstar,${sessionId}"
        )

        // Device info is returned even when the status read failed; only the code shows the
        // failure.
        return ApiResult(
            resultCode = if (connect) 0 else -1,
            errorMsg = "",
            data = info
        )
    }

    /**
     * 格式化SD卡
     */
    override suspend fun formatSDCard(uuid: String): ApiResult<Boolean> {
        // The uuid is not sent to the camera; while it reports recording, startRecord is sent
        // before the format.
        if (api.isRecording().dataValue) {
            api.startRecord()
        }
        val result = api.format2()
        val wrapped = wrapBooleanResult(result)
        if (wrapped.dataValue) {
            clearMediaListCache()
        }
        return wrapped
    }

    /**
     * 取消SD卡格式化
     */
    override suspend fun cancelSDCardFormat(uuid: String): ApiResult<Boolean> {
        // No request is made, and the result is always false.
        return ApiResult(data = false)
    }

    /**
     * 获取SD卡格式化状态
     */
    override suspend fun getSDCardformatState(): ApiResult<Boolean> {
        val format = api.getFormatState()
        return wrapBooleanResult(format.dataValue)
    }


    /**
     * Returning true keeps the paging loop in getFilesByTypeAsync going until it runs out of new
     * items.
     */
    override fun isDefaultFalse(): Boolean = true
    override fun getDefaultMode(): Int = 20
    /**
     * The stream uses TCP unless flag K is set, and the player type comes from the
     * resolution-table match in connectTo.
     */
    override fun buildOptions(): VideoPlayer =
        PreviewPlayer(
            tcpMode = !flagK,
            playerType = if (inProgress) 2 else 1,
        )

    override suspend fun attachContext(context: Context): ApiResult<Boolean> {
        TODO("Not yet implemented")
    }

    /**
     * Uses the same start call as record, and the cache is cleared only when the result is true.
     */
    override suspend fun setModeAsync(
        mode: CaseMode,
        work: Boolean
    ): ApiResult<Boolean> =
        mapStatusToBoolean(api.startRecord())
            .also { result ->
                if (result.getOrThrow()) {
                    clearMediaListCache()
                }
            }

    override suspend fun capture(
        caseWorkMode: CaseMode,
        work: Boolean
    ): ApiResult<Boolean> {
        // A successful capture adds a file, so the cached lists are dropped.
        return mapStatusToBoolean(api.capture()).also { result ->
            if (result.getOrThrow()) {
                clearMediaListCache()
            }
        }
    }

    override suspend fun deleteMediaFile(
        path: String,
        uuid: String,
    ): ApiResult<Boolean> {

        // Flag-K firmware stops recording before deleting when the state is positive.
        if (flagK) {
            val state = getStateAsync()
            if (state.getOrThrow() > 0) {
                setWorkMode(CaseMode.CASE_MODE_VIDEO, false)
            }
        }
        // 这里只按 path 删除，uuid 未使用
        return mapStatusToBoolean(api.deleteFile(path))
            .also { result ->
                if (result.getOrThrow()) {
                    clearMediaListCache()
                }
            }
    }

    override suspend fun getDeviceInfoAsync(): ApiResult<JSONObject> =
        api.getDeviceInfo()

    /**
     * For example, 3 minutes gives 180 seconds.
     */
    fun minutesToSeconds(input: Int): Int = input * 60

    override suspend fun getStatusAsync(): ApiResult<JSONObject> =
        api.getDeviceState()

    override suspend fun fetchValues(keys: List<String>): ApiResult<Map<String, String>> {
        TODO("Not yet implemented")
    }

    override suspend fun getVersionAsync(): String =
        api.getVersion()

    /**
     * page is the requested page, not the camera page; data class equality makes the key work in
     * the map.
     */
    data class MediaListCacheKey(
        val type: Int,
        val cameraId: String,
        val page: Int
    )

    /**
     * realPage lets requestMediaListByType continue from where this page's reading ended.
     */
    data class MediaListCacheEntry(
        val mediaList: List<Media>,
        val realPage: Int
    ) {
        val mediaItems: List<Media> get() = mediaList
        val realPageValue: Int get() = realPage
    }

    data class MediaListLoadResult(
        val result: ApiResult<List<Media>>,
        val realPage: Int
    ) {
        val resultValue: ApiResult<List<Media>> get() = result
        val realPageNumber: Int get() = realPage
        fun toApiResult(): ApiResult<List<Media>> = result
    }


    override suspend fun getInfoAsync(): ApiResult<JSONObject> = api.getDeviceInfo()

    /**
     * The cameraId argument is not used; the stream comes from sdCardState, which connectTo sets
     * to the RTSP av value, or is empty on flag-K firmware.
     */
    override fun getPreviewUrl(cameraId: String): ApiResult<String> {
        //相机id  0-前置，1-后置
        val mode = if(isFlagK()) "" else getSdCardState()
        val url = api.rtspUrl(mode)
        return ApiResult(0, data = url)
    }

    override suspend fun setWifiInfo(name: String, password: String): ApiResult<Boolean> {
        // Flag-K firmware stops recording before the Wi-Fi change when the state is positive.
        if(isFlagK()){
            if(getStateAsync().dataValue >0){
                setModeAsync(CaseMode.CASE_MODE_VIDEO,false)
            }
        }
        // When not stopped, result holds only the password call's result, so a failed name change goes
        // unreported.
        val result = if(!isStopped()){
            api.setWifiName(name)
            api.setWifiPassword(password)
        }else {
            api.setWifiInfo(name, password)
        }
        // The network is reset whatever result holds.
        api.resetNetwork()
        return mapStatusToBoolean(result)
    }

    override suspend fun setDeviceName(name: String): ApiResult<Boolean> = TODO("Not yet implemented")
    override suspend fun changePassword(oldPassword: String, newPassword: String): Boolean = false
    /**
     * Before connectTo creates the client, this only logs.
     */
    override suspend fun startCameraEvent() {
        DvrLog.Loge("startCameraEvent ")
        if(listener == null){
            DvrLog.Loge("startCameraEvent cameraEventMessage == null")
        }
        listener?.connectTo()
    }

    override suspend fun uploadFile(file: File, progressCallback: ProgressCallback): ApiResult<Pair<Int, String>> = TODO("Not yet implemented")

    /**
     * The second value of the pair is always 0.
     */
    override suspend fun getResolution(mode: CaseMode): ApiResult<Pair<String, Int>> {
        val res = api.getResolution(mode == CaseMode.CASE_MODE_VIDEO)
        return ApiResult(0, data = res to 0)
    }

    /**
     * startCameraEvent can open the same client again later, since it is kept after closing.
     */
    override fun onPause() {
        listener?.close()
    }
    override suspend fun setCameraOption(mode: CaseMode, name: String, value: String): ApiResult<Boolean> = TODO("Not yet implemented")

    /**
     * Ids other than 0 and 1 throw IllegalArgumentException instead of returning a failed result.
     */
    override suspend fun switchCamera(id: Int): ApiResult<Boolean>  {
        val result = when (id) {
            0 -> api.setCameraId("front")   // 前置
            1 -> api.setCameraId("rear")                         // 后置
            else -> throw IllegalArgumentException("id未支持 $id")
        }
        return mapStatusToBoolean(result)
    }
    override suspend fun unlockCamera(pwd: String, uuid: String): Boolean  {
        return false
    }
    /**
     * The emergency-record reply is mapped to a Boolean.
     */
    override suspend fun lock(): ApiResult<Boolean> {
        val result = api.emergencyRecord()
        return mapStatusToBoolean(result)
    }

    /**
     * Returns seconds for the current index, for example 120 for index 2 with the default map; an
     * index with no entry gives MAX_LOOP_RECORD_MINUTES, and index 0 gives 0 with code 0.
     */
    override suspend fun getMaxLoopRecordTime(): ApiResult<Int> {
        val time = loopRecordTimeMap[maxLoopRecordTimeIndex]?.wrapIntResult() ?: ApiResult<Int>(0, data = MAX_LOOP_RECORD_MINUTES)
        Log.d("mobile-ffmpeg", "getMaxLoopRecordTime: loopRecordTimeMap=${loopRecordTimeMap.size} maxLoopRecordTimeIndex=$maxLoopRecordTimeIndex  time=${time.dataValue}")
        return time
    }
    /**
     * The wake state is sent over the EDR channel only when that channel has been created.
     */
    override fun onWake(awake : Boolean) {
        listener?.sendEdrSwitch(awake)
    }
    override suspend fun deleteMediaFiles(paths: List<String>): ApiResult<Map<String, Boolean>> {
        if(isFlagK()){
            if(getStateAsync().dataValue >0){
                setModeAsync(CaseMode.CASE_MODE_VIDEO,false)
            }
        }
        // The deletions run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val results = mutableMapOf<String, Boolean>()   // 记录每个文件是否删除成功
            // Only files in the remote list for cachedName are deleted, and requested paths
            // missing from that list get no entry in the results. cachedName is the folder that
            // getMediaFiles listed last.
            api.getMediaList(cachedName, cachedRear, 0, 0).data?.forEach { file ->
                if(paths.contains(file.path)){
                    try {
                        // The camera deletes by file name, so "/SD/Normal/A.MP4" is sent as
                        // "A.MP4".
                        val remoteFileName = file.path.substringAfterLast("/")
                        val videoSuccess = api.delMedia(remoteFileName)
                        if(!videoSuccess){
                            results[remoteFileName] = false
                            // The first failure ends the whole call; files already deleted stay
                            // deleted, and their results are not returned.
                            return@withContext ApiResult<Map<String, Boolean>>(code = -1, message ="remoteFileName 删除失败")
                        }else {
                            results[remoteFileName] = true
                        }
                        // Unless the card state is the EDR-only value, the matching image is
                        // deleted too and recorded under its JPG name.
                        if(getSdCardState() != MS_EDR){

                            val imageSuccess = api.delMedia(remoteFileName, isVideo = false)
                            if(!imageSuccess){
                                results[remoteFileName.replace(MP4_SUFFIXES, JPG_SUFFIXES)] = false
                                return@withContext ApiResult<Map<String, Boolean>>(code = -1, message ="remoteFileName 删图片除失败")
                            }else {
                                results[remoteFileName.replace(MP4_SUFFIXES, JPG_SUFFIXES)] = true
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception during one file ends the whole call with a failure.
                        return@withContext ApiResult<Map<String, Boolean>>(code = -1, message ="删除失败")
                    }
                }
            }
            ApiResult(data = results)
        }
    }
    override suspend fun getMediaFiles(directoryName: String, page: Int): ApiResult<List<Media>> {
        var name = directoryName
        var rear = false
        // A trailing "@" selects the rear lens, so "Normal@" lists "Normal" from the rear camera.
        if (name.endsWith("@")){
            rear = true
            name = name.substring(0, name.length - 1)
        }
        cachedName = name
        cachedRear = rear
        val mode = api.getWorkMode()
        // Each page covers 20 items, so page 2 starts at item 40.
        val start = page * 20
        // The camera is switched to playback first if its work mode is not already PLAYBACK.
        if(mode != "PLAYBACK"){
            api.setPlayback(true)
        }
        return api.getMediaList(name, rear, start)
    }

    /**
     * Both parts of the pair are empty; no request is made.
     */
    override suspend fun getFirmwareVersion(): Pair<String, String> {
        return "" to ""
    }
}
