/*
 * Gives BaseCamera an implementation whose overrides ignore their arguments and return fixed
 * values: false flags, empty lists, maps and arrays, zero-filled summaries, and -1 or empty-string
 * markers. No fields are kept, so no state carries from one call to the next and calls may come in
 * any order.
 */
package app.camera.core

import android.content.Context
import app.api.ApiResult
import app.player3.VideoPlayer
import app.preference.Preference
import app.preview.PreviewPlayer
import com.drameria.acase.bean.DeviceInfo
import com.drameria.acase.bean.Media
import java.io.File
import app.camera.model.FileSummary
import app.camera.model.ModeOption
import app.camera.model.PreferenceEntry
import app.camera.model.RecordingStatus
import app.camera.model.SettingsSummary

class StubCaseRepository : BaseCamera() {
    override suspend fun hasPendingTasks(): ApiResult<Boolean> {
        // Always false, so a caller checking for outstanding work sees none.
        return ApiResult(data = false)
    }

    override fun isSyncing(): ApiResult<Boolean> {
        return ApiResult(data = false)
    }

    override suspend fun isRunning(): ApiResult<Boolean> {
        return ApiResult(data = false)
    }

    /**
     * An empty list, so any screen built from the cases has nothing to show.
     */
    override suspend fun loadCases(): ApiResult<List<PreferenceEntry>> {
        return ApiResult(data = emptyList())
    }

    override suspend fun setWorkMode(
        mode: CaseMode,
        work: Boolean
    ): ApiResult<Boolean> {
        // Both mode and work are ignored, and data is false for every combination.
        return ApiResult(data = false)
    }

    override suspend fun loadSettings(mode: CaseMode): ApiResult<Map<String, String>> {
        return ApiResult(data = emptyMap())
    }

    override suspend fun isUploading(): ApiResult<Boolean> {
        return ApiResult(data = false)
    }

    override suspend fun getStatus(): ApiResult<SettingsSummary> {
        // The only value passed to SettingsSummary is 0.
        return ApiResult(data = SettingsSummary(0))
    }

    override suspend fun getConfig(): ApiResult<RecordingStatus> {
        // Built with the default constructor arguments of RecordingStatus.
        return ApiResult(data = RecordingStatus())
    }

    override suspend fun scanDevices(
        mode: CaseMode,
        context: Context
    ): ApiResult<List<Preference>> {
        // Context is not touched, so no permission or hardware access happens here.
        return ApiResult(data = emptyList())
    }

    override suspend fun saveSetting(
        name: String,
        value: String
    ): ApiResult<Boolean> {
        return ApiResult(data = false)
    }

    override suspend fun switchMode(mode: CaseMode): ApiResult<Boolean> {
        return ApiResult(data = false)
    }

    override suspend fun verifyPassword(password: String): ApiResult<Boolean> {
        return ApiResult(data = false)
    }

    override suspend fun fetchVersionInfo(url: String): ApiResult<FileSummary> {
        // Both longs are 0L and the string is empty, whatever url is given.
        return ApiResult(data = FileSummary(0L, 0L, ""))
    }

    override fun getState(): ChipType {
        // Returned directly, not wrapped in ApiResult like most other answers here.
        return ChipType.None
    }

    override suspend fun getDeviceInfo(): ApiResult<com.drameria.acase.bean.DeviceInfo> {
        return ApiResult(data = DeviceInfo())
    }

    override suspend fun removeCase(uuid: String): ApiResult<Boolean> {
        return ApiResult(data = false)
    }

    override suspend fun clearCache(): ApiResult<Boolean> {
        return ApiResult(data = false)
    }

    override suspend fun exportCase(uuid: String): ApiResult<Boolean> {
        return ApiResult(data = false)
    }

    override suspend fun listMedia(directoryName: String, page: Int): ApiResult<List<Media>> {
        return ApiResult(data = emptyList())
    }

    override suspend fun createCase(name: String, password: String): ApiResult<Boolean> {
        return ApiResult(data = false)
    }

    override suspend fun checkCaseName(name: String): ApiResult<Boolean> {
        return ApiResult(data = false)
    }

    override suspend fun getCaseCount(): ApiResult<Int> {
        // -1 rather than 0, so a caller that compares the count with zero sees a negative value.
        return ApiResult(data = -1)
    }

    override fun getCameraState(cameraId: String): ApiResult<String> {
        // The same empty string for any cameraId.
        return ApiResult(data = "")
    }

    override suspend fun replaceText(
        oldstr: String,
        newstr: String
    ): Boolean {
        // A bare Boolean, not an ApiResult, so callers test it directly.
        return false
    }

    override suspend fun getNamedPair(mode: CaseMode): ApiResult<Pair<String, Int>> {
        // Pairs an empty string with -1.
        return ApiResult(data = "" to -1)
    }

    override suspend fun deleteMedia(id: Int): ApiResult<Boolean> {
        return ApiResult(data = false)
    }

    override suspend fun checkPassword(
        pwd: String,
        uuid: String
    ): Boolean {
        // pwd and uuid are never compared, so every check fails.
        return false
    }

    override suspend fun updateSetting(
        mode: CaseMode,
        name: String,
        value: String
    ): ApiResult<Boolean> {
        return ApiResult(data = false)
    }

    override suspend fun uploadFile(
        file: File,
        progressCallback: ProgressCallback
    ): ApiResult<Pair<Int, String>> {
        // progressCallback is never invoked, so a progress display stays at its starting state;
        // the pair holds -1 and an empty string.
        return ApiResult(data = -1 to "")
    }

    override suspend fun deleteFiles(paths: List<String>): ApiResult<Map<String, Boolean>> {
        TODO("Not yet implemented")
    }

    override suspend fun getCredentials(): Pair<String, String> {
        // Both halves of the pair are empty strings.
        return "" to ""
    }

    override suspend fun loadSettingsFor(keys: List<String>): ApiResult<Map<String, String>> {
        return ApiResult(data = emptyMap())
    }

    override fun getConfigOptions(): VideoPlayer {
        // A new PreviewPlayer for each call, so two callers never share one player instance.
        return PreviewPlayer()
    }

    override suspend fun moveFile(
        path: String,
        uuid: String
    ): ApiResult<Boolean> {
        return ApiResult(data = false)
    }

    override suspend fun setCaseWorkMode(
        caseWorkMode: CaseMode,
        work: Boolean
    ): ApiResult<Boolean> {
        return ApiResult(data = false)
    }

    override suspend fun checkPermissions(context: Context): ApiResult<Boolean> {
        return ApiResult(data = false)
    }

    override fun listOptions(): Array<ModeOption> {
        // A fresh empty array each call, so callers iterating it run zero times.
        return emptyArray()
    }

}
