package app.camera

import android.content.Context
import app.api.ApiResult
import app.camera.core.BaseCamera
import app.camera.core.CaseMode
import app.player3.VideoPlayer
import app.preview.PreviewPlayer
import com.drameria.acase.bean.Media
import org.json.JSONObject

// This file is one part of the MStarCaseStrategy camera class. It holds the camera command
// overrides, the constant keys, the default-address constructor and the small nested holder types.
class MStarCaseStrategy(
    ip: String = "192.168.1.1"
) : BaseCamera(), CameraEventClient.MessageListener {
    companion object {
        const val RECORDING_KEY = "Recording"
        const val FRONT_CAMERA = "front"
        const val CAMERA_MENU_PATTERN = "Camera.Menu.*"
        const val DEFAULT_PAGE = 1
    }

    private val api = CameraClient(ip)

    override fun isDefaultFalse(): Boolean = true
    override fun getDefaultMode(): Int = 20
    override fun buildOptions(): VideoPlayer =
        PreviewPlayer(
            useCache = !flagK,
            cacheStrategy = if (inProgress) 2 else 1,
        )

    override suspend fun attachContext(context: Context): ApiResult<Boolean> {
        TODO("Not yet implemented")
    }

    override suspend fun setModeAsync(
        mode: CaseMode,
        work: Boolean
    ): ApiResult<Boolean> =
        mapStatusToBoolean(api.startRecord())
            .also { result ->
                if (result.getOrThrow()) {
                    // A successful start changes what the device stores, so the cached media list
                    // is dropped and the next listing is fetched again.
                    clearMediaListCache()
                }
            }

    override suspend fun capture(
        caseWorkMode: CaseMode,
        work: Boolean
    ): ApiResult<Boolean> {
        return mapStatusToBoolean(api.capture()).also { result ->
            if (result.getOrThrow()) {
                // A successful capture adds a file, so cached media pages no longer match the
                // device.
                clearMediaListCache()
            }
        }
    }

    override suspend fun deleteMediaFile(
        path: String,
        uuid: String,
    ): ApiResult<Boolean> {

        // Only when flagK is set, and the state reads above zero, is the work mode switched to
        // video with false before the delete request is sent.
        if (flagK) {
            val state = getStateAsync()
            if (state.getOrThrow() > 0) {
                setWorkMode(CaseMode.CASE_MODE_VIDEO, false)
            }
        }
        // 这里只按 path 删除，uuid 未使用
        return mapStatusToBoolean(api.deleteFile(path))
            .also { result ->
                if (result.getOrThrow()) {
                    // The cached media list is dropped only after the device reports the delete as
                    // successful.
                    clearMediaListCache()
                }
            }
    }

    override suspend fun getDeviceInfoAsync(): ApiResult<JSONObject> =
        api.upgrade()

    /**
     * Example: 3 becomes 180.
     */
    fun minutesToSeconds(input: Int): Int = input * 60

    override suspend fun getStatusAsync(): ApiResult<JSONObject> =
        api.getDeviceState()

    override suspend fun fetchValues(keys: List<String>): ApiResult<Map<String, String>> {
        TODO("Not yet implemented")
    }

    override suspend fun getVersionAsync(): String? =
        api.getWifiName()

    /**
     * Type, camera id and page together form the key, so each page of each camera is cached
     * separately.
     */
    private data class MediaListCacheKey(
        val type: Int,
        val cameraId: String,
        val page: Int
    )

    private data class MediaListCacheEntry(
        val mediaList: List<Media>,
        val realPage: Int
    )

    private data class MediaListLoadResult(
        val result: ApiResult<List<Media>>,
        val realPage: Int
    )
}
