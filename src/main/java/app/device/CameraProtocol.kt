/*
 * Wraps the camera's HTTP CGI interface on one host. Each public method builds a GET path under
 * /cgi-bin/hisnet/, sends it through httpGet and turns the text reply into a value, list, response
 * object or Boolean. Replies are read by parseKeyValues, which collects name="value" pairs, and
 * isSuccessResponse judges set and command replies by looking for the word success. Firmware takes
 * a separate path: getUpgradePacketInfo gets a start offset and block size from the device,
 * readFileBlock slices the local file, and uploadFirmwareBlock posts each slice as multipart over
 * a raw socket. Apart from the host the class holds no mutable state, but calls block on network
 * I/O and some sleep between retries.
 */
package app.device

import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.min

/**
 * Every URL and upload socket targets this host on port 80.
 */
class CameraProtocol(private val host: String = defaultHost) {
    fun getCamParamCapability(workMode: String, type: String): List<String> {
        val raw = httpGet(
            "/cgi-bin/hisnet/getcamparamcapability.cgi?&-workmode=${workMode.urlEncode()}&-type=${type.urlEncode()}"
        )
        // A missing key or failed request gives an empty list, and blank entries are dropped, so a
        // capability of "a,,b" yields [a, b].
        return extractValue(raw, "capability")
            ?.split(',')
            ?.filter { it.isNotBlank() }
            .orEmpty()
    }
    fun getCamParam(workMode: String, type: String): String? {
        val raw = httpGet(
            "/cgi-bin/hisnet/getcamparam.cgi?&-workmode=${workMode.urlEncode()}&-type=${type.urlEncode()}"
        )
        // Null when the key is absent, which also covers a failed request, since httpGet then
        // returns an empty string.
        return extractValue(raw, "value")
    }

    /**
     * For VOLUME the capability is queried again from commparamcapability.cgi
     * when the first response carries none.
     */
    fun getCommParamCapability(type: String): List<String> {
        val raw = httpGet(
            "/cgi-bin/hisnet/getcommparamcapability.cgi?&-type=${type.urlEncode()}"
        )
        // The second request is made only for VOLUME, matched case-insensitively, and only when
        // the first reply lacks capability. Its reply is used as is, so if it also lacks the key
        // the result is an empty list.
        val capabilityRaw = if (
            type.equals("VOLUME", true) && extractValue(raw, "capability") == null
        ) {
            httpGet("/cgi-bin/hisnet/commparamcapability.cgi?&-type=${type.urlEncode()}")
        } else {
            raw
        }
        return extractValue(capabilityRaw, "capability")
            ?.split(',')
            ?.filter { it.isNotBlank() }
            .orEmpty()
    }
    fun getCommParam(type: String): String? {
        val raw = httpGet("/cgi-bin/hisnet/getcommparam.cgi?&-type=${type.urlEncode()}")
        return extractValue(raw, "value")
    }
    /**
     * A failed request yields an empty body, which isSuccessResponse reports as false.
     */
    fun setCamParam(workMode: String, type: String, value: String): Boolean {
        return isSuccessResponse(
            httpGet(
                "/cgi-bin/hisnet/setcamparam.cgi?&-workmode=${workMode.urlEncode()}" +
                    "&-type=${type.urlEncode()}&-value=${value.urlEncode()}"
            )
        )
    }
    fun setCommParam(type: String, value: String): Boolean {
        return isSuccessResponse(
            httpGet(
                "/cgi-bin/hisnet/setcommparam.cgi?&-type=${type.urlEncode()}&-value=${value.urlEncode()}"
            )
        )
    }

    /**
     * Starts or stops recording.
     * Returns true only when the camera reports SUCCESS.
     */
    fun setRecording(recording: Boolean): Boolean {
        val operation = if (recording) "start" else "stop"
        val path = "/cgi-bin/hisnet/workmodecmd.cgi?&-cmd=$operation"
        Log.d(
            "GkProtocol",
            "record request work=$recording url=http://$host:80$path"
        )
        val body = httpGet(path)
        val success = isSuccessResponse(body)
        Log.d(
            "GkProtocol",
            "record response work=$recording success=$success body=${body.trim()}"
        )
        return success
    }
    /**
     * Re-queries the device on every read. The JVM name keeps the property getter from clashing
     * with the getWorkState() function below.
     */
    @get:JvmName("workStateValue")
    val workState: WorkStateResponse get() = getWorkState()

    fun getWorkState(): WorkStateResponse {
        val raw = httpGet("/cgi-bin/hisnet/getworkstate.cgi?")
        // The flags are true only for the exact string "true", and a missing workmode becomes an
        // empty string.
        return WorkStateResponse(
            raw,
            extractValue(raw, "workmode").orEmpty(),
            extractValue(raw, "running") == "true",
            extractValue(raw, "emrrecord") == "true"
        )
    }
    fun getSdStatus(): SdCardResponse {
        val raw = httpGet("/cgi-bin/hisnet/getsdstatus.cgi?")
        // Card presence requires sdstatus to be exactly "1". Missing or unparsable sizes become 0.
        return SdCardResponse(
            raw,
            extractValue(raw, "sdstatus") == "1",
            extractValue(raw, "sdfreespace")?.toLongOrNull() ?: 0L,
            extractValue(raw, "sdtotalspace")?.toLongOrNull() ?: 0L
        )
    }
    fun getDirFileCount(directory: String): Int {
        val raw = httpGet("/cgi-bin/hisnet/getdirfilecount.cgi?&-dir=${directory.urlEncode()}")
        return extractValue(raw, "count")?.toIntOrNull() ?: 0
    }
    fun getDirFileList(directory: String, start: Int, end: Int): List<String> {
        // A reversed range returns without any request. start equal to end still queries.
        if (end < start) return emptyList()
        val raw = httpGet(
            "/cgi-bin/hisnet/getdirfilelist.cgi?&-dir=${directory.urlEncode()}" +
                "&-start=$start&-end=$end"
        )
        // If the reply has no [content] marker, the whole body is split. For example,
        // "[content]sd/a.mp4; sd/b.mp4;" gives [sd/a.mp4, sd/b.mp4], and the trailing empty entry
        // fails the sd/ filter.
        return raw
            .substringAfter("[content]", raw)
            .split(';')
            .map { it.trim() }
            .filter { it.startsWith("sd/") || it.startsWith("sd//") }
    }
    fun getSdCommandStatus(): SdCardResponse {
        // Sends the sdcommand request with the -format flag and reads the same SD fields as
        // getSdStatus from its reply.
        val raw = httpGet("/cgi-bin/hisnet/sdcommand.cgi?&-format")
        return SdCardResponse(
            raw,
            extractValue(raw, "sdstatus") == "1",
            extractValue(raw, "sdfreespace")?.toLongOrNull() ?: 0L,
            extractValue(raw, "sdtotalspace")?.toLongOrNull() ?: 0L
        )
    }
    fun getFileInfo(path: String): FileInfoResponse {
        val raw = httpGet("/cgi-bin/hisnet/getfileinfo.cgi?&-name=${path.urlEncode()}")
        // A missing size or time becomes 0 and a missing create becomes an empty string, so a
        // failed request still returns an object.
        return FileInfoResponse(
            raw,
            extractValue(raw, "size")?.toLongOrNull() ?: 0L,
            extractValue(raw, "time")?.toLongOrNull() ?: 0L,
            extractValue(raw, "create").orEmpty()
        )
    }
    fun registerDevice(localIp: String): Boolean {
        return isSuccessResponse(
            httpGet(
                "/cgi-bin/hisnet/client.cgi?&-operation=register&-ip=${localIp.urlEncode()}"
            )
        )
    }
    fun unregisterDevice(localIp: String): Boolean {
        return isSuccessResponse(
            httpGet(
                "/cgi-bin/hisnet/client.cgi?&-operation=unregister&-ip=${localIp.urlEncode()}"
            )
        )
    }
    /**
     * Both SSID and key go through urlEncode, so spaces and symbols in them are percent-encoded.
     */
    fun setWifi(name: String, password: String): Boolean {
        return isSuccessResponse(
            httpGet(
                "/cgi-bin/hisnet/setwifi.cgi?&-wifissid=${name.urlEncode()}" +
                    "&-wifikey=${password.urlEncode()}"
            )
        )
    }
    fun setWifiKey(password: String): Boolean {
        return isSuccessResponse(
            httpGet("/cgi-bin/hisnet/setwifi.cgi?&-wifikey=${password.urlEncode()}")
        )
    }
    fun setWorkMode(mode: String): Boolean {
        return isSuccessResponse(
            httpGet("/cgi-bin/hisnet/setworkmode.cgi?&-workmode=${mode.urlEncode()}")
        )
    }
    fun switchCamera(id: Int): Boolean {
        val raw = httpGet("/cgi-bin/hisnet/getcamchnl.cgi?&-camid=$id")
        val selected = extractValue(raw, "camchnl")?.trim()?.toIntOrNull()
        // Success when the reply has no parsable camchnl, or when it equals id or id + 1. For id
        // 0, camchnl "1" passes and "3" fails.
        val success = selected == null || selected == id || selected == id + 1
        Log.d(
            "GkProtocol",
            "switch camera requested=$id selected=$selected success=$success body=${raw.trim()}"
        )
        return success
    }
    fun getWifiConfig(): Map<String, String> {
        return parseKeyValues(httpGet("/cgi-bin/hisnet/getwifi.cgi?"))
    }
    fun getDeviceAttributes(): Map<String, String> {
        // Makes up to three requests and returns the first non-empty map, pausing retryDelayMs
        // after each of the first two misses, so at most 500 ms of waiting.
        repeat(3) { attempt ->
            val values = parseKeyValues(httpGet("/cgi-bin/hisnet/getdeviceattr.cgi?"))
            if (values.isNotEmpty()) return values
            sleepBeforeRetry(attempt)
        }
        return emptyMap()
    }
    fun getCameraNum(): Int {
        repeat(3) { attempt ->
            val response = httpGet("/cgi-bin/hisnet/getcamnum.cgi?")
            // camnum must parse and be positive, otherwise the request is retried. After three
            // misses the method falls back to 1.
            extractValue(response, "camnum")?.toIntOrNull()?.takeIf { it > 0 }?.let { return it }
            sleepBeforeRetry(attempt)
        }
        return 1
    }
    /**
     * Returns the raw body unparsed, or an empty string on failure.
     */
    fun getSystemTime(): String = httpGet("/cgi-bin/hisnet/getsystime.cgi?")
    fun setSystemTime(time: String): Boolean {
        return isSuccessResponse(
            httpGet("/cgi-bin/hisnet/setsystime.cgi?&-time=${time.urlEncode()}")
        )
    }
    fun triggerCapture(): Boolean {
        return isSuccessResponse(httpGet("/cgi-bin/hisnet/workmodecmd.cgi?&-cmd=trigger"))
    }
    fun startEmergencyRecord(): Boolean {
        return isSuccessResponse(httpGet("/cgi-bin/hisnet/workmodecmd.cgi?&-cmd=emrbegin"))
    }
    fun checkConnect(localIp: String): Boolean {
        return isSuccessResponse(
            httpGet("/cgi-bin/hisnet/checkconnect.cgi?&-ip=${localIp.urlEncode()}")
        )
    }
    fun reset(): Boolean = isSuccessResponse(httpGet("/cgi-bin/hisnet/reset.cgi?"))

    fun getUpgradePacketInfo(
        model: String,
        version: String,
        packetLength: Long
    ): FirmwareUploadInfo? {
        // Uses the longer upgradeReadTimeoutMs of 20 s instead of the 8 s default.
        val raw = httpGet(
            "/cgi-bin/hisnet/checkupgradepktinfo.cgi?" +
                "&-model=${model.urlEncode()}&-softversion=${version.urlEncode()}" +
                "&-pktlen=$packetLength",
            readTimeoutMs = upgradeReadTimeoutMs
        )
        // Null if either field is missing, unparsable or out of range. An offset of 0 is accepted.
        val offset = extractValue(raw, "offset")?.toLongOrNull() ?: return null
        val blockSize = extractValue(raw, "unitsize")?.toIntOrNull() ?: return null
        return if (offset < 0 || blockSize <= 0) null else FirmwareUploadInfo(offset, blockSize)
    }

    fun uploadFirmwareBlock(
        file: File,
        offset: Long,
        block: ByteArray,
        lastBlock: Boolean = false,
        onRequestCompleted: (() -> Unit)? = null
    ): Boolean {
        // An empty block is refused before any connection is opened.
        if (block.isEmpty()) return false
        // In the body, each boundary line is the declared boundary prefixed by two dashes, as
        // multipart requires. The Content-Type header below repeats the same literal without that
        // prefix, so the two must be changed together.
        val boundary = "--" + "------------------------0f063f014f74bfea"
        val header = "$boundary\r\n" +
            "Content-Disposition: form-data; name=\"filename\"; filename=\"${file.name}\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n"
        val headerBytes = header.toByteArray(java.nio.charset.StandardCharsets.US_ASCII)
        val trailerBytes = "\r\n$boundary--\r\n".toByteArray(java.nio.charset.StandardCharsets.US_ASCII)
        // Counts bytes of the part header, block and trailer only, not the request headers. With a
        // 4096-byte block, a 180-byte header and a 50-byte trailer it would be 4326.
        val contentLength = headerBytes.size + block.size + trailerBytes.size
        // Set only after the full body is flushed. Both catch blocks use it to decide whether a
        // failure on the last block still counts as sent.
        var bodyWasWritten = false
        return try {
            Socket().use { socket ->
                socket.connect(
                    InetSocketAddress(host, 80),
                    connectTimeoutMs
                )
                // soTimeout limits each socket read, so it bounds the wait for the status line at
                // 60 s.
                socket.soTimeout = uploadTimeoutMs
                val output = socket.getOutputStream()
                output.write(
                    (
                        "POST /sd HTTP/1.1\r\n" +
                            "Host: $host\r\n" +
                            "User-Agent: curl/7.50.3\r\n" +
                            "Accept: */*\r\n" +
                            "Content-Length: $contentLength\r\n" +
                            "Content-Type: multipart/form-data; " +
                            "boundary=------------------------0f063f014f74bfea\r\n\r\n"
                        ).toByteArray(java.nio.charset.StandardCharsets.US_ASCII)
                )
                output.write(headerBytes)
                var sent = 0
                // Writes the block in slices of blockChunkSize. A 2500-byte block goes out as
                // 1024, 1024 and 452 bytes.
                while (sent < block.size) {
                    val length = min(blockChunkSize, block.size - sent)
                    output.write(block, sent, length)
                    sent += length
                }
                output.write(trailerBytes)
                output.flush()
                bodyWasWritten = true
                // Runs after the body is sent but before the reply is read. If the callback
                // throws, the catch below sees bodyWasWritten as true.
                onRequestCompleted?.invoke()

                // Only the status line is read and the rest of the reply is ignored. End of stream
                // gives an empty string, which isHttpSuccess rejects.
                val status = java.io.BufferedReader(
                    java.io.InputStreamReader(
                        socket.getInputStream(),
                        java.nio.charset.StandardCharsets.US_ASCII
                    )
                ).readLine().orEmpty()
                Log.d(
                    "GkProtocol",
                    "firmware block response offset=$offset size=${block.size} status=$status"
                )
                // The use block's value becomes the method's result, and the socket is closed on
                // leaving it.
                isHttpSuccess(status)
            }
        } catch (timeout: SocketTimeoutException) {
            // For the last block a timeout counts as success once the body was fully
            // written.
            if (lastBlock && bodyWasWritten) {
                Log.i(
                    "GkProtocol",
                    "final firmware block sent; device did not return an HTTP response before reboot"
                )
                true
            } else {
                Log.w("GkProtocol", "firmware block upload timed out offset=$offset size=${block.size}", timeout)
                false
            }
        } catch (error: Throwable) {
            // After the last block the device may close the connection before
            // answering; that still counts as sent.
            if (lastBlock && bodyWasWritten) {
                Log.i(
                    "GkProtocol",
                    "final firmware block sent; device closed the connection to start upgrade"
                )
                true
            } else {
                Log.w("GkProtocol", "firmware block upload failed offset=$offset size=${block.size}", error)
                false
            }
        }
    }

    /**
     * Parses the whole body again for each key, so getWorkState parses one reply three times.
     */
    fun extractValue(raw: String, key: String): String? {
        return parseKeyValues(raw)[key]
    }

    /** Parses `name="value"` pairs (optionally prefixed with `var`) from a response body. */
    fun parseKeyValues(raw: String): Map<String, String> {
        // LinkedHashMap keeps keys in reply order. When a key repeats, the later value wins.
        val values = LinkedHashMap<String, String>()
        val matcher = keyValuePattern.matcher(raw)
        while (matcher.find()) {
            val key = matcher.group(1) ?: continue
            val value = matcher.group(2) ?: continue
            values[key] = value
        }
        return values
    }

    // No pause after the last attempt.
    private fun sleepBeforeRetry(attempt: Int) {
        // Matches the callers' repeat(3) loops: attempts 0 and 1 sleep, attempt 2 does not.
        if (attempt < 2) {
            Thread.sleep(retryDelayMs)
        }
    }

    fun httpGet(path: String, readTimeoutMs: Int = defaultReadTimeoutMs): String {
        // A leading slash is added when missing, so "a.cgi" and "/a.cgi" give the same URL.
        val url = URL("http://$host:80" + if (path.startsWith('/')) path else "/$path")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        connection.useCaches = false
        // Asks the server to close the connection after each request, so every call opens a fresh
        // one.
        connection.setRequestProperty("Connection", "close")
        return try {
            val responseCode = connection.responseCode
            // Statuses outside 200..399 read the error stream, so an error body is still returned
            // and parsed. A null error stream gives an empty string.
            val stream = if (responseCode in 200..399) connection.inputStream else connection.errorStream
            stream?.use {
                BufferedReader(InputStreamReader(it, StandardCharsets.UTF_8)).readText()
            }.orEmpty()
        } catch (error: Throwable) {
            // Any failure, including timeouts, is logged and turned into an empty string. Callers
            // therefore see empty, null or false instead of an exception.
            Log.w("GkProtocol", "GET failed: $url", error)
            ""
        } finally {
            // Runs after the body is read, whether the call succeeded or failed.
            connection.disconnect()
        }
    }

    private fun isHttpSuccess(statusLine: String): Boolean {
        // "HTTP/1.1 200 OK" captures 200 and returns true. "HTTP/1.0 404 Not Found" returns false,
        // as does an empty or malformed line.
        val match = Regex("^HTTP/\\d(?:\\.\\d)?\\s+(\\d{3})(?:\\s|$)").find(statusLine.trim()) ?: return false
        return match.groupValues[1].startsWith("2")
    }

    fun isSuccessResponse(raw: String): Boolean {
        val lower = raw.lowercase(Locale.US)
        // The check is case-insensitive, so "Success" passes. A body containing svrfuncresult is
        // false even if it also contains success.
        return lower.contains("success") && !lower.contains("svrfuncresult")
    }

    private fun String.urlEncode(): String {
        // URLEncoder turns spaces into +, which is rewritten to %20, while a literal + is already
        // encoded as %2B. %2F is turned back into / so paths keep their slashes: "sd/my file.mp4"
        // becomes "sd/my%20file.mp4".
        return URLEncoder.encode(this, "UTF-8")
            .replace("+", "%20")
            .replace("%2F", "/")
    }

    @Throws(IOException::class)
    fun readFileBlock(file: File, offset: Long, length: Int): ByteArray {
        // Returns an empty array for a negative offset, a non-positive length, or an offset at or
        // past the end of the file.
        if (offset < 0L || length <= 0 || offset >= file.length()) return ByteArray(0)
        return RandomAccessFile(file, "r").use { input ->
            input.seek(offset)
            // Clamps the read to the bytes left in the file. A 10000-byte file read at offset 8192
            // with length 4096 gives 1808.
            val size = minOf(length.toLong(), file.length() - offset).toInt()
            val buffer = ByteArray(size)
            // A single read may return fewer bytes than asked, so a short read is trimmed to what
            // arrived and a read of zero or less yields an empty array.
            val read = input.read(buffer)
            when {
                read <= 0 -> ByteArray(0)
                read != size -> buffer.copyOf(read)
                else -> buffer
            }
        }
    }

    fun deleteFile(path: String): Boolean {
        return isSuccessResponse(
            httpGet("/cgi-bin/hisnet/deletefile.cgi?&-name=${path.urlEncode()}")
        )
    }
    fun getDirCapability(): List<String> {
        val raw = httpGet("/cgi-bin/hisnet/getdircapability.cgi?")
        // Parsed like the other capability lists, so a failed request gives an empty list.
        return extractValue(raw, "capability")
            ?.split(',')
            ?.filter { it.isNotBlank() }
            .orEmpty()
    }

    /**
     * All timeouts below are in milliseconds.
     */
    companion object {
        const val defaultHost = "192.168.0.1"
        const val logTag = "GkProtocol"
        const val connectTimeoutMs = 3500
        const val defaultReadTimeoutMs = 8000
        const val maxAttempts = 3
        const val retryDelayMs = 250L
        const val upgradeReadTimeoutMs = 20000
        const val uploadTimeoutMs = 60000
        const val blockChunkSize = 1024
        /**
         * Matches an optional "var " prefix, a key of letters, digits and underscores, and a
         * double-quoted value with no quotes inside. For example, `var count = "12";` yields count
         * → 12.
         */
        private val keyValuePattern: Pattern =
            Pattern.compile("(?:var\\s+)?([A-Za-z0-9_]+)\\s*=\\s*\\\"([^\\\"]*)\\\"")
    }
}
