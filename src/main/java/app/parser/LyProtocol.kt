/*
 * Turns app-level camera requests into numbered device commands sent through sendCommand,
 * sendCommandBlocking or sendCommandParsed, then reads the replies as tagged values. Most methods
 * issue one command and read one tag such as Value, Status or String. When the command fails, they
 * usually fall back to 0, an empty string or an empty collection. Some operations chain commands,
 * sending a later one only after an earlier one succeeded, as with 3021 after the Wi‑Fi or config
 * commands. Device file paths come from HTTP URLs by replacing the root URL with an A: drive
 * prefix. The nested ResponseParser splits a line-based tag reply into ordered name/value pairs.
 */
package app.parser

import android.util.Log
import com.drameria.acase.bean.Media
import app.dvr.DvrLog
import app.api.ApiResult
import app.camera.model.SpaceInfo
import java.text.SimpleDateFormat

/**
 * Keeps no state of its own beyond ipAddress, which is handed to CommonProtocol; every device
 * exchange below goes through the shared send helpers.
 */
class LyProtocol(val ipAddress: String = "192.168.1.254") : CommonProtocol(ipAddress) {

    override suspend fun getInfo(): ApiResult<Response> {
        return sendCommand(3011)
    }

    override suspend fun connectWifi(ssid: String, password: String): Response {
        // Limits are checked before anything is sent, so an SSID of 33 or more characters, or a
        // password of 27 or more, returns a Response with code -1 without contacting the device.
        if (ssid.length > 32) return Response("", -1)
        if (password.length > 26) return Response("", -1)
        // Both values are sent before either result is checked; 3021 follows only when both
        // commands succeeded.
        val cmdSSID = sendCommand(3003, param = ssid)
        val cmdPwd = sendCommand(3004, param = password)
        if (!cmdSSID.isSuccess()) {
            return cmdSSID.dataValue
        }
        if (!cmdPwd.isSuccess()) {
            return cmdPwd.dataValue
        }
        return sendCommand(3021).dataValue
    }

    override suspend fun syncDate(date: Long): ApiResult<Response> {
        // Convert timestamp to date string
        val dateStr = SimpleDateFormat("yyyy-MM-dd").format(date)
        var cmd = sendCommand(3005, param = dateStr)
        // If the date is rejected, the time command is skipped and the failed date result is
        // returned.
        if (!cmd.isSuccess()) return cmd

        // Convert timestamp to time string
        val timeString: String =
            SimpleDateFormat("HH:mm:ss").format(date)
        cmd = sendCommand(3006, param = timeString)
        return cmd
    }

    override suspend fun getDeviceStates(): Pair<String, String> {
        val response = sendCommand(3108)
        // Reads the Fileprotect and Protectpwd tags in that order; a failed command gives two
        // empty strings.
        return if (response.isSuccess()) {
            Pair(
                response.dataValue.getTagValue("Fileprotect"),
                response.dataValue.getTagValue("Protectpwd")
            )
        } else Pair("", "")
    }

    override suspend fun setParameter(cmd: Any, value: Any): ApiResult<Response> {
        return sendCommand(cmd, value)
    }

    override suspend fun getMediaFiles(
        fileType: String,
        mediaType: Int,
        isRear: Boolean,
        pageNo: Int,
        pageSize: Int
    ): ApiResult<List<Media>> {
        // Command 3015 returns the whole list in one reply, so only pages up to 1 carry data and
        // any later page is an empty success.
        if (pageNo > 1) {
            return ApiResult(code = 0, data = emptyList())
        }
        // Maps fileType to the device media type: "0" to 2, "1" to 3, "2" to 1, and anything else
        // to 4. Items are then kept only when their mediaType equals this number.
        var mediaTyp = when (fileType) {
            "0" -> 2
            "1" -> 3
            "2" -> 1
            else -> 4
        }
        Log.d("123->", "getMediaFiles  fileType=${fileType} mediaTyp=${mediaType} isRear=${isRear} ")
        val res = sendCommandParsed(3015, converter = MediaListParser(getBaseUrl()))
        res.let {
            val media = it.dataValue
            // The front/rear split applies only when the first file name contains "A." or "B.".
            // Rear then keeps names with "B.", and front keeps every other name of the type. For
            // example, with isRear false, a matching-type X_B.MOV is dropped.
            if (media.isNotEmpty() && (media.first().fileName.contains("A.") || media.first().fileName.contains(
                    "B."
                ))
            ) {
                if (isRear) {
                    media.filter { it.mediaType == mediaTyp && it.fileName.contains("B.") }
                } else {
                    media.filter { it.mediaType == mediaTyp && !it.fileName.contains("B.") }
                }
            } else {
                media.filter {
                    it.mediaType == mediaTyp
                }
            }
        }.let {
            return ApiResult(code = 0, data = it)
        }
    }

    override suspend fun setWorkMode(record: Boolean): ApiResult<Response> {
        return sendCommand(2001, if (record) 1 else 0)
    }

    override suspend fun setMode(mode: Any): ApiResult<Response> {
        return sendCommand(3001, mode)
    }

    suspend fun getMediaFileInfo(filename: String): ApiResult<Response> {
        return try {
            // Requests filename directly with the query custom=1&cmd=4 and the current session
            // instead of using sendCommand; any exception becomes code -1 with a -1 Response.
            getClient().request(filename, "custom=1&cmd=4", getSession())
                .await()
        } catch (e: Exception) {
            ApiResult(code = -1, data = Response("", -1))
        }
    }

    override suspend fun getDeviceStatus(): ApiResult<Response> {
        return sendCommand(2017)
    }

    override suspend fun getParameters(): ApiResult<Map<String, String>> {
        val response = sendCommand(3014).dataValue
        DvrLog.log("getParameterValues = " + response)
        // For example, the entries Cmd=2103 then Status=1 give map["2103"]="1". A Status with no
        // pending Cmd is ignored, and a second Cmd before any Status replaces the first.
        if (response.isOk()) {
            val map = mutableMapOf<String, String>()
            // A "Status" entry belongs to the "Cmd" entry read before it
            var cmd = ""
            response.wrapResult().attr.forEach {
                if (it.name == "Cmd") {
                    cmd = it.value
                } else if (it.name == "Status" && cmd.isNotEmpty()) {
                    map[cmd] = it.value
                    cmd = ""
                }
            }
            return ApiResult(code = response.code, data = map)
        }
        return ApiResult(code = response.code, data = emptyMap())
    }

    suspend fun getParametersBlocking(): ApiResult<Map<String, String>> {
        // Same Cmd/Status pairing as getParameters, but sent through sendCommandBlocking and
        // without the debug log.
        val response = sendCommandBlocking(3014).dataValue
        if (response.isOk()) {
            val map = mutableMapOf<String, String>()
            // A "Status" entry belongs to the "Cmd" entry read before it
            var cmd = ""
            response.wrapResult().attr.forEach {
                if (it.name == "Cmd") {
                    cmd = it.value
                } else if (it.name == "Status" && cmd.isNotEmpty()) {
                    map[cmd] = it.value
                    cmd = ""
                }
            }
            return ApiResult(code = response.code, data = map)
        }
        return ApiResult(code = response.code, data = emptyMap())
    }

    suspend fun setParameterText(cmd: Any, value: Any): ApiResult<Response> {
        // Sends the value's string form as param, whereas setParameter passes value as the
        // positional second argument.
        return sendCommand(cmd, param = value.toString())
    }

    override suspend fun getSetting(id: Int): ApiResult<Response> {
        // Only ids 1 and 2 pass through; any other id, including 0 or negatives, is sent as 0.
        val cmd = when (id) {
            1 -> 1
            2 -> 2
            else -> 0
        }
        return sendCommand(3028, cmd)
    }

    override suspend fun getCount(): Int {
        val cmd = sendCommand(3024)
        // A failed reply or a missing or non-numeric Value tag all give 0.
        return if (cmd.isSuccess()) cmd.dataValue.getTagValue("Value").toIntOrNull() ?: 0 else 0
    }

    suspend fun hasSdcard(): Boolean {
        // True only when command 3024 reports exactly 1; 0 or any other count means false.
        return getCount() == 1
    }

    override suspend fun getBatteryLevel(): ApiResult<Int> {
        val response = sendCommand(3019)
        // Success is judged by the Response's own isOk here, not by the outer isSuccess used in
        // getStorageLevel.
        return if (response.dataValue.isOk()) {
            ApiResult(code = 0, data = response.dataValue.getTagValue("Value").toIntOrNull() ?: 0)
        } else ApiResult(code = -1, data = 0)
    }

    suspend fun setRecording(isRecord: Boolean): ApiResult<Response> {
        return sendCommand(1001, if (isRecord) 1 else 0)
    }

    suspend fun deleteFile(filePath: String): ApiResult<Response> {
        // The root is already replaced with A:\ and slashes are already backslashes here. The
        // result no longer starts with http, so toDevicePath returns it unchanged.
        val dvrPath = filePath.replace(getRootUrl(), "A:\\").replace("/", "\\")
        return sendCommand(4003, param = toDevicePath(dvrPath))
    }

    override suspend fun getStorageLevel(): ApiResult<Int> {
        val response = sendCommand(3102)
        return if (response.isSuccess()) ApiResult(code = 0, data = response.dataValue.getTagValue("Value").toIntOrNull() ?: 0) else ApiResult(code = -1, data = 0)
    }

    fun toDevicePath(filePath: String): String {
        //http://192.168.1.254/video2/REC_20200524_130803_001.MOV
        // A:\video2\REC_20200524_130803_001.MOV
        return if(filePath.startsWith("http")) filePath.replace(getRootUrl(), "A:\\").replace("/", "\\") else filePath
    }

    fun toHttpPath(it: String): String {
        //http://192.168.1.254/video2/REC_20200524_130803_001.MOV
        // A:/video2/REC_20200524_130803_001.MOV
        return if(it.startsWith("http")) it.replace(getRootUrl(), "A:/") else it
    }

    override suspend fun checkPassword(password: String, fileID: String): Boolean {
        // The password goes in param1 and fileID in success. The check passes only when the
        // command succeeds and its Status tag is exactly "1".
        return sendCommand(4108, param1 = password, success = fileID).let {
            it.isSuccess() && it.dataValue.getTagValue("Status") == "1"
        }
    }

    override suspend fun getTimestamp(): Long {
        val response = sendCommand(3017)
        return if (response.isSuccess()) {
            response.dataValue.getTagValue("Value").toLongOrNull() ?: 0
        } else 0
    }

    override suspend fun getVideoCodec(isFront: Boolean): String {
        // The command and its argument are passed as strings, and the Value tag is read without
        // first checking success.
        return sendCommand("3014", "2002").dataValue.getTagValue("Value")
    }

    override suspend fun downloadFile(url: String, to: String): ApiResult<Response> {
        // Sends the device form of url under 4003 with the destination in success.
        return sendCommand(4003, param = toDevicePath(url), success = to)
    }

    override suspend fun deleteFile(url: String, id: String): ApiResult<Response> {
        // This sends the backslash form under 4003, as downloadFile does under the same code.
        return sendCommand(4003, param = toDevicePath(url), success = id)
    }

    override suspend fun getFileInfo(videoId: String): ApiResult<Response> {
        // Sends 1 as the parameter with videoId in success.
        return sendCommand(3010, 1, success = videoId)
    }

    fun getCardStateValue(): Int {
        // Same command and parsing as getCount, but through sendCommandBlocking in a
        // non-suspending function.
        return sendCommandBlocking(3024).let {
            if (it.isSuccess()) {
                it.dataValue.getTagValue("Value").toIntOrNull() ?: 0

            } else 0
        }
    }

    suspend fun getBatteryInfo(): ApiResult<Int> {
        // Unlike getBatteryLevel, a failure yields -1 and the code is taken from the Response
        // instead of a fixed 0 or -1.
        val response = sendCommand(3019).dataValue
        return ApiResult(
            code = response.code,
            data = if (response.isOk()) response.getTagValue("Value").toIntOrNull() ?: -1 else -1
        )

    }

    suspend fun getMaxRecordTime(): Int {
        // No success check; a missing or non-numeric Value gives 0.
        return sendCommand(2009).dataValue.getTagValue("Value").toIntOrNull() ?: 0
    }

    override suspend fun getStorageInfo(): SpaceInfo {
        val response = sendCommand(3102)
        if (!response.isSuccess()) {
            return SpaceInfo()
        }

        // Trims whitespace before parsing, so " 1024 " becomes 1024, while null or non-numeric
        // text gives null.
        fun safeToLong(value: String?): Long? =
            value?.trim()  // 移除前后空格
                ?.toLongOrNull()  // 转换（包含非法input时返回null）

        // Free space prefers FreeValue and falls back to Value; total prefers TotalValue, then
        // Total; each ends at 0. Used space is total minus free, so TotalValue 1000 and Value 300
        // give used 700.
        val free = safeToLong(response.dataValue.getTagValue("FreeValue")) ?: safeToLong(
            response.dataValue.getTagValue(
                "Value"
            )
        ) ?: 0
        val total = safeToLong(
            response.dataValue.getTagValue(
                "TotalValue"
            )
        ) ?: safeToLong(response.dataValue.getTagValue("Total")) ?: 0
        return SpaceInfo(total, free, total - free)
    }

    suspend fun getAllMediaFiles(): ApiResult<List<Media>> {
        // The unfiltered, unpaged form of the 3015 list that getMediaFiles filters.
        return sendCommandParsed(3015, converter = MediaListParser(getBaseUrl()))
    }

    suspend fun isRecording(): Boolean {
        // Reports recording only when the parameter map holds "1" under key "2103"; a missing key
        // gives false.
        return getParameterMap("").dataValue["2103"] == "1"
    }

    suspend fun getParameterValue(param: String): String {
        // Fetches every parameter through getParameters on each call and returns one entry, or ""
        // when it is absent or the request failed.
        return getParameters().let { if (it.isSuccess()) it.dataValue.get(param) ?: "" else "" }
    }

    fun getWifiInfoSync(): Pair<String, String> {
        // Blocking counterpart of getWifiInfo, reading the SSID and PASSPHRASE tags.
        val response = sendCommandBlocking(3029)
        return if (response.isSuccess()) {
            Pair(
                response.dataValue.getTagValue("SSID"),
                response.dataValue.getTagValue("PASSPHRASE")
            )
        } else Pair("", "")
    }

    override suspend fun getWifiInfo(): Pair<String, String> {
        val response = sendCommand(3029)
        return if (response.isSuccess()) {
            Pair(
                response.dataValue.getTagValue("SSID"),
                response.dataValue.getTagValue("PASSPHRASE")
            )
        } else Pair("", "")
    }

    suspend fun getSdcardFreeSpace(): Long {
        val response = sendCommand(3102)
        return if (response.isSuccess()) {
            response.dataValue.getTagValue("Value").toLongOrNull() ?: 0
        } else 0
    }

    suspend fun setWifiSsid(ssid: String): Response {
        if (ssid.length > 32) return Response("", -1)
        // Sets only the SSID, following a successful 3003 with 3021 as connectWifi does.
        val cmdSSID = sendCommand(3003, param = ssid)
        if (!cmdSSID.isSuccess()) {
            return cmdSSID.dataValue
        }
        return sendCommand(3021).dataValue
    }

    suspend fun setWifiPassword(password: String): Response {
        if (password.length > 26) return Response("", -1)
        // Sets only the password; 3021 is sent only after 3004 succeeds.
        val cmdPwd = sendCommand(3004, param = password)
        if (!cmdPwd.isSuccess()) {
            return cmdPwd.dataValue
        }
        return sendCommand(3021).dataValue
    }

    suspend fun getSupportCmdList(): List<String> {
        val cmd = sendCommand(3002)
        // Returns every attribute's value in reply order, ignoring their names.
        return if (cmd.isSuccess()) cmd.dataValue.wrapResult().attr.map { it.value } else emptyList()
    }

    override suspend fun getVideoSizes(isFront: Boolean): Map<String, Menu> {
        val allMenu = mutableMapOf<String, Menu>()
        // The converter turns the reply into menus keyed by string, and those entries are copied
        // into a new mutable map.
        val response = sendCommandParsed(3031, param = "all", converter = MenuResponseConverter())
        allMenu.putAll(response.dataValue)
        return allMenu
    }

    override suspend fun getConfig(): ApiResult<Response> {
        val step = sendCommand(3049)
        // A failed 3049 returns a new ApiResult wrapping a -1 Response instead of 3049's own
        // result, and 3021 is not sent.
        if (!step.isSuccess()) {
            return ApiResult(data = Response("", -1))
        }
        return sendCommand(3021)
    }

    suspend fun getSupportLiveViewUrl(): Pair<String, String> {
        val response = sendCommand(2019)
        return if (response.isSuccess()) {
            val liveVideoUrl = response.dataValue.getTagValue("MovieLiveViewLink")
            val photoUrl = response.dataValue.getTagValue("PhotoLiveViewLink")
            // Each link falls back independently to getRtspUrl("") when its tag is empty; a failed
            // request uses the fallback for both.
            Pair(
                if (liveVideoUrl.isEmpty()) getRtspUrl("") else liveVideoUrl,
                if (photoUrl.isEmpty()) getRtspUrl("") else photoUrl
            )
        } else {
            Pair(getRtspUrl(""), getRtspUrl(""))
        }

    }

    fun getVersionString(): String {
        val response = sendCommandBlocking(3012)
        return if (response.isSuccess()) {
            response.dataValue.getTagValue("String")
        } else ""
    }

    suspend fun setCameraMode(): ApiResult<Response> {
        return sendCommand(3007, 0x0004)
    }

    fun getFileStatus(path: String): ApiResult<Response> {
        // Same path conversion as deleteFile, but sent through sendCommandBlocking.
        return sendCommandBlocking(4003, param = toDevicePath(path.replace(getRootUrl(), "A:\\").replace("/", "\\")))
    }

    override suspend fun getResultPair(): Pair<Response, String> {
        val response = sendCommand(3012)
        // Returns the raw Response together with its String tag, which is empty when the command
        // failed.
        val version = if (response.isSuccess()) response.dataValue.getTagValue("String") else ""
        return Pair(response.dataValue, version)
    }

    /**
     * Builds an ordered list of Attr entries, one for each line whose key, taken by
     * substringBetween("<", ">"), is non-empty. The value is taken by substringBetween(">", "<"),
     * and duplicate names are all kept.
     */
    class ResponseParser(val content: String) {
        data class Attr(val name: String, val value: String)

        val attributes = mutableListOf<Attr>()

        init {
            if (content.isNotEmpty()) {
                // Splits on newline characters only; a limit of 0 means no limit on the number of
                // pieces.
                for (item in Regex("\\n").split(content, 0)) {
                    val key: String = item.substringBetween("<", ">")
                    if (key.isNotEmpty()) {
                        val value: String = item.substringBetween(">", "<")
                        attributes.add(Attr(key, value))
                    }
                }
            }
        }

        fun getValue(name: String): String {
            if (attributes.isEmpty()) {
                return ""
            }
            // The first attribute with that name wins; unknown names give "".
            val item = attributes.firstOrNull { it.name == name }
            return item?.value ?: ""
        }

        fun getValuesByName(name: String): List<Attr> {
            if (attributes.isEmpty()) {
                return emptyList()
            }
            // Returns all attributes with that name, in reply order.
            return attributes.filter { it.name == name }
        }

        override fun toString(): String {
            return attributes.joinToString()
        }
    }
}
