package app.camera

import app.api.ApiResult
import app.camera.core.BaseCamera
import app.camera.core.ChipType
import app.camera.core.FeatureFlags
import app.dvr.DvrLog
import com.drameria.acase.bean.DeviceInfo
import app.camera.model.FileSummary
import sync.Lock

/**
 * Camera strategy for the MStar protocol at cameraIp. Cached media lists are dropped on every
 * connect and after a successful format.
 */
class MStarCaseStrategy(private val cameraIp: String) : BaseCamera(), CameraEventClient.MessageListener {
    private val api = MStarApi(cameraIp)
    private val lock = Lock()
    private val mediaListCache: MutableMap<MediaListCacheKey, MediaListCacheEntry> = mutableMapOf()
    private var eventClient: CameraEventClient? = null
    override fun getCaseType(): ChipType = ChipType.MStar
    private var useMenuImageResolution = false

    private var initialized = false
    private var initialized2 = false
    private var initialized3 = false

    private var maxLoopRecordTimeIndex = 0

    companion object {
        const val STATUS_TWO = 2
        const val VIDEO_RES_MENU_KEY = "Camera.Menu.VideoRes"
        const val MS_MODE_VIDEO = "ms_mode_video"
        const val IMAGE_RES_MENU_KEY = "Camera.Menu.ImageRes"
        const val CAMERA_FRONT = "front"
    }

    override suspend fun getFileSummary(url: String): ApiResult<FileSummary> {
        TODO("Not yet implemented")
    }

    /**
     * 连接并初始化相机状态
     */
    override suspend fun connectTo(): ApiResult<DeviceInfo> {
        // Clear the cache first so a reconnect never serves lists from the previous session, even
        // when the probe below fails.
        clearMediaListCache()
        // The protocol probe runs only for this exact address. Other addresses skip verification.
        if (cameraIp == "192.168.1.1") {
            val deviceInfo = api.verifyDevice()
            if (!deviceInfo) {
                return ApiResult(
                    -1,
                    errorMsg = "MStar protocol probe failed",
                    data = DeviceInfo()
                )
            }
        }
        initialized3 = true
        setErrorCode(-1)

        FeatureFlags.refresh()
        // initialized2 is consumed once here and reset, so the next connect goes back to
        // getMjpegStatus.
        val connect = if (!initialized2) {
            api.getMjpegStatus().isSuccess
        } else {
            initialized2 = false
            api.getStatusOrDefault().isSuccess
        }
        initialized = true
        val menuResult = getSettingsAsync()
        val menuValues = menuResult.dataValue
        // Playback is turned off when UIMode is missing, or when it is present and lacks "Video"
        // (case-insensitive).
        if (menuValues.containsKey("Camera.Menu.UIMode")) {
            val uiMode = menuValues["Camera.Menu.UIMode"]
            if (uiMode != null && !uiMode.contains("Video", ignoreCase = true)) {
                api.setPlayback(false).isSuccess
            }
        } else {
            api.setPlayback(false).isSuccess
        }
        sessionId = menuValues["Camera.Menu.FWversion"].orEmpty()
        // An empty menu marks the camera stopped and falls back to querying the firmware version
        // on its own.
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
        // For example, "3MIN" gives 3. A missing or non-numeric value gives 0.
        maxLoopRecordTimeIndex =
            clipTimes[clipTimeKey]?.replace("MIN", "")?.toIntOrNull() ?: 0
        inProgress =
            menuValues["Camera.Menu.ResolutionTable"] == "4K30-4K15-1440P30-1296P30-1080P60-1080P30-"
        isX25MStar =
            sessionId.contains("YH323F37H") || sessionId.contains(
                "YH72022053"
            );
        isX25XMStar =
            sessionId.startsWith("YH39AHD30WG")
        DvrLog.logMessage("=====     isX25MStar=$isX25XMStar")
        isX25MStarK = menuValues["Camera.Menu.CustomId"] == "NewAutoDVR"

        val uiModeJson = api.getPreviewInfo()
        val availability = uiModeJson.dataValue["Camera.Preview.RTSP.av"]
        val cameraId = uiModeJson.dataValue["Camera.Preview.Source.1.Camid"]
        val totalCount = uiModeJson.dataValue["Camera.Preview.Source.Totals"]
        DvrLog.logMessage(
            "mstar-camera-capability resultCode=${uiModeJson.resultCodeValue} parserCode=${uiModeJson.dataValue.code} totals=$totalCount cameraId=$cameraId rtspAv=$availability bodyChars=${uiModeJson.bodyStringValue.length}"
        )
        liveStreamId = availability
        cameraName = cameraId.ifEmpty { "front" }
        // An empty total counts as one camera, and a non-numeric total also gives 1.
        cameraNum = totalCount.ifEmpty { "1" }.toIntOrNull() ?: 1
        // With fewer than two cameras the name is forced to "front", whatever Camid reported.
        if (cameraNum < 2) {
            cameraName = "front"
        }
        DvrLog.logMessage(
            "mstar-camera-capability applied cameraNum=$cameraNum cameraId=$cameraName liveStreamId=$liveStreamId"
        )
        val settingList = api.getMenuList()
        applyLoopTimes(settingList)
        val info = DeviceInfo(
            model = sessionId,
            hasSdCard = initialized,
            version = "Mstar,${sessionId}"
        )

        // Only the status call decides resultCode. A failed probe has already returned -1.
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
        // Cancelling is not supported and always reports false.
        return ApiResult(data = false)
    }

    /**
     * 获取SD卡格式化状态
     */
    override suspend fun getSDCardformatState(): ApiResult<Boolean> {
        val format = api.getFormatState()
        return wrapBooleanResult(format.dataValue)
    }
}
