/*
 * Turns each camera command into a `custom=1&cmd=` query on the camera's base URL, sends it
 * through a Client that wraps one HttpClient, and reads the answer with this instance's
 * ResponseParser or with a caller's converter. Every send path builds its query with commandQuery,
 * so argument order and encoding are the same for all of them. The open methods at the end return
 * failure values until a dialect overrides them. In each pair the first name calls the second, so
 * a dialect that overrides the second name answers both.
 */
package app.parser

import app.api.ApiResult
import app.api.HttpClient
import app.camera.CameraHost
import app.camera.model.SpaceInfo
import com.drameria.acase.bean.Media
import java.net.URLEncoder

/** A settings menu of the camera, keyed by its command. */
typealias MenuResponse = Map<String, Menu>

/**
 * The HiSi camera's HTTP command protocol: `GET http://<ip>/?custom=1&cmd=NNNN[&par=..][&str=..]`,
 * answered with XML (`<Function><Cmd>..</Cmd><Status>..</Status><Value>..</Value>...`). The two
 * dialects (HCProtocol, LyProtocol) extend it and name some commands differently; each pair of
 * names hands on to one another here, so HaiSiCase reaches either dialect through one name.
 */
abstract class CommonProtocol(val ip: String) {

    /** One answer: the XML text and its status (0 or above is success). */
    class Response(val content: String, val code: Int) {
        /**
         * The getter is renamed on the JVM because its default name, isOk(), would clash with the
         * function below; Java callers see isOkValue() and isOk().
         */
        @get:JvmName("isOkValue")
        val isOk: Boolean get() = code >= 0
        fun isOk(): Boolean = isOk

        /** The text of the first `<tag>` element, or "". */
        fun getTagValue(tag: String): String = content.substringBetween("<$tag>", "</$tag>").trim()

        override fun toString(): String = "Response(code=$code, content=$content)"
    }

    class Attribute(val name: String, val value: String)

    /** The elements of an answer, in order, as name and text. */
    class AttributeList(content: String) {
        /**
         * Matches only leaf elements whose text holds no '<' and whose closing tag repeats the
         * opening name, so a wrapping <Function> is skipped and its children are listed. Example:
         * `<Function><Cmd>3014</Cmd><Status>0</Status></Function>` gives Cmd=3014, then Status=0.
         */
        val attrs: List<Attribute> = Regex("<(\\w+)>([^<]*)</\\1>").findAll(content)
            .map { Attribute(it.groupValues[1], it.groupValues[2].trim()) }.toList()
        val attr: List<Attribute> get() = attrs
    }

    /** A request made but not yet sent: run on this thread (execute) or awaited. */
    class Call<T>(private val http: HttpClient, private val url: String, private val query: String, private val converter: HttpClient.Converter<T>) {
        /**
         * Blocks the calling thread until HttpClient.get returns, while await suspends on the
         * result of getAsync instead.
         */
        fun execute(): ApiResult<T> = http.get(url, query, converter)
        suspend fun await(): ApiResult<T> = http.getAsync(url, query, converter).await()
    }

    // Every request made through one Client shares its HttpClient, and cancelAll is passed
    // straight to it.
    class Client(private val http: HttpClient = HttpClient()) {
        fun <T> request(url: String, query: String, converter: HttpClient.Converter<T>): Call<T> = Call(http, url, query, converter)
        fun cancelAll() = http.cancelAll()
    }

    // Derived from ip through CameraHost on each read, so every URL below follows whatever
    // CameraHost.of returns.
    @get:JvmName("hostValue")
    val host: String get() = CameraHost.of(ip)

    // Renamed getter, as for isOk, so that the explicit getBaseUrl below can exist; rootUrl,
    // client and session are renamed for the same reason.
    @get:JvmName("baseUrlValue")
    val baseUrl: String get() = "http://$host"
    fun getBaseUrl(): String = baseUrl

    /** Where the camera serves its recorded files over HTTP; file paths on the card are `A:\...`. */
    @get:JvmName("rootUrlValue")
    val rootUrl: String get() = "http://$host/"
    fun getRootUrl(): String = rootUrl

    @get:JvmName("clientValue")
    val client = Client()
    fun getClient(): Client = client

    @get:JvmName("sessionValue")
    val session = ResponseParser()
    fun getSession(): ResponseParser = session

    // The default ignores cameraId and always gives port 554 on the current host.
    open fun getRtspUrl(cameraId: String): String = "rtsp://$host:554/xxx.mov"

    // URL-encodes the argument's toString as UTF-8 form text, so a space becomes '+'.
    private fun enc(v: Any): String = URLEncoder.encode(v.toString(), "UTF-8")

    /** The query of one command; each given argument is sent under its own key, value as par and file or param as str. */
    protected fun commandQuery(
        cmd: Any, value: Any? = null, file: String? = null, param: String? = null, param1: String? = null,
        uuid: String? = null, path: String? = null, oldstr: String? = null, newstr: String? = null,
        success: String? = null, type: Any? = null
    ): String = buildString {
        // cmd is appended as it is, while every other argument goes through enc, and keys follow
        // in this fixed order. Example: commandQuery(1001, 1) gives `custom=1&cmd=1001&par=1`.
        append("custom=1&cmd=").append(cmd)
        // A null argument adds no key. On the next line file takes precedence over param for str,
        // so param is dropped when both are given.
        value?.let { append("&par=").append(enc(it)) }
        (file ?: param)?.let { append("&str=").append(enc(it)) }
        param1?.let { append("&param1=").append(enc(it)) }
        path?.let { append("&path=").append(enc(it)) }
        uuid?.let { append("&uuid=").append(enc(it)) }
        oldstr?.let { append("&oldstr=").append(enc(it)) }
        newstr?.let { append("&newstr=").append(enc(it)) }
        success?.let { append("&success=").append(enc(it)) }
        type?.let { append("&type=").append(enc(it)) }
    }

    // This is the suspending send that most callers use. It passes no type, and session parses its
    // answer into a Response.
    suspend fun sendCommand(
        cmd: Any, value: Any? = null, file: String? = null, param: String? = null, param1: String? = null,
        uuid: String? = null, path: String? = null, oldstr: String? = null, newstr: String? = null,
        success: String? = null
    ): ApiResult<Response> =
        client.request(baseUrl, commandQuery(cmd, value, file, param, param1, uuid, path, oldstr, newstr, success), session).await()

    // Runs on the calling thread through Call.execute. uuid is passed by name because param1 sits
    // before it in commandQuery.
    fun sendCommandSync(
        cmd: Any, value: Any? = null, file: String? = null, param: String? = null, uuid: String? = null
    ): ApiResult<Response> =
        client.request(baseUrl, commandQuery(cmd, value, file, param, uuid = uuid), session).execute()

    fun sendCommandBlocking(cmd: Any, value: Any? = null, param: String? = null): ApiResult<Response> =
        sendCommandSync(cmd, value, param = param)

    /** A command with a first value (par) and a second (str). */
    suspend fun asyncSendCommand(cmd: Any, value: Any? = null, value2: Any? = null): ApiResult<Response> =
        sendCommand(cmd, value, file = value2?.toString())

    // Like sendCommand, but the caller's converter reads the answer; it is the only send here that
    // passes type.
    suspend fun <T> convertSendCommand(
        converter: HttpClient.Converter<T>, cmd: Any, value: Any? = null, file: String? = null, type: Any? = null
    ): ApiResult<T> = client.request(baseUrl, commandQuery(cmd, value, file, type = type), converter).await()

    suspend fun <T> sendCommandParsed(cmd: Any, param: String? = null, converter: HttpClient.Converter<T>): ApiResult<T> =
        client.request(baseUrl, commandQuery(cmd, param = param), converter).await()

    fun wrapResult(resp: Response): AttributeList = resp.wrapResult()

    /** The camera's settings as command -> value (3014). */
    suspend fun getDeviceConfig(unused: String = ""): ApiResult<Map<String, String>> = getParameterValues()
    // Both names ignore their argument and return getParameterValues().
    suspend fun getParameterMap(unused: String = ""): ApiResult<Map<String, String>> = getParameterValues()

    // ---- commands the dialects serve; each pair of names is one command --------------------
    open suspend fun getParameterValues(): ApiResult<Map<String, String>> = getParameters()
    // Failure defaults use status -1 with a non-null payload, so callers can read data without a
    // null check but have to test the status.
    open suspend fun getParameters(): ApiResult<Map<String, String>> = ApiResult(-1, dataValue = emptyMap())
    open suspend fun setDate(date: Long): ApiResult<Response> = syncDate(date)
    open suspend fun syncDate(date: Long): ApiResult<Response> = ApiResult(-1, dataValue = Response("", -1))
    // The default card state is -1, and HaiSiCase treats only 1 as a card present.
    open suspend fun getCardState(): Int = getCount()
    open suspend fun getCount(): Int = -1
    open suspend fun checkFilePwd(pwd: String, uuid: String): Boolean = checkPassword(pwd, uuid)
    open suspend fun checkPassword(password: String, fileID: String): Boolean = false
    open suspend fun changeFilePwd(oldstr: String, newstr: String): Boolean = false
    open suspend fun getSdcardSpace(): SpaceInfo = getStorageInfo()
    open suspend fun getStorageInfo(): SpaceInfo = SpaceInfo()
    open suspend fun setWifi(ssid: String, pws: String): Response = connectWifi(ssid, pws)
    open suspend fun connectWifi(ssid: String, password: String): Response = Response("", -1)
    // The old name and password are not sent; only the new pair goes to the two-argument setWifi.
    open suspend fun setWifi(oldName: String, name: String, oldPassword: String, password: String): Response = setWifi(name, password)
    open suspend fun getWifiInfo(): Pair<String, String> = "" to ""
    open suspend fun getResolution(video: Boolean): String = getVideoCodec(video)
    open suspend fun getVideoCodec(isFront: Boolean): String = ""
    open suspend fun getVersionSync(): Pair<Response, String> = getResultPair()
    open suspend fun getResultPair(): Pair<Response, String> = Response("", -1) to ""
    // mergeVideoSize is not read; the default asks getVideoSizes(true).
    open suspend fun getSettingMenu(mergeVideoSize: Boolean): Map<String, Menu> = getVideoSizes(true)
    open suspend fun getVideoSizes(isFront: Boolean): Map<String, Menu> = emptyMap()
    open suspend fun setWorkMode(record: Boolean): ApiResult<Response> = ApiResult(-1, dataValue = Response("", -1))
    // Sends command 3001 with the mode as par. HaiSiCase sends 2 for album-in and playback, and 1
    // for album-out and control-in.
    open suspend fun setMode(mode: Any): ApiResult<Response> = sendCommand(3001, mode)
    open suspend fun sendRawCommand(cmd: Any, value: Any): ApiResult<Response> = setParameter(cmd, value)
    open suspend fun setParameter(cmd: Any, value: Any): ApiResult<Response> = sendCommand(cmd, value)
    open suspend fun sendCommand2109(): ApiResult<Response> = sendCommand(2109)
    open suspend fun getInfo(): ApiResult<Response> = sendCommand(3011)
    open suspend fun getConfig(): ApiResult<Response> = ApiResult(-1, dataValue = Response("", -1))
    open suspend fun getSetting(id: Int): ApiResult<Response> = ApiResult(-1, dataValue = Response("", -1))
    open suspend fun getDeviceStatus(): ApiResult<Response> = ApiResult(-1, dataValue = Response("", -1))
    open suspend fun getDeviceStates(): Pair<String, String> = "" to ""
    open suspend fun getMediaFiles(fileType: String, mediaType: Int, rear: Boolean, from: Int, count: Int): ApiResult<List<Media>> =
        ApiResult(-1, dataValue = emptyList())
    open suspend fun getFileInfo(uuid: String): ApiResult<Response> = ApiResult(-1, dataValue = Response("", -1))
    open suspend fun downloadFile(path: String, uuid: String): ApiResult<Response> = ApiResult(-1, dataValue = Response("", -1))
    open suspend fun deleteFileByUrl(path: String, uuid: String): ApiResult<Response> = deleteFile(path, uuid)
    open suspend fun deleteFile(url: String, id: String): ApiResult<Response> = ApiResult(-1, dataValue = Response("", -1))
    open suspend fun getRecordTime(): ApiResult<Int> = ApiResult(-1, dataValue = 0)
    open suspend fun getRecordTime2(): ApiResult<Int> = getRecordTime()
    open suspend fun getBatteryLevel(): ApiResult<Int> = ApiResult(-1, dataValue = -1)
    open suspend fun getStorageLevel(): ApiResult<Int> = ApiResult(-1, dataValue = -1)
    open suspend fun getTimestamp(): Long = 0L
    // Reads getStorageInfo directly, not getSdcardSpace, so a dialect that overrides only
    // getSdcardSpace does not change this value.
    open suspend fun getSdcardFreeSpaceSync(): Long = getStorageInfo().freeSpace
    open suspend fun getFormatState(): Boolean = false
}
