/*
 * Drives a device over numbered commands: each method sends one or two command codes through the
 * sendCommand, sendCommandSync or convertSendCommand helpers. It turns tagged values of the
 * Response, such as Value, Status or FreeValue, into numbers, strings, pairs or maps, and falls
 * back to 0, -1 or empty values when a call fails or a tag does not parse. The class's own state
 * is cursorCache, which getMediaFiles uses to page filtered media lists. A call with from 1 resets
 * that list's cursors, and each call stores the cursor that a following call at from plus count
 * resumes from. File paths are rewritten by the private toRemotePath and toLocalPath extensions
 * before file commands.
 */
package app.parser

import app.api.ApiResult
import app.dvr.DvrLog
import app.camera.model.SpaceInfo
import com.drameria.acase.bean.Media
import java.text.SimpleDateFormat

class HCProtocol(ipAddress: String = "192.168.1.254") : CommonProtocol(ipAddress) {

    /**
     * Requests command 3036 with argument all, converts the reply with MenuResponseConverter and
     * copies its entries into a fresh mutable map.
     */
    override suspend fun getSettingMenu(mergeVideoSize: Boolean): Map<String, Menu> {
        val result = mutableMapOf<String, Menu>()
        val resp: MenuResponse =
            convertSendCommand(MenuResponseConverter(), "3036", null, "all").data
        result.putAll(resp)
        return result
    }

    /**
     * Reads FreeValue from command 3102; a failed call and a value that is not a whole number both
     * yield 0, so 0 does not tell an empty card from an error.
     */
    suspend fun getSdcardFreeSpace(): Long {
        val resp = sendCommand(3102)
        return if (resp.isSuccess) {
            resp.data.getTagValue("FreeValue").toLongOrNull() ?: 0L
        } else {
            0L
        }
    }

    /**
     * Resume point for one logical page: deviceFrom is the device-side index for the next request,
     * and buffered holds filtered items already fetched but not yet returned.
     */
    private data class MediaPageCursor(
        val deviceFrom: Int,
        val buffered: List<Media>
    )
    /**
     * Keyed first by the list tag built in getMediaFiles, then by the logical start position a
     * cursor serves; a tag's entries are cleared whenever that list is read again from 1.
     */
    private val cursorCache = HashMap<String, MutableMap<Int, MediaPageCursor>>()
    /**
     * Requests the given url with custom=1&cmd=4 under the current session; any exception becomes
     * code -1 with an empty Response instead of propagating.
     */
    suspend fun getMediaFileInfo(url:String):ApiResult<Response>{
        try {
            return client.request(url, "custom=1&cmd=4", this.session).execute()
        }catch (e:Exception){
            return ApiResult(code = -1, data = Response("", -1))
        }
    }

    /**
     * Same fallback pattern as getSdcardFreeSpace, but with command 3017 and its Value tag.
     */
    suspend fun getSdcardFreeSpaceSync2(): Long {
        val resp = sendCommand(3017)
        return if (resp.isSuccess) {
            resp.data.getTagValue("Value").toLongOrNull() ?: 0L
        } else {
            0L
        }
    }

    /**
     * True only when the call succeeds and Status is exactly 100; any other or missing status
     * reads as false.
     */
    override suspend fun getFormatState(): Boolean {
        val resp = sendCommand(3110)
        return resp.isSuccess&&resp.data.getTagValue("Status").equals("100")
    }
    /**
     * Sends value as the file argument in text form, e.g. 5 becomes "5".
     */
    suspend fun sendCommandText(cmd: Any, value: Any): ApiResult<Response> {
        return sendCommand(cmd = cmd, file = value.toString())
    }
    override suspend fun sendCommand2109(): ApiResult<Response>{
        return  sendCommand(2109)
    }
    override suspend fun setMode(mode: Any): ApiResult<Response> {
        return  sendCommand(3001, mode)
    }

    override suspend fun sendRawCommand(cmd:Any, value:Any): ApiResult<Response> =
        sendCommand(cmd, value)

    /**
     * Returns up to count media items for logical positions from onward, counting only items that
     * pass the camera filter. Pages of count items are requested starting at the device index
     * nextDeviceFrom. Each page is filtered, and filtered items still owed to skipCount are
     * dropped before the rest are buffered.
     */
    override suspend fun getMediaFiles(
        fileType: String,
        mediaType: Int,
        rear: Boolean,
        from: Int,
        count: Int
    ): ApiResult<List<Media>> {
        // Separates cursors per file type, media type and camera, e.g. video, 2 and rear give
        // video_2_1.
        val tag = "${fileType}_${mediaType}_${if (rear) 1 else 0}"
        // A from of 0 or below is treated as 1.
        val logicalFrom = from.coerceAtLeast(1)

        val perTag = cursorCache.getOrPut(tag) { HashMap() }
        // A listing from the start discards every cursor of this tag, so stale device offsets are
        // never reused.
        if (logicalFrom == 1) {
            perTag.clear()
            perTag[logicalFrom] = MediaPageCursor(
                deviceFrom = 1,
                buffered = emptyList()
            )
        }

        val cursor = perTag[logicalFrom]
        var nextDeviceFrom = cursor?.deviceFrom ?: 1
        // With no stored cursor, fetching restarts at device index 1 and the first logicalFrom - 1
        // filtered items are skipped, e.g. from 21 skips 20.
        var skipCount = if (cursor == null) logicalFrom - 1 else 0
        val buffered = cursor?.buffered.orEmpty().toMutableList()

        // Example with count 10 and rear true: device items 1-10 yield 4 rear items and 11-20
        // yield 7, so 10 are returned and 1 is carried into the cursor for from 11 with deviceFrom
        // 21. A count of 0 or less sends no request and returns an empty page.
        while (buffered.size < count) {
            val response =
                convertSendCommand(
                    MediaListConverter(baseUrl),
                    4104,
                    null,
                    "${fileType}-${nextDeviceFrom}-${count}",
                    mediaType
                )
            val pageData = response.data
            // Advanced before logging, which is why the log subtracts count to show the index just
            // requested.
            nextDeviceFrom += count

            val filteredPage = filterMediaByCamera(pageData, rear)
            DvrLog.log("media-page tag=$tag logicalFrom=$logicalFrom deviceFrom=${nextDeviceFrom - count} buffered=${buffered.size} list=${pageData.size} filtered=${filteredPage.size}")

            // Whole filtered pages are consumed by the remaining skip; otherwise only the rest of
            // the skip is dropped and the remainder kept.
            if (skipCount >= filteredPage.size) {
                skipCount -= filteredPage.size
            } else {
                buffered += filteredPage.drop(skipCount)
                skipCount = 0
            }

            // A page shorter than count means the device has nothing more, so the loop ends even
            // if fewer than count items are buffered.
            if (pageData.size < count) {
                break
            }
        }

        // Code 0 is built here; the page requests' own codes are not inspected.
        val pageResult = buffered.take(count)
        // Stored under the next logical position, so a call with from = logicalFrom + count
        // continues without refetching.
        perTag[logicalFrom + count] = MediaPageCursor(
            deviceFrom = nextDeviceFrom,
            buffered = buffered.drop(count)
        )
        return ApiResult(code = 0, data = pageResult)
    }

    /**
     * Picks the naming scheme from the first item only: rear/front in the path in any case, or
     * A./B. in the file name; if neither appears, every item is kept. Rear keeps B. names or rear
     * paths, front keeps front paths when path markers exist and otherwise everything not named
     * B., and an empty list stays empty.
     */
    private fun filterMediaByCamera(list: List<Media>, rear: Boolean): List<Media> {
        val sample = list.firstOrNull() ?: return emptyList()
        val hasCameraTags =
            sample.path.contains("rear", ignoreCase = true) ||
                sample.path.contains("front", ignoreCase = true)
        val hasABMarker = sample.fileName.contains("A.") || sample.fileName.contains("B.")

        if (!hasCameraTags && !hasABMarker) {
            return list
        }

        return if (rear) {
            list.filter { it.fileName.contains("B.") || it.path.contains("rear", ignoreCase = true) }
        } else if (hasCameraTags) {
            list.filter { it.path.contains("front", ignoreCase = true) }
        } else {
            list.filter { !it.fileName.contains("B.") }
        }
    }

    override suspend fun getDeviceStatus(): ApiResult<Response> =
        sendCommand(2017)

    /**
     * Command 3014 answers with a flat attribute sequence in which each Cmd is followed by its
     * Status; pairs are rebuilt in order, e.g. Cmd 2002 then Status 3 gives 2002 -> 3. A Status
     * without a pending Cmd is ignored, and a repeated Cmd keeps the later value. A response that
     * is not ok returns its code with an empty map.
     */
    override suspend fun getParameterValues(): ApiResult<Map<String, String>> {
        val resp = sendCommand(3014).data
        if (!resp.isOk) return ApiResult(code = resp.code, data = emptyMap())

        val map = mutableMapOf<String, String>()
        var pendingCmd = ""

        wrapResult(resp).attrs.forEach { attr ->
            when (attr.name) {
                "Cmd" -> pendingCmd = attr.value
                "Status" -> {
                    if (pendingCmd.isNotEmpty()) {
                        map[pendingCmd] = attr.value
                    }
                    pendingCmd = ""
                }
            }
        }
        return ApiResult(code = resp.code, data = map)
    }
    /**
     * Returns "" both for a failed request and for an unknown cmd, and fetches the whole list on
     * each call.
     */
    suspend fun getParameterValue(cmd: String): String {
        val values = getParameterValues()
        if (!values.isSuccess) return ""
        return values.data[cmd] ?: ""
    }
    /**
     * Same Cmd/Status pairing as getParameterValues, over sendCommandSync.
     */
    suspend fun getParameterValuesSync(): ApiResult<Map<String, String>>{
        val resp = sendCommandSync(3014).data
        if (!resp.isOk) return ApiResult(code = resp.code, data = emptyMap())

        val map = mutableMapOf<String, String>()
        var pendingCmd = ""

        wrapResult(resp).attrs.forEach { attr ->
            when (attr.name) {
                "Cmd" -> pendingCmd = attr.value
                "Status" -> {
                    if (pendingCmd.isNotEmpty()) {
                        map[pendingCmd] = attr.value
                    }
                    pendingCmd = ""
                }
            }
        }
        return ApiResult(code = resp.code, data = map)
    }

    override suspend fun getSetting(id: Int): ApiResult<Response> =
        sendCommand(2113, id)

    override suspend fun getInfo(): ApiResult<Response> =
        sendCommand(3011)


    suspend fun getFileList():ApiResult<List<Media>> =
        convertSendCommand(MediaListParser(baseUrl),3015)

    override suspend fun getDeviceStates():Pair<String, String>{
        val resp=sendCommand(3108)
        if (resp.isSuccess)return  Pair(resp.data.getTagValue("Fileprotect"), resp.data.getTagValue("Protectpwd"))
        return Pair("", "")
    }
    override suspend fun getFileInfo(uuid:String) =
        sendCommand(cmd = 3010, value = 1, uuid = uuid)

    /**
     * Strips baseUrl from http paths so the device receives the remaining part; other paths pass
     * unchanged.
     */
    override suspend fun downloadFile(path:String, uuid:String) = sendCommand(
        cmd = 4003,
        file = path.toRemotePath(),
        uuid = uuid,
    )

    /**
     * Maps rootUrl in an http path to the drive form A:/ before sending.
     */
    override suspend fun deleteFileByUrl(path:String, uuid:String) = sendCommand(
        cmd = 4003,
        file = path.toLocalPath(),
        uuid = uuid,
    )

    suspend fun setWorking(work: Boolean): ApiResult<Response> =
        sendCommand(cmd = 1001, value = if (work) 1 else 0)
    /**
     * -1 stands for an unreadable battery value, whether the request failed or Value did not
     * parse; the response code is passed through.
     */
    suspend fun getBatteryInfo(): ApiResult<Int> {
        val resp = sendCommand(cmd = 3019).data
        val value = if (resp.isOk) {
            resp.getTagValue("Value").toIntOrNull() ?: -1
        } else {
            -1
        }
        return ApiResult(code = resp.code, data = value)
    }

    /**
     * When the path begins with rootUrl, it becomes A:\ with backslashes, e.g. rootUrl +
     * "Movie/a.mp4" gives A:\Movie\a.mp4, and toRemotePath then leaves it as is.
     */
    suspend fun queryFile(path: String)=sendCommand(4003, file = path.replace(rootUrl, "A:\\").replace("/", "\\").toRemotePath())

    fun queryFileSync(path: String): ApiResult<Response> =
        sendCommandSync(4003, file = path.replace(rootUrl, "A:\\").replace("/", "\\").toRemotePath())

    /**
     * Config key 2103 equal to "1" means recording and gives data 1 with code 0; otherwise data is
     * 0, and code is 0 only when key 3016 is "0", a missing key counting as "-1".
     */
    override suspend fun getRecordTime(): ApiResult<Int>{
        val config=getDeviceConfig().data
        val isRecording=config["2103"] =="1"
        println("heartCheck  r=$config isRecording=$isRecording")
        if (isRecording) return ApiResult(code = 0, data = 1)
        val status=config["3016"]?:"-1"
        return ApiResult(code = if (status=="0") 0 else -1, data = 0)
    }
    /**
     * Value of command 2016 as an int, 0 when it does not parse; code -1 on failure.
     */
    override suspend fun getRecordTime2(): ApiResult<Int>{
        val resp=sendCommand(2016)
        if (resp.isSuccess)
            return ApiResult(code = 0, data = resp.data.getTagValue("Value").toIntOrNull()?:0)
        return ApiResult(code = -1, data = 0)
    }

    /**
     * Formats the same epoch millis in the default time zone, sends the date with 3005 and then
     * the time with 3006 only if the date succeeded, and returns the result of the last command
     * sent.
     */
    override suspend fun setDate(date: Long): ApiResult<Response> {
        val sdf=SimpleDateFormat("yyyy-MM-dd")
        var resp = sendCommand(cmd = 3005, file = sdf.format(date))
        if (!resp.isSuccess){
            return resp
        }else{
            val timeFormat=SimpleDateFormat("HH:mm:ss")
            resp = sendCommand(cmd = 3006, file = timeFormat.format(date))
            return resp
        }
    }
    override suspend fun getResolution(video: Boolean): String {
        val resp = sendCommand(cmd = "3014", value = "2002")
        return resp.data.getTagValue("Value")
    }

    /**
     * True only when the request succeeds and Status is "0"; checkFilePwd below applies the same
     * test.
     */
    override suspend fun changeFilePwd(oldstr:String, newstr:String): Boolean {
        val resp = sendCommand(cmd = 4109, oldstr = oldstr, newstr = newstr)
        return resp.isSuccess&&resp.data.getTagValue("Status").equals(0.toString())
    }
    override suspend fun checkFilePwd(pwd:String, uuid:String): Boolean {
        val resp = sendCommand(cmd = 4108, path = pwd, uuid =uuid)
        return resp.isSuccess&&resp.data.getTagValue("Status").equals(0.toString())
    }

    /**
     * True only for status 1; the -1 fallback of getSdcardStatus counts as no card.
     */
    suspend fun hashSdcard(): Boolean = getSdcardStatus() == 1

    /**
     * Reads Value even when the request failed and falls back to -1, whereas getCardState and
     * getCardStateSync use 0 for both failure and bad values.
     */
    suspend fun getSdcardStatus(): Int {
        val resp = sendCommand(cmd = 3024)
        return resp.data.getTagValue("Value").toIntOrNull() ?: -1
    }

    fun getCardStateSync(): Int {
        val resp = sendCommandSync(cmd = 3024)
        return if (resp.isSuccess) {
            resp.data.getTagValue("Value").toIntOrNull() ?: 0
        } else {
            0
        }
    }
    override suspend fun getCardState(): Int {
        val resp = sendCommand(cmd = 3024)
        return if (resp.isSuccess) {
            resp.data.getTagValue("Value").toIntOrNull() ?: 0
        } else {
            0
        }

    }
    /**
     * Same key 2103 test as getRecordTime.
     */
    suspend fun isRecording(): Boolean{
        val config=getDeviceConfig("")
        return config.data["2103"]=="1"
    }
    override suspend fun getSdcardFreeSpaceSync(): Long {
        val resp = sendCommand(3102)
        return if (resp.isSuccess) {
            resp.data.getTagValue("FreeValue").toLongOrNull() ?: 0L
        } else {
            0L
        }
    }

    /**
     * Returns the raw Response alongside the String tag, so callers can inspect the reply when the
     * version is empty.
     */
    override suspend fun getVersionSync(): Pair<Response,String> {
        val resp = sendCommand(cmd = 3012)
        return Pair(resp.data,if (resp.isSuccess) {
            resp.data.getTagValue("String")
        } else {
            ""
        } )
    }

    fun getVersionString(): String {
        val resp = sendCommandSync(cmd = 3012)
        return if (resp.isSuccess) {
            resp.data.getTagValue("String")
        } else {
            ""
        }
    }

    /**
     * usedSpace is total minus free, e.g. 32000 total and 12000 free give 20000; on failure a
     * default SpaceInfo is returned.
     */
    override suspend fun getSdcardSpace(): SpaceInfo {
        val resp = sendCommand(cmd = 3102)
        return if (resp.isSuccess) {
            val freeSpace = resp.data.getTagValue("FreeValue").toLongOrNull() ?: 0L
            val totalSpace = resp.data.getTagValue("TotalValue").toLongOrNull() ?: 0L
            SpaceInfo(
                totalSpace = totalSpace,
                freeSpace = freeSpace,
                usedSpace = totalSpace - freeSpace
            )
        } else {
            SpaceInfo()
        }
     }
    override suspend fun setWorkMode(record: Boolean): ApiResult<Response> =
        sendCommand(cmd = 2110, value = if (record) 1 else 0)
    suspend fun getMaxRecordTime(): Int {
        return sendCommand(cmd = 2009).data.getTagValue("Value").toIntOrNull() ?: 0
    }
    /**
     * Names over 32 characters and passwords over 26 give code -1 before anything is sent. Both
     * the name (3124) and password (3105) commands are sent, only the name result is checked
     * before 3021 is sent, and 3021's response is returned.
     */
    override suspend fun setWifi(oldName: String, name:String, oldPassword:String, password:String): Response{
        if (name.length > 32) return Response("", -1)
        if (password.length > 26) return Response("", -1)
        val nameResult = asyncSendCommand(3124, oldName, name)
        val passwordResult = asyncSendCommand(cmd = 3105, value = oldPassword, value2 = password)
        if (!nameResult.isSuccess) return nameResult.data
        val resp = sendCommand(cmd = 3021)
        return resp.data
    }
    /**
     * Sends 3021 only after 3003 succeeds; otherwise returns the failing response.
     */
    suspend fun setWifiSSID(ssid:String):Response{
        if (ssid.length>32) return Response("",-1)
        val resp = sendCommand(cmd = 3003, file = ssid)
        if (resp.isSuccess){
            return sendCommand(cmd = 3021).data
        }
        return resp.data
    }
    /**
     * Same length limits and sequence as the four-argument setWifi, with the values sent as file
     * arguments.
     */
    override suspend fun setWifi(ssid:String,pws:String): Response{
        if (ssid.length>32) return Response("",-1)
        if (pws.length>26) return Response("",-1)
        val nameResult = sendCommand(cmd = 3124, file = ssid)
        val passwordResult=sendCommand(cmd = 3105, file = pws)
        if (!nameResult.isSuccess) return nameResult.data
        val resp = sendCommand(cmd = 3021)
        return resp.data
    }
    suspend fun setDeviceMode(): ApiResult<Response> {
        return sendCommand(cmd = 3007, value = 4)
    }
    override suspend fun getWifiInfo():Pair<String, String>{
        val resp = sendCommand(cmd = 3029)
        if (resp.isSuccess)return Pair(resp.data.getTagValue("SSID"), resp.data.getTagValue("PASSPHRASE"))
        return Pair("", "")
    }
    fun getWifiInfoSync():Pair<String, String>{
        val resp = sendCommandSync(cmd = 3029)
        if (resp.isSuccess)return Pair(resp.data.getTagValue("SSID"), resp.data.getTagValue("PASSPHRASE"))
        return Pair("", "")
    }
    /**
     * Returns the value of every reply attribute in order, or an empty list on failure.
     */
    suspend fun getSupportCmdList():List<String>{
        val resp = sendCommand(cmd = 3002)
        if (resp.isSuccess)return wrapResult(resp.data).attrs.map { it.value }
        return emptyList()
    }
    suspend fun setWifiPassword(password:String):Response{
        if (password.length>26) return Response("",-1)
        val resp = sendCommand(cmd = 3004, file = password)
        if (resp.isSuccess){
            return sendCommand(cmd = 3021).data
        }
        return resp.data
    }
    /**
     * Each link the device leaves empty, and both links on failure, fall back to getRtspUrl("").
     */
    suspend fun getSupportLiveViewUrl():Pair<String, String>{
        val resp = sendCommand(cmd = 2019)
        if (resp.isSuccess) {
            val url1 = resp.data.getTagValue("MovieLiveViewLink")
            val url2 = resp.data.getTagValue("PhotoLiveViewLink")
            return Pair(
                url1.ifEmpty { getRtspUrl("") }, url2.ifEmpty { getRtspUrl("") }
            )
        }
        return Pair(getRtspUrl(""), getRtspUrl(""))
    }
    /**
     * Only strings starting with http are changed; every occurrence of baseUrl is removed.
     */
    private fun String.toRemotePath(): String =
        if (startsWith("http")) replace(baseUrl, "") else this

    private fun String.toLocalPath(): String =
        if (startsWith("http")) replace(rootUrl, "A:/") else this
}
