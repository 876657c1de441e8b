/*
 * Every camera implementation answers this contract through a web of defaults. Most members are
 * one-line hand-offs to another member, and each chain ends in a terminal default. An
 * implementation overrides whichever link its protocol serves, and every caller above that link
 * reaches the override, while callers that enter further down the chain skip it. Five members have
 * no body, so every implementation must write them: release, setModeAsync, getSdCardSpace,
 * uploadFirmware and uploadFwFile. A few defaults report success rather than failure: hasSdCard,
 * enterUpgradeMode and both upgrade-progress getters. The state, mode-list and preview members are
 * plain functions; the rest suspend.
 */
package app.camera.core

import android.content.Context
import app.api.ApiResult
import app.api.ProgressListener
import app.camera.model.FileSummary
import app.camera.model.ModeOption
import app.camera.model.PreferenceEntry
import app.camera.model.RecordingStatus
import app.camera.model.SettingsSummary
import app.camera.model.SpaceInfo
import app.player3.VideoPlayer
import app.preference.Preference
import app.preview.PreviewPlayer
import com.drameria.acase.bean.DeviceInfo
import com.drameria.acase.bean.Media
import java.io.File

/**
 * The camera strategy: what the screens ask of a camera, whatever its family. Each family
 * (MStar, JieLi, HiSi, GK, YiZhi) overrides the members its protocol serves, under the name its
 * class uses; where the families name one job differently, the member the screens call hands on
 * to the others, so that one override serves every caller. Without an override a member answers
 * "no result": code -1, false, empty.
 */
interface CameraCore {

    /**
     * Has no default, so each implementing class decides what teardown means; GkCase, for one,
     * runs the base release and then stops its message server.
     */
    fun release()

    /** The app stopped watching the camera, or the camera's Wi-Fi went away. */
    fun onStopped() {}
    /**
     * Both hooks do nothing by default, so a strategy that keeps no live link can leave them
     * alone.
     */
    fun onDisconnected() {}

    // ---- family, modes, preview ---------------------------------------------------------
    val type: ChipType get() = getCaseType()
    /**
     * Reading type runs getCaseType, then getState, which ends at None. If only getCaseType is
     * overridden, as in GkCase, type and currentChipType report that family, while a direct
     * getState call still answers None.
     */
    fun getCaseType(): ChipType = getState()
    fun getState(): ChipType = ChipType.None
    fun currentChipType(): ChipType = type

    /**
     * The mode list runs modeOptions, getModes, getCaseModes and listOptions; the last answers an
     * empty array, so without an override no mode is offered.
     */
    fun modeOptions(): Array<ModeOption> = getModes()
    fun getModes(): Array<ModeOption> = getCaseModes()
    fun getCaseModes(): Array<ModeOption> = listOptions()
    fun listOptions(): Array<ModeOption> = emptyArray()
    /**
     * True only when some offered option carries CASE_MODE_ALBUM_IN; with the empty default list,
     * any returns false.
     */
    fun hasPlaybackMode(): Boolean = modeOptions().any { it.mode == CaseMode.CASE_MODE_ALBUM_IN }

    val player: VideoPlayer get() = buildOptions()
    /**
     * player, buildOptions, getStreamConfig and getConfigOptions form one chain. The default
     * constructs a new PreviewPlayer on each call, so two reads of player give two objects unless
     * an override keeps one.
     */
    fun buildOptions(): VideoPlayer = getStreamConfig()
    fun getStreamConfig(): VideoPlayer = getConfigOptions()
    fun getConfigOptions(): VideoPlayer = PreviewPlayer()
    fun isPreviewEnabled(): Boolean = true

    /**
     * The lens id arrives as text, and the default answers code -1 with an empty address. GkCase
     * parses it as a number and adds one, so "0" becomes .../livestream/1, and unparsable text
     * counts as 0.
     */
    fun getRtspUrl(cameraId: String): ApiResult<String> = getPreviewUrl(cameraId)
    fun getPreviewUrl(cameraId: String): ApiResult<String> = ApiResult(-1, dataValue = "")
    fun getCameraState(cameraId: String): ApiResult<String> = ApiResult(-1, dataValue = "")
    /**
     * The value is 1 even though the code is -1, so a caller that ignores the code still sees one
     * camera, in line with getMaxDevices.
     */
    fun getCameraCount(): ApiResult<Int> = ApiResult(-1, dataValue = 1)
    fun getMaxDevices(): Int = 1
    fun isOldP(): Boolean = false
    fun isTheNew107(): Boolean = false
    fun isSyncing(): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    fun getRecording(): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    /**
     * Unlike most defaults, this one answers code 0 with a card present, so a strategy that cannot
     * tell assumes a card. isSdReady simply follows whatever hasSdCard answers.
     */
    fun hasSdCard(): ApiResult<Boolean> = ApiResult(0, dataValue = true)
    fun isSdReady(): ApiResult<Boolean> = hasSdCard()

    // ---- connection ------------------------------------------------------------------------
    suspend fun connectTo(): ApiResult<DeviceInfo> = connectToAsync()
    /**
     * connectTo, connectToAsync and getDeviceInfo form the connect chain, which beginSession also
     * enters; the default answers code -1 with an empty DeviceInfo.
     */
    suspend fun connectToAsync(): ApiResult<DeviceInfo> = getDeviceInfo()
    suspend fun getDeviceInfo(): ApiResult<DeviceInfo> = ApiResult(-1, dataValue = DeviceInfo())
    /**
     * initAsync runs attachContext, then checkPermissions, whose default answers code -1 and
     * false.
     */
    suspend fun initAsync(context: Context): ApiResult<Boolean> = attachContext(context)
    suspend fun attachContext(context: Context): ApiResult<Boolean> = checkPermissions(context)
    suspend fun checkPermissions(context: Context): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun checkWifiConnectedAsync(): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun heartbeatAsync(): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun bindDeviceAsync(uuid: String): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun isAuthorized(uuid: String): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun notifyAppExit(): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    /**
     * These three event hooks return nothing and do nothing by default.
     */
    suspend fun startCameraEvent() {}
    suspend fun updateCameraNum() {}
    suspend fun getRecordState() {}
    suspend fun loadCapabilities(password: String): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun hasPendingTasks(): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun isRunning(): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun isUploading(): ApiResult<Boolean> = ApiResult(-1, dataValue = false)

    // ---- work state, modes, recording --------------------------------------------------------
    suspend fun getDeviceWorkState(): ApiResult<RecordingStatus> = getConfig()
    /**
     * getDeviceWorkState hands on to getConfig. Its default RecordingStatus has mode
     * CASE_MODE_NONE, not recording, and record time -1.
     */
    suspend fun getConfig(): ApiResult<RecordingStatus> = ApiResult(-1, dataValue = RecordingStatus())

    /** Enters or leaves a mode of the app (album, control, settings, playback, download). */
    suspend fun setCaseMode(mode: CaseMode): ApiResult<Boolean> = setCaseModeAsync(mode)
    /**
     * setCaseMode, setCaseModeAsync, setWorkMode(mode) and switchMode form the one-argument chain.
     * It never reaches setModeAsync, so app mode changes stay apart from recording. GkCase
     * overrides setWorkMode(mode), which setCaseMode and setCaseModeAsync then reach.
     */
    suspend fun setCaseModeAsync(mode: CaseMode): ApiResult<Boolean> = setWorkMode(mode)
    suspend fun setWorkMode(mode: CaseMode): ApiResult<Boolean> = switchMode(mode)
    suspend fun switchMode(mode: CaseMode): ApiResult<Boolean> = ApiResult(-1, dataValue = false)

    /** Starts (work) or stops a mode's action: recording for the video modes. */
    suspend fun setCaseModeWithFlag(mode: CaseMode, work: Boolean): ApiResult<Boolean> = setWorkMode(mode, work)
    /**
     * setCaseModeWithFlag, requestCaseMode and switchCaseModeAsync pass through setWorkMode(mode,
     * work), setWorkModeAsync, setCaseWorkMode and setModeAsyncWithWork before reaching
     * setModeAsync. An override of any of these links catches every name above it.
     */
    suspend fun requestCaseMode(mode: CaseMode, work: Boolean): ApiResult<Boolean> = setWorkMode(mode, work)
    suspend fun switchCaseModeAsync(mode: CaseMode, work: Boolean): ApiResult<Boolean> = setWorkMode(mode, work)
    suspend fun setWorkMode(mode: CaseMode, work: Boolean): ApiResult<Boolean> = setWorkModeAsync(mode, work)
    suspend fun setWorkModeAsync(mode: CaseMode, work: Boolean): ApiResult<Boolean> = setCaseWorkMode(mode, work)
    suspend fun setCaseWorkMode(caseWorkMode: CaseMode, work: Boolean): ApiResult<Boolean> = setModeAsyncWithWork(caseWorkMode, work)
    suspend fun setModeAsyncWithWork(mode: CaseMode, work: Boolean): ApiResult<Boolean> = setModeAsync(mode, work)
    /**
     * Has no default. GkCase, for example, turns work into a recording on or off request and uses
     * mode only when it reports a failure.
     */
    suspend fun setModeAsync(mode: CaseMode, work: Boolean): ApiResult<Boolean>
    /**
     * setRecordMode and setCaseWork call setModeAsync directly, so an override placed higher in
     * the two-argument chain does not see them.
     */
    suspend fun setRecordMode(mode: CaseMode, work: Boolean): ApiResult<Boolean> = setModeAsync(mode, work)
    suspend fun setCaseWork(mode: CaseMode, work: Boolean): ApiResult<Boolean> = setModeAsync(mode, work)

    /** Mode changes of the app go to setCaseMode, the video and photo modes start or stop. */
    suspend fun switchCaseMode(mode: CaseMode, work: Boolean = true): ApiResult<Boolean> = when (mode) {
        // The listed album, control, setting, playback and download modes drop work and take the
        // one-argument chain. Any other mode goes to setModeAsync. Because work defaults to true,
        // switchCaseMode(CASE_MODE_VIDEO) starts the video action, while
        // switchCaseMode(CASE_MODE_VIDEO, false) stops it.
        CaseMode.CASE_MODE_ALBUM_IN, CaseMode.CASE_MODE_ALBUM_OUT, CaseMode.CASE_MODE_CONTROL_IN,
        CaseMode.CASE_MODE_CONTROL_OUT, CaseMode.CASE_MODE_SETTING_IN, CaseMode.CASE_MODE_SETTING_OUT,
        CaseMode.CASE_MODE_PLAYBACK_PLAYING, CaseMode.CASE_MODE_DOWNLOADING -> setCaseMode(mode)
        else -> setModeAsync(mode, work)
    }

    /**
     * startRecord runs record, which calls setModeAsync directly, so it also bypasses the
     * setWorkMode links.
     */
    suspend fun startRecord(mode: CaseMode, work: Boolean): ApiResult<Boolean> = record(mode, work)
    suspend fun record(mode: CaseMode, work: Boolean): ApiResult<Boolean> = setModeAsync(mode, work)
    /**
     * capture has its own default and never reaches setModeAsync, so a strategy must override it
     * to take photos.
     */
    suspend fun capture(caseWorkMode: CaseMode, work: Boolean): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    /**
     * lock hands on to lockRecording, and isLock to isVideoLockedAsync; both answer code -1 and
     * false by default.
     */
    suspend fun lock(): ApiResult<Boolean> = lockRecording()
    suspend fun lockRecording(): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun isLock(): ApiResult<Boolean> = isVideoLockedAsync()
    suspend fun isVideoLockedAsync(): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    /**
     * switchCamera hands the lens index on to selectCamera.
     */
    suspend fun switchCamera(id: Int): ApiResult<Boolean> = selectCamera(id)
    suspend fun selectCamera(cameraId: Int): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    /**
     * The value 60 comes with code -1, so a caller that checks the code knows the camera did not
     * report it.
     */
    suspend fun getMaxLoopRecordTime(): ApiResult<Int> = ApiResult(-1, dataValue = 60)
    /**
     * getResolution hands on to getNamedPair, whose default pairs an empty name with -1.
     */
    suspend fun getResolution(mode: CaseMode): ApiResult<Pair<String, Int>> = getNamedPair(mode)
    suspend fun getNamedPair(mode: CaseMode): ApiResult<Pair<String, Int>> = ApiResult(-1, dataValue = "" to -1)
    /**
     * getBatteryLevel, getSettingsSummary and getStatus share one chain; the default level 0 is
     * the empty end of the 0..3 range.
     */
    suspend fun getBatteryLevel(): ApiResult<SettingsSummary> = getSettingsSummary()
    suspend fun getSettingsSummary(): ApiResult<SettingsSummary> = getStatus()
    suspend fun getStatus(): ApiResult<SettingsSummary> = ApiResult(-1, dataValue = SettingsSummary(0))
    suspend fun getSignalLevel(): ApiResult<Int> = ApiResult(-1, dataValue = 0)

    // ---- settings ---------------------------------------------------------------------------
    suspend fun loadMenu(mode: CaseMode, context: Context): ApiResult<List<Preference>> = getPreferences(mode, context)
    /**
     * loadMenu runs getPreferences, then scanDevices, which answers an empty list; GkCase
     * overrides getPreferences to build its settings page.
     */
    suspend fun getPreferences(mode: CaseMode, context: Context): ApiResult<List<Preference>> = scanDevices(mode, context)
    suspend fun scanDevices(mode: CaseMode, context: Context): ApiResult<List<Preference>> = ApiResult(-1, dataValue = emptyList())
    /**
     * getMenuValues asks for CASE_MODE_NONE, then passes through getSettingsByMode and
     * getParameterValues to loadSettings, which answers an empty map by default.
     */
    suspend fun getMenuValues(): ApiResult<Map<String, String>> = getSettingsByMode(CaseMode.CASE_MODE_NONE)
    suspend fun getSettingsByMode(mode: CaseMode): ApiResult<Map<String, String>> = getParameterValues(mode)
    suspend fun getParameterValues(mode: CaseMode): ApiResult<Map<String, String>> = loadSettings(mode)
    suspend fun loadSettings(mode: CaseMode): ApiResult<Map<String, String>> = ApiResult(-1, dataValue = emptyMap())
    /**
     * Keyed reads run fetchValues, getParameterValuesFor and loadSettingsFor, ending in an empty
     * map.
     */
    suspend fun fetchValues(keys: List<String>): ApiResult<Map<String, String>> = getParameterValuesFor(keys)
    suspend fun getParameterValuesFor(names: List<String>): ApiResult<Map<String, String>> = loadSettingsFor(names)
    suspend fun loadSettingsFor(keys: List<String>): ApiResult<Map<String, String>> = ApiResult(-1, dataValue = emptyMap())
    /**
     * getFileList runs getPreferenceEntriesAsync, then loadCases, which answers an empty list.
     */
    suspend fun getFileList(): ApiResult<List<PreferenceEntry>> = getPreferenceEntriesAsync()
    suspend fun getPreferenceEntriesAsync(): ApiResult<List<PreferenceEntry>> = loadCases()
    suspend fun loadCases(): ApiResult<List<PreferenceEntry>> = ApiResult(-1, dataValue = emptyList())

    /**
     * setParameter runs setParameterValue, then setParameterValueAsync(name, value), then
     * saveSetting. GkCase overrides setParameterValue to catch its own row keys first;
     * setParameter reaches that override, but a direct saveSetting call does not.
     */
    suspend fun setParameter(name: String, value: String): ApiResult<Boolean> = setParameterValue(name, value)
    suspend fun setParameterValue(name: String, value: String): ApiResult<Boolean> = setParameterValueAsync(name, value)
    suspend fun setParameterValueAsync(name: String, value: String): ApiResult<Boolean> = saveSetting(name, value)
    suspend fun saveSetting(name: String, value: String): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    /**
     * The mode-taking form passes through setCameraOption to updateSetting, which drops the mode
     * and rejoins setParameterValue(name, value). A save for a given mode is therefore handled
     * like a plain one unless a link here is overridden.
     */
    suspend fun setParameterValueAsync(mode: CaseMode, name: String, value: String): ApiResult<Boolean> = setCameraOption(mode, name, value)
    suspend fun setCameraOption(mode: CaseMode, name: String, value: String): ApiResult<Boolean> = updateSetting(mode, name, value)
    suspend fun updateSetting(mode: CaseMode, name: String, value: String): ApiResult<Boolean> = setParameterValue(name, value)

    /**
     * syncTime hands on to syncTimeAsync, whose default answers code -1.
     */
    suspend fun syncTime(): ApiResult<Boolean> = syncTimeAsync()
    suspend fun syncTimeAsync(): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun reset(): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun setDeviceName(name: String): ApiResult<Boolean> = ApiResult(-1, dataValue = false)

    // ---- camera Wi-Fi and passwords ------------------------------------------------------
    suspend fun setWifiInfo(name: String, password: String): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    /**
     * Each half-change reads the current pair first and resends the other half unchanged. With the
     * pair ("CamA", "abcd1234"), setWifiName("CamB") sends setWifiInfo("CamB", "abcd1234"). The
     * read passes through getWifiCredentials, getWifiAccountAsync and getCredentials.
     */
    suspend fun setWifiName(name: String): ApiResult<Boolean> = setWifiInfo(name, getWifiCredentials().second)
    suspend fun setWifiPassword(password: String): ApiResult<Boolean> = setWifiInfo(getWifiCredentials().first, password)
    suspend fun getWifiCredentials(): Pair<String, String> = getWifiAccountAsync()
    /**
     * Another name for getWifiCredentials, so it reaches the same override.
     */
    suspend fun wifiCredentials(): Pair<String, String> = getWifiCredentials()
    suspend fun getWifiAccountAsync(): Pair<String, String> = getCredentials()
    suspend fun getCredentials(): Pair<String, String> = "" to ""
    suspend fun getHomeWifiName(): String = ""
    /**
     * changePassword hands on to replaceText, and checkPassword to unlockCamera; both answer false
     * by default.
     */
    suspend fun changePassword(oldPassword: String, newPassword: String): Boolean = replaceText(oldPassword, newPassword)
    suspend fun replaceText(oldstr: String, newstr: String): Boolean = false
    suspend fun checkPassword(password: String, uuid: String): Boolean = unlockCamera(password, uuid)
    suspend fun unlockCamera(pwd: String, uuid: String): Boolean = false
    /**
     * Checks with an empty uuid and turns the Boolean into a code. For example, a true check gives
     * code 0 with true, and a false check gives code -1 with false.
     */
    suspend fun verifyPassword(password: String): ApiResult<Boolean> =
        checkPassword(password, "").let { ApiResult(if (it) 0 else -1, dataValue = it) }
    suspend fun checkCaseName(name: String): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun createCase(name: String, password: String): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun removeCase(uuid: String): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun exportCase(uuid: String): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    /**
     * Both the code and the count are -1, so a caller cannot mistake this default for a real count
     * of zero.
     */
    suspend fun getCaseCount(): ApiResult<Int> = ApiResult(-1, dataValue = -1)

    // ---- SD card ----------------------------------------------------------------------------
    suspend fun getSdCardSpace(): ApiResult<SpaceInfo>
    /**
     * formatSdCard hands on to formatSDCard, so an override of the second spelling serves callers
     * of both.
     */
    suspend fun formatSdCard(uuid: String): ApiResult<Boolean> = formatSDCard(uuid)
    suspend fun formatSDCard(uuid: String): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun cancelSDCardFormat(uuid: String): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    /**
     * getSdFormatState runs getSDCardformatState, then getSdFormatStateAsync, which answers code
     * -1 and false.
     */
    suspend fun getSdFormatState(): ApiResult<Boolean> = getSDCardformatState()
    suspend fun getSDCardformatState(): ApiResult<Boolean> = getSdFormatStateAsync()
    suspend fun getSdFormatStateAsync(): ApiResult<Boolean> = ApiResult(-1, dataValue = false)

    // ---- recorded files ----------------------------------------------------------------------
    suspend fun getMediaListByType(type: Int, cameraId: String, page: Int): ApiResult<List<Media>> = ApiResult(-1, dataValue = emptyList())
    /**
     * getMediaFiles hands on to listMedia. getMediaListByType and getMediaByLensType keep separate
     * defaults and join no chain.
     */
    suspend fun getMediaFiles(directoryName: String, page: Int): ApiResult<List<Media>> = listMedia(directoryName, page)
    suspend fun listMedia(directoryName: String, page: Int): ApiResult<List<Media>> = ApiResult(-1, dataValue = emptyList())
    suspend fun getMediaByLensType(lensType: Int): ApiResult<List<Media>> = ApiResult(-1, dataValue = emptyList())
    /**
     * getMediaFileInfo runs getFileSummary, then fetchVersionInfo, whose default summary is size
     * 0, time 0 and an empty name.
     */
    suspend fun getMediaFileInfo(path: String): ApiResult<FileSummary> = getFileSummary(path)
    suspend fun getFileSummary(url: String): ApiResult<FileSummary> = fetchVersionInfo(url)
    suspend fun fetchVersionInfo(url: String): ApiResult<FileSummary> = ApiResult(-1, dataValue = FileSummary(0L, 0L, ""))
    /**
     * deleteMediaFile hands on to moveFile with the same path and uuid.
     */
    suspend fun deleteMediaFile(path: String, uuid: String): ApiResult<Boolean> = moveFile(path, uuid)
    suspend fun moveFile(path: String, uuid: String): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun deleteMedia(id: Int): ApiResult<Boolean> = ApiResult(-1, dataValue = false)
    suspend fun deleteMediaFiles(paths: List<String>): ApiResult<Map<String, Boolean>> = deleteFiles(paths)
    /**
     * Deletes one path at a time through deleteMediaFile with an empty uuid and stores each
     * result's isSuccess under its path. The outer code is 0 even when every delete fails, so
     * callers must read the map. An empty list gives an empty map, and a path listed twice is
     * deleted twice but kept once as a key.
     */
    suspend fun deleteFiles(paths: List<String>): ApiResult<Map<String, Boolean>> =
        ApiResult(0, dataValue = paths.associateWith { deleteMediaFile(it, "").isSuccess })
    suspend fun clearCache(): ApiResult<Boolean> = ApiResult(-1, dataValue = false)

    // ---- firmware ---------------------------------------------------------------------------
    suspend fun uploadFirmware(file: File, listener: ProgressListener): Pair<Boolean, String>
    /**
     * Its default result pairs -1 with empty text, with code -1.
     */
    suspend fun uploadFile(file: File, progressCallback: ProgressCallback): ApiResult<Pair<Int, String>> =
        ApiResult(-1, dataValue = -1 to "")
    /**
     * Wraps the UpgradeListener in a ProgressCallback lambda, so an override of uploadFile reports
     * bytes sent straight to the upgrade screen's listener; this member does no I/O of its own.
     */
    suspend fun updateFirmware(file: File, listener: UpgradeListener): ApiResult<Pair<Int, String>> =
        uploadFile(file) { current, total -> listener.onProgress(current, total) }
    /**
     * Has no default; it takes a list of files, each paired with a text.
     */
    suspend fun uploadFwFile(file: List<Pair<File, String>>, listener: ProgressListener)
    suspend fun getFirmwareVersion(): Pair<String, String> = "" to ""

    /**
     * The firmware screen's steps: open a session, enter the upgrade mode, then poll how far the
     * camera got (0..100, negative for failure) getting ready and, after the upload, flashing. A
     * camera without a separate upgrade mode is ready at once and flashes while the app counts
     * down its restart.
     */
    suspend fun beginSession(): ApiResult<DeviceInfo> = connectTo()
    /**
     * Entering the mode succeeds at once with code 0 and true, without contacting the camera.
     */
    suspend fun enterUpgradeMode(): ApiResult<Boolean> = ApiResult(0, dataValue = true)
    /**
     * Both progress getters answer 100 with code 0, so a poller waiting for 100 moves on after its
     * first call. A strategy whose camera stages its upgrade overrides them to report 0..100, or a
     * negative value on failure.
     */
    suspend fun getUpgradeModeProgress(): ApiResult<Int> = ApiResult(0, dataValue = 100)
    suspend fun getUpgradeProgress(): ApiResult<Int> = ApiResult(0, dataValue = 100)
}
