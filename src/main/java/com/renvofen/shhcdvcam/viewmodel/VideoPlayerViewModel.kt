/*
 * Backs a video playback screen: it keeps a periodic device heartbeat running while a GalsaRix
 * service is active, groups a media list by day for a time ruler, downloads a text file tied to a
 * video, and replays GPS data from a local video in step with the player. Results go out through
 * two callbacks, Event and GpsEvent, which initEvent must set before any method that uses them.
 * GPS points are parsed once per loadVideo into gpsModels, then a one-second loop maps the
 * player's position to an index in that list. The loops and the heartbeat live in viewModelScope,
 * so they end when the view model is cleared.
 */
package com.renvofen.shhcdvcam.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import app.camera.CameraHost
import app.camera.MStarCaseStrategy
import app.camera.core.CaseMode
import app.galsarix.GalsaRix
import app.dvr.DvrLog
import app.utils.getService
import casemanager.DeviceHolder
import com.solnevo.camera.gpsparser.GPSParser
import com.solnevo.camera.gpsparser.GpsInfo
import com.drameria.acase.bean.MediaItem
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.app.AppContext
import com.renvofen.shhcdvcam.bean.MediaFileGroupWrapper
import com.renvofen.shhcdvcam.bean.MediaFileWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Date

class VideoPlayerViewModel : BaseViewModel() {

    //位置信息
    var gpsModels: List<GpsInfo> = listOf()
        private set

    //事件传递
    lateinit var event: Event

    //Gps事件
    lateinit var  gpsEvent : GpsEvent

    //心跳
    private var yiZhiPlaybackHeartJob : Job? = null

    //是否已有历史Gps数据
    private var processGpsInfoReady = false

    //异步任务
    private var lastExecuteJob : Job? = null

    //启动心跳检查
    private fun startYiZhiPlaybackHeart() {
        if(getService() is GalsaRix ) {
            // A job is launched only when there is none or the old one has ended, so repeated
            // calls from onLifecycleCreate and enterPlaying never run two heartbeats.
            if(this.yiZhiPlaybackHeartJob == null || this.yiZhiPlaybackHeartJob?.isActive == false   ) {
                this.yiZhiPlaybackHeartJob = viewModelScope.launch(Dispatchers.IO) {
                    while (this.isActive) {
                        // The device is bound again every 3 s on IO for as long as the job lives,
                        // and only GalsaRix services get this heartbeat.
                        getService().bindDeviceAsync( AppContext.currentSetting  )
                        delay(3000)
                    }
                }
            }
        }
    }

    //停止心跳检查
    private fun stopYiZhiPlaybackHeart() {
        yiZhiPlaybackHeartJob?.cancel()
        // Dropping the reference after cancel lets the next start launch a fresh job.
        yiZhiPlaybackHeartJob = null
    }

    /**
     * 将MP4路径转换为ALG路径
     * @param originalPath 原始MP4文件路径
     * @return 修改后的ALG文件路径
     */
    fun modifyFilePath(originalPath: String): String {
        // 1. 替换路径中的sd01
        val pathWithSd01 = originalPath.replace("http://${CameraHost.of("192.168.1.254")}/", "http://${CameraHost.of("192.168.1.254")}/sd01/")

        // 2. 替换.MP4为.ALG
        val pathWithAlg = pathWithSd01.replace(".MP4", ".ALG")
        // Both replacements are literal and case-sensitive: sd01/ is inserted only after the exact
        // prefix built by CameraHost.of, and only an upper-case .MP4 becomes .ALG, so .../CLIP.MP4
        // turns into .../sd01/CLIP.ALG while a .mp4 path keeps its extension.
        println("zhsuaifgashyufgasy $originalPath  $pathWithAlg")
        return pathWithAlg
    }

    //下载车牌推送的文件 修改事件
    fun downCarNumberInfo(context: Context , filePath: String ) {
        viewModelScope.launch {
            println("lasuyhfiasgfyuasgf $filePath")
            val  modifyPath = modifyFilePath(filePath)
            // The local name is the last URL segment with .ALG swapped for .txt, so CLIP.ALG is
            // saved as CLIP.txt in filesDir, replacing any file of that name.
            val  fileName =  modifyPath.split("/").last().replace(".ALG",".txt")
            val outputPath = File(context.filesDir, fileName).absolutePath
            println("asijyfhasuhf 22 ${outputPath} $modifyPath")
            // The blocking download runs on IO, so the setCarNumberFile callback inside it also
            // comes from an IO thread, not Main; the Boolean result is dropped here.
            withContext(Dispatchers.IO) {
                downloadCarNumberFile(modifyPath, outputPath)
            }
        }
    }

    /**
     * 下载文件到本地
     * @param url 文件下载地址
     * @param outputFilePath 本地保存路径
     * @return 下载是否成功
     */
     fun downloadCarNumberFile(url: String, outputFilePath : String): Boolean {
        println("asijyfhasuhf 11 ${outputFilePath}")
        try {
            // execute() below blocks the calling thread, so this method must not run on the main
            // thread.
            val client = OkHttpClient()
            // 2. 构建下载URL到本地路径
            val request = Request.Builder()
                .url(url)
                .build();
            // use closes the response on every path, including the early returns inside it.
            client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                println("asijyfhasuhf 33 response=${response}")
                // 4. 执行下载逻辑
                response.body?.let { body ->
                    // 使用 byteStream() 获取字节流
                    body.byteStream().use { inputStream ->
                        // 使用 FileOutputStream 处理文件写入
                        FileOutputStream(File(outputFilePath)).use { outputStream ->
                           inputStream.copyTo(outputStream)
                        }
                    }
                    // 5. 通知文件已下载
                    event.setCarNumberFile(outputFilePath)
                    println("sagasyfasfasb 2 文件下载成功: $outputFilePath")
                    return true
                }
            } else {
                println("sagasyfasfasb 1 HTTP请求失败: ${response.message}")
                response.close()
                return false
            }
            }
        } catch (e: Exception) {
            println("sagasyfasfasb 3 $e")
            e.printStackTrace()
        }
        return false
    }

    override fun onLifecycleCreate() {
        super.onLifecycleCreate()
        // The heartbeat starts with the lifecycle and is stopped in onLifecycleDestroy before the
        // base teardown runs.
        startYiZhiPlaybackHeart()
    }

    override fun onLifecycleDestroy() {
        stopYiZhiPlaybackHeart()
        super.onLifecycleDestroy()
    }

    fun enterPlaying() {
        viewModelScope.launch {
            startYiZhiPlaybackHeart()
            // Only an MStarCaseStrategy service is switched to playback-playing case mode; for
            // others this call only ensures the heartbeat.
            if(getService() is MStarCaseStrategy) {
                getService().setCaseMode(CaseMode.CASE_MODE_PLAYBACK_PLAYING)
            }
        }
    }

    /**
     * 格式化文件列表
     */
    fun formatFileList(fileList: List<MediaItem>, selectedIndex: Int) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val filterList = fileList.filter { it.mediaItemDuration>0 }
                // The filtered list only decides whether the ruler is shown: with no item of
                // positive duration, or when the case instance is MStarCaseStrategy, the ruler is
                // hidden and no groups are sent.
                if (filterList.isEmpty() || DeviceHolder.caseInstance is MStarCaseStrategy ) {
                    withContext(Dispatchers.Main) {
                        event.onChangeTimeRuler(false)
                    }
                    return@withContext
                }
                withContext(Dispatchers.Main) {
                    event.onChangeTimeRuler(true)
                }
                // Grouping uses the full, unfiltered list, which shadows the parameter; durations
                // of zero or less become 60.
                val fileList = fileList.map {
                    MediaFileWrapper(
                        it.mediaItemPath,
                        it.mediaItemThumbPath,
                        it.mediaItemCreateTime,
                        if(it.mediaItemDuration<=0) 60 else it.mediaItemDuration,
                        it.mediaItemFileName,
                        it.mediaItemUri
                    )
                }
                val fileGroup = mutableListOf<MediaFileGroupWrapper>()
                var selectGroupIndex = 0;
                var selectFileIndex = 0
                // Items are grouped by calendar day in the default time zone, comparing each item
                // only with the one before it, so the list should be sorted by date: days 5/1,
                // 5/1, 5/2, 5/1 give three groups, the last 5/1 starting a new one.
                for (i in fileList.indices) {
                    if(i == 0) {
                        val date = Date(fileList[i].date)
                        val calendar = Calendar.getInstance()
                        calendar.time = date
                        val title = "${calendar.get(Calendar.MONTH) + 1}/${calendar.get(Calendar.DAY_OF_MONTH)}"//获取天
                        val year = calendar.get(Calendar.YEAR)//获取年
                        fileGroup.add(MediaFileGroupWrapper(title,year.toString() ,mutableListOf(fileList[i])))
                    } else {
                        val lastDate = Date(fileList[i-1].date)
                        val calendarLast = Calendar.getInstance()
                        calendarLast.time = lastDate
                        val lastYear =  calendarLast.get(Calendar.YEAR)//获取年
                        val lastDateDayMonth = "${calendarLast.get(Calendar.MONTH) + 1}/${calendarLast.get(Calendar.DAY_OF_MONTH)}"


                        val nowDate = Date(fileList[i].date)
                        val calendarNow = Calendar.getInstance()
                        calendarNow.time = nowDate
                        val nowYear =  calendarNow.get(Calendar.YEAR)//获取年
                        val nowDateDayMonth = "${calendarNow.get(Calendar.MONTH) + 1}/${calendarNow.get(Calendar.DAY_OF_MONTH)}"
                        DvrLog.logInfo("nowDateDayMonth=$nowDateDayMonth nowYear=$nowYear  lastDateDayMonth=$lastDateDayMonth lastYear=$lastYear ")
                        if(nowDateDayMonth == lastDateDayMonth && nowYear == lastYear) {
                            fileGroup.last().itemList.add(fileList[i])
                        } else {
                            fileGroup.add(MediaFileGroupWrapper(nowDateDayMonth,nowYear.toString() ,mutableListOf(fileList[i])))
                        }
                    }
                    // The selected item is always the newest entry of the last group at this
                    // point, so selectedIndex 2 in the list above gives group 1, file 0; an
                    // out-of-range selectedIndex leaves both indices at 0.
                    if(i == selectedIndex) {
                        selectGroupIndex = fileGroup.size-1
                        selectFileIndex = fileGroup.last().itemList.size-1
                    }
                }
                withContext(Dispatchers.Main) {
                    DvrLog.logInfo("selectGroupIndex=$selectGroupIndex, selectFileIndex=$selectFileIndex ,fileGroup=${fileGroup.size}")
                    DvrLog.logInfo("fileGroup=$fileGroup")
                    event.onLoadGroupFile(fileGroup,selectGroupIndex,selectFileIndex)
                }
            }
        }
    }

    fun initEvent( event : Event , gpsEvent : GpsEvent ) {
        // Must run before formatFileList, loadVideo, the GPS loop or a download, since both fields
        // are lateinit and reading them earlier throws.
        this.event = event
        this.gpsEvent = gpsEvent
    }

    fun loadVideo(videoPath: String) {
        viewModelScope.launch {
            // Remote http or https paths get no GPS parsing, no onGpsEnable call and no loop.
            if(videoPath.startsWith("http",true)) return@launch
            withContext(Dispatchers.IO){
                gpsModels.toMutableList().clear()
                // A null parse result becomes an empty list, which sends onGpsEnable(false) and
                // makes startGpsInfoParse return at once.
                gpsModels = GPSParser.parse(videoPath) ?: listOf()
                withContext(Dispatchers.Main) {
                    gpsEvent.onGpsEnable(gpsModels.isNotEmpty())
                }
            }
            // Runs only after parsing has finished, so the loop always reads the new gpsModels.
            startGpsInfoParse()
        }
    }

    //启动处理
    fun startGpsInfoParse() {
        if(gpsModels.isEmpty()) return
        val lastGpsInfo = getHistoryGps()
        // History is the non-empty points before the current position; with none the drawn path is
        // reset, otherwise the whole history is sent with its last point if that point has nonzero
        // coordinates.
        processGpsInfoReady = lastGpsInfo.isNotEmpty()
        if(!processGpsInfoReady) {
            gpsEvent.onCoordinatePathReset( listOf() )
        } else {
            val info = lastGpsInfo.last()
            //Gps已就绪
            if(info.longitude != 0.0 && info.latitude != 0.0) {
                gpsEvent.onCoordinatePathChange(info,lastGpsInfo)
            }
        }
        // Cancelling the previous loop keeps a single updater when a video is loaded again.
        lastExecuteJob?.cancel()
        lastExecuteJob = viewModelScope.launch {
            // Repeats every second until stopGpsInfoParse or the end of viewModelScope; each pass
            // reads the player position anew.
            while (true) {
                processGpsInfo()
                delay(1000)
            }
        }
    }

    //停止处理
    fun stopGpsInfoParse() {
        lastExecuteJob?.cancel()
    }

    //获取当前播放时长前的最近数据
    private fun getHistoryGps(): List<GpsInfo> {
        //当前时间
        val playTime = gpsEvent.position
        val totalTime = gpsEvent.duration
        // Position over duration gives a fraction scaled to the list size, so points are taken as
        // evenly spread over the video: 600 points at position 30000 of 60000 give index 300.
        val progress = playTime*1f/totalTime
        val index = (gpsModels.size*progress).toInt()
        // The range excludes index itself, so the point at the current position is left to
        // processGpsInfo.
        return (0 ..< index).mapNotNull { gpsModels[it] }.filter { !it.isEmpty() }
    }

    private fun processGpsInfo() {
        if(gpsModels.isEmpty()) return
        val playTime = gpsEvent.position
        val totalTime = gpsEvent.duration
        val progress = playTime*1f/totalTime
        val index = (gpsModels.size*progress).toInt()
        // The pass is skipped when the index is at or past the end, e.g. index 600 with 600
        // points.
        val removeFirst =  gpsModels.getOrNull(index) ?:  return
        //海里转千米
        gpsEvent.onSpeedChange((  removeFirst.speed*1.852).coerceAtLeast(0.0).toInt())
        println("===info:${removeFirst}")
        //Gps已就绪
        if(removeFirst.longitude != 0.0 && removeFirst.latitude != 0.0) {
            // Unlike startGpsInfoParse, only the current point goes out here, with an empty
            // coordinate list; a 0.0 latitude or longitude counts as no fix.
            gpsEvent.onCoordinatePathChange(removeFirst,listOf())
        }
    }

     /**
      * duration and position are only used as a ratio, so they must share a unit; the callbacks
      * run on viewModelScope's main dispatcher.
      */
     interface GpsEvent {
         val duration : Long
         val position : Long
         fun onSpeedChange(speedKM : Int)
         fun onGpsEnable(enable: Boolean)
         fun onCoordinatePathReset( coordinates : List<GpsInfo>)
         fun onCoordinatePathChange( info: GpsInfo  , coordinates : List<GpsInfo>)
     }

    //回调接口
    interface Event {
        //加载分组文件
        fun onLoadGroupFile(fileGroup: List<MediaFileGroupWrapper>, selectGroupIndex: Int, selectFileIndex: Int)

        //改变时间轴
        fun onChangeTimeRuler(show: Boolean)

        //Toast
        fun onShowToast(resId: Int)

        //下载车牌回调
        fun setCarNumberFile( path: String )
    }
}
