/*
 * Drives a HiSi camera by sending every command through common and turning the replies into the
 * ApiResult shapes BaseCamera expects. Most results carry data true only when the request went
 * through and the camera's own status was non-negative. connectTo must run first: it stores the
 * firmware version as sessionId, sets FeatureFlags and starts the CameraEventMessage connection.
 * That connection's pushed XML arrives in onMessage and goes out as ShutterEvent.DataEvent.
 * onWifiDisconnected and release close the connection, so the next connectTo opens a fresh one.
 */
package app.parser

import android.content.Context
import app.api.ApiResult
import app.camera.core.BaseCamera
import app.camera.core.CaseMode
import app.camera.core.ChipType
import app.camera.core.FeatureFlags
import app.camera.model.RecordingStatus
import app.camera.model.SpaceInfo
import app.preference.Preference
import app.shutter.ShutterEvent
import com.drameria.acase.bean.DeviceInfo
import com.drameria.acase.bean.Media
import com.renvofen.shhcdvcam.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.parser.deleteMediaFiles as deleteHiSiMediaFiles
import app.parser.uploadFile as uploadFirmwareFile
import app.api.ProgressListener
import kotlinx.coroutines.CompletableDeferred
import java.io.File

/**
 * Camera strategy for HiSi cameras at 192.168.1.254: the `?custom=1&cmd=` XML commands through
 * [common] (the HC dialect, or the Ly dialect when mode is 2), and the camera's pushed events on
 * TCP 3333.
 */
class HaiSiCase(private val ip: String = DEFAULT_IP) : BaseCamera(), CameraEventMessage.MessageListener {

    /** The command dialect: 1 for HCProtocol, 2 for LyProtocol. */
    init {
        mode = 1
    }

    /**
     * Starts as the HC dialect on this instance's ip, and the private setter keeps any switch
     * inside this class.
     */
    var common: CommonProtocol = HCProtocol(ip)
        private set

    /**
     * Null until the first successful connectTo and again after onWifiDisconnected; the null check
     * in connectTo keeps one event connection at a time.
     */
    private var events: CameraEventMessage? = null
    /**
     * SupervisorJob keeps a failed child from cancelling the scope, so later connectTo calls can
     * still launch on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Result of asking the camera at 192.168.1.254 for a 4G modem's IMEI. */
    data class FourGIdentityResult(val imei: String?, val confirmedOrdinary: Boolean)

    companion object {
        const val DEFAULT_IP = "192.168.1.254"

        /**
         * Asks the HiSi camera for its device information; a 4G camera reports an IMEI. A camera
         * that answers without one is confirmed as an ordinary (Wi-Fi only) camera.
         */
        suspend fun probeFourGIdentity(): FourGIdentityResult {
            // Uses a fresh HCProtocol on the default address rather than any instance's common, so
            // the probe always speaks the HC dialect.
            val resp = HCProtocol(DEFAULT_IP).getInfo()
            // A failed request or a negative status gives (null, false), meaning the camera is
            // neither a known 4G camera nor confirmed ordinary.
            if (!resp.isSuccess || !resp.data.isOk) return FourGIdentityResult(null, false)
            // Blank or missing IMEI text becomes null. Example: `<IMEI></IMEI>` gives (null,
            // true), while a non-blank value v gives (v, false).
            val imei = resp.data.getTagValue("IMEI").ifBlank { null }
            return FourGIdentityResult(imei, imei == null)
        }
    }

    override fun getCaseType(): ChipType = ChipType.HiSi

    override fun getRtspUrl(cameraId: String): ApiResult<String> = ApiResult(0, dataValue = common.getRtspUrl(cameraId))

    /** Firmware that locks the current clip by itself (the screen then only reports it); none is known besides YHS924. */
    fun needsWorkaround(): Boolean = false

    fun onWifiDisconnected() {
        events?.onRelease()
        events = null
    }

    /** The camera pushes `<Cmd>N</Cmd><Status>V</Status>` pairs: each becomes the event N with the data V. */
    override fun onMessage(what: Int, message: String?) {
        // cmd holds the latest Cmd seen, so each Status pairs with the Cmd before it. A Status
        // that comes before any Cmd, or after a non-numeric one, is dropped. Example:
        // `<Cmd>7</Cmd><Status>1</Status><Status>2</Status>` fires DataEvent(7, "1") and then
        // DataEvent(7, "2").
        var cmd = -1
        CommonProtocol.AttributeList(message ?: return).attrs.forEach {
            when (it.name) {
                "Cmd" -> cmd = it.value.toIntOrNull() ?: -1
                "Status" -> if (cmd >= 0) notifyCaseEvent(ShutterEvent.DataEvent(cmd, it.value))
            }
        }
    }

    override suspend fun connectTo(): ApiResult<DeviceInfo> {
        FeatureFlags.refresh()
        val (resp, version) = common.getVersionSync()
        // A failed version request returns here, before sessionId, modes, available or the event
        // connection are touched.
        if (!resp.isOk) return ApiResult(-1, dataValue = DeviceInfo())
        sessionId = version
        FeatureFlags.modes.add(common.getRtspUrl("0"))
        FeatureFlags.available = true
        if (events == null) {
            // The connection is launched on scope and not awaited, so connectTo returns before it
            // is up.
            events = CameraEventMessage(ip, this).also { client -> scope.launch { client.connectTo() } }
        }
        return ApiResult(0, dataValue = DeviceInfo(version = version, mode = "HiSi", hasSdCard = common.getCardState() == 1, chip = ChipType.HiSi))
    }

    override suspend fun getDeviceWorkState(): ApiResult<RecordingStatus> {
        val values = common.getParameterValues()
        if (!values.isSuccess) return ApiResult(-1, dataValue = RecordingStatus())
        // Any value other than "1", or a missing entry, counts as idle, and then the record time
        // is not requested.
        val recording = values.data["2103"] == "1"
        this.recording = recording
        val time = if (recording) common.getRecordTime().data else 0
        return ApiResult(0, dataValue = RecordingStatus(CaseMode.CASE_MODE_VIDEO, recording, time, common.getCardState() == 1, "", 0, sessionId))
    }

    override suspend fun getStateAsync(): ApiResult<Int> = common.getRecordTime()

    override suspend fun setModeAsync(mode: CaseMode, work: Boolean): ApiResult<Boolean> {
        // Sends par 1 when work is true and 0 otherwise. recording changes only on success, while
        // setShutterResult is told every outcome.
        val resp = common.sendCommand(1001, if (work) 1 else 0)
        val ok = resp.isSuccess && resp.data.isOk
        if (ok) recording = work
        setShutterResult(mode, work, ok)
        return ApiResult(if (ok) 0 else -1, dataValue = ok)
    }

    override suspend fun capture(caseWorkMode: CaseMode, work: Boolean): ApiResult<Boolean> {
        val resp = common.sendCommand(1001, 2)
        val ok = resp.isSuccess && resp.data.isOk
        setShutterResult(caseWorkMode, work, ok)
        return ApiResult(if (ok) 0 else -1, dataValue = ok)
    }

    /** Locks the clip being recorded (cmd 3049). */
    override suspend fun lockRecording(): ApiResult<Boolean> {
        val resp = common.sendCommand(3049)
        val ok = resp.isSuccess && resp.data.isOk
        return ApiResult(if (ok) 0 else -1, dataValue = ok)
    }

    override suspend fun setWorkMode(mode: CaseMode): ApiResult<Boolean> {
        // Only these four modes send 3001. Any other mode skips the camera, still sends the heart
        // event and reports success.
        val resp = when (mode) {
            CaseMode.CASE_MODE_ALBUM_IN, CaseMode.CASE_MODE_PLAYBACK_PLAYING -> common.setMode(2)
            CaseMode.CASE_MODE_ALBUM_OUT, CaseMode.CASE_MODE_CONTROL_IN -> common.setMode(1)
            else -> {
                sendHeartEvent(mode)
                return ApiResult(0, dataValue = true)
            }
        }
        sendHeartEvent(mode)
        // Status follows the transfer only, while data also needs the camera's status, so a reply
        // with a negative status gives status 0 and false.
        return ApiResult(if (resp.isSuccess) 0 else -1, dataValue = resp.isSuccess && resp.data.isOk)
    }

    override suspend fun getPreferences(mode: CaseMode, context: Context): ApiResult<List<Preference>> {
        val values = common.getParameterValues()
        if (!values.isSuccess) return ApiResult(-1, dataValue = emptyList())
        // Copied into a HashMap so the Wi-Fi name and password can be added under 3003 and 3004
        // without changing the returned map.
        val map = HashMap(values.data)
        val wifi = common.getWifiInfo()
        map["3003"] = wifi.first
        map["3004"] = wifi.second
        val menus = common.getSettingMenu(true)
        val items = SettingsMenuBuilder(sessionId, context, map, menus).loadMenuItems(menus, R.raw.hisi_preferences)
        return ApiResult(0, dataValue = items)
    }

    override suspend fun getMenuValues(): ApiResult<Map<String, String>> = common.getParameterValues()

    override suspend fun setParameterValue(name: String, value: String): ApiResult<Boolean> {
        // The Wi-Fi name and password rows send their text as the command's str, as setWifiSSID does.
        val resp = if (name == "3003" || name == "3004") common.sendCommand(name, file = value) else common.setParameter(name, value)
        return ApiResult(if (resp.isSuccess) 0 else -1, dataValue = resp.isSuccess && resp.data.isOk)
    }

    override suspend fun syncTime(): ApiResult<Boolean> {
        val resp = common.setDate(System.currentTimeMillis())
        return ApiResult(if (resp.isSuccess) 0 else -1, dataValue = resp.isSuccess && resp.data.isOk)
    }

    override suspend fun setWifiInfo(name: String, password: String): ApiResult<Boolean> {
        val resp = common.setWifi(name, password)
        // setWifi returns a bare Response, so its status alone decides both fields.
        return ApiResult(if (resp.isOk) 0 else -1, dataValue = resp.isOk)
    }

    override suspend fun getWifiAccountAsync(): Pair<String, String> = common.getWifiInfo()

    override suspend fun getCaptureSettingsAsync(): ApiResult<SpaceInfo> = ApiResult(0, dataValue = common.getSdcardSpace())

    /** The format command (3010) is the one the dialects send as getFileInfo. */
    override suspend fun formatSDCard(uuid: String): ApiResult<Boolean> {
        val resp = common.getFileInfo(uuid)
        val ok = resp.isSuccess && resp.data.isOk
        return ApiResult(if (ok) 0 else -1, dataValue = ok)
    }

    override suspend fun getSdFormatStateAsync(): ApiResult<Boolean> = ApiResult(0, dataValue = common.getFormatState())

    /**
     * The start index is 1-based: page 0 asks from 1 and page 1 from 21, each for PAGE_SIZE files.
     * Type 2 maps to "0", 3 to "1", 1 to "2" and any other type to "3", and cameraId "1" selects
     * the rear camera.
     */
    override suspend fun getMediaListAsync(type: Int, cameraId: String, page: Int): ApiResult<List<Media>> =
        // The listing's file type: "0" videos, "1" event videos, "2" photos, "3" parking.
        common.getMediaFiles(when (type) { 2 -> "0"; 3 -> "1"; 1 -> "2"; else -> "3" }, type, cameraId == "1", page * PAGE_SIZE + 1, PAGE_SIZE)

    override suspend fun deleteMediaFile(path: String, uuid: String): ApiResult<Boolean> {
        val result = deleteHiSiMediaFiles(listOf(path))
        // A path missing from the returned map counts as a failure, the same as false; uuid is not
        // used.
        val ok = result.data[path] == true
        return ApiResult(if (ok) 0 else -1, dataValue = ok)
    }

    override suspend fun deleteMediaFiles(paths: List<String>): ApiResult<Map<String, Boolean>> = deleteHiSiMediaFiles(paths)

    /** Nothing is cached here: HCProtocol restarts its page cursors whenever page 1 is asked for. */
    fun flushDeleteResults() {}

    override suspend fun checkPassword(password: String, uuid: String): Boolean = common.checkFilePwd(password, uuid)

    override suspend fun changePassword(oldPassword: String, newPassword: String): Boolean =
        common.changeFilePwd(oldPassword, newPassword)

    /** The firmware goes up with command 5001 (FwFileUploader). */
    override suspend fun uploadFileAsync(file: File, listener: ProgressListener): Pair<Boolean, String> {
        // uploadFirmwareFile is handed this deferred and completes it, and await suspends until
        // then.
        val result = CompletableDeferred<Pair<Boolean, String>>()
        uploadFirmwareFile(file, listener, result)
        return result.await()
    }

    override suspend fun getVersionAsync(): String = common.getVersionSync().second

    override fun release() {
        // BaseCamera's release runs first, and then the event connection is closed.
        super.release()
        onWifiDisconnected()
    }
}

/**
 * Files per page; this also scales the start index in getMediaListAsync.
 */
private const val PAGE_SIZE = 20
