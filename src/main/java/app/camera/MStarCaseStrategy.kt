package app.camera

import app.api.ApiResult
import app.api.UploadProgressListener
import app.camera.core.BaseCamera
import app.camera.core.CaseMode
import app.camera.model.PreferenceEntry
import app.dvr.DvrLog
import com.drameria.acase.bean.Media
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File

// This file shows part of the class MStarCaseStrategy, the camera strategy that holds the
// camera state and handles the media list, settings, and recording calls.
// Used here, declared in other parts:
//   class MediaListCacheKey
//   class MediaListCacheEntry
//   class MediaListLoadResult, with fun toApiResult(): ApiResult<List<Media>>
//   suspend fun clearMediaListCache()
//   fun deliverMediaList(type: Int, cameraId: String, page: Int, result: MediaListLoadResult)
//   suspend fun requestMediaListByType(type: Int, cameraId: String, page: Int): MediaListLoadResult
//   fun ApiResult<MsProtocol.CgiResult>.mapStatusToBoolean(): ApiResult<Boolean>
//   fun Boolean.wrapBooleanResult(): ApiResult<Boolean>
class MStarCaseStrategy(private val ip: String) : BaseCamera(),
    CameraEventClient.MessageListener {

    private val api = MsProtocol(ip)

    private var cameraEventClient: CameraEventClient? = null

    private var cachedName: String = ""

    // 存储相机状态
    private var cameraState: MsProtocol.CgiResult = MsProtocol.CgiResult()

    /**
     * Guards mediaListCache and the request and delivery steps in getMediaListByType.
     */
    private val mediaListCacheMutex = Mutex()

    /**
     * cache of media list
     * */
    private val mediaListCache: MutableMap<MediaListCacheKey, MediaListCacheEntry> = LinkedHashMap()


    companion object {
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
        const val PLAYBACK_MODE = "PLAYBACK"
        const val STATUS_NONE = 0
        const val STATUS_ONE = 1
        const val STATUS_TWO = 2
        const val MODE_ONE = 1
        const val CAMERA_PORT_COUNT = 2
        const val DELAY_MS = 1000
        const val MAX_LOOP_RECORD_MINUTES = 60
        const val DEFAULT_CHANNEL = 1

        const val MAX_RETRIES = 10
    }

    init {
        // Error code 2 when connected at the AP address, 1 for any other address.
        setErrorCode(if (ip == AP_IP) 2 else 1)
    }

    // 循环录像档位 -> 时长
    private val loopRecordTimeMap = HashMap<Int, Int>().apply {
        // Index to duration, for example index 2 gives 120.
        put(0, 0)
        put(1, 60)
        put(2, 120)
        put(3, 180)
    }

    var initialized = true

    var initialized2 = true
    var initialized3 = true

    var maxLoopRecordTimeIndex = 0

    var listening = true

    var recording = false


    /**
     * Reads the local flag only; the device is not queried.
     */
    override fun getRecording(): ApiResult<Boolean> = ApiResult(0, data = recording)


    override suspend fun getFileList(): ApiResult<List<PreferenceEntry>> {
        TODO("Not yet implemented")
    }

    override suspend fun getSettingsByMode(mode: CaseMode): ApiResult<Map<String, String>> {
        TODO("Not yet implemented")
    }

    override suspend fun getMenuValues(): ApiResult<Map<String, String>> {
        // Always returns code 0 around whatever the menu query gave back.
        val result = api.getMenuValues()
        return ApiResult(0, data = result)
    }

    override suspend fun getMediaListByType(type: Int, cameraId: String, page: Int): ApiResult<List<Media>> =
        mediaListCacheMutex.withLock {
            val result = requestMediaListByType(type, cameraId, page)
            deliverMediaList(type, cameraId, page, result)
            result.toApiResult()
        }


    override suspend fun uploadFwFile(
        file: List<Pair<File, String>>,
        listener: UploadProgressListener
    ) {
        // Files go one at a time, each awaited, with a 2 s pause after every file, the last
        // included; a failed result is only logged and does not stop the loop.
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
        // getValue throws if the record key is missing; only the exact value "RecordingLock"
        // counts as locked.
        val b = result.data.getValue(MJPEG_RECORD_KEY) == "RecordingLock"
        return b.wrapBooleanResult()
    }

    override suspend fun record(mode: CaseMode, work: Boolean): ApiResult<Boolean> {
        val r1 = api.startRecord()

        // Waits 300 ms before notifying listeners unless isFlagK() is true; listeners are notified
        // whether or not the start succeeded.
        if (!isFlagK()) {
            delay(300)
        }
        notifyRecordChange(mode, work, r1.isSuccess, -1)
        val result = r1.mapStatusToBoolean()
        // A successful start adds new files on the card, so cached media pages are dropped only
        // when the mapped status is true.
        if (result.data) {
            clearMediaListCache()
        }
        return result
    }

}
