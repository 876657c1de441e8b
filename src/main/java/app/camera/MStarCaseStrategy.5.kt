package app.camera

import app.api.ApiResult
import app.camera.core.BaseCamera
import app.camera.model.SpaceInfo
import com.drameria.acase.bean.Media

// This file shows part of the class MStarCaseStrategy. This part covers media list
// requests, the Wi-Fi check, SD card space, result wrapping and the time-ruler file listing.
// Members used here that other parts declare:
//   suspend fun getMaxLoopRecordTime(): ApiResult<Int>
//   val loopRecordTime: Int
//   suspend fun getTimeRulerMediaList(type: Int, cameraId: String, page: Int): ApiResult<List<Media>>
//   fun fillMediaDurations(medias: List<Media>, fallbackDurationSeconds: Int, maxDurationSeconds: Int)
//   val isDefaultFalse: Boolean
//   class MediaListCacheKey, MediaListCacheEntry, MediaListLoadResult
class MStarCaseStrategy : BaseCamera(), CameraEventClient.MessageListener {

    private var status = 0

    private val api = MsProtocol()

    private var cameraState = MsProtocol.CGI_RET_VER_A

    private val sessions: MutableMap<MediaListCacheKey, MediaListCacheEntry> = LinkedHashMap()

    private var initialized2 = false

    override suspend fun startAsync(): ApiResult<Boolean> {
        return ApiResult(resultCode = 0, data = api.verifyDevice())
    }

    override suspend fun loadCapabilities(password: String): ApiResult<Boolean> {
        TODO("Not yet implemented")
    }

    override suspend fun getCaptureSettingsAsync(): ApiResult<SpaceInfo> {
        val space = api.getSdCardLifeInfo()

        val spaceInfo = SpaceInfo()

        // Unparsable sizes count as 0. Example: total 32000 and free 12000 give used 20000.
        spaceInfo.totalSpace = space.dataValue.first.toLongOrNull() ?: 0L
        spaceInfo.freeSpace = space.dataValue.second.toLongOrNull() ?: 0L
        spaceInfo.usedSpace = spaceInfo.totalSpace - spaceInfo.freeSpace

        return ApiResult(resultCode = 0, data = spaceInfo)
    }

    fun setCameraState(msgResult: MsProtocol.CgiResult) {
        cameraState = msgResult
    }

    override suspend fun getFilesByTypeAsync(lensType: Int): ApiResult<List<Media>> {
        // A non-positive maximum falls back to 60 seconds.
        val fallbackDurationSeconds = getMaxLoopRecordTime().dataValue.takeIf { it > 0 } ?: 60
        val maxDurationSeconds = loopRecordTime
        val typeList = listOf(2, 3, 4)
        // Lens type 0 adds the rear directory only when more than one lens exists.
        val directoryList = when (lensType) {
            0 -> buildList {
                add("dir")
                if (lensCount > 1) add("reardir")
            }
            3 -> listOf("reardir")
            else -> listOf("dir")
        }
        val mergedMedias = LinkedHashMap<String, Media>()
        val mediaDirMap = LinkedHashMap<String, String>()

        for (path in directoryList) {
            for (type in typeList) {
                val fetchedKeys = LinkedHashSet<String>()
                var itemOpId = 0
                while (itemOpId < 1000) {
                    val page = getTimeRulerMediaList(type, path, itemOpId)
                    // One failed page aborts the whole listing and returns that failure.
                    if (!page.isSuccess) return page
                    val items = page.dataValue.filter { it.isMediaItemVideo() }
                    var newItems = 0
                    items.forEach { item ->
                        val key = mediaKey(item)
                        if (fetchedKeys.add(key)) newItems++
                        when (type) {
                            3 -> { item.mediaType = 3; item.setSelected(true) }
                            4 -> item.mediaType = 4
                        }
                        // A key met again under a later type replaces the earlier item and its
                        // directory.
                        mergedMedias[key] = item
                        mediaDirMap[key] = path
                    }
                    // Paging stops after the first page when isDefaultFalse is false, and
                    // otherwise on an empty page or a page whose items were all seen before for
                    // this type, so a repeated page cannot loop until the 1000 cap.
                    val noMoreData = !isDefaultFalse || page.dataValue.isEmpty() || newItems == 0
                    if (noMoreData) break
                    itemOpId++
                }
            }
        }

        val allMedias = mergedMedias.values.sortedByDescending { it.createTime }
        // Durations are filled per directory, oldest first, on the same Media objects that
        // allMedias holds newest first.
        mediaDirMap.entries.groupBy({ it.value }, { it.key }).forEach { (_, timeKeys) ->
            val orderedGroup = timeKeys
                .mapNotNull { mergedMedias[it] }
                .sortedBy { it.createTime }
            fillMediaDurations(orderedGroup, fallbackDurationSeconds, maxDurationSeconds)
        }

        return ApiResult(resultCode = 0, data = allMedias)
    }

    suspend fun requestMediaListByType(
        type: Int,
        currentFolder: String,
        page: Int
    ): MediaListLoadResult {

        val isEvent = type == 2 || type == 3 || type == 4
        val isRear = currentFolder == "reardir"
        val isPicture = type == 3
        val isParking = type == 4
        var realPageValue = page

        if (isStopped && page > 0) {
            val previousKey = MediaListCacheKey(type, currentFolder, page - 1)
            // Earlier pages may have used several device pages, so this resumes after the real
            // page cached for page - 1. Example: cached realPageValue 3 gives offset 4 * 20 = 80.
            realPageValue = sessions[previousKey]?.realPageValue?.plus(1) ?: page
        }

        var result: ApiResult<List<Media>> =
            api.getMediaList(isEvent, realPageValue * 20, 20, isRear, isPicture, isParking)

        if (isStopped) {
            // A first response shorter than 20 items starts the top-up loop below.
            var hasNextPage = result.dataValue.size < 20
            val temp = ArrayList<Media>()
            temp.addAll(result.dataValue)

            // Keep requesting pages until 20 items are collected or the end marker shows up
            while (hasNextPage) {
                realPageValue++

                val temp2 = api.getMediaList(isEvent, realPageValue * 20, 20, isRear, isPicture, isParking).dataValue

                // A first item with an empty path marks the end of the list
                if (temp2.firstOrNull()?.path?.isEmpty() == true) {
                    hasNextPage = false
                } else {
                    if (temp2.isNotEmpty()) {
                        temp.addAll(temp2)
                    }
                    if (temp.size >= 20) {
                        hasNextPage = false
                    }
                }
            }

            // The merged list is always reported with resultCode 0, whatever the first response
            // carried.
            result = ApiResult(resultCode = 0, data = temp)
        }

        // A first item with an empty path is the end marker, so the caller gets an empty list
        // instead of that item.
        val result2 = if (result.dataValue.firstOrNull()?.path?.isEmpty() == true) {
            ApiResult<List<Media>>(
                resultCode = 0,
                data = listOf()
            )
        } else {
            result
        }
        return MediaListLoadResult(
            result = result2,
            realPageValue = realPageValue
        )
    }

    /**
     * Items without a path are keyed by title, file name and creation time.
     */
    fun mediaKey(media: Media): String {
        return media.path.ifEmpty {
            "${media.title}|${media.fileName}|${media.createTime}"
        }
    }

    fun mapStatusToBoolean(result: ApiResult<MsProtocol.CgiResult>): ApiResult<Boolean> {
        return ApiResult(resultCode = result.data.code, data = result.data.isSuccess)
    }

    fun wrapBooleanResult(value: Boolean): ApiResult<Boolean> {
        return ApiResult(resultCode = if (value) 0 else -1, data = value)
    }

    fun wrapIntResult(value: Int): ApiResult<Int> {
        // Only -1 counts as failure.
        return ApiResult(resultCode = if (value != -1) 0 else -1, data = value)
    }

    companion object {
        const val CAMERA_MENU_PATTERN = "Camera.Menu.*"
        const val FW_VERSION_KEY = "Camera.Menu.FWversion"
        const val MODE_VIDEO_KEY = "ms_mode_video"
    }
}
