/*
 * Holds a camera's shared state and the default behaviour that concrete camera classes override. A
 * shutter outcome goes from setShutterResult through actionForMode into a ShutterResult.
 * onShutterResult wraps it in a ResultEvent, and notifyCaseEvent passes it to every registered
 * CaseEventListener; battery, speed and resource updates use the same notify path. sendHeartEvent
 * assigns caseMode, and updateCaseMode and applyMode both go through it. The open suspend methods
 * return fixed fallbacks (false, -1, empty JSON or lists) until overridden, and several interface
 * methods forward to them.
 */
package app.camera.core

import android.content.Context
import app.api.ApiResult
import app.api.ProgressListener
import app.camera.model.ModeCallback
import app.camera.model.SpaceInfo
import app.camera.model.DeviceStatus
import app.preference.Preference
import app.shutter.CaseEventListener
import app.shutter.ShutterEvent
import app.shutter.ShutterResult
import com.drameria.acase.bean.DeviceInfo
import com.drameria.acase.bean.Media
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

abstract class BaseCamera : CameraCore {

    companion object {
        const val STATE_IDLE = 0
        const val STATE_WORKING = 1
        const val STATE_BUSY = 2
        const val STATE_DONE = 3
    }

    var inProgress = false
    var recording = false
    var paused = false
    var flashOn = false
    var focusLocked = false
    var shutterReady = false
    var hdrEnabled = false
    var audioMuted = false
    var lensSwitching = false
    @get:JvmName("stoppedValue")
    var stopped = false
    var connected = false
    /**
     * The getter would clash with isConnected() below, and the setter would be setConnected, the
     * same JVM name as the setter of connected. Both accessors read and write connected, so the
     * two properties always hold one value.
     */
    @get:JvmName("isConnectedValue")
    @set:JvmName("setIsConnected")
    var isConnected: Boolean
        get() = connected
        set(value) { connected = value }
    var deviceInfo: DeviceInfo? = null
    var storagePath = ""
    /**
     * The generated getter would clash with getSessionId() below, so it takes another JVM name.
     * zoomLevel, sdCardState, fileName, caseMode, chipType and defaultString do the same for their
     * matching get functions.
     */
    @get:JvmName("sessionIdValue")
    var sessionId = ""
    var cameraName = ""
    @get:JvmName("zoomLevelValue")
    var zoomLevel = 1
    @get:JvmName("sdCardStateValue")
    var sdCardState = ""
    /**
     * The setter is renamed here instead, because setErrorCode(Int) is declared below.
     */
    @set:JvmName("errorCodeValue")
    var errorCode = -1
    var frameRate = 1
    @get:JvmName("fileNameValue")
    var fileName = ""
    /**
     * The mode the camera reports or confirmed (sendHeartEvent, or a strategy's mode switch).
     */
    @get:JvmName("caseModeValue")
    var caseMode = CaseMode.CASE_MODE_NONE

    /**
     * Each mode maps to its own callback map keyed by Int. putModeCallbacks replaces a mode's
     * whole map rather than merging into it.
     */
    private val modeCallbacks = HashMap<CaseMode, HashMap<Int, ModeCallback>>()

    /**
     * Copy-on-write lets a listener add or remove observers while notifyCaseEvent is iterating.
     * The loop then sees the snapshot taken when it started and cannot throw
     * ConcurrentModificationException.
     */
    private val observers = CopyOnWriteArrayList<CaseEventListener>()

    // Resolves the mode whose option name equals this value's string form.
    fun Any.findModeByName(): CaseMode = modeOptions().find {
        // The receiver is matched through toString(), so any value can be looked up. If no option
        // matches, or modeOptions() is empty, the result is CASE_MODE_NONE.
        it.name == toString()
    }?.mode ?: CaseMode.CASE_MODE_NONE

    /**
     * A mode with no option gives an empty string.
     */
    fun CaseMode.findModeName() = modeOptions().find { it.mode == this }?.name ?: ""

    init {
        // Runs once for every instance, before the initializers of any subclass.
        FeatureFlags.initialize()
    }

    // The call forms that callers use for the state above.
    fun isConnected(): Boolean = connected
    fun isStopped(): Boolean = stopped
    fun getSessionId(): String = sessionId
    fun getZoomLevel(): Int = zoomLevel
    fun getSdCardState(): String = sdCardState
    fun setErrorCode(code: Int) { errorCode = code }
    fun getFileName(): String = fileName
    fun getCaseMode(): CaseMode = caseMode
    @get:JvmName("chipTypeValue")
    val chipType: ChipType get() = type
    fun getChipType(): ChipType = type
    @get:JvmName("defaultStringValue")
    val defaultString: String get() = getDefaultString()

    /** Model flags a strategy sets from the camera's answers while it connects. */
    var isX25MStar = false
    var isX25XMStar = false
    var isX25MStarK = false
    /**
     * This is open, so a subclass override also changes what flagK returns.
     */
    open fun isFlagK(): Boolean = isX25MStarK
    @get:JvmName("flagKValue")
    val flagK: Boolean get() = isFlagK()
    open fun isFlagQ(): Boolean = false
    open fun isFlagN(): Boolean = false

    /** Protocol name, open state and whether the camera reported its model, as a strategy sets them. */
    var mode: Any = ""
    var openState = 0
    var isCreate = false

    val currentMode: CaseMode get() = caseMode

    /**
     * sendHeartEvent notifies no observers; it only assigns caseMode.
     */
    fun updateCaseMode(mode: CaseMode) = sendHeartEvent(mode)

    /** A mode change the camera confirmed (or force): it becomes the current mode. */
    fun applyMode(mode: CaseMode, success: Boolean, force: Boolean) {
        // With success=false and force=true the mode is still applied. When both are false,
        // caseMode stays as it was.
        if (success || force) sendHeartEvent(mode)
    }

    fun updateBatteryLevel(level: Int) = notifyCaseEvent(ShutterEvent.LevelEvent(level))

    /** Lens shown (0 front, 1 rear, ...) and its name as the camera gives it. */
    var lensMode = 0
    val lensId: String get() = cameraName

    /**
     * The map itself is stored, not a copy, so later edits to it show up in getModeCallbacks.
     */
    fun putModeCallbacks(mode: CaseMode, list: HashMap<Int, ModeCallback>) = list.let {
        modeCallbacks[mode] = it
    }

    /**
     * Calls are serialized, so the listener calls for two events never interleave. Listeners run
     * on the caller's thread, and a slow listener holds up other notifiers. An exception from one
     * listener stops delivery to the rest and reaches the caller.
     */
    @Synchronized
    fun notifyCaseEvent(caseEvent: ShutterEvent) {
        observers.forEach {
            it.onCaseEventChange(caseEvent)
        }
    }

    /**
     * Only observers are dropped; mode callbacks and all state fields keep their values. Events
     * sent afterwards reach no one until observers are added again.
     */
    override fun release() {
        observers.clear()
    }

    fun addObserver(observer: CaseEventListener) {
        // Registering the same listener twice is ignored, so it receives each event once.
        observers.addIfAbsent(observer)
    }


    fun removeObserver(observer: CaseEventListener) {
        observers.remove(observer)
    }

    fun sendResourceEvent(res: String, total: Int) {
        notifyCaseEvent(ShutterEvent.ModeValueEvent(res, total))
    }

    fun sendHeartEvent(mode: CaseMode) {
        caseMode = mode
    }

    /**
     * errorCode defaults to -1 and delay to 0. The println writes to standard output on every
     * call.
     */
    open fun setShutterResult(
        mode: CaseMode, work: Boolean, success: Boolean, errorCode: Int = -1,
        delay: Int = 0
    ) {
        println("setShutterResult processEvent:mode=$mode , work=$work")
        // For example, VIDEO with work=true gives ActionVideoStart, and the result carries
        // success, mode and errorCode. delay is set through apply after the object is built.
        onShutterResult(ShutterResult(actionForMode(mode, work), success, mode, errorCode).apply {
            this.delay = delay
        })
    }

    /**
     * Among photo modes, only PHOTO_AUTO looks at work: false gives ActionAutoCaptureStop. The
     * four video modes map work to start or stop. Any other mode, such as CASE_MODE_NONE, falls to
     * ActionVideoStop.
     */
    private fun actionForMode(
        mode: CaseMode, work: Boolean
    ): ShutterAction = when (mode) {

        CaseMode.CASE_MODE_PHOTO -> ShutterAction.ActionOneShot

        CaseMode.CASE_MODE_PHOTO_BLURT -> ShutterAction.ActionOneShot

        CaseMode.CASE_MODE_PHOTO_TIMER -> ShutterAction.ActionOneShotTimer

        CaseMode.CASE_MODE_PHOTO_AUTO -> if (work)
            ShutterAction.ActionAutoCaptureStart else ShutterAction.ActionAutoCaptureStop

        CaseMode.CASE_MODE_VIDEO -> if (work)
            ShutterAction.ActionVideoStart else ShutterAction.ActionVideoStop

        CaseMode.CASE_MODE_VIDEO_LOOP -> if (work)
            ShutterAction.ActionVideoStart else ShutterAction.ActionVideoStop

        CaseMode.CASE_MODE_VIDEO_TIMELAPSE -> if (work)
            ShutterAction.ActionVideoStart else ShutterAction.ActionVideoStop

        CaseMode.CASE_MODE_VIDEO_SLOW -> if (work)
            ShutterAction.ActionVideoStart else ShutterAction.ActionVideoStop

        else -> ShutterAction.ActionVideoStop
    }

    /**
     * PHOTO_AUTO counts as a photo mode here, even though actionForMode gives it start and stop
     * actions.
     */
    fun isPhotoMode(mode: CaseMode): Boolean = when (mode) {
        CaseMode.CASE_MODE_PHOTO, CaseMode.CASE_MODE_PHOTO_TIMER,
        CaseMode.CASE_MODE_PHOTO_BLURT, CaseMode.CASE_MODE_PHOTO_AUTO -> true

        else -> false
    }

    /**
     * These lifecycle hooks do nothing unless a subclass overrides them.
     */
    open fun onResume() {

    }

    open fun onPause() {

    }

    open fun onShutterResult(result: ShutterResult) {
        notifyCaseEvent(ShutterEvent.ResultEvent(result))
    }

    /**
     * A mode with no stored map gets a new empty map that is not stored, so anything put into it
     * is lost.
     */
    fun getModeCallbacks(mode: CaseMode): HashMap<Int, ModeCallback> {
        return modeCallbacks[mode] ?: HashMap<Int, ModeCallback>()
    }

    /**
     * The rate is sent as its decimal string, for example 30 becomes "30".
     */
    fun sendSpeedEvent(rate: Int) {
        notifyCaseEvent(ShutterEvent.SpeedEvent(rate.toString()))
    }

    open fun onWake(awake: Boolean) {

    }

    open fun onSleep(sleep: Boolean) {

    }

    open fun getDefaultMode(): Int {
        return 0
    }

    open fun getDefaultString(): String = ""

    open fun isDefaultFalse(): Boolean = false

    /**
     * The default reports failure as false with an empty message.
     */
    open suspend fun uploadFileAsync(file: File, listener: ProgressListener): Pair<Boolean, String> =
        false to ""

    open suspend fun uploadFilesAsync(file: List<Pair<File, String>>, listener: ProgressListener) {}

    /**
     * Firmware upload delegates to uploadFileAsync, so overriding that method changes this path
     * too; uploadFwFile does the same with uploadFilesAsync.
     */
    override suspend fun uploadFirmware(file: File, listener: ProgressListener): Pair<Boolean, String> =
        uploadFileAsync(file, listener)

    override suspend fun uploadFwFile(file: List<Pair<File, String>>, listener: ProgressListener) =
        uploadFilesAsync(file, listener)

    /**
     * Space comes from getCaptureSettingsAsync, which gives an empty SpaceInfo unless overridden.
     */
    override suspend fun getSdCardSpace(): ApiResult<SpaceInfo> = getCaptureSettingsAsync()

    /**
     * Each default below answers without contacting a camera: false, -1, zero, empty or NONE
     * values.
     */
    open suspend fun startAsync(): ApiResult<Boolean> = ApiResult(data = false)

    open suspend fun stopAsync(): ApiResult<Boolean> = ApiResult(data = false)

    open suspend fun isRecordingAsync(): ApiResult<Boolean> = ApiResult(data = false)

    open suspend fun startRecordingAsync() {}

    open suspend fun stopRecordingAsync() {}

    open suspend fun getDeviceInfoAsync(): ApiResult<JSONObject> = ApiResult(data = JSONObject())

    open suspend fun getStatusAsync(): ApiResult<JSONObject> = ApiResult(data = JSONObject())

    open suspend fun getBatteryAsync(): ApiResult<Int> = ApiResult(data = -1)

    open suspend fun getTemperatureAsync(): ApiResult<Int> = ApiResult(data = -1)

    open suspend fun getVersionAsync(): String = ""

    open suspend fun getZoomAsync(): ApiResult<Int> = ApiResult(data = -1)

    open suspend fun getInfoAsync(): ApiResult<JSONObject> = ApiResult(data = JSONObject())

    /**
     * Unlike its neighbours, this default reports success.
     */
    open suspend fun resetAsync(): ApiResult<Boolean> = ApiResult(0, data = true)

    open suspend fun isOnlineAsync(): ApiResult<Boolean> = ApiResult(data = false)

    open suspend fun getIntAsync(): ApiResult<Int> = ApiResult(data = -1)

    open suspend fun getStateAsync(): ApiResult<Int> = ApiResult(data = -1)

    override suspend fun setModeAsync(mode: CaseMode, work: Boolean): ApiResult<Boolean> = ApiResult(data = false)

    open suspend fun getModeAsync(): ApiResult<CaseMode> = ApiResult(data = CaseMode.CASE_MODE_NONE)

    open suspend fun changePasswordAsync(
        oldName: String, name: String, oldPassword: String, password: String
    ): ApiResult<Boolean> = ApiResult(data = false)

    open suspend fun sendHeart(uuid: String = ""): ApiResult<Boolean> = ApiResult(data = false)

    open suspend fun isSupportedAsync(): ApiResult<Boolean> = ApiResult(data = false)

    open suspend fun getLevelAsync(): ApiResult<Int> = ApiResult(data = 0)

    open suspend fun runCommandAsync(cmd: String): ApiResult<List<String>> = ApiResult(data = emptyList())

    open suspend fun isReadyAsync(): ApiResult<Boolean> = ApiResult(data = false)

    open suspend fun isReadyAsync2(): ApiResult<Boolean> = ApiResult(data = false)

    open suspend fun getSettingsAsync(): ApiResult<Map<String, String>> = ApiResult(data = HashMap())

    /**
     * Both media queries forward to getMediaByLensType and getMediaListByType, passing their
     * arguments unchanged.
     */
    open suspend fun getFilesByTypeAsync(lensType: Int): ApiResult<List<Media>> = getMediaByLensType(lensType)

    open suspend fun getMediaListAsync(type: Int, cameraId: String, page: Int): ApiResult<List<Media>> = getMediaListByType(type, cameraId, page)

    open suspend fun isEnabledAsync(): ApiResult<Boolean> = lock()

    open suspend fun getDeviceStatusAsync(): ApiResult<DeviceStatus> = ApiResult(data = DeviceStatus(""))

    open suspend fun getCountAsync(cmd: String): ApiResult<Int> = ApiResult(data = -1)

    open suspend fun isLockedAsync(): ApiResult<Boolean> = ApiResult(data = false)

    open suspend fun getCaptureSettingsAsync(): ApiResult<SpaceInfo> = ApiResult(data = SpaceInfo())

    open suspend fun getValueAsync(cmd: String): ApiResult<String> = ApiResult(data = "")

    open suspend fun getFileInfoAsync(md5: String, type: Int): ApiResult<JSONObject> = ApiResult(data = JSONObject())

    open fun getStatusResponse(): ApiResult<Int> = ApiResult(data = 2)

    open suspend fun setPowerAsync(on: Boolean): ApiResult<Boolean> = ApiResult(data = false)

    open suspend fun clearAsync() {}

    /**
     * By default no preferences are built; context and currentMap are ignored.
     */
    open suspend fun getFileListAsync(mode: Int, context: Context, currentMap: HashMap<String, String>): ApiResult<List<Preference>> = ApiResult(data = emptyList())

    open suspend fun isBusyAsync(): ApiResult<Boolean> = ApiResult(data = false)
}
