package app.camera

import android.util.Log
import app.api.ApiResult
import app.camera.core.BaseCamera
import app.camera.core.CaseMode
import app.camera.core.ProgressCallback
import app.dvr.DvrLog
import com.drameria.acase.bean.Media
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Case implementation that talks to the device through MsProtocol.
class MStarCase(
    private val api: MsProtocol,
    private val loopRecordTimeMap: HashMap<Int, Int>
) : BaseCamera(), CameraEventClient.MessageListener {
    private lateinit var cachedName: String
    private var maxLoopRecordTimeIndex: Int = 0
    private var listener: CameraEventClient? = null

    override suspend fun getInfoAsync(): ApiResult<JSONObject> = api.getDeviceInfo()

    override fun getPreviewUrl(cameraId: String): ApiResult<String> {
        //相机id  0-前置，1-后置
        val mode = if(isFlagK()) "" else getSdCardState()
        val url = api.rtspUrl(mode)
        return ApiResult(0, data = url)
    }

    override suspend fun setWifiInfo(name: String, password: String): ApiResult<Boolean> {
        // With flag K and a state above zero, the device is switched to video mode before the
        // Wi-Fi change.
        if(isFlagK()){
            if(getStateAsync().dataValue >0){
                setModeAsync(CaseMode.CASE_MODE_VIDEO,false)
            }
        }
        // When not stopped, r holds only the password call's result, so a failed name change goes
        // unreported.
        val r = if(!isStopped()){
            api.setWifiName(name)
            api.setWifiPassword(password)
        }else {
            api.setWifiInfo(name, password)
        }
        // The network is reset whatever r holds.
        api.resetNetwork()
        return mapStatusToBoolean(r)
    }

    override suspend fun setDeviceName(name: String): ApiResult<Boolean> = TODO("Not yet implemented")
    override suspend fun changePassword(oldstr: String, newstr: String): Boolean = false
    override suspend fun startCameraEvent() {
        DvrLog.Loge("startCameraEvent ")
        // Without a listener this only logs, and no socket is opened.
        if(listener == null){
            DvrLog.Loge("startCameraEvent cameraEventMessage == null")
        }
        listener?.createSocket()
    }

    override suspend fun uploadFile(file: File, progressCallback: ProgressCallback): ApiResult<Pair<Int, String>> = TODO("Not yet implemented")

    override suspend fun getResolution(mode: CaseMode): ApiResult<Pair<String, Int>> {
        val res = api.getResolution(mode == CaseMode.CASE_MODE_VIDEO)
        // The pair's second value is always 0.
        return ApiResult(0, data = res to 0)
    }

    override fun onPause() {
        listener?.close()
    }
    override suspend fun setCameraOption(mode: CaseMode, name: String, value: String): ApiResult<Boolean> = TODO("Not yet implemented")

    override suspend fun switchCamera(id: Int): ApiResult<Boolean>  {
        // Only ids 0 and 1 are accepted. Any other id throws instead of returning a failed result.
        val r = when (id) {
            0 -> api.setCameraId("front")   // 前置
            1 -> api.setCameraId("rear")                         // 后置
            else -> throw IllegalArgumentException("id未支持 $id")
        }
        return mapStatusToBoolean(r)
    }
    override suspend fun unlockCamera(pwd: String, uuid: String): Boolean  {
        return false
    }
    override suspend fun lock(): ApiResult<Boolean> {
        val result = api.emergencyRecord()
        return mapStatusToBoolean(result)
    }

    override suspend fun getMaxLoopRecordTime(): ApiResult<Int> {
        // An index missing from the map falls back to MAX_LOOP_RECORD_MINUTES (60).
        val time = loopRecordTimeMap[maxLoopRecordTimeIndex]?.wrapIntResult() ?: ApiResult<Int>(0, data = MAX_LOOP_RECORD_MINUTES)
        Log.d("mobile-ffmpeg", "getMaxLoopRecordTime: loopRecordTimeMap=${loopRecordTimeMap.size} maxLoopRecordTimeIndex=$maxLoopRecordTimeIndex  time=${time.dataValue}")
        return time
    }
    override fun onWake(awake : Boolean) {
        listener?.sendEdrSwitch(awake)
    }
    override suspend fun deleteMediaFiles(paths: List<String>): ApiResult<Map<String, Boolean>> {
        // With flag K and a state above zero, the device is switched to video mode first.
        if(isFlagK()){
            if(getStateAsync().dataValue >0){
                setModeAsync(CaseMode.CASE_MODE_VIDEO,false)
            }
        }
        return withContext(Dispatchers.IO) {
            val results = mutableMapOf<String, Boolean>()   // 记录每个文件是否删除成功
            // Only files in the remote list for cachedName are deleted, and requested paths
            // missing from that list get no entry in the results. cachedName must be assigned
            // before this runs, or the lateinit access throws.
            api.getMediaList(cachedName, false, 0, 0).data?.forEach { file ->
                if(paths.contains(file.path)){
                    try {
                        val remoteFileName = file.path.substringAfterLast("/")
                        val videoSuccess = api.delMedia(remoteFileName)
                        if(!videoSuccess){
                            results[remoteFileName] = false
                            // The first failure ends the whole call with code -1. Results gathered
                            // so far are dropped, and later files stay untouched.
                            return@withContext ApiResult<Map<String, Boolean>>(code = -1, message ="remoteFileName 删除失败")
                        }else {
                            results[remoteFileName] = true
                        }
                        // Outside MS_EDR, each video's image of the same name is deleted too. It
                        // is keyed by the name with MP4_SUFFIXES replaced by JPG_SUFFIXES.
                        if(getSdCardState() != MS_EDR){

                            val imageSuccess = api.delMedia(remoteFileName, isVideo = false)
                            if(!imageSuccess){
                                results[remoteFileName.replace(MP4_SUFFIXES, JPG_SUFFIXES)] = false
                                return@withContext ApiResult<Map<String, Boolean>>(code = -1, message ="remoteFileName 删图片除失败")
                            }else {
                                results[remoteFileName.replace(MP4_SUFFIXES, JPG_SUFFIXES)] = true
                            }
                        }
                    } catch (e: Exception) {
                        return@withContext ApiResult<Map<String, Boolean>>(code = -1, message ="删除失败")
                    }
                }
            }
            ApiResult(data = results)
        }
    }
    override suspend fun getMediaFiles(directoryName: String, page: Int): ApiResult<List<Media>> {
        var name = directoryName
        var rear = false
        // A trailing "@" selects the rear camera and is stripped from the name, so "dir@" becomes
        // "dir" with rear = true.
        if (name.endsWith("@")){
            rear = true
            name = name.substring(0, name.length - 1)
        }
        val mode = api.getWorkMode()
        // Pages hold 20 entries, so page 2 starts at index 40.
        val start = page * 20
        // The device is put into PLAYBACK only when it reports another mode.
        if(mode != "PLAYBACK"){
            api.setPlayback(true)
        }
        return api.getMediaList(name, rear, start)
    }

    override suspend fun getFirmwareVersion(): Pair<String, String> {
        return "" to ""
    }
    companion object {
        const val RECORDING_KEY = "Recording"
        const val VIDEO_RES_KEY = "Camera.Menu.VideoRes"
        const val IMAGE_RES_MENU_KEY = "Camera.Menu.ImageRes"
        const val WIFI_AP_PASSWORD_KEY = "Net.WIFI_AP.CryptoKey"
        const val CAMERA_PORT_COUNT = 2
        const val DELAY_MS = 1000
        const val MAX_LOOP_RECORD_MINUTES = 60
    }
}
