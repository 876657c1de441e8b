/*
 * Runs a JieLi camera for the app. connectTo handshakes over the command channel, starts a
 * keep-alive loop and announces readiness. The other overrides turn app actions into commands, and
 * awaitCode turns each answer into a success flag. Camera pushes arrive in onNotify, which updates
 * card capacity, the recording flag and time, the keep-alive count and the file cache, and
 * re-posts each topic as a case event. Media listing and deletion work on that file cache, and
 * results are wrapped as ApiResult with 0 for success and -1 for failure.
 */
package camera

import app.api.ApiResult
import app.camera.CameraHost
import app.camera.core.BaseCamera
import app.camera.core.CaseMode
import app.camera.core.ChipType
import app.camera.core.FeatureFlags
import app.camera.model.RecordingStatus
import app.camera.model.SpaceInfo
import app.shutter.ShutterEvent
import com.drameria.acase.bean.DeviceInfo
import com.drameria.acase.bean.Media
import com.jieli.lib.dv.control.command.cmd.ApInfoCmd
import com.jieli.lib.dv.control.command.cmd.AppAccessCmd
import com.jieli.lib.dv.control.command.cmd.DateTimeCmd
import com.jieli.lib.dv.control.command.cmd.FormatCardCmd
import com.jieli.lib.dv.control.command.cmd.KeepAliveCmd
import com.jieli.lib.dv.control.command.cmd.SystemDefaultCmd
import com.jieli.lib.dv.control.command.cmd.TfCardCapacityCmd
import com.jieli.lib.dv.control.command.cmd.VideoControlCmd
import com.jieli.lib.dv.control.json.bean.NotifyInfo
import com.jieli.lib.dv.control.json.bean.RequestCmd
import com.jieli.lib.dv.control.json.bean.SettingCmd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import notification.OnNotifyListener
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Camera strategy for JieLi cameras, which share the addresses 192.168.1.1 / 192.72.1.1 with
 * MStar: CTP commands over TCP 3333 through [client], the live view over RTSP. The senders in this
 * package (BooleanCallback, ListCallback, ...) each send one command through [client]; [awaitCode]
 * waits for its answer.
 */
class JLCase(private val ip: String = "192.168.1.1") : BaseCamera(), OnNotifyListener {

    val client = JLClient(CameraHost.of(ip), CTP_PORT, this)

    /** The lens the live view shows. */
    var channelId = 0

    /** Answers to the keep-alive command so far. */
    @Volatile
    var keepAliveCount = 0L

    /** A file on the card, keyed by its path. */
    data class CacheEntry(val key: String, val info: FileInfo)

    data class FileInfo(val path: String, val timestamp: Long, val size: Long, val video: Boolean)

    /**
     * The card's file list, keyed by path. Each file-list notification replaces it whole, deletes
     * trim it, and a format empties it.
     */
    private val files = ConcurrentHashMap<String, CacheEntry>()
    /**
     * Remaining and total card space in MB, as getCaptureSettingsAsync scales them. It stays null
     * until a TF_CAP notification arrives.
     */
    private var capacity: Pair<Int, Int>? = null
    /** The camera's recording time in seconds, from its last status answer. */
    private var recordTime = -1
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var keepAlive: Job? = null
    /**
     * Only a successful SETTING_IN sets this and only a successful SETTING_OUT clears it, so after
     * a failed exit ensureSettingsMenuClosed tries again.
     */
    private var settingsOpen = false

    override fun getCaseType(): ChipType = ChipType.JL

    /** True for files of the rear lens, which the camera keeps apart by name. */
    fun entryFlag(key: String): Boolean = key.contains("rear", ignoreCase = true)

    /** Sends through sender and waits for the camera's answer: true when it succeeded. */
    suspend fun awaitCode(sender: (CodeCallback) -> Unit): Boolean = withContext(Dispatchers.IO) {
        // The coroutine resumes only once the callback handed to sender is invoked. That callback
        // and the cancellation handler share one done flag.
        suspendCancellableCoroutine { cont ->
            val done = AtomicBoolean(false)
            cont.invokeOnCancellation(ErrorResetCallback(done))
            sender(OnceBooleanCallback(done, cont))
        }
    }

    suspend fun awaitSdCardSpace(sender: (CodeCallback) -> Unit): Boolean = awaitCode(sender)

    /**
     * Maps the flag onto the ApiResult code, 0 when ok and -1 otherwise, with the data attached
     * either way.
     */
    private fun <T> result(ok: Boolean, data: T): ApiResult<T> = ApiResult(if (ok) 0 else -1, dataValue = data)

    override fun onNotify(info: NotifyInfo?) {
        info ?: return
        // TF_CAP stores remaining and total space, and CTP_KEEP_ALIVE counts answers. VIDEO_CTRL
        // and PULL_VIDEO_STATUS set the recording flag; PULL_VIDEO_STATUS also sets recordTime, or
        // -1 when the time is missing or not a number. The file-list topic rebuilds the cache, and
        // other topics change nothing.
        when (info.topic) {
            "TF_CAP" -> (info as? TfCardCapacityCmd)?.let { capacity = it.remaining to it.total }
            "CTP_KEEP_ALIVE" -> keepAliveCount++
            "VIDEO_CTRL" -> (info as? VideoControlCmd)?.let { recording = it.recording }
            "PULL_VIDEO_STATUS" -> info.paramMap?.let { recording = it["status"] == "1"; recordTime = it["time"]?.toIntOrNull() ?: -1 }
            "FORWARD_MEDIA_FILES_LIST" -> info.paramMap?.get("files")?.let { readFiles(it) }
        }
        // Every non-null notification, known topic or not, is passed on with its topic as an
        // EVENT_NOTIFY event.
        notifyCaseEvent(ShutterEvent.DataEvent(EVENT_NOTIFY, info.topic))
    }

    private fun readFiles(json: String) {
        // Unparseable JSON leaves the previous cache in place; only a valid array replaces it.
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return
        files.clear()
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val path = o.optString("path")
            // Non-object entries are skipped, a missing "video" counts as video, and a repeated
            // path keeps its last entry.
            files[path] = CacheEntry(path, FileInfo(path, o.optLong("time"), o.optLong("size"), o.optInt("video", 1) == 1))
        }
    }

    /** True when the camera at the shared address answers the JieLi command channel. */
    suspend fun isProtocolSupportedAsync(): Boolean =
        withTimeoutOrNull(3000L) { awaitCode { cb -> client.send(AppAccessCmd.newInstance().apply { version = "1.0" }, cb) } } == true

    /** The files the album shows, page by page; reset starts over at the first page. */
    val shownMedia = ArrayList<Media>()

    fun updateMediaList(list: List<Media>, reset: Boolean) {
        if (reset) shownMedia.clear()
        shownMedia.addAll(list)
    }

    override suspend fun connectTo(): ApiResult<DeviceInfo> {
        FeatureFlags.refresh()
        notifyCaseEvent(ShutterEvent.DataEvent(EVENT_PREVIEW_PENDING))
        // The handshake comes first. Without an answer nothing else starts, and the result carries
        // code -1 with an empty DeviceInfo.
        val ok = awaitCode { cb -> client.send(AppAccessCmd.newInstance().apply { version = "1.0" }, cb) }
        if (!ok) return ApiResult(-1, dataValue = DeviceInfo())
        // Any loop left from an earlier connect is cancelled, so only one keep-alive loop runs.
        keepAlive?.cancel()
        keepAlive = scope.launch {
            while (isActive) {
                delay(KEEP_ALIVE_MS)
                // The first keep-alive that fails posts EVENT_LOST and ends the loop, and only a
                // later connectTo starts a new one.
                if (!awaitCode { client.send(KeepAliveCmd(), it) }) {
                    notifyCaseEvent(ShutterEvent.DataEvent(EVENT_LOST))
                    break
                }
            }
        }
        // Registers the RTSP address of lens "0" as a stream.
        FeatureFlags.modes.add(getRtspUrl("0").data)
        FeatureFlags.available = true
        zoomLevel = 1
        notifyCaseEvent(ShutterEvent.DataEvent(EVENT_READY))
        return ApiResult(0, dataValue = DeviceInfo(version = sessionId, mode = "JL", hasSdCard = true, chip = ChipType.JL))
    }

    /** The live view opens on the camera (ControlViewModel.initState): a connected camera is ready for it. */
    override fun onResume() {
        if (connected) notifyCaseEvent(ShutterEvent.DataEvent(EVENT_READY))
    }

    /**
     * The host comes from CameraHost.of(ip) and the lens id becomes the last path segment, so
     * cameraId "1" ends in /live/1.
     */
    override fun getRtspUrl(cameraId: String): ApiResult<String> =
        ApiResult(0, dataValue = "rtsp://${CameraHost.of(ip)}:554/live/$cameraId")

    /** The live view is shown once the camera answers a keep-alive after the last change. */
    suspend fun capturePreviewReady(): ApiResult<Boolean> {
        // The target is taken before the send, so the answer to this keep-alive, counted in
        // onNotify, is the one waited for.
        val target = keepAliveCount + 1
        // The answer code is ignored here; readiness is judged by the keep-alive count alone.
        client.send(KeepAliveCmd()) {}
        // No result within 3000 ms counts as not ready, and nothing is posted.
        val ok = withTimeoutOrNull(3000L) { keepAliveWaitCoroutine(this@JLCase, target) } != null
        if (ok) notifyCaseEvent(ShutterEvent.DataEvent(EVENT_READY))
        return result(ok, ok)
    }

    /** Leaves the camera's settings menu if the app opened it. */
    suspend fun ensureSettingsMenuClosed() {
        if (settingsOpen) setWorkMode(CaseMode.CASE_MODE_SETTING_OUT)
    }

    override suspend fun getDeviceWorkState(): ApiResult<RecordingStatus> {
        // The state is read from recording, recordTime and capacity as they stand once the query
        // returns. hasSdCard only tells whether any TF_CAP capacity has arrived.
        val ok = awaitCode(StatusQueryCallback(this))
        return result(ok, RecordingStatus(CaseMode.CASE_MODE_VIDEO, recording, recordTime, capacity != null, "", 0, sessionId))
    }

    /** The camera's recording time in seconds, negative while it is idle. */
    override suspend fun getStateAsync(): ApiResult<Int> = result(awaitCode(StatusQueryCallback(this)), if (recording) recordTime else -1)

    override suspend fun setModeAsync(mode: CaseMode, work: Boolean): ApiResult<Boolean> {
        // recording changes only when the camera accepts the command, but setShutterResult gets
        // the outcome either way.
        val ok = awaitCode(BooleanCallback(this, work))
        if (ok) recording = work
        setShutterResult(mode, work, ok)
        return result(ok, ok)
    }

    override suspend fun capture(caseWorkMode: CaseMode, work: Boolean): ApiResult<Boolean> {
        val ok = awaitCode(SnapshotCallback(this))
        setShutterResult(caseWorkMode, work, ok)
        return result(ok, ok)
    }

    override suspend fun setWorkMode(mode: CaseMode): ApiResult<Boolean> {
        // Album in/out and settings in/out send commands. Any other mode sends nothing and counts
        // as success.
        val ok = when (mode) {
            CaseMode.CASE_MODE_ALBUM_IN -> awaitCode(ModeOneCallback(this))
            CaseMode.CASE_MODE_ALBUM_OUT -> awaitCode(ZeroModeCallback(this))
            CaseMode.CASE_MODE_SETTING_IN -> awaitCode(RequestCmdCallback(this, RequestCmd("APP_SETTING", "PUT").put("status", "1")))
                .also { settingsOpen = it }
            CaseMode.CASE_MODE_SETTING_OUT -> awaitCode(RequestCmdRetryCallback(this, RequestCmd("APP_SETTING", "PUT").put("status", "0")))
                .also { if (it) settingsOpen = false }
            else -> true
        }
        // sendHeartEvent runs for every successful mode, including those that sent nothing.
        if (ok) sendHeartEvent(mode)
        return result(ok, ok)
    }

    override suspend fun switchCamera(id: Int): ApiResult<Boolean> {
        val ok = awaitCode(IndexedCallback(this, id))
        // The live-view lens changes only if the camera accepts the switch.
        if (ok) channelId = id
        return result(ok, ok)
    }

    override suspend fun setParameterValue(name: String, value: String): ApiResult<Boolean> {
        val ok = awaitCode(SettingCallback(this, SettingCmd(name).put("value", value) as SettingCmd))
        return result(ok, ok)
    }

    override suspend fun syncTime(): ApiResult<Boolean> {
        // The phone's current local time as 14 digits, from year through seconds. Locale.US keeps
        // them ASCII digits.
        val cmd = DateTimeCmd().apply { date = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date()) }
        val ok = awaitCode { client.sendSetting(cmd, it) }
        return result(ok, ok)
    }

    override suspend fun setWifiInfo(name: String, password: String): ApiResult<Boolean> {
        val cmd = ApInfoCmd().apply { ssid = name; pwd = password; status = true }
        val ok = awaitCode { client.sendSetting(cmd, it) }
        return result(ok, ok)
    }

    override suspend fun reset(): ApiResult<Boolean> {
        val ok = awaitCode { client.sendSetting(SystemDefaultCmd(), it) }
        return result(ok, ok)
    }

    override suspend fun formatSDCard(uuid: String): ApiResult<Boolean> {
        val ok = awaitCode { client.sendSetting(FormatCardCmd(), it) }
        // A formatted card has no files, so the cache is emptied without asking the camera again.
        if (ok) files.clear()
        return result(ok, ok)
    }

    override suspend fun getCaptureSettingsAsync(): ApiResult<SpaceInfo> {
        val ok = sdCardSpaceCoroutine(this)
        // Without any TF_CAP answer, both values are 0.
        val (left, total) = capacity ?: (0 to 0)
        val mb = 1024L * 1024L
        // The MB values become Long byte counts. For example, total 30000 and left 12000 give
        // 30000, 12000 and 18000 MB in bytes for total, left and used.
        return result(ok, SpaceInfo(total * mb, left * mb, (total - left) * mb))
    }

    /** The card's files, newest first, of one lens (cameraId "1" = rear) and kind (1 photo, 2 video). */
    override suspend fun getMediaListAsync(type: Int, cameraId: String, page: Int): ApiResult<List<Media>> {
        // Only page 0 asks the camera for a fresh list. Later pages read the cache as it stands,
        // and a failed request returns code -1 with no files.
        if (page == 0 && !awaitCode(RequestCmdCallback(this, RequestCmd("FORWARD_MEDIA_FILES_LIST", "GET")))) {
            return ApiResult(-1, dataValue = emptyList())
        }
        val host = CameraHost.of(ip)
        // A type of 0 or less keeps every file, type 1 only photos, and any other type only
        // videos. Page 1 with PAGE_SIZE 20 yields sorted entries 20 to 39.
        val list = files.values.filter(EntryFilter(cameraId == "1", this))
            .filter { type <= 0 || (type == 1) == !it.info.video }
            .sortedWith(EntryComparator())
            .drop(page * PAGE_SIZE).take(PAGE_SIZE)
            .map { entry ->
                Media().apply {
                    path = "http://$host/${entry.key.removePrefix("/")}"
                    fileName = entry.key.substringAfterLast('/')
                    title = fileName
                    size = entry.info.size
                    createTime = entry.info.timestamp
                    mediaType = if (entry.info.video) 2 else 1
                    thumbPath = path
                }
            }
        return ApiResult(0, dataValue = list)
    }

    override suspend fun deleteMediaFiles(paths: List<String>): ApiResult<Map<String, Boolean>> {
        val keys = paths.map { it.substringAfter("://").substringAfter('/') }
            .map { if (files.containsKey("/$it")) "/$it" else it }
        // One command covers all keys, so every path gets the same outcome, and the cache loses
        // them only on success.
        val ok = awaitCode(ListCallback(this, keys))
        if (ok) keys.forEach { files.remove(it) }
        return result(ok, paths.associateWith { ok })
    }

    override suspend fun deleteMediaFile(path: String, uuid: String): ApiResult<Boolean> {
        // The key is derived the same way as in deleteMediaFiles.
        val key = path.substringAfter("://").substringAfter('/')
            .let { if (files.containsKey("/$it")) "/$it" else it }
        val ok = awaitCode(PathCallback(this, key))
        if (ok) files.remove(key)
        return result(ok, ok)
    }

    override fun release() {
        super.release()
        keepAlive?.cancel()
        client.close()
    }

    companion object {
        const val CTP_PORT = 3333
        const val PAGE_SIZE = 20
        const val KEEP_ALIVE_MS = 5000L
        const val EVENT_NOTIFY = 9100
        const val EVENT_PREVIEW_PENDING = 9101
        const val EVENT_READY = 9102
        const val EVENT_LOST = 9104
    }
}
