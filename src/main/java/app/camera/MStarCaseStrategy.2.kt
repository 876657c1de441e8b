package app.camera

import android.util.Log
import app.api.ApiResult
import app.camera.core.BaseCamera
import app.camera.core.CaseMode
import app.camera.model.ModeOption
import app.camera.model.RecordingStatus
import app.camera.model.SettingsSummary
import app.shutter.ShutterEvent
import app.util.Lock
import java.util.Locale

// This file is an excerpt: part 2 of 8 of the MStarCaseStrategy class. The other parts hold its remaining members.
// This part covers the camera reset, the heartbeat, the available modes, the loop record-time table,
// the recording-state query and the caching of media lists.
// Used here, declared in other parts:
//   suspend fun setRecordMode(mode: CaseMode, work: Boolean): ApiResult<Boolean>
//   suspend fun getStateAsync(): ApiResult<Int>
//   fun wrapBooleanResult(flag: Boolean): ApiResult<Boolean>
class MStarCaseStrategy() : BaseCamera(), CameraEventClient.MessageListener {
    companion object {
        const val MJPEG_RECORD_KEY = "Camera.Preview.MJPEG.status.record"
        const val WIFI_AP_SSID_KEY = "Net.WIFI_AP.SSID"
        const val CAMERA_REAR = "rear"
        const val MODE_PLAYBACK = "PLAYBACK"
    }

    var autoReconnect = false
    private val api = MsProtocol()

    private lateinit var mutex: Lock

    // 存储最大循环录制时间
    private var maxLoopRecordTimeIndex = 0

    // 相机连接相关
    private var initialized = false
    private var initialized3 = false
    private var listener: CameraEventClient? = null
    private val sessions = mutableMapOf<MediaListCacheKey, MediaListCacheEntry>()

    // 相机状态缓存
    private lateinit var cameraState: MsProtocol.CgiResult
    private lateinit var cachedName: String  // 缓存的名称
    // 循环录制时间（分钟）到秒数的对应关系
    private val loopRecordTimeMap = HashMap<Int, Int>()

     override suspend fun reset(): ApiResult<Boolean> {
        // A positive state switches to video mode with work = false before the factory reset is
        // sent.
        if (getStateAsync().dataValue > 0) {
            setRecordMode(CaseMode.CASE_MODE_VIDEO ,false)
        }
        Log.d("TAG", "setParameterValuedsada: ==FactoryReset 0 =${isStopped()} ")

        if(isStopped())
            return wrapBooleanResult(api.factoryReset2())
        else
            return wrapBooleanResult(api.factoryReset())

    }

    override fun getModes(): Array<ModeOption> {
        return arrayOf(
            ModeOption(CaseMode.CASE_MODE_ALBUM_IN, "1"),
            ModeOption(CaseMode.CASE_MODE_ALBUM_OUT, "2"),
        )
    }

    override suspend fun isReadyAsync2(): ApiResult<Boolean> {
        return wrapBooleanResult(api.sendAlbumHeartbeat())
    }

    override suspend fun getSettingsSummary(): ApiResult<SettingsSummary> {
        TODO("Not yet implemented")
    }
    override fun onMessage(code: Int, message: Any?) {
        // Null messages are dropped. A non-String message throws ClassCastException.
        message?.let { notifyCaseEvent(ShutterEvent.DataEvent(code, it as String)) }
    }

    // 应用循环录制时间映射表
    private fun applyLoopTimes(
        tokenized: Map<String, MsMenu>
    ){
        // Looks for the "LoopingVideo" menu first and falls back to "VideoClipTime", both matched
        // case-insensitively. If neither exists, or it has no items, the existing map is kept.
        val targetKey = tokenized.keys.firstOrNull {
            it.lowercase(Locale.ROOT) == "LoopingVideo".lowercase(Locale.ROOT)
        } ?: tokenized.keys.firstOrNull {
            it.lowercase(Locale.ROOT) == "VideoClipTime".lowercase(Locale.ROOT)
        } ?: return
        val menu = tokenized[targetKey]
        val items = menu?.items ?: return
        if (items.isNotEmpty()) {
            // 清空原有映射表
            loopRecordTimeMap.clear()
            // 构建新映射表
            for (i in items.indices) {
                // Takes the first run of digits in the title as minutes. For example, "3 min" maps
                // key 3 to 180 seconds.
                val number = Regex("\\d+").find(items[i].titleValue)?.value?.toIntOrNull()
                println("=========  number=$number  it[i]=${items[i]}")
                // A title without digits uses its index as both key and minutes. A later item with
                // the same key overwrites the earlier entry.
                if (number != null) {
                    loopRecordTimeMap[number] = number * 60 // 转换为秒
                } else {
                    // 没有数字的选项使用索引作为时间值
                    loopRecordTimeMap[i] = i*60
                }
            }
        }
    }
 override suspend fun getDeviceWorkState(): ApiResult<RecordingStatus> {
     Log.d("mobile-ffmpeg", "getDeviceWorkState: ${isFlagK()}")

     if (isFlagK()) {
         var isRec= false
         var recTime = 0
         // After a reconnect, only the MJPEG status is read and the flag is cleared, so the next
         // call runs the full query sequence.
         if (autoReconnect) {
             val name = api.getMjpegStatus()
             // Kotlin's getValue throws NoSuchElementException if the status map lacks the record
             // key.
             isRec = name.dataValue.getValue(MJPEG_RECORD_KEY)== "Recording"
            if (isRec) {
                recTime=1
            }
            autoReconnect = false
        }else{
             api.queryProperty("Camera.Preview.MJPEG.TimeStamp.*")
             api.queryProperty("Camera.Preview.RTSP.av")
             val name = api.getMjpegStatus()
             isRec = name.dataValue.getValue(MJPEG_RECORD_KEY)== "Recording"
             // When the device is not recording, video mode is started with work = true.
             if(!isRec){
                 setRecordMode(CaseMode.CASE_MODE_VIDEO ,true)
             }
             api.queryProperty("Camera.Preview.Source.1.Camid")
             api.queryProperty("Camera.Preview.Adas.*")
             recTime= if (isRec) {
                 1
             } else 0
         }
         // 返回设备状态
         var userNameV = ""
         var codeV = 0

         return ApiResult(
             0,
             dataValue = RecordingStatus(
             CaseMode.CASE_MODE_VIDEO,
             isRec,
             recTime,
             initialized,
             userNameV,
             codeV,
             sessionId
            )
        )
    }
    val isRec = api.getMjpegStatus().dataValue.getValue(MJPEG_RECORD_KEY) == "Recording"
    val errorStateF = errorCode
    // Stays -1 when errorCode is 2. Otherwise it takes the device state value.
    var recTime = -1
        if (errorStateF != 2&& !isFlagK()
        ) {
            recTime = getStateAsync().dataValue
        }
        // An active recording with a state of zero or below is reported as recTime 1.
        if (isRec && recTime <= 0) {
            recTime = 1
        }
        println("======== recTime=$recTime  maxLoopRecordTime=$maxLoopRecordTimeIndex")
    // 返回设备状态
    var userNameV = ""
    var codeV = 0
    return ApiResult(
            0,
            dataValue = RecordingStatus(
        CaseMode.CASE_MODE_VIDEO,
        isRec ,
        recTime,
        initialized,
        userNameV,
        codeV,
        sessionId
    )
        )
    }
    fun cacheMediaList(type:Int, folderId:String,currentPage:Int,result: MediaListLoadResult){
        val data = result.resultValue
        // Only successful, non-empty pages are cached. The same type, folder and page key replaces
        // the earlier entry.
        if (data.isSuccess() && !data.dataValue.isEmpty()) {
            sessions[MediaListCacheKey(type,folderId,currentPage)]= MediaListCacheEntry(
                mediaList = data.dataValue.toMutableList(),
                hasMore = result.realPageNumber
            )
        }
    }

}
