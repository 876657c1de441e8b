/*
 * Wraps the device's HTTP API at a fixed host. Every query or setting goes through request or
 * requestWithTimeout into executeRequest, which sends a GET with the pairs as a URL-encoded query
 * string and folds the status, body and JSON "result" field into a Response. The typed getters
 * read that Response's "info" member, and getWifiInfo falls back across endpoints and key names.
 * Firmware upload picks one of two transports by model string: a hand-built POST over a raw socket
 * whose reply readHttpResponse parses, or a fixed-length streaming HttpURLConnection. Both guard
 * their send and reply phases with timers that close the connection, and every call blocks on
 * network I/O.
 */
package app.galsarix

import android.util.Log

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONObject

/**
 * The host may carry a port as "host:port", because each URL is built by plain string
 * concatenation.
 */
class DeviceClient(
    private val host: String = "192.168.169.1",
) {
    /**
     * result holds the body's JSON "result" field, or -1 when the body is not JSON or lacks the
     * field. Only executeRequest sets retryableConnectionFailure.
     */
    data class Response(
        val httpCode: Int,
        val body: String,
        val json: JSONObject?,
        val result: Int,
        val retryableConnectionFailure: Boolean = false,
    ) {
        /**
         * Needs both a 2xx/3xx status and result 0. For example, HTTP 200 with a non-JSON body
         * gives result -1, so it is false.
         */
        val isSuccess: Boolean
            get() = httpCode in 200..399 && result == 0
        /**
         * optString yields "" for a missing "info" and the JSON text for an object value; a blank
         * result falls back to the raw body.
         */
        val message: String
            get() = json?.optString("info").orEmpty().ifBlank { body }
        /**
         * A JSON null "info" maps to Kotlin null, so callers only test for null.
         */
        val info: Any?
            get() = json?.opt("info")?.takeIf { it != JSONObject.NULL }
        /**
         * Null when "info" is an array, a scalar or absent.
         */
        val jsonObject: JSONObject?
            get() = info as? JSONObject

        // The names the strategy reads these fields by.
        val statusCode: Int get() = httpCode
        val resultCode: Int get() = result
        val rawBody: String get() = body
        val isRetryable: Boolean get() = retryableConnectionFailure
        val jsonBody: JSONObject? get() = json
    }

    /**
     * Null-valued pairs are dropped from the query. True only when both HTTP status and result
     * code succeed.
     */
    fun sendCommand(path: String, vararg query: Pair<String, Any?>): Boolean {
        return request(path, *query).isSuccess
    }

    fun getDeviceAttributes(): JSONObject? {
        return requestJsonObject("/app/getdeviceattr")
    }

    fun getBatteryInfo(): JSONObject? {
        return requestJsonObject("/app/getbatteryinfo")
    }

    /**
     * Returns "" when the request fails or "value" is missing.
     */
    fun getCapability(): String {
        return requestJsonObject("/app/capability")?.optString("value").orEmpty()
    }

    fun getMediaInfo(): JSONObject? {
        return requestJsonObject("/app/getmediainfo")
    }

    fun getProductInfo(): JSONObject? {
        return requestJsonObject("/app/getproductinfo")
    }

    fun getRecordDuration(): Int {
        // Gives 0 both when the request fails and when "duration" is absent, so the two cases
        // cannot be told apart.
        return requestJsonObject("/app/getrecduration")?.optInt("duration", 0) ?: 0
    }

    fun getSdInfo(): JSONObject? {
        return requestJsonObject("/app/getsdinfo")
    }

    /**
     * Null arguments are left out of the query, so getFileList() sends no parameters at all.
     */
    fun getFileList(folder: String? = null, start: Int? = null, end: Int? = null): Response {
        val response = request("/app/getfilelist", "folder" to folder, "start" to start, "end" to end)
        Log.d(
            "YiZhiProtocol",
            "getfilelist(folder=$folder,start=$start,end=$end) body=${response.body}",
        )
        return response
    }

    fun getFileListArray(folder: String? = null, start: Int? = null, end: Int? = null): JSONArray {
        val info = getFileList(folder, start, end).info ?: return JSONArray()
        // A single non-array "info" value is wrapped into a one-element array. An absent one gives
        // an empty array.
        return info as? JSONArray ?: JSONArray().put(info)
    }

    fun getParamItems(param: String): JSONArray {
        val info = request("/app/getparamitems", "param" to param).info ?: return JSONArray()
        // Only the "all" query is logged, since that reply covers every parameter.
        if (param.equals("all", ignoreCase = true)) {
            Log.d("YiZhiProtocol", "getparamitems(all) info=$info")
        }
        return info as? JSONArray ?: JSONArray().put(info)
    }

    fun getParamValue(param: String): Int? {
        // optInt gives 0 for a missing "value", so null means only that "info" was not an object.
        return request("/app/getparamvalue", "param" to param).jsonObject?.optInt("value")
    }

    fun getAllParamValues(): Map<String, Int> {
        val info = request("/app/getparamvalue", "param" to "all").info
        Log.d("YiZhiProtocol", "getparamvalue(all) info=$info")
        // A reply whose "info" is not an array gives an empty map.
        val array = info as? JSONArray ?: return emptyMap()
        // The linked map keeps device order. A repeated name overwrites the value but keeps its
        // first position.
        val result = linkedMapOf<String, Int>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val name = item.optString("name")
            // Entries with no name or no "value" key are skipped.
            if (name.isNotBlank() && item.has("value")) {
                result[name] = item.optInt("value")
            }
        }
        return result
    }

    fun setParam(param: String, value: String): Boolean = setParamValue(param, value)

    fun setParamValue(param: String, value: String): Boolean {
        return sendCommand("/app/setparamvalue", "param" to param, "value" to value)
    }

    fun formatSdCard(): Response {
        // Uses the 30 s read timeout instead of the default 8 s.
        val response = requestWithTimeout(
            path = "/app/sdformat",
            readTimeoutMs = LONG_READ_TIMEOUT_MS,
        )
        Log.d(
            "YiZhiProtocol",
            "sdformat response http=${response.httpCode}, result=${response.result}, body=${response.body}",
        )
        return response
    }

    fun uploadFirmware(
        file: File,
        deviceModel: String,
        onProgress: (sentBytes: Long, totalBytes: Long) -> Unit,
    ): Response {
        // The model match is trimmed and case-insensitive; every other model string takes the
        // legacy path.
        val rawCard = deviceModel.trim().equals("YHS929.101", ignoreCase = true)
        Log.i(
            "YiZhiProtocol",
            "OTA transport model=$deviceModel mode=${if (rawCard) "raw-card" else "legacy-sdcard-http"}",
        )
        return if (rawCard) uploadFirmwareRawCard(file, onProgress) else uploadFirmwareLegacy(file, onProgress)
    }

    private fun uploadFirmwareRawCard(
        file: File,
        onProgress: (sentBytes: Long, totalBytes: Long) -> Unit,
    ): Response {
        // A missing or empty file fails at once, before any network traffic.
        if (!file.isFile || file.length() <= 0L) return Response(-1, "", null, -1)
        val size = file.length()
        val filename = file.name
        // The filename goes inside a quoted header value, so characters that would end the line or
        // the quoted string are refused.
        if (filename.any { it == '\r' || it == '\n' || it == '"' || it == '\\' }) {
            return Response(-1, "Invalid firmware filename", null, -1)
        }

        val url = URL("http://$host")
        // URL.port is -1 when the host names no port, so 80 is used.
        val port = if (url.port > 0) url.port else 80
        // The byte count rides in the path. The hand-written header has no Content-Length, so the
        // device must take the length from here.
        val uploadPath = "/upload/mnt/card/$size"
        val requestHeader = "POST $uploadPath HTTP/1.1\r\n" +
            "Content-Disposition: form-data; name=\"file\"; filename=\"$filename\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n"
        val socket = Socket()
        // A daemon timer carries both the send and the reply deadlines. It is cancelled in
        // finally, so its thread never outlives the call.
        val deadline = Timer("YiZhiOtaDeadline", true)
        // uploadStage and sentBytes exist so the failure log can show how far the upload got.
        var uploadStage = "precheck"
        var sentBytes = 0L
        return try {
            // The precheck result is only logged; it never blocks the upload.
            val precheck = request("/app/getsdinfo")
            Log.i(
                "YiZhiProtocol",
                "OTA precheck http=${precheck.httpCode} result=${precheck.result} body=${precheck.body.take(2048)}",
            )
            uploadStage = "connect"
            socket.connect(InetSocketAddress(url.host, port), 5000)
            val sendDeadline = object : TimerTask() {
                override fun run() {
                    runCatching { socket.close() }
                }
            }
            // Caps the whole send at 120 s. Closing the socket makes a blocked write throw, which
            // lands in the catch block.
            deadline.schedule(sendDeadline, 120_000L)
            uploadStage = "send"
            Log.i("YiZhiProtocol", "OTA request host=$host bytes=$size\n$requestHeader")
            val output = socket.getOutputStream()
            output.write(requestHeader.toByteArray(StandardCharsets.UTF_8))
            FileInputStream(file).use { input ->
                val buffer = ByteArray(65536)
                var lastLoggedBytes = 0L
                // Each read is capped at the bytes still owed, so no more than size bytes are ever
                // sent, even if the file grows. For a 150000-byte file the reads are 65536, 65536
                // and 18928.
                while (sentBytes < size) {
                    val read = input.read(
                        buffer,
                        0,
                        minOf(buffer.size.toLong(), size - sentBytes).toInt(),
                    )
                    // A file that shrinks mid-upload ends the send with EOFException instead of
                    // leaving the device waiting for bytes.
                    if (read < 0) throw EOFException("Firmware file shortened during upload")
                    output.write(buffer, 0, read)
                    sentBytes += read
                    onProgress(sentBytes, size)
                    // Logs once for each MiB sent and once at the end, not on every 64 KiB block.
                    if (sentBytes - lastLoggedBytes >= 1_048_576L || sentBytes == size) {
                        Log.i("YiZhiProtocol", "OTA sent=$sentBytes/$size")
                        lastLoggedBytes = sentBytes
                    }
                }
            }
            output.flush()
            // The send deadline must be cancelled before the reply phase, or it could close the
            // socket while the reply is being read.
            sendDeadline.cancel()
            uploadStage = "response"
            Log.i("YiZhiProtocol", "OTA body sent=$sentBytes/$size; waiting for device response")
            // soTimeout bounds each single read. The extra 30 s timer also bounds the total reply
            // time, since a trickling reply would keep resetting soTimeout.
            socket.soTimeout = 30_000
            deadline.schedule(object : TimerTask() {
                override fun run() {
                    runCatching { socket.close() }
                }
            }, 30_000L)
            val (httpCode, body) = readHttpResponse(BufferedInputStream(socket.getInputStream()))
            val json = runCatching { JSONObject(body) }.getOrNull()
            // Some devices answer with a body that is itself a bare status line. That counts as
            // success only when every byte was sent and the HTTP status was 200.
            val legacyAcknowledged = sentBytes == size && httpCode == 200 && isLegacyHttpReply(body)
            // Otherwise the JSON "result" decides, with -1 for a non-JSON or field-less body.
            val result = if (legacyAcknowledged) 0 else json?.optInt("result", -1) ?: -1
            if (legacyAcknowledged) {
                Log.i("YiZhiProtocol", "OTA package acknowledged by legacy HTTP reply; flash result not verified")
            }
            Response(httpCode, body, json, result).also { response ->
                Log.i(
                    "YiZhiProtocol",
                    "OTA response http=$httpCode result=${response.result} " +
                        "success=${response.isSuccess} body=$body",
                )
            }
        } catch (exception: Exception) {
            Log.w(
                "YiZhiProtocol",
                "OTA failed stage=$uploadStage sent=$sentBytes/$size; device acceptance unconfirmed",
                exception,
            )
            // Any exception, including one caused by a deadline timer closing the socket, becomes
            // the same -1 Response.
            Response(-1, "Firmware upload unconfirmed", null, -1)
        } finally {
            // Runs on every path, so no deadline fires after return and the socket is always
            // closed.
            deadline.cancel()
            runCatching { socket.close() }
        }
    }

    private fun uploadFirmwareLegacy(
        file: File,
        onProgress: (sentBytes: Long, totalBytes: Long) -> Unit,
    ): Response {
        if (!file.isFile || file.length() <= 0L) return Response(-1, "", null, -1)
        val size = file.length()

        // Uses a different upload directory than the raw-card path. The byte count is again part
        // of the path.
        val url = URL("http://$host/upload/mnt/sdcard/$size")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = 30_000
            doOutput = true
            useCaches = false
            // Fixed-length mode sends Content-Length equal to size and streams the file without
            // buffering it whole, so exactly size bytes must be written.
            setFixedLengthStreamingMode(size)
            setRequestProperty("Connection", "close")
            setRequestProperty("Content-Type", "application/octet-stream")
        }
        val deadline = Timer("YiZhiLegacyOtaDeadline", true)
        var sentBytes = 0L
        var uploadStage = "send"
        return try {
            // Disconnecting from the timer thread aborts a write that is stuck on a stalled
            // device.
            val sendDeadline = object : TimerTask() {
                override fun run() {
                    runCatching { connection.disconnect() }
                }
            }
            deadline.schedule(sendDeadline, 120_000L)
            Log.i(
                "YiZhiProtocol",
                "OTA legacy request: POST $url bytes=$size",
            )
            // The output stream is closed by use, which completes the request body before
            // responseCode is asked for.
            file.inputStream().use { input ->
                connection.outputStream.use { output ->
                    val buffer = ByteArray(8192)
                    var lastLoggedBytes = 0L
                    while (sentBytes < size) {
                        val read = input.read(
                            buffer,
                            0,
                            minOf(buffer.size.toLong(), size - sentBytes).toInt(),
                        )
                        if (read < 0) throw EOFException("Firmware file shortened during upload")
                        output.write(buffer, 0, read)
                        sentBytes += read
                        onProgress(sentBytes, size)
                        if (sentBytes - lastLoggedBytes >= 1_048_576L || sentBytes == size) {
                            Log.i(
                                "YiZhiProtocol",
                                "OTA legacy sent=$sentBytes/$size",
                            )
                            lastLoggedBytes = sentBytes
                        }
                    }
                    output.flush()
                }
            }
            sendDeadline.cancel()
            uploadStage = "response"
            // Second 30 s deadline for the reply, alongside the connection's own 30 s readTimeout.
            deadline.schedule(object : TimerTask() {
                override fun run() {
                    runCatching { connection.disconnect() }
                }
            }, 30_000L)
            // Reading responseCode waits for and parses the device's status line.
            val statusCode = connection.responseCode
            val rawBody = (if (statusCode in 200..399) {
                connection.inputStream
            } else {
                // errorStream can be null, which ends up as an empty body.
                connection.errorStream
            })?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            val jsonBody = runCatching { JSONObject(rawBody) }.getOrNull()
            Response(
                statusCode,
                rawBody,
                jsonBody,
                jsonBody?.optInt("result", -1) ?: -1,
            ).also { response ->
                Log.i(
                    "YiZhiProtocol",
                    "OTA legacy response http=$statusCode result=${response.result} " +
                        "success=${response.isSuccess} body=$rawBody",
                )
            }
        } catch (exception: Exception) {
            Log.w(
                "YiZhiProtocol",
                "OTA legacy failed stage=$uploadStage sent=$sentBytes/$size; no automatic protocol retry",
                exception,
            )
            Response(-1, "Firmware upload unconfirmed", null, -1)
        } finally {
            deadline.cancel()
            // Runs on every path, including after a timer has already disconnected.
            connection.disconnect()
        }
    }

    // Reads one HTTP response from the raw upload socket, skipping interim 1xx replies.
    private fun readHttpResponse(input: BufferedInputStream): Pair<Int, String> {
        // The count spans every line read through readHeaderLine, including interim responses,
        // chunk-size lines and trailers. Together they may not exceed 16384 bytes.
        var consumedHeaderBytes = 0

        // Reads byte by byte up to LF and strips a trailing CR, so both CRLF and bare LF endings
        // are accepted.
        fun readHeaderLine(): String {
            val line = ByteArrayOutputStream()
            while (true) {
                val read = input.read()
                if (read < 0) throw EOFException("Incomplete OTA HTTP headers")
                consumedHeaderBytes += 1
                if (consumedHeaderBytes > 16384) throw IOException("OTA HTTP headers too large")
                if (read == '\n'.code) {
                    return line.toString("UTF-8").removeSuffix("\r")
                }
                line.write(read)
            }
        }

        fun readBodyBytes(body: ByteArrayOutputStream, length: Long) {
            // Caps the whole body at 65536 bytes. For example, with 60000 bytes already held, a
            // 6000-byte chunk is refused because only 5536 remain.
            if (length < 0L || length > 65536L - body.size()) throw IOException("OTA response too large")
            val buffer = ByteArray(4096)
            var remaining = length
            while (remaining > 0L) {
                val read = input.read(buffer, 0, minOf(4096L, remaining).toInt())
                if (read < 0) throw EOFException("Incomplete OTA response body")
                body.write(buffer, 0, read)
                remaining -= read
            }
        }

        // One map is reused and cleared for each status line, so headers of a skipped interim
        // reply never leak into the final one.
        val headers = LinkedHashMap<String, String>()
        while (true) {
            val statusLine = readHeaderLine()
            Log.i("YiZhiProtocol", "OTA HTTP status: $statusLine")
            if (!statusLine.startsWith("HTTP/")) throw IOException("Invalid OTA HTTP status")
            // Takes the second space-separated token, so "HTTP/1.1 200 OK" gives 200.
            val statusCode = statusLine.split(' ').getOrNull(1)?.toIntOrNull()
                ?: throw IOException("Missing OTA HTTP status")
            headers.clear()
            while (true) {
                val headerLine = readHeaderLine()
                if (headerLine.isEmpty()) break
                Log.i("YiZhiProtocol", "OTA HTTP header: $headerLine")
                val separator = headerLine.indexOf(':')
                if (separator <= 0) throw IOException("Invalid OTA HTTP header")
                val name = headerLine.substring(0, separator).trim().lowercase(Locale.US)
                // Repeated headers are refused, so two Content-Length values cannot disagree.
                if (headers.containsKey(name)) throw IOException("Duplicate OTA HTTP header: $name")
                headers[name] = headerLine.substring(separator + 1).trim()
            }
            // Interim replies such as 100 Continue are skipped and the next status line is read. A
            // 101 is treated as final.
            if (statusCode in 100..199 && statusCode != 101) continue

            val body = ByteArrayOutputStream()
            val transferEncoding = headers["transfer-encoding"]
            val contentLength = headers["content-length"]
            if (transferEncoding != null) {
                // Only chunked encoding is supported, and chunked combined with Content-Length is
                // refused as ambiguous framing.
                if (!transferEncoding.equals("chunked", ignoreCase = true) || contentLength != null) {
                    throw IOException("Unsupported OTA framing")
                }
                while (true) {
                    // The chunk size is hex with any ";extension" dropped, so "1a;x=1" gives 26.
                    val chunkSize = readHeaderLine().substringBefore(';').trim().toLongOrNull(16)
                        ?: throw IOException("Invalid OTA chunk size")
                    if (chunkSize == 0L) {
                        while (readHeaderLine().isNotEmpty()) {
                            // Skip trailer headers up to the terminating blank line.
                        }
                        return statusCode to body.toString("UTF-8")
                    }
                    readBodyBytes(body, chunkSize)
                    // The CRLF after each chunk's data must read as an empty line.
                    if (readHeaderLine().isNotEmpty()) throw IOException("Invalid OTA chunk ending")
                }
            }
            // With no length header the body runs to end of stream, still capped at 65536 bytes.
            if (contentLength == null) {
                while (true) {
                    val read = input.read()
                    if (read < 0) return statusCode to body.toString("UTF-8")
                    if (body.size() >= 65536) throw IOException("OTA response too large")
                    body.write(read)
                }
            }
            val length = contentLength.toLongOrNull() ?: throw IOException("Invalid OTA response length")
            readBodyBytes(body, length)
            return statusCode to body.toString("UTF-8")
        }
    }

    // True when the body is only a bare "HTTP/1.1 200 OK" / "Connection: close" reply.
    private fun isLegacyHttpReply(body: String): Boolean {
        // The body is trimmed and split on CRLF or LF, and must form exactly two lines.
        val lines = body.trim().split(Regex("\r?\n"))
        return lines.size == 2 && lines[0] == "HTTP/1.1 200 OK" &&
            lines[1].trim().equals("Connection: close", ignoreCase = true)
    }

    /**
     * Returns the first key whose trimmed value is non-empty and not the text "null"; org.json's
     * optString turns a JSON null into that text.
     */
    private fun firstNonBlank(jsonObject: JSONObject?, vararg keys: String): String {
        if (jsonObject == null) return ""
        for (key in keys) {
            val value = jsonObject.optString(key).trim()
            if (value.isNotEmpty() && value != "null") return value
        }
        return ""
    }

    /**
     * Returns a WifiInfo whose fields are empty strings when no source has them.
     */
    fun getWifiInfo(attributes: JSONObject? = null): WifiInfo? {
        val getWifi = request("/app/getwifi")
        // Prefers an "info" object, then a "data" object, then the whole JSON body.
        val getWifiInfo = getWifi.jsonObject ?: getWifi.json?.optJSONObject("data") ?: getWifi.json
        // The SSID from getwifi wins, and the attributes are checked only when it is blank.
        var ssid = firstNonBlank(getWifiInfo, "ssid", "wifissid")
        if (ssid.isBlank()) ssid = firstNonBlank(attributes, "ssid", "wifissid")

        val wifiPassword = firstNonBlank(getWifiInfo, "pwd", "wifipwd", "password", "pass")
        // The caller's attributes are tried next, with their own key order.
        val attributePassword = firstNonBlank(attributes, "wifipwd", "password", "pass", "pwd")
        // /app/getpassword is requested only when neither earlier source has a password.
        val legacyPassword = if (wifiPassword.isBlank() && attributePassword.isBlank()) {
            val response = request("/app/getpassword")
            firstNonBlank(
                response.jsonObject ?: response.json?.optJSONObject("data") ?: response.json,
                "password",
                "wifipwd",
                "pwd",
                "pass",
            )
        } else {
            ""
        }
        val password = wifiPassword.ifBlank { attributePassword.ifBlank { legacyPassword } }
        // Logs which source supplied the password and its length, never the password itself.
        Log.d(
            "YiZhiProtocol",
            "wifi source=${when {
                wifiPassword.isNotBlank() -> "getwifi"
                attributePassword.isNotBlank() -> "getdeviceattr"
                legacyPassword.isNotBlank() -> "getpassword"
                else -> "missing"
            }} getwifiHttp=${getWifi.httpCode} getwifiResult=${getWifi.result} " +
                "ssidPresent=${ssid.isNotBlank()} passwordLength=${password.length}",
        )
        return WifiInfo(
            ssid = ssid,
            password = password,
        )
    }

    /**
     * Null when the request fails or "info" is not an object.
     */
    fun requestJsonObject(path: String): JSONObject? {
        return request(path).jsonObject
    }

    fun request(path: String, vararg query: Pair<String, Any?>): Response {
        return executeRequest(path, DEFAULT_READ_TIMEOUT_MS, query)
    }

    fun requestWithTimeout(
        path: String,
        readTimeoutMs: Int,
        vararg query: Pair<String, Any?>,
    ): Response {
        return executeRequest(path, readTimeoutMs, query)
    }

    private fun executeRequest(
        path: String,
        readTimeoutMs: Int,
        params: Array<out Pair<String, Any?>>,
    ): Response {
        // Null values are dropped and the rest go through toString, so "start" to 0 becomes
        // start=0.
        val query = params
            .filter { it.second != null }
            .joinToString("&") {
                val value = urlEncode(it.second.toString())
                // File paths keep their slashes unescaped.
                val encodedValue = if (it.first.equals("file", ignoreCase = true)) value.replace("%2F", "/") else value
                "${urlEncode(it.first)}=$encodedValue"
            }
        // Both "app/x" and "/app/x" give "/app/x".
        val normalizedPath = if (path.startsWith("/")) path else "/$path"
        val url = URL("http://$host$normalizedPath${if (query.isEmpty()) "" else "?$query"}")
        val isReset = normalizedPath == "/app/reset"
        val isRecorderControl = normalizedPath == "/app/enterrecorder" ||
            normalizedPath == "/app/exitrecorder"
        if (isRecorderControl) {
            Log.i("YiZhiProtocol", "recorder HTTP request: GET $url")
        }
        if (normalizedPath == "/app/setting") {
            Log.i("YiZhiProtocol", "settings HTTP request: GET $url")
        }
        if (isReset) {
            Log.i("YiZhiProtocol", "reset HTTP request: GET $url")
        }
        // Nullable so finally disconnects only a connection that was actually opened.
        var connection: HttpURLConnection? = null
        return try {
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = readTimeoutMs
                useCaches = false
                setRequestProperty("Connection", "close")
            }
            val statusCode = connection.responseCode
            // errorStream may be null, which gives an empty body.
            val stream = if (statusCode in 200..399) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A non-JSON body leaves json null and result -1.
            val json = runCatching { JSONObject(raw) }.getOrNull()
            Response(statusCode, raw, json, json?.optInt("result", -1) ?: -1).also { response ->
                val isParamQuery = normalizedPath == "/app/getparamitems" ||
                    normalizedPath == "/app/getparamvalue"
                if (normalizedPath == "/app/setting") {
                    Log.i(
                        "YiZhiProtocol",
                        "settings HTTP response: GET $url code=$statusCode body=$raw " +
                            "result=${response.result} success=${response.isSuccess}",
                    )
                }
                if (isReset) {
                    Log.i(
                        "YiZhiProtocol",
                        "reset HTTP response: GET $url code=$statusCode body=$raw " +
                            "result=${response.result} success=${response.isSuccess}",
                    )
                }
                // Exact, case-sensitive match on "all", unlike the ignoreCase check in
                // getParamItems.
                if (isParamQuery && params.any { it.first == "param" && it.second == "all" }) {
                    Log.d(
                        "YiZhiProtocol",
                        "settings query response: GET $url code=$statusCode " +
                            "result=${response.result} success=${response.isSuccess}",
                    )
                }
                if (isRecorderControl) {
                    Log.i(
                        "YiZhiProtocol",
                        "recorder HTTP response: GET $url code=$statusCode " +
                            "message=${connection.responseMessage} body=$raw result=${response.result} " +
                            "success=${response.isSuccess}",
                    )
                }
            }
        } catch (exception: Throwable) {
            if (normalizedPath == "/app/setting") {
                Log.w(
                    "YiZhiProtocol",
                    "settings HTTP failed: GET $url (no complete response)",
                    exception,
                )
            }
            if (isReset) {
                Log.w(
                    "YiZhiProtocol",
                    "reset HTTP failed: GET $url (no complete response)",
                    exception,
                )
            }
            if (isRecorderControl) {
                Log.w(
                    "YiZhiProtocol",
                    "recorder HTTP failed: GET $url (no complete response)",
                    exception,
                )
            } else {
                Log.w("YiZhiProtocol", "GET failed: $url", exception)
            }
            // Socket-level failures (ConnectException is a SocketException), timeouts and a
            // truncated stream are marked retryable. Other errors, such as UnknownHostException,
            // are not.
            Response(
                httpCode = -1,
                body = "",
                json = null,
                result = -1,
                retryableConnectionFailure = exception is SocketException ||
                    exception is SocketTimeoutException ||
                    exception is EOFException,
            )
        } finally {
            // Runs whether the request succeeded or failed.
            connection?.disconnect()
        }
    }

    private fun urlEncode(value: String): String {
        // URLEncoder uses form encoding, which writes a space as "+". A literal "+" is already
        // "%2B", so the replace only touches spaces and gives "%20".
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    }

    /**
     * Both fields may be empty strings when no endpoint or attribute supplied them.
     */
    data class WifiInfo(
        val ssid: String,
        val password: String,
    )

    companion object {
        const val TAG = "YiZhiProtocol"
        /**
         * Timeouts are in milliseconds. The long read timeout is for slow operations such as SD
         * card formatting.
         */
        const val CONNECT_TIMEOUT_MS = 3500
        const val DEFAULT_READ_TIMEOUT_MS = 8000
        const val LONG_READ_TIMEOUT_MS = 30000
    }
}
