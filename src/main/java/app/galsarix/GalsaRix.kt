/*
 * Controls a networked camera through HTTP requests made by DeviceClient. It also keeps two
 * background channels: a PushClient socket for device notifications, and a polling thread that
 * refreshes SD and recording state. connectToAsync must run first. It opens the recorder session
 * and reads the RTSP URL, push port, transport and device attributes that later calls rely on. The
 * settings page is built from the device's own parameter definitions, and each change is sent back
 * with setParamValue. Album calls page through device folders using cached DirectoryScan objects.
 * Volatile flags are shared across the push, polling and coroutine threads, and three mutexes
 * serialise session entry, album scans and work-mode changes.
 */
package app.galsarix

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.api.ApiResult
import app.api.ProgressListener
import app.camera.CameraHost
import app.camera.core.BaseCamera
import app.camera.core.CaseMode
import app.camera.core.ChipType
import app.camera.core.FeatureFlags
import app.camera.core.UpgradeListener
import app.camera.model.FileSummary
import app.camera.model.ModeOption
import app.camera.model.PreferenceEntry
import app.camera.model.RecordingStatus
import app.camera.model.SettingsSummary
import app.camera.model.SpaceInfo
import app.core.AppSettings
import app.player3.VideoPlayer
import app.preference.Entry
import app.preference.ListPreference
import app.preference.MessagePreference
import app.preference.PrefListener
import app.preference.Preference
import app.preference.ResetPreference
import app.preference.SdFormatPreference
import app.preference.SwitchPreference
import app.preference.UiTypes
import app.preference.WifiSetPreference
import app.preview.PreviewPlayer
import app.shutter.ShutterEvent
import com.drameria.acase.bean.DeviceInfo
import com.drameria.acase.bean.Media
import com.drameria.resourcelibrary.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext

/**
 * Device control for YiZhi cameras over [DeviceClient].
 */
class GalsaRix(private val ip: String = DEFAULT_IP) : BaseCamera() {

    /**
     * Every HTTP request goes through this client, which targets the host derived from ip.
     */
    private val client = DeviceClient(CameraHost.of(ip))
    /**
     * Serialises enterrecorder and exitrecorder so that entered matches the device's session
     * state. It is taken by connectToAsync, enterRecorderSession and notifyAppExit.
     */
    private val sessionLock = Mutex()
    /**
     * Guards paramCache inside getMediaListAsync and also serialises setWorkModeAsync.
     */
    private val stateLock = Mutex()
    /**
     * Album scans keyed by (fileType, cameraId). A request for page 0 drops the entry so the scan
     * restarts, and later pages continue from the cached progress.
     */
    private val paramCache = LinkedHashMap<Pair<Int, String>, DirectoryScan>()
    /**
     * Fallback stream URL on the default RTSP port. connectToAsync replaces it with the
     * device-reported URL when that URL is usable.
     */
    private var rtspUrl: String = "rtsp://${CameraHost.of(ip)}:$RTSP_PORT"
    /**
     * Port of the push socket. connectToAsync reads it from media info before startEventListener
     * uses it.
     */
    private var port: Int = 5000
    /**
     * The single active push connection. startEventListener replaces it and stopEventListener
     * clears it.
     */
    private var listener: PushClient? = null
    /**
     * Set by a rec_lock notification or a successful lockRecording, and reported by
     * isVideoLockedAsync.
     */
    private var videoLocked: Boolean = false
    /**
     * Allows one SD format at a time. While it is set, getSdCardSpace, isRemounting and
     * bindDeviceAsync change their behaviour.
     */
    private val formatRunning = AtomicBoolean(false)
    /**
     * Allows one firmware upload at a time. While it is set, bindDeviceAsync reports success
     * without probing the device.
     */
    private val uploadRunning = AtomicBoolean(false)
    /**
     * Each start of the polling thread takes a new generation. A thread exits once the counter no
     * longer equals its own, so stopping only needs an increment.
     */
    private val syncGeneration = AtomicInteger(0)

    /**
     * True while the recorder session is open. It gates automatic push reconnects and makes enter
     * and exit idempotent.
     */
    @Volatile private var entered = false
    /**
     * elapsedRealtime of the last successful exitrecorder, or 0 if there has been none.
     * enterModeWhenReady waits until EXIT_REENTER_WAIT_MS have passed since this time.
     */
    @Volatile private var exitRecorderTime = 0L
    /**
     * Last known SD readiness. It is written by the push thread, the polling thread and coroutine
     * calls.
     */
    @Volatile private var sdReady: Boolean = false
    /**
     * Last reading with status 0 and a nonzero total, stored in bytes. Failed space queries return
     * it as data, and waitForFormat compares against it.
     */
    @Volatile private var lastSdSpace: SpaceInfo? = null
    /**
     * Wall-clock time when the last format started. isRemounting treats the two minutes after it
     * as a remount window; with the initial 0 the elapsed time is huge, so the window is closed.
     */
    @Volatile private var formatStartedAt = 0L
    /**
     * Reference to the current polling thread, kept only so that it can be interrupted.
     */
    @Volatile private var stateSync: Thread? = null
    /**
     * Cleared before each upload attempt and set only after a successful one. getSignalLevel
     * reports 100 while it is set.
     */
    @Volatile private var firmwareUploading: Boolean = false
    /**
     * Camera count, held at 1 or more wherever it is written. Only values above 1 make
     * matchesCameraMedia filter by camera.
     */
    private var curCameraCount: Int = 1
    /**
     * Model taken from product info, or from the trimmed hwver attribute. It is sent with every
     * firmware upload.
     */
    private var currentModel: String = ""

    /** The settings page's Wi-Fi row, which its dialog fills with the new name and password. */
    private var wifiRow: WifiSetPreference? = null
    /**
     * Holds the ssid attribute. The Wi-Fi settings row shows it when getWifiInfo yields no name.
     */
    private var website: String = ""
    /**
     * Device attributes cached by connectToAsync or updateCameraNum, which getPreferences reuses
     * instead of asking again.
     */
    private var deviceAttrs: JSONObject? = null

    // Setting titles by parameter name.
    private val mPrefStringMap = mapOf(
        "mic" to R.string.yizhi_setting_mic,
        "osd" to R.string.yizhi_setting_osd,
        "logo_osd" to R.string.yizhi_setting_logo_osd,
        "rec_reso" to R.string.yizhi_setting_video_resolution,
        "rec_resolution" to R.string.yizhi_setting_video_resolution,
        "rec_split_duration" to R.string.yizhi_setting_loop_recording,
        "sentry_mode" to R.string.yizhi_setting_sentry_mode,
        "encodec" to R.string.yizhi_setting_encoding,
        "speaker" to R.string.yizhi_setting_speaker,
        "gsr_sensitivity" to R.string.yizhi_setting_collision_sensitivity,
        "language" to R.string.yizhi_setting_language,
        "timelapse_rate" to R.string.yizhi_setting_timelapse_rate,
        "park_record_time" to R.string.yizhi_setting_parking_duration,
        "park_gsr_sensitivity" to R.string.yizhi_setting_parking_collision_sensitivity,
        "parking_mode" to R.string.yizhi_setting_parking_mode,
        "parking_monitor" to R.string.yizhi_setting_parking_monitor,
        "light_fre" to R.string.yizhi_setting_light_frequency,
        "rear_mirror" to R.string.yizhi_setting_rear_mirror,
        "wdr" to R.string.yizhi_setting_wdr,
        "voice_control" to R.string.yizhi_setting_voice_control,
        "screen_standby" to R.string.yizhi_setting_screen_standby,
        "lowfps_rec" to R.string.yizhi_setting_low_fps_recording,
        "screen_brightness" to R.string.yizhi_setting_screen_brightness,
        "auto_poweroff" to R.string.yizhi_setting_auto_poweroff,
        "adas" to R.string.yizhi_setting_adas,
        "boot_sound" to R.string.yizhi_setting_boot_sound,
        "video_filp" to R.string.yizhi_setting_vertical_flip,
        "video_flip" to R.string.yizhi_setting_vertical_flip,
        "video_mirror" to R.string.yizhi_setting_horizontal_mirror,
        "key_tone" to R.string.yizhi_setting_key_tone,
    )
    /**
     * Per-parameter option labels. labelForValue looks up the trimmed, lowercased raw label here
     * before it tries the generic words, so these entries take priority.
     */
    private val valueLabels = mapOf(
        "switchcam" to mapOf("front" to R.string.yizhi_option_front, "rear" to R.string.yizhi_option_rear),
        "language" to mapOf("中文" to R.string.yizhi_option_chinese, "chinese" to R.string.yizhi_option_chinese, "english" to R.string.yizhi_option_english),
        "encodec" to mapOf("h264" to R.string.yizhi_option_h264, "h.264" to R.string.yizhi_option_h264, "h265" to R.string.yizhi_option_h265, "h.265" to R.string.yizhi_option_h265),
        "light_fre" to mapOf("50hz" to R.string.yizhi_option_50hz, "60hz" to R.string.yizhi_option_60hz),
        "parking_mode" to mapOf("auto" to R.string.yizhi_option_auto, "manual" to R.string.yizhi_option_manual, "time" to R.string.yizhi_option_timed, "shutdown" to R.string.yizhi_option_shutdown, "timelapse" to R.string.yizhi_option_timelapse),
        "sentry_mode" to mapOf("off" to R.string.yizhi_option_off, "shock" to R.string.yizhi_option_shock, "motion" to R.string.yizhi_option_motion, "time_lapse" to R.string.yizhi_option_timelapse, "timelapse" to R.string.yizhi_option_timelapse, "time-lapse" to R.string.yizhi_option_timelapse),
        "timelapse_rate" to mapOf("1" to R.string.yizhi_option_1_second, "2" to R.string.yizhi_option_2_seconds, "5" to R.string.yizhi_option_5_seconds, "10" to R.string.yizhi_option_10_seconds),
        "rec_resolution" to mapOf("720p" to R.string.yizhi_option_720p, "1080p" to R.string.yizhi_option_1080p, "1296p" to R.string.yizhi_option_1296p, "2k" to R.string.yizhi_option_2k, "4k" to R.string.yizhi_option_4k),
    )

    override val type: ChipType get() = ChipType.YiZhi
    /**
     * The main-looper handler used for all base-class notifications, because push messages and
     * state changes arrive on background threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Paging state of a media listing over several device folders. */
    class DirectoryScan(val directories: List<String>) {
        // Matching results, deduplicated, gathered in device order across every directory read so
        // far.
        val media: MutableList<Media> = ArrayList()
        // Keys of files already accepted. A file that reappears on a later raw page is skipped.
        val seen: HashSet<String> = HashSet()
        // Position in directories. The scan is finished once this equals the list size.
        var directoryIndex: Int = 0
        // Next raw device page to request in the current directory. It returns to 0 whenever the
        // scan moves to the next directory.
        var pageIndex: Int = 0
    }

    /**
     * A success result with code 0, with the data carried as given.
     */
    internal fun <T> wrapResult(data: T): ApiResult<T> = ApiResult(0, "", "", 0, data, "")

    // ---- what the extension parts (CaptureCoroutine, RecordCoroutine, ...) call ----
    internal val httpClient: DeviceClient get() = client
    internal fun onActionResult(mode: CaseMode, work: Boolean, success: Boolean) = setShutterResult(mode, work, success)
    internal fun saveRecordingState(recording: Boolean) = setRecording(recording)
    internal fun saveWorkMode(mode: CaseMode) = updateCaseMode(mode)
    /**
     * Uses the same wait-and-retry entry as the recorder session. It does not take sessionLock and
     * does not set entered.
     */
    internal suspend fun enterMode(path: String, label: String, vararg parameters: Pair<String, Any>): Boolean =
        enterModeWhenReady(path, label, *parameters)
    /**
     * fileName holds the current camera id throughout this class, not a file name.
     */
    internal fun setCurrentCamera(id: String) { fileName = id }
    /**
     * An empty folder matches every file. Otherwise the file's path must belong to that camera.
     */
    internal fun isInFolder(media: Media, folder: String): Boolean = folder.isEmpty() || matchesCameraMedia(media, folder)
    /**
     * Reads raw pages of one folder until a page comes back shorter than MEDIA_PAGE_SIZE, up to
     * 1000 pages. A failed page has empty data and so also ends the loop. For example, 250 files
     * are read as 100, 100 and 50, and then the loop stops.
     */
    internal suspend fun loadMediaFiles(type: String): List<Media> {
        val all = ArrayList<Media>()
        var page = 0
        while (page < 1000) {
            val files = getMediaFiles(type, page).data.orEmpty()
            all += files
            if (files.size < MEDIA_PAGE_SIZE) break
            page++
        }
        return all
    }
    internal fun wrapMediaResult(list: List<Media>): ApiResult<List<Media>> = wrapResult(list)

    /**
     * The failure carries null data even when T is non-null, so data must not be read from it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> failedResult(message: String): ApiResult<T> =
        ApiResult(-1, "YiZhi", message, 0, null as T, "")

    /**
     * Uses an empty list rather than null data, so callers that read data.orEmpty() simply see no
     * files.
     */
    private fun failedMediaResult(message: String): ApiResult<List<Media>> =
        ApiResult(resultCode = -1, errorMsg = message, data = emptyList())

    /**
     * Posts the event to the main thread, because the base-class notification runs there.
     */
    private fun postEvent(event: ShutterEvent) {
        mainHandler.post { notifyCaseEvent(event) }
    }

    /**
     * Applies the mode on the main thread. A force value of true comes only from setRecording.
     */
    private fun postMode(mode: CaseMode, ok: Boolean, force: Boolean) {
        mainHandler.post { applyMode(mode, ok, force) }
    }

    /**
     * A speaker parameter with exactly two options, one on-like and one off-like, takes the
     * voice-prompt title. Every other key, speaker included, is looked up unchanged in
     * mPrefStringMap, and an unknown key yields null.
     */
    private fun getLabelResource(key: String, values: List<String>): Int? {
        val normalized = key.lowercase(Locale.US)
        if (normalized == "speaker") {
            val binary = values.map { it.trim().lowercase(Locale.US) }
            return if (binary.size == 2 && binary.any { it in setOf("on", "enable", "enabled") } && binary.any { it in setOf("off", "disable", "disabled") }) {
                R.string.yizhi_setting_voice_prompt
            } else {
                R.string.yizhi_setting_speaker
            }
        }
        return mPrefStringMap[key]
    }

    /**
     * Maps the device's resolution index to a display label. The -1 used when the parameter is
     * missing, and any other unknown index, give an empty label.
     */
    private fun resolutionLabel(key: Int): String = when (key) {
        0 -> "720P"
        1 -> "1080P"
        2 -> "1296P"
        3 -> "2K"
        else -> ""
    }

    /**
     * The value is read before the thread starts. setParamValue then blocks on that new thread.
     * The callback also runs there: it receives onAccept or onReject, then onDismiss.
     */
    private fun createPreferenceListener(name: String): Preference.PreferenceChangeListener =
        object : Preference.PreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, restore: Boolean, callback: PrefListener?) {
            val value = preference.displayValue
            Thread {
                val success = client.setParamValue(name, value)
                callback?.apply {
                    if (success) onAccept() else onReject()
                    onDismiss()
                }
            }.start()
            }
        }

    /**
     * A mic or speaker parameter becomes a switch only in one case. It must have exactly two
     * options, one on-like and one off-like, with different values, and the current value must be
     * one of them. Example: labels ["off","on"], values ["0","1"], current "1" gives onIndex 1 and
     * offIndex 0, so the switch is checked. Any other case becomes a list.
     */
    private fun buildPreference(
        key: String,
        title: String,
        entries: Array<Entry>,
        sourceLabels: List<String>,
        currentValue: String,
    ): Preference {
        val normalizedKey = key.lowercase(Locale.US)
        if (
            normalizedKey in setOf("mic", "speaker") &&
            entries.size == 2 &&
            sourceLabels.size == 2
        ) {
            val labels = sourceLabels.map { it.trim().lowercase(Locale.US) }
            val onIndex = labels.indexOfFirst { it in setOf("on", "enable", "enabled") }
            val offIndex = labels.indexOfFirst { it in setOf("off", "disable", "disabled") }
            if (
                onIndex >= 0 &&
                offIndex >= 0 &&
                entries[onIndex].value != entries[offIndex].value &&
                entries.any { it.value == currentValue }
            ) {
                return SwitchPreference(
                    entries[onIndex].value,
                    entries[offIndex].value,
                    currentValue == entries[onIndex].value,
                ).apply { this.title = title; this.key = key }
            }
        }
        return ListPreference(title, entries, currentValue, key)
    }

    /**
     * With one camera every file matches. Otherwise the lowercased URL, with backslashes turned
     * into slashes, is checked for front or rear folder segments. An unrecognised camid matches
     * everything.
     */
    private fun matchesCameraMedia(media: Media, camid: String): Boolean {
        if (curCameraCount <= 1) return true
        val path = media.title.ifBlank { media.path }.replace('\\', '/').lowercase(Locale.US)
        return when (camid.lowercase(Locale.US)) {
            "0", "dir", "front" -> path.contains("/f/") || path.contains("/video_front/") || path.contains("/video_front_lock/") || path.contains("/image_front/")
            "1", "rear", "reardir" -> path.contains("/r/") || path.contains("/video_back/") || path.contains("/video_back_lock/") || path.contains("/image_back/")
            else -> true
        }
    }

    private fun normalizePath(path: String): String =
        path.substringAfter("://", path).substringAfter('/', path).removePrefix("/")

    /**
     * Keeps absolute http and https URLs unchanged. Any other path is rebuilt against the camera
     * host.
     */
    private fun toHttpUrl(path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path
        else "http://${CameraHost.of(ip)}/${normalizePath(path)}"

    /**
     * The delete command takes the device path with a leading slash, whether the caller passed a
     * URL or a path.
     */
    private fun deleteFile(path: String): Boolean {
        val file = "/${normalizePath(path)}"
        val response = client.request("/app/deletefile", "file" to file)
        Log.d(
            TAG,
            "deletefile file=$file http=${response.statusCode} result=${response.resultCode} body=${response.rawBody}",
        )
        return response.isSuccess
    }

    /**
     * Tries three sources in order: the strict compact createtimestr, then createtime, then a
     * timestamp inside the file name. A source that fails to parse falls through to the next one.
     * Parsing uses the phone's default time zone. A createtime below 10,000,000,000 is treated as
     * seconds and multiplied by 1000. If every source fails, the result is 0.
     */
    private fun parseCreateTime(file: JSONObject): Long {
        val timeString = file.optString("createtimestr")
        if (timeString.isNotBlank()) {
            runCatching {
                SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { isLenient = false }.parse(timeString)?.time ?: 0L
            }.getOrDefault(0L).takeIf { it > 0L }?.let { return it }
        }

        val epoch = file.optLong("createtime", 0L)
        if (epoch > 0L) return if (epoch < 10_000_000_000L) epoch * 1000L else epoch

        val name = file.optString("name")
        val match = Regex("(\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2})").find(name)?.groupValues?.getOrNull(1)
        return match?.let {
            runCatching {
                SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).apply { isLenient = false }.parse(it)?.time ?: 0L
            }.getOrDefault(0L)
        } ?: 0L
    }

    /**
     * Builds the media URL and the thumbnail URL from the host and the normalised name. The
     * reported size is multiplied by 1024, so 2048 becomes 2,097,152. A type of 1 maps to
     * mediaType 1, and any other or missing type maps to 2. Files from the emr or park folders
     * start out selected.
     */
    private fun createMediaFromFile(file: JSONObject, folder: String): Media {
        val name = file.optString("name")
        val normalizedName = normalizePath(name)
        val fileName = normalizedName.substringAfterLast('/')
        val url = "http://${CameraHost.of(ip)}/$normalizedName"
        return Media().apply {
            path = url
            title = url
            thumbPath = "http://${CameraHost.of(ip)}/app/getthumbnail?file=/$normalizedName"
            parentPath = fileName
            this.fileName = fileName
            duration = file.optInt("duration", 0)
            size = file.optLong("size", 0).coerceAtLeast(0) * 1024L
            createTime = parseCreateTime(file)
            mediaType = if (file.optInt("type", 2) == 1) 1 else 2
            selected = folder.equals("emr", true) || folder.equals("park", true)
        }
    }

    private fun getIntParameter(name: String): Int? = client.getParamValue(name)

    /**
     * Returns 99 when the request fails or the status is missing, so a check for status 0 treats
     * both as not ready.
     */
    private fun getSdStatus(): Int = client.getSdInfo()?.optInt("status", 99) ?: 99

    /**
     * Besides building the text, this refreshes sdReady. It does not clear sdReady while a remount
     * may be in progress, and it stores lastSdSpace in bytes for a ready card. Free 30720 and
     * total 61440 give "30.0GB/60.0GB". A failed request gives an empty string.
     */
    private fun sdCapacityText(): String {
        val info = client.getSdInfo() ?: return ""
        if (info.has("status")) {
            if (info.optInt("status", 99) == 0) sdReady = true else if (!isRemounting()) sdReady = false
        }
        val free = info.optLong("free", 0).coerceAtLeast(0)
        val total = info.optLong("total", 0).coerceAtLeast(0)
        if (info.optInt("status", 99) == 0 && total > 0) {
            lastSdSpace = SpaceInfo(total * 1024 * 1024, free * 1024 * 1024, (total - free).coerceAtLeast(0) * 1024 * 1024)
        }
        return String.format(Locale.US, "%.1fGB/%.1fGB", free / 1024.0, total / 1024.0)
    }

    /**
     * Whether the SD card may still be remounting: a format is running or was
     * started within the last two minutes.
     */
    fun isRemounting(): Boolean {
        if (formatRunning.get()) return true
        val elapsed = System.currentTimeMillis() - formatStartedAt
        // A clock set backwards makes elapsed negative, so the range check returns false.
        return elapsed in 0..120_000
    }

    /**
     * Polls up to five times, SD_READY_CHECK_INTERVAL_MS apart, with no sleep after the last poll.
     * Status 0 returns true at once. If a non-zero status was seen, the result is false. If every
     * poll failed or lacked a status, the cached sdReady is returned instead.
     */
    private fun waitForSdReady(): Boolean {
        var observed = false
        repeat(5) { attempt ->
            val info = client.getSdInfo()
            if (info != null && info.has("status")) {
                if (info.optInt("status", 99) == 0) return true
                observed = true
            }
            if (attempt < 4) Thread.sleep(SD_READY_CHECK_INTERVAL_MS)
        }
        return if (observed) false else sdReady
    }

    /**
     * Used when the format request got no HTTP reply, so completion has to be inferred. It polls
     * every 1.5 s until FORMAT_TIMEOUT_MS has passed. Success requires a ready card whose free
     * space grew by more than 16 MiB over the earlier reading. Without an earlier reading that has
     * a nonzero total, it can only time out, though it still refreshes sdReady and lastSdSpace
     * along the way.
     */
    private fun waitForFormat(before: SpaceInfo?): Boolean {
        val deadline = System.currentTimeMillis() + FORMAT_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            val info = client.getSdInfo()
            if (info != null && info.optInt("status", 99) == 0) {
                val total = info.optLong("total", 0).coerceAtLeast(0) * 1024 * 1024
                val free = info.optLong("free", 0).coerceAtLeast(0) * 1024 * 1024
                if (total > 0) {
                    sdReady = true
                    lastSdSpace = SpaceInfo(total, free, (total - free).coerceAtLeast(0))
                    if (before != null && before.total > 0 && free - before.free > 16L * 1024 * 1024) {
                        Log.i(TAG, "sdformat timed out but free space increased after recovery")
                        return true
                    }
                }
            }
            Thread.sleep(1500)
        }
        Log.w(TAG, "sdformat timed out; completion could not be confirmed")
        return false
    }

    /**
     * Splits the text into numbered 3500-character pieces, because logcat cuts off long messages.
     * An 8000-character value logs as [0] 0–3500, [1] 3500–7000 and [2] 7000–8000.
     */
    private fun logLong(label: String, value: String) {
        if (value.isEmpty()) {
            Log.d(TAG, "$label: <empty>")
            return
        }
        var offset = 0
        var index = 0
        while (offset < value.length) {
            val end = (offset + 3500).coerceAtMost(value.length)
            Log.d(TAG, "$label[$index]: ${value.substring(offset, end)}")
            index++
            offset = end
        }
    }

    /**
     * Called on each polling cycle. A failed request leaves the matching state unchanged.
     */
    private fun updateStateFromSd() {
        client.getSdInfo()?.let { sdReady = it.optInt("status") == 0 }
        client.getParamValue("rec")?.let { setRecording(it == 1) }
    }

    /**
     * The JVM name keeps this method from clashing with the setter generated for the recording
     * property.
     */
    @JvmName("applyRecording")
    private fun setRecording(record: Boolean) {
        // Skipping unchanged values stops the polling thread from posting the same mode every two
        // seconds.
        if (recording == record) return
        recording = record
        postMode(CaseMode.CASE_MODE_VIDEO, record, true)
    }

    /**
     * Polls SD and recording state until the generation changes or the case is
     * released.
     */
    private fun startStateSyncThread() {
        // The generation is captured before the thread starts. Any later start or stop changes the
        // counter and ends this loop.
        val generation = syncGeneration.incrementAndGet()
        stateSync = Thread {
            while (!stopped && generation == syncGeneration.get()) {
                updateStateFromSd()
                // Each cycle polls and then sleeps eight 250 ms slices, about 2 s. The checks
                // between slices let a stop take effect within 250 ms.
                for (unused in 0 until 8) {
                    if (stopped || generation != syncGeneration.get()) return@Thread
                    try {
                        Thread.sleep(250)
                    } catch (_: InterruptedException) {
                        // The interrupt from stopStateSyncThread lands here and ends the thread.
                        return@Thread
                    }
                }
            }
        }.apply {
            name = "yizhi-state-sync"
            // As a daemon, the thread does not keep the process alive.
            isDaemon = true
            start()
        }
    }

    private fun stopStateSyncThread() {
        // Incrementing first means the loop sees the mismatch even if the interrupt arrives while
        // it is not sleeping.
        syncGeneration.incrementAndGet()
        stateSync?.interrupt()
        stateSync = null
    }

    private fun startEventListener() {
        // Closes any previous connection, so at most one push socket delivers messages.
        stopEventListener()
        listener = PushClient(CameraHost.of(ip), port, object : PushClient.PushListener {
            override fun onMessage(message: JSONObject) = handleNotification(message)
            override fun onClosed() {
                // A dropped connection is retried after 1 s, but only while the session is open
                // and the case has not been released.
                if (!stopped && entered) mainHandler.postDelayed({ reconnectEvents() }, 1000)
            }
        }).also { it.start() }
    }

    private fun reconnectEvents() {
        // The flags are checked again because the session may have closed during the 1 s delay.
        if (!stopped && entered) startEventListener()
    }

    private fun stopEventListener() {
        listener?.stop()
        listener = null
    }

    /**
     * Runs on the push thread. Every branch reaches the UI through postEvent or the main handler.
     */
    private fun handleNotification(message: JSONObject) {
        val function = message.optString("msgid")
        val info = message.optJSONObject("info") ?: JSONObject()
        when (function) {
            "rec" -> {
                // A missing value counts as 1, which means recording. The event then reports the
                // flag after setRecording has applied it.
                setRecording(info.optInt("value", 1) == 1)
                postEvent(ShutterEvent.DataEvent(DATA_RECORDING, if (recording) "1" else "0"))
            }
            "rec_lock" -> {
                videoLocked = info.optInt("value") == 1
                postEvent(ShutterEvent.DataEvent(DATA_TEMPORARY_LOCK, videoLocked.toString()))
            }
            "sd" -> {
                sdReady = info.optInt("status", 99) == 0
                postEvent(ShutterEvent.DataEvent(DATA_SD_STATE, info.toString()))
            }
            "file_add", "file_del" -> {
                postEvent(ShutterEvent.DataEvent(DATA_FILE_CHANGED, info.optString("name")))
            }
            "battery" -> {
                // Maps a capacity percentage to a level from 0 to 3 by truncation: 50 gives 1.5,
                // so 1; 99 gives 2; 100 gives 3.
                val level = (info.optInt("capacity") * 3 / 100f).toInt().coerceIn(0, 3)
                mainHandler.post { updateBatteryLevel(level) }
                postEvent(ShutterEvent.DataEvent(DATA_BATTERY, info.toString()))
            }
            "cam_plugin" -> {
                // Updates the camera count, kept at 1 or more, and mirrors it into zoomLevel.
                // fileName receives the current camera id.
                curCameraCount = info.optInt("camnum", curCameraCount).coerceAtLeast(1)
                zoomLevel = curCameraCount
                fileName = info.optInt("curcamid", 0).toString()
                postEvent(ShutterEvent.DataEvent(DATA_CAMERAS, info.toString()))
            }
            else -> postEvent(ShutterEvent.DataEvent(function.hashCode(), info.toString()))
        }
    }

    /**
     * Runs the upload on the IO dispatcher. A failure reports -1 and the response message in the
     * pair, with the raw body attached.
     */
    override suspend fun updateFirmware(file: File, listener: UpgradeListener): ApiResult<Pair<Int, String>> = withContext(Dispatchers.IO) {
        val response = uploadFirmwareFile(file) { sent, total -> listener.onProgress(sent, total) }
        if (response.isSuccess) wrapResult(0 to "Firmware uploaded; device will reboot")
        else ApiResult(-1, "YiZhi", "Firmware upload failed", 0, -1 to response.message, response.rawBody)
    }

    /**
     * The progress callback marks completion once the bytes sent reach the total.
     */
    override suspend fun uploadFirmware(file: File, listener: ProgressListener): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val response = uploadFirmwareFile(file) { sent, total -> listener.onRequestProgress(sent, total, sent >= total) }
        response.isSuccess to if (response.isSuccess) "Firmware uploaded; device will reboot" else response.message
    }

    /**
     * Only one upload can run at a time. A second call gets an immediate failure response, with
     * status -1, instead of waiting. uploadRunning is cleared in finally, so an exception thrown
     * by the upload does not block later uploads.
     */
    private fun uploadFirmwareFile(
        file: File,
        progressCallback: (Long, Long) -> Unit,
    ): DeviceClient.Response {
        if (!uploadRunning.compareAndSet(false, true)) {
            return DeviceClient.Response(-1, "Firmware upload already in progress", null, -1)
        }
        firmwareUploading = false
        return try {
            val response = client.uploadFirmware(file, currentModel, progressCallback)
            firmwareUploading = response.isSuccess
            response
        } finally {
            uploadRunning.set(false)
        }
    }

    override suspend fun setModeAsyncWithWork(mode: CaseMode, work: Boolean): ApiResult<Boolean> = setModeAsync(mode, work)

    /**
     * Tries ssid, then wifissid, from the device attributes. If both are blank it asks
     * /app/getwifi and reads its object, then its data child, then the whole body. The result is
     * an empty string when every step fails. Each request has a 3 s timeout.
     */
    override suspend fun getHomeWifiName(): String = withContext(Dispatchers.IO) {
        val attrs = client.requestWithTimeout("/app/getdeviceattr", 3000).jsonObject
        attrs?.optString("ssid").orEmpty().ifBlank { attrs?.optString("wifissid").orEmpty() }.ifBlank {
            val wifi = client.requestWithTimeout("/app/getwifi", 3000)
            val root = if (wifi.isSuccess) wifi.jsonObject ?: wifi.jsonBody?.optJSONObject("data") ?: wifi.jsonBody else null
            root?.optString("ssid").orEmpty().ifBlank { root?.optString("wifissid").orEmpty() }
        }
    }

    override fun getCaseModes(): Array<ModeOption> =
        arrayOf(ModeOption(CaseMode.CASE_MODE_VIDEO, "recorder"), ModeOption(CaseMode.CASE_MODE_PHOTO, "photo"))

    /**
     * Sends nothing to the device. It only records the mode and posts it to the main thread,
     * unless the case has been released.
     */
    override suspend fun setModeAsync(mode: CaseMode, work: Boolean): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        if (stopped) return@withContext failedResult("device released")
        updateCaseMode(mode)
        postMode(mode, work, false)
        wrapResult(true)
    }

    /** Recording and photos go through the extension parts RecordCoroutine and CaptureCoroutine. */
    override suspend fun record(mode: CaseMode, work: Boolean): ApiResult<Boolean> = record(work, mode)

    /**
     * Forwards to the (Boolean, CaseMode) overload with the arguments swapped.
     */
    override suspend fun capture(caseWorkMode: CaseMode, work: Boolean): ApiResult<Boolean> = capture(work, caseWorkMode)

    /**
     * Only video mode needs the device: it requires an open recorder session. Other modes are
     * accepted locally.
     */
    override suspend fun setCaseModeAsync(mode: CaseMode): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        val success = mode != CaseMode.CASE_MODE_VIDEO || enterRecorderSession()
        if (success) updateCaseMode(mode)
        wrapResult(success)
    }

    /**
     * The same three fixed folder names serve as both the id and the label.
     */
    override suspend fun getPreferenceEntriesAsync(): ApiResult<List<PreferenceEntry>> =
        wrapResult(listOf("loop", "event", "park").map { PreferenceEntry(it, it) })

    override suspend fun isVideoLockedAsync(): ApiResult<Boolean> = wrapResult(videoLocked)

    override fun hasSdCard(): ApiResult<Boolean> = wrapResult(sdReady)

    override fun getCameraCount(): ApiResult<Int> = wrapResult(curCameraCount)

    /**
     * Reports 100 after a successful firmware upload, and -1 otherwise.
     */
    override suspend fun getSignalLevel(): ApiResult<Int> = wrapResult(if (firmwareUploading) 100 else -1)

    /**
     * Converts the capacity to a level from 0 to 3, as the battery notification does. A failed
     * request gives level 0.
     */
    override suspend fun getBatteryLevel(): ApiResult<SettingsSummary> = withContext(Dispatchers.IO) {
        val percent = client.getBatteryInfo()?.optInt("capacity", 0)?.coerceIn(0, 100) ?: 0
        wrapResult(SettingsSummary((percent * 3 / 100f).toInt().coerceIn(0, 3)))
    }

    /**
     * Uses up to four requests: all parameters, rec again if it was missing, the record duration,
     * and the SD status. The recording and sdReady fields are set directly, so no mode change is
     * posted here. A missing resolution gives -1 and an empty label.
     */
    override suspend fun getDeviceWorkState(): ApiResult<RecordingStatus> = withContext(Dispatchers.IO) {
        val values = client.getAllParamValues()
        val recState = values["rec"] ?: getIntParameter("rec") ?: 0
        val resolution = values["rec_resolution"] ?: -1
        val result = RecordingStatus(
            if (recState == 1) CaseMode.CASE_MODE_VIDEO else CaseMode.CASE_MODE_NONE,
            recState == 1,
            client.getRecordDuration(),
            getSdStatus() == 0,
            resolutionLabel(resolution),
            resolution,
            sessionId,
            curCameraCount > 1,
        )
        recording = result.recording
        sdReady = result.sdReady
        wrapResult(result)
    }

    /**
     * Builds the settings page from the device's parameter definitions and current values. If
     * either list is empty it fails instead of showing only the fixed rows. switchcam and rec are
     * left out of the page; they are changed through selectCamera and setWorkModeAsync. The device
     * rows are sorted by title before the fixed rows are appended, so those fixed rows always come
     * last in a fixed order.
     */
    override suspend fun getPreferences(mode: CaseMode, context: Context): ApiResult<List<Preference>> = withContext(Dispatchers.IO) {
        val settings = ArrayList<Preference>()
        val definitions = client.getParamItems("all")
        val values = client.getAllParamValues()
        logLong("getPreferences paramItems(all)", definitions.toString())
        logLong("getPreferences paramValues(all)", values.toString())
        if (definitions.length() == 0 || values.isEmpty()) {
            Log.w(TAG, "settings menu unavailable; refusing to publish fixed entries only")
            return@withContext ApiResult(resultCode = -1, errorMsg = "YiZhi settings menu unavailable", data = emptyList<Preference>())
        }
        for (index in 0 until definitions.length()) {
            val item = definitions.optJSONObject(index) ?: continue
            val name = item.optString("name")
            if (name.isBlank() || name.lowercase(Locale.US) in setOf("switchcam", "rec")) continue
            val rawLabels = item.optJSONArray("items") ?: JSONArray()
            val rawValues = item.optJSONArray("index") ?: JSONArray()
            Log.d(TAG, "preference key=$name items=${rawLabels.length()} indices=${rawValues.length()} value=${values[name]}")
            // One entry per value in the index array. Its label comes from the items entry at the
            // same position, or from the value itself when that is missing. Items ["off","on"]
            // with index [0,1] give entries "Off"→"0" and "On"→"1".
            val entries = Array(rawValues.length()) { optionIndex ->
                val optionValue = rawValues.optInt(optionIndex).toString()
                Entry(labelForValue(context, name, rawLabels.optString(optionIndex, optionValue)), optionValue, optionValue)
            }
            if (entries.isEmpty()) continue
            // A parameter with no current value gets an empty string. This never matches an entry,
            // so buildPreference falls back to a list.
            val current = values[name]?.toString().orEmpty()
            // The raw, untranslated labels feed the on/off detection in getLabelResource and
            // buildPreference.
            val labels = List(rawValues.length()) { rawLabels.optString(it) }
            val preference = buildPreference(
                name,
                getLabelResource(name, labels)?.let { context.getString(it) } ?: name,
                entries,
                labels,
                current,
            )
            // Each row sends its own parameter name when it changes, on a separate thread.
            preference.listener = createPreferenceListener(name)
            settings += preference
        }
        // Sorts by translated title and then copies the result back into the same list.
        val sorted = settings.sortedWith(compareBy<Preference> { it.title })
        settings.clear()
        settings.addAll(sorted)

        // Uses the cached attributes when present and otherwise fetches them, without caching the
        // fetch.
        val wifi = client.getWifiInfo(deviceAttrs ?: client.getDeviceAttributes())
        wifiRow = WifiSetPreference(
            context.getString(R.string.yizhi_setting_wifi),
            "yizhi_wifi",
            wifi?.ssid.orEmpty().ifBlank { website },
            wifi?.password.orEmpty(),
        ).apply {
            maxNameLength = 32
            maxPasswordLength = 22
            allowedChars = ""
        }
        // The row is kept in wifiRow so that setParameterValueAsync can read the name and password
        // entered in its dialog.
        settings += wifiRow!!
        // Building the summary also refreshes sdReady and lastSdSpace through sdCapacityText.
        settings += SdFormatPreference(
            context.getString(R.string.yizhi_setting_format_sd),
            sdCapacityText(),
            "format_sd",
        )
        settings += ResetPreference(
            context.getString(R.string.yizhi_setting_reset),
            context.getString(R.string.yizhi_reset_confirmation),
            "reset_device",
        )
        settings += MessagePreference(
            context.getString(R.string.ota_upgrade),
            context.getString(R.string.ota_upgrade),
            "fw_update",
        )
        val firmwareTitle = context.getString(R.string.yizhi_setting_firmware_version)
        val firmwareType = UiTypes.firmwareVersion().value
        settings += Preference(
            firmwareTitle,
            "firmware_version",
            uiType = firmwareType,
        ).apply {
            // Shows sessionId, which connectToAsync fills from the softver attribute.
            summary = sessionId.ifBlank { context.getString(R.string.yizhi_unknown) }
        }
        wrapResult<List<Preference>>(settings)
    }

    /**
     * Trims the raw label and tries the per-parameter table first, then generic words. Patterns
     * like "10min" or "2hour" are passed to plural strings with the number. "50hz" becomes "50Hz".
     * Anything else is returned trimmed but otherwise unchanged, and a blank label stays blank.
     */
    private fun labelForValue(context: Context, name: String, raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return value
        val normalized = value.lowercase(Locale.US)
        valueLabels[name]?.get(normalized)?.let { return context.getString(it) }
        return when {
            normalized == "on" || normalized == "enable" || normalized == "enabled" -> context.getString(R.string.yizhi_option_on)
            normalized == "off" || normalized == "disable" || normalized == "disabled" -> context.getString(R.string.yizhi_option_off)
            normalized == "front" -> context.getString(R.string.yizhi_option_front)
            normalized == "rear" || normalized == "back" -> context.getString(R.string.yizhi_option_rear)
            normalized == "low" -> context.getString(R.string.yizhi_option_low)
            normalized == "middle" || normalized == "medium" -> context.getString(R.string.yizhi_option_medium)
            normalized == "high" -> context.getString(R.string.yizhi_option_high)
            normalized == "normal" -> context.getString(R.string.yizhi_option_normal)
            normalized == "auto" -> context.getString(R.string.yizhi_option_auto)
            normalized == "manual" -> context.getString(R.string.yizhi_option_manual)
            normalized == "open" -> context.getString(R.string.yizhi_option_on)
            normalized == "close" -> context.getString(R.string.yizhi_option_off)
            normalized == "shock" -> context.getString(R.string.yizhi_option_shock)
            normalized == "motion" -> context.getString(R.string.yizhi_option_motion)
            normalized.matches(Regex("\\d+min")) -> context.getString(R.string.yizhi_option_minutes, normalized.removeSuffix("min").toInt())
            normalized.matches(Regex("\\d+hour")) -> context.getString(R.string.yizhi_option_hours, normalized.removeSuffix("hour").toInt())
            normalized.matches(Regex("\\d+hz")) -> "${normalized.removeSuffix("hz")}Hz"
            else -> value
        }
    }

    /**
     * Every other name is sent lowercased, and the value is passed through unchanged.
     */
    override suspend fun setParameterValueAsync(name: String, value: String): ApiResult<Boolean> = when (name) {
        // The reset and format rows are this class's own keys, not camera parameters.
        "reset_device" -> reset()
        "format_sd" -> formatSDCard("")
        // The page hands on only the Wi-Fi row's name; its dialog left both in the row.
        "yizhi_wifi" -> wifiRow?.let { setWifiInfo(it.nameOrEmpty, it.passwordOrEmpty) } ?: ApiResult(-1, dataValue = false)
        else -> withContext(Dispatchers.IO) { wrapResult(client.setParamValue(name.lowercase(Locale.US), value)) }
    }

    override suspend fun setParameterValueAsync(mode: CaseMode, name: String, value: String): ApiResult<Boolean> =
        setParameterValueAsync(name, value)

    /**
     * Every value is turned into its string form.
     */
    override suspend fun getParameterValues(mode: CaseMode): ApiResult<Map<String, String>> = withContext(Dispatchers.IO) {
        val values = client.getAllParamValues()
        wrapResult<Map<String, String>>(values.mapValues { it.value.toString() })
    }

    /**
     * A requested name the device does not report maps to an empty string.
     */
    override suspend fun getParameterValuesFor(names: List<String>): ApiResult<Map<String, String>> = withContext(Dispatchers.IO) {
        val values = client.getAllParamValues()
        wrapResult<Map<String, String>>(names.associateWith { name -> values[name]?.toString().orEmpty() })
    }

    /**
     * The first argument is true unless connectToAsync recorded UDP transport.
     */
    override fun getStreamConfig(): VideoPlayer = PreviewPlayer(FeatureFlags.transport != "UDP", yiZhiPreview = true)

    /**
     * Reuses the cached attributes, or fetches them once and caches the result. When no attributes
     * are available, the previous camera count is kept and fileName is left unchanged.
     */
    override suspend fun updateCameraNum() {
        val attrs = withContext(Dispatchers.IO) { deviceAttrs ?: client.getDeviceAttributes() }
        deviceAttrs = attrs
        website = attrs?.optString("ssid").orEmpty()
        curCameraCount = (attrs?.optInt("camnum", curCameraCount) ?: curCameraCount).coerceAtLeast(1)
        if (attrs != null) fileName = attrs.optInt("curcamid").toString()
        zoomLevel = curCameraCount
    }

    /**
     * Fills the requested page from the loop, event and park folders in that order. Files are
     * deduplicated by path and filtered by camera. Page 1 spans positions 100 to 199, so raw pages
     * are read until 200 files are collected or the folders run out. A failed raw page is returned
     * as is, and the scan keeps its progress.
     */
    override suspend fun getMediaListAsync(fileType: Int, cameraId: String, pageIndex: Int): ApiResult<List<Media>> =
        withContext(Dispatchers.IO) {
            stateLock.withLock {
                if (stopped) return@withContext failedMediaResult("device released")
                val key = fileType to cameraId
                if (pageIndex <= 0) paramCache.remove(key)
                val scan = paramCache.getOrPut(key) { DirectoryScan(listOf("loop", "event", "park")) }
                val start = pageIndex.coerceAtLeast(0) * MEDIA_PAGE_SIZE
                while (scan.media.size < start + MEDIA_PAGE_SIZE && scan.directoryIndex < scan.directories.size) {
                    val result = getMediaFiles(scan.directories[scan.directoryIndex], scan.pageIndex)
                    if (result.resultCode != 0) return@withContext result
                    val files = result.data.orEmpty()
                    files.filter { matchesCameraMedia(it, cameraId) }
                        .forEach { if (scan.seen.add(it.path)) scan.media += it }
                    // A short raw page means the folder has no more files, so the scan moves to
                    // the next directory.
                    if (files.size < MEDIA_PAGE_SIZE) {
                        scan.directoryIndex++
                        scan.pageIndex = 0
                    } else {
                        scan.pageIndex++
                    }
                }
                wrapResult<List<Media>>(scan.media.drop(start).take(MEDIA_PAGE_SIZE))
            }
        }

    /**
     * Requests one raw device page by inclusive ids: page 2 asks for 200 to 299. Up to MAX_RETRIES
     * attempts are made in total, and each check for cancellation or release cuts the retries
     * short.
     */
    override suspend fun getMediaFiles(folder: String, pageIndex: Int): ApiResult<List<Media>> = withContext(Dispatchers.IO) {
        ensureActive()
        if (stopped) return@withContext failedMediaResult("device released")
        val startId = maxOf(pageIndex, 0) * MEDIA_PAGE_SIZE
        val endId = startId + MEDIA_PAGE_SIZE - 1
        var response = client.getFileList(folder, startId, endId)
        var attempt = 1
        while (!response.isSuccess && attempt < MAX_RETRIES) {
            // Only result code 98 on a 2xx or 3xx reply, or a response the client marks retryable,
            // is retried. Any other failure ends the loop at once.
            val shouldRetry = (response.statusCode in 200..399 && response.resultCode == 98) || response.isRetryable
            if (!shouldRetry) break
            ensureActive()
            if (stopped) return@withContext failedMediaResult("device released")
            Log.w(TAG, "album file retry directory=$folder page=$pageIndex attempt=$attempt http=${response.statusCode} result=${response.resultCode}")
            // The wait grows with each attempt: 500 ms after the first try, then 1000 ms.
            delay(RETRY_DELAY_MS * attempt)
            ensureActive()
            response = client.getFileList(folder, startId, endId)
            attempt++
        }
        ensureActive()
        if (!response.isSuccess) {
            Log.w(TAG, "album file failed directory=$folder page=$pageIndex attempts=$attempt http=${response.statusCode} result=${response.resultCode}")
            return@withContext failedMediaResult("file query failed: ${response.resultCode}")
        }
        // info may be an array of folder objects or a single folder object. Anything else fails
        // the whole page.
        val folders = when (val data = response.info) {
            is JSONArray -> data
            is JSONObject -> JSONArray().put(data)
            else -> return@withContext failedMediaResult("invalid file list response")
        }
        val medias = mutableListOf<Media>()
        for (index in 0 until folders.length()) {
            val entry = folders.optJSONObject(index) ?: return@withContext failedMediaResult("invalid folder response")
            val entryDirectory = entry.optString("folder", folder)
            // A folder with no files array is accepted only when its count is 0. Otherwise the
            // whole page fails rather than returning part of it.
            val files = entry.optJSONArray("files") ?: if (entry.optInt("count", -1) == 0) JSONArray() else return@withContext failedMediaResult("missing folder files")
            for (fileIndex in 0 until files.length()) {
                // Entries in the files array that are not objects are skipped.
                files.optJSONObject(fileIndex)?.let { medias.add(createMediaFromFile(it, entryDirectory)) }
            }
        }
        wrapResult<List<Media>>(medias)
    }

    override suspend fun deleteMediaFile(path: String, uuid: String): ApiResult<Boolean> =
        withContext(Dispatchers.IO) { wrapResult(deleteFile(path)) }

    /**
     * Deletes one path at a time. If a path appears twice it is deleted twice, and its last result
     * is the one kept.
     */
    override suspend fun deleteMediaFiles(paths: List<String>): ApiResult<Map<String, Boolean>> = withContext(Dispatchers.IO) {
        wrapResult<Map<String, Boolean>>(paths.associateWith { deleteFile(it) })
    }

    /**
     * Asks for a single byte so that only the headers are needed. For "bytes 0-0/52428800" the
     * total is 52428800. Without that header the total falls back to Content-Length, then to
     * contentLength, then to 0. lastModified is 0 when the header is absent. If the connection
     * cannot be created, the result is zeros.
     */
    override suspend fun getMediaFileInfo(path: String): ApiResult<FileSummary> = withContext(Dispatchers.IO) {
        val connection = runCatching {
            (URL(toHttpUrl(path)).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Range", "bytes=0-0")
                connectTimeout = 3500
                readTimeout = 8000
            }
        }.getOrNull() ?: return@withContext wrapResult(FileSummary(0, 0, ""))
        val total = connection.getHeaderField("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
            ?: connection.getHeaderField("Content-Length")?.toLongOrNull()
            ?: connection.contentLength.takeIf { it >= 0 }?.toLong()
            ?: 0L
        val modified = connection.lastModified
        connection.disconnect()
        wrapResult(FileSummary(total, modified, ""))
    }

    override suspend fun getBatteryAsync(): ApiResult<Int> = getStateAsync()

    override suspend fun getStateAsync(): ApiResult<Int> = withContext(Dispatchers.IO) {
        val recordTime = client.getRecordDuration()
        wrapResult(recordTime)
    }

    override suspend fun getIntAsync(): ApiResult<Int> = wrapResult(100)

    /**
     * The name is sent first and the password is sent only if that works. The Wi-Fi reboot happens
     * only after both succeed, and its own result is ignored.
     */
    override suspend fun setWifiInfo(name: String, password: String): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        val success = client.sendCommand("/app/setwifi", "wifissid" to name) &&
            client.sendCommand("/app/setwifi", "wifipwd" to password)
        if (success) client.sendCommand("/app/wifireboot")
        wrapResult(success)
    }

    /**
     * Succeeds only when the media-info request answers with a parsable object.
     */
    override suspend fun checkWifiConnectedAsync(): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        val response = client.requestWithTimeout("/app/getmediainfo", 3000)
        wrapResult(response.isSuccess && response.jsonObject != null)
    }

    /**
     * Only one format can run at a time; a duplicate request fails straight away. An accepted
     * request waits briefly for the card and reports success. When there was no HTTP reply (status
     * -1), success needs waitForFormat's proof that free space grew. A rejected request still
     * polls the card and then fails.
     */
    override suspend fun formatSDCard(uuid: String): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        if (!formatRunning.compareAndSet(false, true)) {
            Log.w(TAG, "Ignore duplicate YiZhi SD card format request")
            return@withContext ApiResult(-1, "YiZhi", "SD card format already in progress", 0, false, "")
        }
        try {
            // The earlier reading is captured before the request, so waitForFormat can compare
            // free space against it.
            val before = lastSdSpace
            // Set before the request, so that space queries made during the request already see
            // the remount window.
            formatStartedAt = System.currentTimeMillis()
            val response = client.formatSdCard()
            Log.d(TAG, "sdformat response http=${response.statusCode}, result=${response.resultCode}, body=${response.rawBody}")
            when {
                response.isSuccess -> {
                    if (waitForSdReady()) sdReady = true
                    wrapResult(true)
                }
                response.statusCode == -1 -> {
                    if (waitForFormat(before)) wrapResult(true) else ApiResult(-1, "YiZhi", "FORMAT_UNCONFIRMED", 0, false, response.rawBody)
                }
                else -> {
                    if (waitForSdReady()) sdReady = true
                    ApiResult(-1, "YiZhi", "SD card format failed", 0, false, response.rawBody)
                }
            }
        } finally {
            formatRunning.set(false)
        }
    }

    /**
     * Every failure returns the last good reading, or an empty SpaceInfo, along with code -1. A
     * non-zero status outside the remount window is still returned as success, with whatever
     * values the device gave. Reported values are multiplied by 1024·1024: a total of 61440
     * becomes 64,424,509,440 bytes.
     */
    override suspend fun getSdCardSpace(): ApiResult<SpaceInfo> = withContext(Dispatchers.IO) {
        if (formatRunning.get()) return@withContext ApiResult(-1, "YiZhi", "SD card format in progress", 0, lastSdSpace ?: SpaceInfo(), "")
        val info = client.getSdInfo() ?: return@withContext ApiResult(-1, "YiZhi", "SD card capacity request failed", 0, lastSdSpace ?: SpaceInfo(), "")
        if (!info.has("status")) return@withContext ApiResult(-1, "YiZhi", "SD card status missing", 0, lastSdSpace ?: SpaceInfo(), "")
        if (info.optInt("status", 99) != 0 && isRemounting()) return@withContext ApiResult(-1, "YiZhi", "SD card is remounting", 0, lastSdSpace ?: SpaceInfo(), "")
        val free = info.optLong("free", 0).coerceAtLeast(0)
        val total = info.optLong("total", 0).coerceAtLeast(0)
        val space = SpaceInfo(total * 1024 * 1024, free * 1024 * 1024, (total - free).coerceAtLeast(0) * 1024 * 1024)
        if (info.optInt("status", 99) == 0 && total > 0) {
            sdReady = true
            lastSdSpace = space
        }
        wrapResult(space)
    }

    override suspend fun getSdFormatStateAsync(): ApiResult<Boolean> = withContext(Dispatchers.IO) { wrapResult(getSdStatus() == 0) }

    /**
     * Adds 1 to rec_split_duration and converts the result to seconds. A value of 2 gives 3
     * minutes, which is 180. A missing value gives 60.
     */
    override suspend fun getMaxLoopRecordTime(): ApiResult<Int> = withContext(Dispatchers.IO) {
        val minutes = (getIntParameter("rec_split_duration") ?: 0) + 1
        wrapResult(minutes * 60)
    }

    /**
     * The same URL is returned whatever the camera id.
     */
    override fun getRtspUrl(cameraId: String): ApiResult<String> = wrapResult(rtspUrl)

    override suspend fun getResolution(mode: CaseMode): ApiResult<Pair<String, Int>> = withContext(Dispatchers.IO) {
        val resolution = client.getAllParamValues()["rec_resolution"] ?: -1
        wrapResult(resolutionLabel(resolution) to resolution)
    }

    override suspend fun isAuthorized(uuid: String): ApiResult<Boolean> = wrapResult(true)

    override suspend fun isEnabledAsync(): ApiResult<Boolean> = lock()

    override suspend fun isReadyAsync(): ApiResult<Boolean> = wrapResult(true)

    override suspend fun initAsync(context: Context): ApiResult<Boolean> = wrapResult(true)

    override suspend fun changePassword(oldPassword: String, newPassword: String): Boolean = false

    override suspend fun checkPassword(password: String, uuid: String): Boolean = false

    override suspend fun getWifiAccountAsync(): Pair<String, String> = "" to ""

    /**
     * fileName records the selected camera only after the device accepts the switch.
     */
    override suspend fun selectCamera(cameraId: Int): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        val success = client.setParamValue("switchcam", cameraId.toString())
        if (success) fileName = cameraId.toString()
        wrapResult(success)
    }

    /**
     * The time-zone offset is sent in whole hours, truncated: +5.5 h (19,800,000 ms) is sent as 5.
     * The result reflects only the time command; a failed time-zone command is just logged.
     */
    override suspend fun syncTimeAsync(): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        val timezone = TimeZone.getDefault().rawOffset / 3_600_000
        val time = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
        val zone = client.sendCommand("/app/settimezone", "timezone" to timezone)
        val system = client.sendCommand("/app/setsystime", "date" to time)
        if (!zone) Log.w(TAG, "YiZhi timezone synchronization failed")
        wrapResult(system)
    }

    /**
     * Runs the connection steps in order: open the recorder session, sync the clock, then read
     * media info for the RTSP URL, push port and transport. Next it reads device attributes for
     * the model, camera count, current camera and software version. It resets the SD and recording
     * flags and starts the push listener last, so the port is already known. The session is opened
     * with a single command, without the retry logic of enterRecorderSession.
     */
    override suspend fun connectToAsync(): ApiResult<DeviceInfo> = withContext(Dispatchers.IO) {
        stopped = false
        FeatureFlags.reset()
        val enteredRecorder = sessionLock.withLock {
            val success = client.sendCommand("/app/enterrecorder")
            entered = success
            success
        }
        if (!enteredRecorder) return@withContext failedResult("YiZhi enter recorder failed")

        val time = syncTimeAsync()
        if (time.data != true) Log.w(TAG, "YiZhi device time synchronization failed")

        client.getRecordDuration()
        val mediaInfo = client.getMediaInfo()
        val parsedRtsp = mediaInfo?.optString("rtsp").orEmpty()
        // A blank URL, or one without a scheme, falls back to the default host and port.
        rtspUrl = parsedRtsp.ifBlank { "rtsp://${CameraHost.of(ip)}:$RTSP_PORT" }
        if (!rtspUrl.contains("://")) rtspUrl = "rtsp://${CameraHost.of(ip)}:$RTSP_PORT"
        port = mediaInfo?.optInt("port", 5000) ?: 5000
        FeatureFlags.transport = if (mediaInfo?.optString("transport").equals("udp", true)) "UDP" else "TCP"
        FeatureFlags.available = true
        deviceAttrs = client.getDeviceAttributes()
        val attrs = deviceAttrs
        website = attrs?.optString("ssid").orEmpty()
        // The product-info model is preferred, with the trimmed hwver used when it is blank.
        currentModel = client.getProductInfo()?.optString("model").orEmpty().ifBlank {
            attrs?.optString("hwver").orEmpty().trim()
        }
        AppSettings.getInstance().setDeviceModel(currentModel)
        curCameraCount = attrs?.optInt("camnum", 1)?.coerceAtLeast(1) ?: 1
        fileName = attrs?.optInt("curcamid", 0)?.toString() ?: "0"
        zoomLevel = curCameraCount
        mode = "YiZhi"
        openState = 0
        sessionId = attrs?.optString("softver").orEmpty()
        // isCreate is true only when a model was found.
        isCreate = currentModel.isNotBlank()
        Log.d(TAG, "OTA device model=$currentModel version=$sessionId")
        sdReady = false
        recording = false
        FeatureFlags.modes.clear()
        // Adds one stream entry per camera, all pointing to the same URL.
        repeat(curCameraCount) { FeatureFlags.modes.add(rtspUrl) }
        startEventListener()
        val device = DeviceInfo(sessionId, "recorder", fileName, sdReady, ChipType.YiZhi, attrs?.optString("otaver").orEmpty())
        wrapResult(device)
    }

    /**
     * Works as the heartbeat. While a format or upload is running it answers true without
     * contacting the device. Otherwise it succeeds when the rec parameter can be read.
     */
    override suspend fun bindDeviceAsync(uuid: String): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        if (formatRunning.get() || uploadRunning.get()) return@withContext wrapResult(true)

        Log.d(TAG, "heartbeat request: GET /app/getparamvalue?param=rec")
        val response = client.getParamValue("rec")
        Log.d(TAG, "heartbeat response: rec=$response success=${response != null}")
        wrapResult(response != null)
    }

    override suspend fun heartbeatAsync(): ApiResult<Boolean> = bindDeviceAsync("")

    /**
     * The reboot is requested only after the password is accepted.
     */
    override suspend fun setWifiPassword(password: String): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        val success = client.sendCommand("/app/setwifi", "wifipwd" to password)
        if (success) client.request("/app/wifireboot")
        wrapResult(success)
    }

    override suspend fun setWifiName(name: String): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        wrapResult(client.sendCommand("/app/setwifi", "wifissid" to name))
    }

    /**
     * The local lock flag is set only when the device accepts the command.
     */
    override suspend fun lockRecording(): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        val success = client.sendCommand("/app/lockvideo")
        if (success) videoLocked = true
        wrapResult(success)
    }

    /**
     * Reads every page of the loop folder and keeps only the files of the camera given by the lens
     * number.
     */
    override suspend fun getMediaByLensType(lensType: Int): ApiResult<List<Media>> = withContext(Dispatchers.IO) {
        if (stopped) return@withContext failedMediaResult("device released")
        val files = getAllTimeRulerFiles("loop")
        wrapResult<List<Media>>(files.filter { matchesCameraMedia(it, lensType.toString()) })
    }

    /**
     * Runs under stateLock. Video mode writes the rec parameter and updates the local flag only if
     * the write is accepted. Other modes send nothing to the device.
     */
    override suspend fun setWorkModeAsync(mode: CaseMode, work: Boolean): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        stateLock.withLock {
            if (stopped) return@withContext failedResult("device released")
            val success = if (mode == CaseMode.CASE_MODE_VIDEO) {
                client.setParamValue("rec", if (work) "1" else "0").also { if (it) setRecording(work) }
            } else {
                postMode(mode, work, false)
                true
            }
            wrapResult(success)
        }
    }

    /**
     * Stopping the base case ends the polling thread, and a disconnect starts it again.
     */
    override fun onStopped() { stopStateSyncThread() }
    override fun onDisconnected() { startStateSyncThread() }
    override fun isPreviewEnabled(): Boolean = true
    override fun getMaxDevices(): Int = 50

    /**
     * The factory reset (CameraCore.reset); the settings' reset row ("reset_device") reaches it
     * through setParameterValueAsync.
     */
    override suspend fun reset(): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        // A reset is sent only when the case is not released and the base mode is a settings mode.
        // Otherwise it returns a success result whose data is false.
        if (stopped || currentMode !in setOf(CaseMode.CASE_MODE_SETTING_IN, CaseMode.CASE_MODE_SETUP)) {
            Log.w(TAG, "reset refused: settings mode not confirmed, currentMode=$currentMode released=$stopped")
            return@withContext wrapResult(false)
        }
        val response = client.request("/app/reset")
        wrapResult(response.isSuccess)
    }

    override fun getDefaultString(): String = sessionId
    fun getCameraModelName(): String = currentModel

    /**
     * Leaves recorder mode under the same lock used for entering it.
     */
    override suspend fun notifyAppExit(): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        // entered is cleared before the command is sent, so even a failed exit marks the session
        // closed. The exit time is stored only on success, which makes the next entry wait.
        sessionLock.withLock {
            if (!entered) {
                Log.i(TAG, "exitrecorder skipped: recorder session already closed")
                return@withContext wrapResult(true)
            }
            entered = false
            stopStateSyncThread()
            stopEventListener()
            val response = client.sendCommand("/app/exitrecorder")
            if (response) exitRecorderTime = SystemClock.elapsedRealtime()
            wrapResult(response)
        }
    }

    /**
     * Release runs once. The flags are cleared and the background channels stopped before the base
     * release runs.
     */
    override fun release() {
        if (stopped) return
        stopped = true
        entered = false
        stopStateSyncThread()
        stopEventListener()
        super.release()
    }

    /**
     * Reads up to MAX_TIMELINE_PAGES raw pages, keyed by title or path. Reading stops on an empty
     * page, a short page, or a page with no new files, so a device that repeats a page cannot loop
     * for all 100 pages.
     */
    private suspend fun getAllTimeRulerFiles(camid: String): List<Media> {
        val all = mutableListOf<Media>()
        val seen = HashSet<String>()
        for (page in 0 until MAX_TIMELINE_PAGES) {
            val files = getMediaFiles(camid, page).data.orEmpty()
            if (files.isEmpty()) break
            val before = all.size
            files.forEach { file ->
                val key = file.title.ifBlank { file.path }
                if (key.isNotBlank() && seen.add(key)) all += file
            }
            if (files.size < MEDIA_PAGE_SIZE || all.size == before) break
        }
        return all
    }

    /**
     * Returns true at once if the session is already open. After a successful entry it starts the
     * push listener and the polling thread while still holding sessionLock.
     */
    suspend fun enterRecorderSession(): Boolean = withContext(Dispatchers.IO) {
        sessionLock.withLock {
            if (entered) {
                Log.i(TAG, "enterrecorder skipped: recorder session already active")
                return@withContext true
            }
            if (stopped) return@withContext false
            if (!enterModeWhenReady("/app/enterrecorder", "recorder")) return@withContext false
            entered = true
            startEventListener()
            startStateSyncThread()
            true
        }
    }

    /**
     * First waits out whatever remains of EXIT_REENTER_WAIT_MS since the last exit; an exit 200 ms
     * ago means a 300 ms wait. It then makes up to MAX_ENTER_ATTEMPTS requests within
     * ENTER_RETRY_WINDOW_MS, retrying only on the same conditions as getMediaFiles. Cancellation
     * and release are checked before and after each request.
     */
    private suspend fun enterModeWhenReady(path: String, label: String, vararg parameters: Pair<String, Any>): Boolean {
        coroutineContext.ensureActive()
        if (stopped) return false
        val sinceExit = SystemClock.elapsedRealtime() - exitRecorderTime
        val mandatoryWait = if (exitRecorderTime > 0L) EXIT_REENTER_WAIT_MS - sinceExit else 0L
        if (mandatoryWait > 0L) {
            Log.i(TAG, "$label enter waiting ${mandatoryWait}ms after exitrecorder")
            delay(mandatoryWait)
        }
        val started = SystemClock.elapsedRealtime()
        for (attempt in 0 until MAX_ENTER_ATTEMPTS) {
            coroutineContext.ensureActive()
            if (stopped) return false
            if (attempt > 0 && SystemClock.elapsedRealtime() - started >= ENTER_RETRY_WINDOW_MS) {
                Log.w(TAG, "$label enter retry window exhausted")
                return false
            }
            val response = client.request(path, *parameters)
            coroutineContext.ensureActive()
            Log.i(TAG, "$label enter attempt=${attempt + 1}/$MAX_ENTER_ATTEMPTS http=${response.statusCode} result=${response.resultCode} success=${response.isSuccess} connectionFailure=${response.isRetryable}")
            if (stopped) return false
            if (response.isSuccess) return true
            val shouldRetry = (response.statusCode in 200..399 && response.resultCode == 98) || response.isRetryable
            // Gives up rather than wait past the window. At 4.6 s elapsed, 4.6 + 0.5 ≥ 5, so it
            // returns false without another attempt.
            if (!shouldRetry || attempt == MAX_ENTER_ATTEMPTS - 1 ||
                SystemClock.elapsedRealtime() - started + ENTER_REENTER_WAIT_MS >= ENTER_RETRY_WINDOW_MS) return false
            Log.i(TAG, "$label enter temporarily unavailable; waiting ${ENTER_REENTER_WAIT_MS}ms before retry")
            delay(ENTER_REENTER_WAIT_MS)
        }
        return false
    }

    // ---- paged album over folder groups, and the settings order ----

    private val scanCache = mutableMapOf<Pair<Int, String>, DirectoryScan>()
    /**
     * Guards scanCache in loadMediaList. It is separate from stateLock, which guards paramCache.
     */
    private val mediaLock = Mutex()


    /**
     * mode picks the folders and type is the camera id. Pages hold 50 matching files. Mode 1 keeps
     * only mediaType 1, and the other modes keep everything else. Deduplication uses the title, or
     * the path when the title is blank. A mode outside 1 to 4 returns an empty list without
     * reading anything.
     */
    suspend fun loadMediaList(
        mode: Int,
        type: String,
        page: Int,
    ): ApiResult<List<Media>> {
        val dirs = when (mode) {
            1 -> listOf("event", "emr")

            2 -> listOf("loop", "race")

            3 -> listOf("event", "emr")

            4 -> listOf("park")

            else -> return wrapResult(emptyList<Media>())
        }
        mediaLock.withLock {
            val key = mode to type
            // Page 0 restarts the scan; later pages continue the cached one.
            val scan = if (page <= 0) {
                DirectoryScan(dirs).also {
                    scanCache[key] = it
                }
            } else {
                scanCache.getOrPut(key) {
                    DirectoryScan(dirs)
                }
            }
            // Page 2 covers matching files 100 up to, but not including, 150.
            val start = page.coerceAtLeast(0) * 50
            val end = start + 50
            // Fetch raw pages directory by directory until the requested page is filled.
            while (scan.media.size < end && scan.directoryIndex < scan.directories.size) {
                // directoryIndex is the index of the directory being read.
                val directory = scan.directories[scan.directoryIndex]
                if (scan.pageIndex >= 1000) {
                    Log.w("YiZhiCase", "album stopped at page limit directory=$directory")
                    scan.directoryIndex++
                    scan.pageIndex = 0
                    continue
                }
                val raw = scan.pageIndex
                val remote = getMediaFiles(directory, raw)
                coroutineContext.ensureActive()
                // The failure is returned as is. pageIndex has not moved yet, so the next call
                // asks for the same raw page again.
                if (!remote.isSuccess) return remote
                val fetched = remote.dataValue
                scan.pageIndex++
                var added = 0
                fetched.forEach { media ->
                    val title = media.title.ifBlank { media.path }
                    // added counts new titles even when the filter drops them, so a page of
                    // other-camera or other-type files does not end the folder.
                    if (title.isBlank() || !scan.seen.add(title)) return@forEach
                    added++
                    val belongs = if (mode == 1) media.mediaType == 1 else media.mediaType != 1
                    if (belongs && matchesCameraMedia(media, type)) scan.media += media
                }
                Log.d(
                    "YiZhiCase",
                    "album directory=$directory rawPage=$raw raw=${fetched.size} new=$added matched=${scan.media.size}",
                )
                // A folder ends only on an empty page or a page with no new titles. A short page
                // does not end it, so the following raw page is requested and comes back empty.
                if (fetched.isEmpty() || added == 0) {
                    scan.directoryIndex++
                    scan.pageIndex = 0
                }
            }
            // Both bounds are clamped: with 120 matches, page 2 returns 20 items. The copy
            // detaches the result from scan.media, which later calls keep appending to.
            return scan.media.subList(start.coerceAtMost(scan.media.size), end.coerceAtMost(scan.media.size)).toList().let { wrapResult<List<Media>>(it) }
        }
    }

    /**
     * Orders preferences by a fixed rank of their keys, and every unknown key ranks 8. Keys with
     * equal rank compare as 0, so a stable sort keeps their input order. Items that are not
     * Preference make the cast throw.
     */
    class SettingComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            val first = (o1 as Preference).key
            val second = (o2 as Preference).key
            val firstRank = when (first.lowercase(Locale.US)) {
                "rec_resolution", "rec_reso" -> 0

                "mic" -> 1

                "speaker" -> 2

                "key_tone" -> 3

                "rec_split_duration" -> 4

                "gsr_sensitivity" -> 5

                "park_gsr_sensitivity" -> 6

                "lowfps_rec" -> 7

                else -> 8
            }
            val secondRank = when (second.lowercase(Locale.US)) {
                "rec_resolution", "rec_reso" -> 0

                "mic" -> 1

                "speaker" -> 2

                "key_tone" -> 3

                "rec_split_duration" -> 4

                "gsr_sensitivity" -> 5

                "park_gsr_sensitivity" -> 6

                "lowfps_rec" -> 7

                else -> 8
            }
            return compareValues(firstRank, secondRank)
        }
    }

    companion object {
        const val DEFAULT_IP = "192.168.169.1"
        const val CONNECT_TIMEOUT_MS = 5000
        const val RTSP_PORT = 554
        /**
         * Raw page size for file ids. A page shorter than this means the folder is exhausted.
         */
        const val MEDIA_PAGE_SIZE = 100
        const val MAX_ALBUM_PAGES = 50
        const val DEFAULT_STEP_MS = 1000
        const val MAX_TIMELINE_PAGES = 100
        /**
         * These four values set the limits of enterModeWhenReady.
         */
        const val MAX_ENTER_ATTEMPTS = 5
        const val ENTER_REENTER_WAIT_MS = 500L
        const val ENTER_RETRY_WINDOW_MS = 5_000L
        const val EXIT_REENTER_WAIT_MS = 500L
        /**
         * Counts the first request as well, so a failed page is tried at most three times.
         */
        const val MAX_RETRIES = 3
        /**
         * Data ids for the events that handleNotification posts.
         */
        const val DATA_RECORDING = 2001
        const val DATA_BATTERY = 9101
        const val DATA_SD_STATE = 9102
        const val DATA_FILE_CHANGED = 9103
        const val DATA_CAMERAS = 9104
        const val DATA_TEMPORARY_LOCK = 9105
        private const val SD_READY_CHECK_INTERVAL_MS = 500L
        private const val FORMAT_TIMEOUT_MS = 70_000L
        private const val RETRY_DELAY_MS = 500L
        private const val TAG = "YiZhiCase"
    }
}
