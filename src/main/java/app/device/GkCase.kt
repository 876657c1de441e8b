package app.device

import android.content.Context
import app.api.ApiResult
import app.api.ProgressListener
import app.camera.CameraHost
import app.camera.core.BaseCamera
import app.camera.core.CaseMode
import app.camera.core.ChipType
import app.camera.core.FeatureFlags
import app.camera.model.RecordingStatus
import app.camera.model.SpaceInfo
import app.core.AppSettings
import app.preference.Entry
import app.preference.ListPreference
import app.preference.Preference
import app.preference.ResetPreference
import app.preference.SdFormatPreference
import app.preference.WifiPasswordPreference
import app.shutter.ShutterEvent
import com.renvofen.shhcdvcam.R
import com.drameria.acase.bean.DeviceInfo
import com.drameria.acase.bean.Media
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.RandomAccessFile
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Camera strategy for GK cameras at 192.168.0.1: the hisnet CGI requests of [CameraProtocol], and
 * the camera's messages, which it sends to the phone's [ConnectionServer] (port 9002) once the
 * phone has registered.
 */
class GkCase(private val ip: String = CameraProtocol.defaultHost) : BaseCamera() {

    val device = CameraProtocol(CameraHost.of(ip))

    /** Listed files per card folder (norm, emr, back_norm, back_emr); dropped when files change. */
    val mediaByDirectory: MutableMap<String, List<Media>> = ConcurrentHashMap()

    /** Number of lenses the camera reports. */
    var pageCount = 1

    /** Length of one recorded clip, from the camera's Rec_Split_Time (minutes). */
    val splitTimeSeconds: Int
        get() = (device.getCamParam("NORM_REC", "Rec_Split_Time")?.filter { it.isDigit() }?.toIntOrNull() ?: 1) * 60

    var pausedBeforeSettings = false
    var savedRecordingState = false

    private val server = ConnectionServer(DeviceMessageReference(this))

    override fun getCaseType(): ChipType = ChipType.GK

    fun <T> wrapResultStatic(data: T): ApiResult<T> = ApiResult(0, dataValue = data)

    fun setPausedRecording(paused: Boolean) {
        this.paused = paused
    }

    /** A recording state the camera confirmed and the observers are still to be told. */
    private var untoldRecording: Boolean? = null

    /** Records the recording state the camera confirmed; [tellRecordingState] tells the observers. */
    fun applyRecordingState(recording: Boolean, saved: Boolean) {
        this.recording = recording
        savedRecordingState = saved
        untoldRecording = recording
    }

    /** Tells the observers a confirmed recording state, where the caller runs (the camera's calls run on IO). */
    private fun tellRecordingState() {
        untoldRecording?.let { setShutterResult(CaseMode.CASE_MODE_VIDEO, it, true) }
        untoldRecording = null
    }

    fun pollDeviceStatic(id: Int): Boolean = device.switchCamera(id)

    @JvmName("setCameraNameFromLens")
    fun setCameraName(name: String) {
        cameraName = name
    }

    fun setBootStatus(lens: Int) {
        lensMode = lens
    }

    /** The card path the camera knows a listed file by: its URL less the camera's address. */
    fun hostKeyOf(path: String): String = path.substringAfter("://").substringAfter('/')

    fun removeFromCache(path: String) {
        mediaByDirectory.entries.forEach { entry -> entry.setValue(entry.value.filter { it.getMediaItemUrl() != path }) }
    }

    fun clearMediaCache() = mediaByDirectory.clear()

    /**
     * A message the camera sent to the phone, in its `var key="value";` form: files changed, and
     * with `running` the recording state, passed on as event 2001 ("1" recording).
     */
    fun onDeviceMessage(message: String) {
        clearMediaCache()
        val running = device.parseKeyValues(message)["running"]
        if (running != null) {
            recording = running == "true"
            notifyCaseEvent(ShutterEvent.DataEvent(2001, if (recording) "1" else "0"))
        } else {
            notifyCaseEvent(ShutterEvent.DataEvent(1, message))
        }
    }

    fun onConnectStatusChanged(connected: Boolean, messageRes: Int) {
        this.connected = connected
        if (!connected) server.stop()
    }

    /** The files of one card folder; file names carry their start time (yyyyMMddHHmmss), the camera tells each file's size. */
    fun listMedia(directory: String, type: Int, splitSeconds: Int): List<Media> {
        val count = device.getDirFileCount(directory)
        if (count <= 0) return emptyList()
        val host = CameraHost.of(ip)
        return device.getDirFileList(directory, 0, count - 1).map { path ->
            Media().apply {
                this.path = "http://$host/${path.removePrefix("/")}"
                fileName = path.substringAfterLast('/')
                title = fileName
                size = device.getFileInfo(path).size
                mediaType = type
                duration = splitSeconds
                thumbPath = this.path
                createTime = Regex("\\d{14}").find(fileName)?.value?.let {
                    runCatching { SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(it)?.time }.getOrNull()
                } ?: 0L
            }
        }
    }

    override suspend fun saveSetting(key: String, value: String): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        val ok = device.setCommParam(key, value) || device.setCamParam("NORM_REC", key, value)
        ApiResult(if (ok) 0 else -1, dataValue = ok)
    }

    override suspend fun setParameterValue(name: String, value: String): ApiResult<Boolean> {
        // The page's own rows: the Wi-Fi password dialog, SD card format and reset.
        when (name) {
            KEY_WIFI_PASSWORD -> return withContext(Dispatchers.IO) { device.setWifiKey(value).let { ApiResult(if (it) 0 else -1, dataValue = it) } }
            KEY_FORMAT -> return formatSDCard("")
            KEY_RESET -> return reset()
        }
        val result = saveSetting(name, value)
        if (result.data && name == "Rec_Split_Time") clearMediaCache()
        return result
    }

    /**
     * The settings page: the clip length from the camera's capability list, the Wi-Fi password
     * (ActionItemView's own dialog for gk_wifi_password), SD card format and reset; the page writes
     * each row back with setParameter.
     */
    override suspend fun getPreferences(mode: CaseMode, context: Context): ApiResult<List<Preference>> = withContext(Dispatchers.IO) {
        val items = mutableListOf<Preference>()
        val split = device.getCamParamCapability("NORM_REC", "Rec_Split_Time")
        if (split.isNotEmpty()) {
            items += ListPreference(context.getString(R.string.yizhi_setting_loop_recording),
                split.map { Entry(it, it) }.toTypedArray(), device.getCamParam("NORM_REC", "Rec_Split_Time").orEmpty(), "Rec_Split_Time")
        }
        items += WifiPasswordPreference(context.getString(R.string.hint_wifi_password), device.getWifiConfig()["password"].orEmpty())
            .apply { key = KEY_WIFI_PASSWORD }
        items += SdFormatPreference(context.getString(R.string.yizhi_setting_format_sd), "", KEY_FORMAT)
        items += ResetPreference(context.getString(R.string.yizhi_setting_reset), context.getString(R.string.yizhi_reset_confirmation), KEY_RESET)
        ApiResult(0, dataValue = items)
    }

    /** The phone's address on the camera's network, which the camera sends its messages to. */
    private fun localIp(): String {
        if (CameraHost.of(ip).startsWith("127.")) return "127.0.0.1"
        return NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress ?: "127.0.0.1"
    }

    override suspend fun connectTo(): ApiResult<DeviceInfo> = withContext(Dispatchers.IO) {
        FeatureFlags.refresh()
        val attrs = device.getDeviceAttributes()
        if (attrs.isEmpty()) return@withContext ApiResult(-1, dataValue = DeviceInfo())
        pageCount = device.getCameraNum()
        zoomLevel = pageCount
        sessionId = attrs["softversion"].orEmpty()
        server.start()
        device.registerDevice(localIp())
        device.setSystemTime(SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date()))
        repeat(pageCount) { FeatureFlags.modes.add("rtsp://${CameraHost.of(ip)}:554/livestream/${it + 1}") }
        FeatureFlags.available = true
        connected = true
        AppSettings.getInstance().setDeviceModel(attrs["model"].orEmpty())
        ApiResult(0, dataValue = DeviceInfo(version = sessionId, mode = attrs["model"].orEmpty(), hasSdCard = device.getSdStatus().inserted, chip = ChipType.GK))
    }

    override fun getRtspUrl(cameraId: String): ApiResult<String> =
        ApiResult(0, dataValue = "rtsp://${CameraHost.of(ip)}:554/livestream/${(cameraId.toIntOrNull() ?: 0) + 1}")

    override suspend fun getDeviceWorkState(): ApiResult<RecordingStatus> = withContext(Dispatchers.IO) {
        val state = device.workState
        recording = state.recording
        ApiResult(0, dataValue = RecordingStatus(CaseMode.CASE_MODE_VIDEO, state.recording, if (state.recording) 1 else 0,
            device.getSdStatus().inserted, "", 0, sessionId))
    }

    override suspend fun getStateAsync(): ApiResult<Int> = withContext(Dispatchers.IO) {
        ApiResult(0, dataValue = if (device.workState.recording) 1 else 0)
    }

    override suspend fun setModeAsync(mode: CaseMode, work: Boolean): ApiResult<Boolean> {
        val ok = withContext(Dispatchers.IO) { device.setRecording(work) }
        if (ok) applyRecordingState(work, savedRecordingState) else setShutterResult(mode, work, false)
        tellRecordingState()
        if (ok && !work) clearMediaCache()
        return ApiResult(if (ok) 0 else -1, dataValue = ok)
    }

    override suspend fun capture(caseWorkMode: CaseMode, work: Boolean): ApiResult<Boolean> {
        val ok = withContext(Dispatchers.IO) { device.triggerCapture() }
        setShutterResult(caseWorkMode, work, ok)
        if (ok) clearMediaCache()
        return ApiResult(if (ok) 0 else -1, dataValue = ok)
    }

    override suspend fun lock(): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        val ok = device.startEmergencyRecord()
        if (ok) clearMediaCache()
        ApiResult(if (ok) 0 else -1, dataValue = ok)
    }

    override suspend fun setWorkMode(mode: CaseMode): ApiResult<Boolean> =
        withContext(Dispatchers.IO) { ModeSwitchLambda(mode, this@GkCase)() }.also { tellRecordingState() }

    override suspend fun switchCamera(id: Int): ApiResult<Boolean> = withContext(Dispatchers.IO) { RandomSleepRetry(id, this@GkCase)() }

    override suspend fun getFilesByTypeAsync(lensType: Int): ApiResult<List<Media>> = withContext(Dispatchers.IO) { MediaListLoader(lensType, this@GkCase)() }

    override suspend fun getMediaListAsync(type: Int, cameraId: String, page: Int): ApiResult<List<Media>> {
        // Photos (type 1) stand in the card's photo folder, which the time ruler's loader doesn't read.
        val all = if (type == 1) withContext(Dispatchers.IO) { mediaByDirectory.getOrPut("photo") { listMedia("photo", 1, 0) }.sortedWith(MediaTimeComparator()) }
            else getFilesByTypeAsync(if (cameraId == "1") 3 else 1).data.filter { type <= 0 || it.mediaType == type }
        return ApiResult(0, dataValue = all.drop(page * PAGE_SIZE).take(PAGE_SIZE))
    }

    override suspend fun deleteMediaFiles(paths: List<String>): ApiResult<Map<String, Boolean>> =
        withContext(Dispatchers.IO) { SelectedPathsLambda(paths, this@GkCase)() }

    override suspend fun deleteMediaFile(path: String, uuid: String): ApiResult<Boolean> {
        val ok = deleteMediaFiles(listOf(path)).data[path] == true
        return ApiResult(if (ok) 0 else -1, dataValue = ok)
    }

    override suspend fun getMenuValues(): ApiResult<Map<String, String>> = withContext(Dispatchers.IO) {
        ApiResult(0, dataValue = device.getWifiConfig() + device.getDeviceAttributes())
    }

    override suspend fun setWifiInfo(name: String, password: String): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        val ok = device.setWifi(name, password)
        ApiResult(if (ok) 0 else -1, dataValue = ok)
    }

    override suspend fun getWifiAccountAsync(): Pair<String, String> = withContext(Dispatchers.IO) {
        val wifi = device.getWifiConfig()
        wifi["ssid"].orEmpty() to wifi["password"].orEmpty()
    }

    override suspend fun syncTime(): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        val ok = device.setSystemTime(SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date()))
        ApiResult(if (ok) 0 else -1, dataValue = ok)
    }

    override suspend fun reset(): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        val ok = device.reset()
        ApiResult(if (ok) 0 else -1, dataValue = ok)
    }

    override suspend fun getCaptureSettingsAsync(): ApiResult<SpaceInfo> = withContext(Dispatchers.IO) {
        val sd = device.getSdStatus()
        val mb = 1024L * 1024L
        ApiResult(if (sd.inserted) 0 else -1, dataValue = SpaceInfo(sd.totalMb * mb, sd.freeMb * mb, (sd.totalMb - sd.freeMb) * mb))
    }

    /** sdcommand.cgi with -format formats the card and answers the card's state. */
    override suspend fun formatSDCard(uuid: String): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        val ok = device.isSuccessResponse(device.getSdCommandStatus().raw)
        if (ok) clearMediaCache()
        ApiResult(if (ok) 0 else -1, dataValue = ok)
    }

    /**
     * Firmware goes up in the blocks the camera asks for (checkupgradepktinfo: from its offset, in
     * units of its size), each one posted to /sd, the progress reported after each block.
     */
    override suspend fun uploadFileAsync(file: File, listener: ProgressListener): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val attrs = device.getDeviceAttributes()
        val total = file.length()
        val info = device.getUpgradePacketInfo(attrs["model"].orEmpty(), attrs["softversion"].orEmpty(), total)
            ?: return@withContext false to "upgrade refused"
        var offset = info.offset
        RandomAccessFile(file, "r").use { input ->
            while (offset < total) {
                val block = ByteArray(minOf(info.unitSize.toLong(), total - offset).toInt())
                input.seek(offset)
                input.readFully(block)
                val last = offset + block.size >= total
                if (!device.uploadFirmwareBlock(file, offset, block, last)) return@withContext false to "upload failed at $offset"
                offset += block.size
                listener.onRequestProgress(offset, total, last)
            }
        }
        true to ""
    }

    override fun release() {
        super.release()
        server.stop()
    }

    private companion object {
        const val PAGE_SIZE = 20
        const val KEY_WIFI_PASSWORD = "gk_wifi_password"
        const val KEY_FORMAT = "gk_format_sd"
        const val KEY_RESET = "gk_reset"
    }
}
