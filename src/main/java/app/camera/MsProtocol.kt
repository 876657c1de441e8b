/*
 * Wraps a camera's HTTP interface: most reads and settings go through getProperty, setProperty or
 * asyncExecuteCommand, which build an action/property/value query for the CGI endpoint and parse
 * the reply into a CgiResult with the one shared converter. Media listings use the same endpoint
 * with a dir or reardir action and a separate list parser. Upgrade, device info and device state
 * talk JSON on other paths. Request failures come back as results, not exceptions: the catch
 * branches return an ApiResult holding an empty CgiResult, whose code of -1 fails isSuccess. The
 * map helpers read maps already fetched by getMenuValues or the status calls, so they make no
 * request.
 */
package app.camera

import android.annotation.SuppressLint
import android.util.Log
import app.api.ApiHandler
import app.api.ApiResult
import app.api.HttpClient
import app.api.ProgressListener
import app.dvr.DvrLog
import com.drameria.acase.bean.Media
import kotlinx.coroutines.Deferred
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Every URL is built from ip through CameraHost.of, so one instance talks to one camera for its
 * whole life.
 */
class MsProtocol(private val ip: String = "192.168.1.1") : ApiHandler() {
    /**
     * code defaults to -1, so the bare CgiResult() built in the catch branches always counts as a
     * failure; only 0 is success.
     */
    class CgiResult(
        val code: Int = -1,
        val map: Map<String, String> = emptyMap()
    ) {
        /**
         * A missing key and an empty value both read as "", so callers compare strings without
         * null checks but cannot tell the two apart.
         */
        fun getValue(name: String): String = map[name] ?: ""
        fun isSuccess() = code == 0

        operator fun get(name: String): String = getValue(name)
    }

    /**
     * One client carries every request, which lets cancelAll stop them all at once.
     */
    private val client = HttpClient(true)
    private val baseUrl = "http://${CameraHost.of(ip)}"
    /**
     * Ends with a question mark; every query built below starts directly with action=.
     */
    private val cgiUrl = "$baseUrl/cgi-bin/Config.cgi?"

    /**
     * Shared by all CGI calls, sync and async; it turns each reply into the CgiResult that the
     * callers read.
     */
    private val session = ResponseConverter()
    /**
     * Created on the first media listing, without locking, and then reused for every later
     * listing.
     */
    private val primaryApi: MediaListParser by lazy(LazyThreadSafetyMode.NONE) { MediaListParser(baseUrl) }
    private val secondaryApi: MediaListParser by lazy(LazyThreadSafetyMode.NONE) { MediaListParser(baseUrl) }

    fun getIp() = ip

    /**
     * For example, "Videores" becomes "Camera.Menu.VideoRes", "Flicker" becomes
     * "Camera.Menu.Flicker", and an already prefixed key is returned unchanged.
     */
    fun normalizeMenuKey(key: String): String =
        if (key.startsWith("Camera.Menu.")) {
            key
        } else {
            "Camera.Menu." + when (key) {
                "Videores" -> "VideoRes"
                "Imageres" -> "ImageRes"
                else -> key
            }
        }

    /**
     * The XML menu is keyed by title, so with duplicate titles the last entry wins; any exception
     * gives an empty map.
     */
    suspend fun getMenuList(): Map<String, MsMenu> =
        try {
            client.getAsync(
                "$baseUrl/cammenu.xml",
                null,
                MsMenuParser()
            ).await()()
                .associateBy { it.title }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyMap()
        }

    /**
     * The wildcard returns every menu key in one request; a failed request yields an empty map,
     * not an exception.
     */
    suspend fun getMenuValues(): Map<String, String> =
        getProperty("Camera.Menu.*")().map.also {
            println("==========getRecordingTime  " + it)
        }

    /**
     * Same request as getMenuValues, but the transport result code is kept beside the map.
     */
    suspend fun getMenuValues2(): ApiResult<Map<String, String>> {
        val result = getProperty("Camera.Menu.*")
        val data = result().map
        println("==========getRecordingTime  " + data)
        return ApiResult(resultCode = result.resultCodeValue, data = data)
    }

    suspend fun getPreviewInfo(): ApiResult<CgiResult> = getProperty("Camera.Preview.*")

    suspend fun getMjpegStatus(): ApiResult<CgiResult> =
        getProperty("Camera.Preview.MJPEG.status.*")

    /**
     * The result code follows the parser code, not the transport, and only the exact value
     * "Recording" counts, unlike parseRecordingState, which also accepts "ON".
     */
    suspend fun isRecording(): ApiResult<Boolean> {
        val status = getMjpegStatus()
        return ApiResult(
            resultCode = if (status().isSuccess()) 0 else -1,
            data = status().getValue("Camera.Preview.MJPEG.status.record") == "Recording"
        )
    }

    // =========================
    // Parse from map (no call)
    // =========================

    fun getMjpegMode(map: Map<String, String>): String =
        map["Camera.Preview.MJPEG.status.mode"] ?: ""

    /**
     * A missing key gives false; any value other than "NO_CARD" gives true.
     */
    fun hasSdCard(map: Map<String, String>): Boolean =
        map["Camera.Menu.SD0"]?.let { it != "NO_CARD" } ?: false

    /**
     * A missing key returns data false without setting resultCode; "Recording" or "on" in any case
     * gives true.
     */
    fun parseRecordingState(map: Map<String, String>): ApiResult<Boolean> {
        val recordValue = map["Camera.Preview.MJPEG.status.record"] ?: return ApiResult(data = false)
        return ApiResult(
            resultCode = 0,
            data = recordValue == "Recording" || recordValue.equals("ON", ignoreCase = true)
        )
    }

    /**
     * A missing or non-numeric value gives -1; "125" gives 125.
     */
    suspend fun getRecordingTime(): Int =
        getProperty("CurDuration")().also {
            println("==========getRecordingTime  " + it.map)
        }.getValue("CurDuration").toIntOrNull() ?: -1

    suspend fun getRecordingTime2(): Int =
        getProperty("Camera.Menu.CameraRecTime")().also {
            println("==========getRecordingTime  " + it.map)
        }.getValue("Camera.Menu.CameraRecTime").toIntOrNull() ?: -1

    /**
     * The same key is sent and then looked up; a failed request gives "".
     */
    suspend fun getResolution(video: Boolean): String {
        val key = if (video) "Camera.Menu.VideoRes" else "Camera.Menu.ImageRes"
        return getProperty(key)().getValue(key)
    }

    suspend fun setUiMode(mode: String): ApiResult<CgiResult> =
        setProperty("Camera.Menu.UIMode", mode)

    /**
     * Only "READY" gives true, and only when both transport and parser succeed; resultCode follows
     * the parser code alone.
     */
    suspend fun getSdCardSD0(): ApiResult<Boolean> {
        val result = getProperty("Camera.Menu.SD0")
        val data = result()
        val ok = result.isSuccess() && data.isSuccess() &&
                data.getValue("Camera.Menu.SD0") != "NONE" &&
                data.getValue("Camera.Menu.SD0") == "READY"
        return ApiResult(
            resultCode = if (data.isSuccess()) 0 else -1,
            data = ok
        )
    }

    /**
     * Checks run in order: a NONE card status or wildcard value gives 0, NORMAL gives 1, any key
     * containing LifeTimeTotal gives 1, anything else gives 2. For example, a reply with only
     * CardStatus "ERROR" gives 2. A failed request also yields 1.
     */
    suspend fun getSdCardState(): ApiResult<Int> {
        val result = getProperty("Camera.Menu.CardInfo.*")
        println("====== getSdCardState data=" + result())
        val state = if (result.isSuccess() && result().isSuccess()) {
            when {
                result().getValue("Camera.Menu.CardInfo.CardStatus") == "NONE" ||
                        result().getValue("Camera.Menu.CardInfo.*") == "NONE" -> 0
                result().getValue("Camera.Menu.CardInfo.CardStatus") == "NORMAL" -> 1
                result().map.keys.any { it.contains("Camera.Menu.CardInfo.LifeTimeTotal", ignoreCase = true) } -> 1
                else -> 2
            }
        } else {
            1
        }
        return ApiResult(
            resultCode = if (result().isSuccess()) 0 else -1,
            data = state
        )
    }

    /**
     * Returns total and remaining life as strings. An empty pair comes back when the request
     * fails, when the wildcard reads NONE (with code 0), or when no CardInfo key is present.
     */
    suspend fun getSdcardInfo(): ApiResult<Pair<String, String>> {
        val result = getProperty("Camera.Menu.CardInfo.*")
        if (!result.isSuccess()) return ApiResult(data = Pair("", ""))
        val data = result()
        if (data.getValue("Camera.Menu.CardInfo.*") == "NONE") return ApiResult(resultCode = 0, data = Pair("", ""))
        if (!data.map.keys.any { it.contains("Camera.Menu.CardInfo", ignoreCase = true) }) {
            return ApiResult(data = Pair("", ""))
        }
        return ApiResult(
            resultCode = 0,
            data = Pair(
                data.getValue("Camera.Menu.CardInfo.LifeTimeTotal"),
                data.getValue("Camera.Menu.CardInfo.RemainLifeTime")
            )
        )
    }

    /**
     * Fetches the whole menu to read one key; firmwareVersionOf reads the same key from a map
     * already in hand, with no request.
     */
    suspend fun getVersion(): String {
        val result = getProperty("Camera.Menu.*")
        return if (result.isSuccess()) result().getValue("Camera.Menu.FWversion") else ""
    }

    fun firmwareVersionOf(map: Map<String, String>): String =
        map["Camera.Menu.FWversion"] ?: ""

    /**
     * Each empty field triggers its own single-property request, so this can make up to three
     * requests.
     */
    suspend fun getWifiInfo(): Pair<String, String> {
        val result = getProperty("Net.WIFI_AP.*")
        val data = result()
        val ssid = data.getValue("Net.WIFI_AP.SSID").takeIf { it.isNotEmpty() } ?: getWifiName()
        val pwd = data.getValue("Net.WIFI_AP.CryptoKey").takeIf { it.isNotEmpty() } ?: getWifiPws()
        return Pair(ssid, pwd)
    }
    /**
     * Asks for both properties in one get by sending two property parameters; the fallbacks work
     * as in getWifiInfo.
     */
    suspend fun getWifiInfo2(): Pair<String, String> {
        val result = asyncExecuteCommand(
            "get",
            arrayOf(
                "property=Net.WIFI_AP.SSID",
                "property=Net.WIFI_AP.CryptoKey"
            )
        )
        val data = result()
        val ssid = data.getValue("Net.WIFI_AP.SSID").takeIf { it.isNotEmpty() } ?: getWifiName()
        val pwd = data.getValue("Net.WIFI_AP.CryptoKey").takeIf { it.isNotEmpty() } ?: getWifiPws()
        return Pair(ssid, pwd)
    }

    suspend fun getWifiName(): String =
        getProperty("Net.WIFI_AP.SSID")().getValue("Net.WIFI_AP.SSID")

    suspend fun getWifiPws(): String =
        getProperty("Net.WIFI_AP.CryptoKey")().getValue("Net.WIFI_AP.CryptoKey")

    suspend fun getWorkMode(): String {
        val result = getProperty("Camera.Menu.UIMode")
        return if (result.isSuccess()) result().getValue("Camera.Menu.UIMode") else ""
    }

    /**
     * Same request as queryProperty; both send one get with property set to the name as given.
     */
    suspend fun getProperty(name: String): ApiResult<CgiResult> =
        asyncExecuteCommand("get", arrayOf("property=$name"))

    suspend fun queryProperty(property: String): ApiResult<CgiResult> =
        asyncExecuteCommand("get", arrayOf("property=$property"))

    /**
     * For example, action "get" with ["property=Net.WIFI_AP.SSID"] yields
     * "action=get&property=Net.WIFI_AP.SSID"; parameters are joined as is. Any exception is logged
     * and turned into an ApiResult carrying errorMsg and a failing CgiResult, so callers can
     * always read the result.
     */
    private suspend fun asyncExecuteCommand(action: String, params: Array<String>): ApiResult<CgiResult> {
        val query = if (params.isEmpty()) "action=$action" else "action=$action&${params.joinToString("&")}"
        return try {
            val result = client.getAsync(cgiUrl, query, session).await()
            DvrLog.logDebug("mstar-cgi action=$action resultCode=${result.resultCodeValue} parserCode=${result().code} keys=${result().map.keys} bodyChars=${result.bodyStringValue.length}")
            result
        } catch (e: Exception) {
            DvrLog.logDebug("mstar-cgi action=$action exception=${e.javaClass.simpleName}: ${e.message ?: ""}")
            DvrLog.logThrowable(e)
            ApiResult(errorMsg = e.toString(), data = CgiResult())
        }
    }

    // Playback & Recording
    suspend fun setPlayback(on: Boolean): ApiResult<CgiResult> =
        setProperty("Playback", if (on) "enter" else "exit")

    /**
     * startRecord sends Video=record. stopRecording sends that same command only when isRecording
     * reports true; otherwise it returns false without a set request.
     */
    suspend fun startRecord() = setProperty("Video", "record")
    suspend fun stopRecording(): Boolean = if (isRecording()()) {
        startRecord().isSuccess()
    } else {
        false
    }

    suspend fun capture(): ApiResult<CgiResult> = setProperty("Video", "capture")

    /**
     * The parser code is checked before parsing, so a failed reply gives resultCode -1 and false.
     */
    suspend fun queryRecording(): ApiResult<Boolean> =
        getProperty("Camera.Preview.MJPEG.status.record").let {
            if (it().isSuccess()) {
                parseRecordingState(it().map)
            } else {
                ApiResult(resultCode = -1, data = false)
            }
        }

    suspend fun albumSettingHeart(): Boolean = setProperty("Video", "heartbeat").isSuccess()

    suspend fun lockVideo(): ApiResult<CgiResult> = setProperty("Video", "lock")

    suspend fun emergencyRecord(): ApiResult<CgiResult> = setProperty("Video", "rec_emer")

    // Device & System
    suspend fun deleteFile(path: String): ApiResult<CgiResult> = asyncExecuteCommand("del", arrayOf("property=${toDevicePath(path)}"))

    /**
     * Uses the non-suspending client.get, so it blocks the calling thread until the reply or an
     * exception arrives.
     */
    fun deleteFileSync(path: String): ApiResult<CgiResult> = executeSync("del", "property=${toDevicePath(path)}")

    // Converts a media URL or path into the form the CGI expects as property
    private fun toDevicePath(path: String): String {
        // Example: "$baseUrl/DCIM/a.MP4" loses the base URL and becomes "$DCIM$a.MP4". A plain
        // path only has its slashes replaced.
        return if (path.startsWith("http")) path.replace(baseUrl, "").replace("/", "\$") else path.replace("/", "\$")
    }

    /**
     * Builds the query like asyncExecuteCommand, but any exception is only printed before an empty
     * failing result is returned.
     */
    private fun executeSync(action: String, vararg params: String): ApiResult<CgiResult> {
        val query = if (params.isEmpty()) "action=$action" else "action=$action&${params.joinToString("&")}"
        return try {
            client.get(cgiUrl, query, session)
        } catch (e: Exception) {
            e.printStackTrace()
            ApiResult(errorMsg = e.toString(), data = CgiResult())
        }
    }

    suspend fun setWifiName(name: String): ApiResult<CgiResult> = setProperty("Net.WIFI_AP.SSID", name)

    suspend fun setWifiPassword(pws: String): ApiResult<CgiResult> = setProperty("Net.WIFI_AP.CryptoKey", pws)

    /**
     * The camera gets both property/value pairs in one set request; each value follows the
     * property it belongs to.
     */
    suspend fun setWifiInfo(name: String, pws: String): ApiResult<CgiResult> =
        asyncExecuteCommand("set", arrayOf("property=Net.WIFI_AP.SSID", "value=$name", "property=Net.WIFI_AP.CryptoKey", "value=$pws"))

    suspend fun powerOff(): ApiResult<CgiResult> =
        setProperty("Camera.System.Power", "Off")

    suspend fun resetNet(): ApiResult<CgiResult> = setProperty("Net", "reset")
    suspend fun resetNetwork(): ApiResult<CgiResult> = asyncExecuteCommand("set", arrayOf("property=Net", "value=reset"))

    /**
     * Property and value already sit in one element joined by "&", so the query has the same shape
     * as setProperty's.
     */
    suspend fun setCameraId(id: String): ApiResult<CgiResult> =
        asyncExecuteCommand("setcamid", arrayOf("property=Camera.Preview.Source.1.Camid&value=$id"))

    /**
     * Reads the RTSP id from the preview properties; a failed request gives "".
     */
    suspend fun getLiveStreamId(): String {
        val result = getPreviewInfo()
        return result().getValue("Camera.Preview.RTSP.av")
    }

    /**
     * An empty id gives the v1 path; "1" gives ".../liveRTSP/av1".
     */
    fun rtspUrl(id: String): String =
        if (id.isEmpty()) "rtsp://${CameraHost.of(ip)}/liveRTSP/v1" else "rtsp://${CameraHost.of(ip)}/liveRTSP/av$id"

    // Media Listing
    suspend fun getMediaFiles(
        video: Boolean,
        from: Int = 0,
        count: Int = 20,
        rear: Boolean = false,
        emr: Boolean = false,
        parking: Boolean = false
    ): ApiResult<List<Media>> {
        // Flags are checked in order, so emr beats parking and parking beats video: video true
        // with parking true lists "Parking".
        val mediaType = when {
            emr -> "Event"
            parking -> "Parking"
            video -> "DCIM"
            else -> "Photo"
        }
        val dir = if (rear) "reardir" else "dir"
        // backward is sent with an empty value on every listing.
        val query = "action=$dir&property=$mediaType&format=all&from=$from&count=$count&backward="

        // The parse result is logged before being returned unchanged; on an exception the data is
        // an empty list.
        return try {
            val result = client.getAsync(cgiUrl, query, primaryApi).await()
            val parsed = result()
            val firstPath = parsed.firstOrNull()?.path
            DvrLog.logDebug(
                "mstar-media-list dir=$dir type=$mediaType from=$from count=$count resultCode=${result.resultCodeValue} " +
                    "bodyChars=${result.bodyStringValue.length} parsedCount=${parsed.size} firstPathEmpty=${firstPath?.isEmpty() == true}"
            )
            result
        } catch (e: Exception) {
            DvrLog.logDebug(
                "mstar-media-list dir=$dir type=$mediaType from=$from count=$count exception=${e.javaClass.simpleName}: ${e.message ?: ""}"
            )
            DvrLog.logThrowable(e)
            ApiResult(data = emptyList())
        }
    }

    /**
     * mediaType 1 lists Photo, 3 Event, 4 Parking, and any other number, 2 included, lists Normal;
     * the default count here is 100.
     */
    suspend fun getMediaFiles(
        from: Int = 0,
        count: Int = 100,
        dir: String = "dir",
        mediaType: Int
    ): ApiResult<List<Media>> {
        val type = when(mediaType) {
            1 -> "Photo"
            3 -> "Event"
            4 -> "Parking"
            else -> "Normal"
        }
        val query = "action=$dir&property=$type&format=all&from=$from&count=$count&backward="
        return try {
            client.getAsync(cgiUrl, query, primaryApi).await()
        } catch (e: Exception) { e.printStackTrace(); ApiResult(data = emptyList()) }
    }

    /**
     * Lists any named directory as given; rear switches the action to reardir.
     */
    suspend fun getMediaFiles(
        directoryName: String,
        rear: Boolean = false,
        from: Int = 0,
        count: Int = 20
    ): ApiResult<List<Media>> {
        val action = if (rear) "reardir" else "dir"
        val query = "action=$action&property=$directoryName&format=all&from=$from&count=$count&backward="
        return try {
            client.getAsync(cgiUrl, query, primaryApi).await()
        } catch (e: Exception) { e.printStackTrace(); ApiResult(data = emptyList()) }
    }

    /**
     * md5 and type travel in the URL of a POST on port 8000. A reply with code 200 is returned
     * whole; any other reply is rewrapped with only its JSON, and an exception gives an empty
     * JSONObject.
     */
    suspend fun checkFileMD5(md5: String, type: Int): ApiResult<org.json.JSONObject> =
        try {
            val params = HashMap<String, String>()
            params["md5"] = md5
            params["type"] = md5
            client.postAsync("$baseUrl:8000/upgrade?md5=${md5}&type=$type", converter = JsonParser()).await().let { res ->
                if (res().has("code") && res().optInt("code") == 200) res else ApiResult(data = res())
            }
        } catch (e: Exception) { e.printStackTrace(); ApiResult(data = org.json.JSONObject()) }

    /**
     * The Wi-Fi key is masked in the log, but the real value is still sent in the query.
     */
    suspend fun setProperty(name: String, value: String): ApiResult<CgiResult> {
        val loggedValue = if (name == "Net.WIFI_AP.CryptoKey") "***" else value
  Log.d("TAG", "setParameterValuedsada: ==$name  ==$loggedValue")
        return  asyncExecuteCommand("set", arrayOf("property=$name", "value=$value"))
    }
    /**
     * Two POST probes, firmware version and then preview; an exception in either returns false at
     * once, so the preview probe is skipped when the first throws. True needs both transport and
     * parser success and a non-blank version.
     */
    suspend fun verifyMStarDevice(): Boolean {
        val version = try {
            client.postAsync(cgiUrl, mapOf("action" to "get", "property" to "Camera.Menu.FWversion"), session).await()
        } catch (e: Exception) {
            DvrLog.logDebug("mstar protocol probe failed: ${e.message}")
            return false
        }
        val preview = try {
            client.postAsync(cgiUrl, mapOf("action" to "get", "property" to "Camera.Preview.*"), session).await()
        } catch (e: Exception) {
            DvrLog.logDebug("mstar preview protocol probe failed: ${e.message}")
            return false
        }
        val versionText = version().getValue("Camera.Menu.FWversion")
        val ok = version.isSuccess() && version().isSuccess() && versionText.isNotBlank() &&
            preview.isSuccess() && preview().isSuccess()
        DvrLog.logDebug("mstar protocol probe valid=$ok version=$versionText versionCode=${version.resultCodeValue} previewCode=${preview.resultCodeValue}")
        return ok
    }

    // --- App Lifecycle ---
    suspend fun enterApp(): Boolean = setProperty("APPInterface", "normal").isSuccess()
    /**
     * App lifecycle calls all set one property: APPInterface to normal, app_exit, downloading or
     * setting, or Playback to playing; each returns only whether the set succeeded.
     */
    suspend fun exitApp(): Boolean = setProperty("APPInterface", "app_exit").isSuccess()
    suspend fun enterPlaying(): Boolean = setProperty("Playback", "playing").isSuccess()
    /**
     * Both resets set FactoryReset; this one sends "FactoryReset" and reset2 sends "NO".
     */
    suspend fun reset(): Boolean {
        Log.d("TAG", "setParameterValuedsada: ==FactoryReset 1 ")
        return setProperty("FactoryReset", "FactoryReset").isSuccess()
    }
    suspend fun reset2(): Boolean {
        Log.d("TAG", "setParameterValuedsada: ==FactoryReset 2 ")
        return setProperty("FactoryReset", "NO").isSuccess()
    }
    /**
     * Sets SD0 to "format"; getFormatState reads SD0 back to follow progress.
     */
    suspend fun format(): Boolean = setProperty("SD0", "format").isSuccess()
    // --- Device Status ---
    suspend fun getDeviceInfo(): ApiResult<org.json.JSONObject> {
        // JSON on port 8000; a reply with code 200 passes through, anything else is rewrapped with
        // only its JSON, and an exception gives an empty JSONObject.
        return try {
            val result = client.getAsync("$baseUrl:8000/deviceinfo", converter = JsonParser()).await()
            if (result().has("code") && result().optInt("code") == 200) {
                result
            } else {
                ApiResult(data = result())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ApiResult(data = org.json.JSONObject())
        }
    }
    suspend fun getDeviceState(): ApiResult<org.json.JSONObject> {
        return try {
            // Same handling as getDeviceInfo, but on the base URL without the port.
            val result = client.getAsync("$baseUrl/devicestate", converter = JsonParser()).await()
            if (result().has("code") && result().optInt("code") == 200) {
                result
            } else {
                ApiResult(data = result())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ApiResult(data = org.json.JSONObject())
        }
    }
    // --- OTA Upgrade ---
    suspend fun upgrade(): ApiResult<org.json.JSONObject> {
        // Same code-200 check as getDeviceInfo, against the upgrade path on port 8000.
        return try {
            val result = client.getAsync("$baseUrl:8000/upgrade", converter = JsonParser()).await()
            if (result().has("code") && result().optInt("code") == 200) {
                result
            } else {
                ApiResult(data = result())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ApiResult(data = org.json.JSONObject())
        }
    }

    /**
     * Not suspending: it returns the client's Deferred at once and the caller awaits the upload.
     */
    fun uploadFile(file: File, md5: String, type: Int, listener: ProgressListener): Deferred<String> {
        val url = "$baseUrl:8000/upload?md5=${md5}&type=$type"
        return client.uploadFile(file, url, listener)
    }

    override fun cancelAll() { client.cancelAll() }

    suspend fun enterDownloading(): Boolean = setProperty("APPInterface", "downloading").isSuccess()

    @SuppressLint("SimpleDateFormat")
    suspend fun setDeviceTime(date: Date? = null): ApiResult<CgiResult> {
        // Fields are joined by dollar signs, and a new formatter is built on each call, so no
        // formatter is shared between threads. A null date sends the current time.
        val formatter = SimpleDateFormat("yyyy\$MM\$dd\$HH\$mm\$ss")
        val timeStr = formatter.format(date ?: Date())
        return setProperty("TimeSettings", timeStr)
    }

    suspend fun enterSettings(): Boolean = setProperty("APPInterface", "setting").isSuccess()

    // The names the strategy calls these requests by.
    suspend fun verifyDevice(): Boolean = verifyMStarDevice()
    /**
     * Each alias only forwards, so behaviour changes belong in the method it calls.
     */
    suspend fun factoryReset(): Boolean = reset()
    suspend fun factoryReset2(): Boolean = reset2()
    suspend fun format2(): Boolean = format()
    suspend fun checkFileMd5(md5: String, type: Int) = checkFileMD5(md5, type)
    suspend fun sendAlbumHeartbeat(): Boolean = albumSettingHeart()
    suspend fun getSdCardLifeInfo(): ApiResult<Pair<String, String>> = getSdcardInfo()
    suspend fun getStatusOrDefault(): ApiResult<CgiResult> = getMjpegStatus()

    /**
     * Forwards unchanged to the flag-based getMediaFiles.
     */
    suspend fun getMediaList(
        video: Boolean, from: Int, count: Int, rear: Boolean, emr: Boolean, parking: Boolean
    ): ApiResult<List<Media>> = getMediaFiles(video, from, count, rear, emr, parking)

    suspend fun getMediaList(directoryName: String, rear: Boolean, from: Int, count: Int = 20): ApiResult<List<Media>> =
        getMediaFiles(directoryName, rear, from, count)

    /** Deletes the video at path, or with isVideo false the photo of the same name beside it. */
    suspend fun delMedia(path: String, isVideo: Boolean = true): Boolean =
        deleteFile(if (isVideo) path else path.replace(".MP4", ".JPG", ignoreCase = true))().isSuccess()

    /** True while the camera reports its card as being formatted. */
    suspend fun getFormatState(): ApiResult<Boolean> {
        // A reply is shown as formatting when SD0 contains FORMAT in any case, such as
        // "formatting"; the code is 0 only when the parser reports success.
        val result = getProperty("Camera.Menu.SD0")
        return ApiResult(if (result().isSuccess()) 0 else -1, dataValue = result().getValue("Camera.Menu.SD0").contains("FORMAT", true))
    }
}
