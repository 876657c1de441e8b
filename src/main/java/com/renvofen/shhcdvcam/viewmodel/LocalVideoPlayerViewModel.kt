/*
 * Prepares data for a local video player screen. formatFileList groups a media list by calendar
 * day and reports which group and file match the selected index. loadVideo fills gpsModels from
 * GPSParser or from a cached text file, then starts GPS output. Results go back through two
 * listener interfaces that initEvent must set first. The list callbacks and onGpsEnable run on the
 * main dispatcher after the work done on IO. GPS records are matched to playback by scaling the
 * player position over its duration onto the record count: first to rebuild the path already
 * played, then once a second in a polling job that stopGpsInfoParse cancels.
 */
package com.renvofen.shhcdvcam.viewmodel

import androidx.lifecycle.viewModelScope
import app.camera.MStarCaseStrategy
import app.dvr.DvrLog
import casemanager.DeviceHolder
import com.solnevo.camera.gpsparser.GPSParser
import com.solnevo.camera.gpsparser.GpsInfo
import com.drameria.acase.bean.MediaItem
import com.drameria.common.MediaStorage
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.bean.MediaFileGroupWrapper
import com.renvofen.shhcdvcam.bean.MediaFileWrapper
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 处理视频操作逻辑
 */
class LocalVideoPlayerViewModel : BaseViewModel() {
    /**
     * Replaced as a whole by loadVideo, which reassigns it instead of editing it in place. Its
     * indices are read as evenly spaced samples over the video's duration.
     */
    var gpsModels: MutableList<GpsInfo> = mutableListOf()
    /**
     * Set by startGpsInfoParse to whether any non-empty record lies before the current play
     * position.
     */
    private var processGpsInfoReady = false
    lateinit var event: Event
    /**
     * The one-second polling job. It is kept so that a later start or stop cancels it, which
     * leaves at most one loop running.
     */
    private var lastExecuteJob: Job? = null

    /**
     * Receives the file list results. Each of its calls from formatFileList is made on the main
     * dispatcher.
     */
    interface Event {
        /**
         * 显示一段消息
         */
        fun onShowToast(message: Int)

        /**
         * 数据加载完成
         * 分组数据，组索引，组内的文件索引
         */
        fun onLoadGroupFile(mediaGroupList: List<MediaFileGroupWrapper>, groupIndex: Int, fileIndex: Int)

        /**
         * 时间轴显示或者隐藏
         */
        fun onChangeTimeRuler(show: Boolean)
    }

    /**
     * Receives the GPS output and also supplies the player position and duration used to pick a
     * record.
     */
    lateinit var gpsEvent: GpsEvent

    interface GpsEvent {
        /**
         * gps数据
         */
        fun onCoordinatePathChange(currentModel: GpsInfo, pathData: List<GpsInfo>)

        /**
         * 速度信息
         */
        fun onSpeedChange(speed: Int)

        /**
         * 是否可用
         */
        fun onGpsEnable(enable: Boolean)

        /**
         * 总时长
         */
        fun getDuration(): Long

        /**
         * 当前播放进度
         */
        fun getPosition(): Long

        /**
         * Called with an empty list when nothing before the current position has a fix, so the
         * displayed path can be cleared.
         */
        fun onCoordinatePathReset(pathData: List<GpsInfo>)
    }

    /**
     * Must run before formatFileList, loadVideo or startGpsInfoParse, since those read the
     * lateinit event and gpsEvent and would throw UninitializedPropertyAccessException.
     */
    fun initEvent(event: Event, gpsEvent: GpsEvent) {
        this.event = event
        this.gpsEvent = gpsEvent
    }

    /**
     * 格式化文件列表并响应
     */
    fun formatFileList(fileList: List<MediaItem>, selectedIndex: Int) {
        // Filtering and grouping run on IO, and every callback switches back to Main.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Used only to decide whether the time ruler is shown. The grouping below still
                // walks the full fileList.
                val realFileList = fileList.filter { (it.mediaItemDuration) > 0 }.toMutableList()
                // An empty list, or an MStarCaseStrategy device, hides the ruler and sends no
                // onLoadGroupFile call at all.
                if (realFileList.isEmpty() || DeviceHolder.caseInstance is MStarCaseStrategy) {
                    withContext(Dispatchers.Main) {
                        event.onChangeTimeRuler(false)
                    }
                    return@withContext
                }
                withContext(Dispatchers.Main) {
                    event.onChangeTimeRuler(true)
                }

                //第一步,转换成wrapper  相同时间分组
                val fileGroupList = mutableListOf<MediaFileGroupWrapper>()
                // Items with a duration of zero or less are kept here, with their duration given
                // as 60.
                val mediaFileList = fileList.map {
                    MediaFileWrapper(
                        it.mediaItemPath,
                        it.mediaItemThumbPath,
                        it.mediaItemCreateTime,
                        if (it.mediaItemDuration > 0) it.mediaItemDuration else 60,
                        it.mediaItemFileName,
                        it.mediaItemUri,
                    )
                }
                // Both indices stay 0 if selectedIndex falls outside the list.
                var selectGroupIndex = 0
                var selectFileIndex = 0

                //第二步按日期组织数据
                for (i in mediaFileList.indices) {
                    // The first file always opens a group, labelled month/day with the year kept
                    // separately.
                    if (i == 0) {
                        val startData = Calendar.getInstance()
                        startData.time = Date(mediaFileList[i].date)
                        val dateDayMonth =
                            (startData.get(Calendar.MONTH) + 1).toString() + "/" + startData.get(Calendar.DAY_OF_MONTH)
                        val startYear = startData.get(Calendar.YEAR)
                        fileGroupList.add(
                            MediaFileGroupWrapper(
                                dateDayMonth,
                                startYear.toString(),
                                mutableListOf(mediaFileList[i]).toMutableList()
                            )
                        )
                    } else {//非第一个元素
                        // Each file is compared only with the file just before it. Files must
                        // therefore be sorted by date, or the same day can appear in more than one
                        // group.
                        val lastTime = mediaFileList[i - 1].date
                        val startData = Calendar.getInstance()
                        startData.time = Date(lastTime)

                        val startYear = startData.get(Calendar.YEAR)
                        val lastDateDayMonth =
                            (startData.get(Calendar.MONTH) + 1).toString() + "/" + startData.get(Calendar.DAY_OF_MONTH)
                        val nowTime = mediaFileList[i].date
                        startData.time = Date(nowTime)
                        val nowYear = startData.get(Calendar.YEAR)
                        val nowDateDayMonth =
                            (startData.get(Calendar.MONTH) + 1).toString() + "/" + startData.get(Calendar.DAY_OF_MONTH)
                        DvrLog.logMessage("nowDateDayMonth=$nowDateDayMonth nowYear=$nowYear  lastDateDayMonth=$lastDateDayMonth lastYear=$startYear ")
                        // Example: files on 3/5 10:00, 3/5 11:00 and 3/6 09:00 give groups "3/5"
                        // with two files and "3/6" with one.
                        if (nowDateDayMonth == lastDateDayMonth && nowYear == startYear) {
                            fileGroupList.last().itemList.add(mediaFileList[i])
                        } else {
                            fileGroupList.add(
                                MediaFileGroupWrapper(
                                    nowDateDayMonth,
                                    nowYear.toString(),
                                    mutableListOf(mediaFileList[i]).toMutableList()
                                )
                            )
                        }

                    }
                    // The selected file's position after grouping is recorded at the moment it is
                    // added. With the example above, selectedIndex 2 gives group 1, file 0.
                    if (i == selectedIndex) {
                        selectGroupIndex = fileGroupList.size - 1
                        selectFileIndex = fileGroupList.last().itemList.size - 1
                    }
                }
                // Delivers the groups together with the position to open.
                withContext(Dispatchers.Main) {
                    DvrLog.logMessage(
                        "selectGroupIndex=$selectGroupIndex, selectFileIndex=$selectFileIndex" +
                                " ,fileGroup=${fileGroupList.size}"
                    )
                    DvrLog.logMessage("fileGroup=${fileGroupList}")
                    event.onLoadGroupFile(fileGroupList, selectGroupIndex, selectFileIndex)
                }
            }
        }
    }

    fun loadVideo(videoPath: String) {
        viewModelScope.launch {
            // Paths starting with http, in any case, get no GPS parse, no onGpsEnable call and no
            // polling.
            if (videoPath.startsWith("http", true)) {
                return@launch
            }
            withContext(Dispatchers.IO) {
                gpsModels.toMutableList().clear()
                // Records embedded in the video file are tried first.
                gpsModels = GPSParser.parse(videoPath).toMutableList()

                //如果没有解析到gps数据   尝试从缓存文件中获取数据
                if (gpsModels.isEmpty()) {//当不是有效的gps格式 或者 gps文件为空时  做兼容处理
                    // When the video yields no records, a cached text file for the same path is
                    // used instead.
                    if (MediaStorage.hasCachedVideo(videoPath)) {
                        val file = MediaStorage.getCachedVideoFile(videoPath)
                        val content = file.readText()
                        println("jskabfjkasjaskfbsaj ${content}")
                        // Records are separated by |, and each piece is passed to GpsInfo.parser.
                        // Content with no | adds nothing.
                        if (content.contains("|")) {
                            val models = content.split("|")
                            models.forEach { item ->
                                gpsModels.add(GpsInfo.parser(item))
                            }
                        }
                        println("jskabfjkasjaskfbsaj ${gpsModels}")
                    }
                }

                // Enables or disables the GPS UI depending on whether any record was found by
                // either route.
                withContext(Dispatchers.Main) {
                    gpsEvent.onGpsEnable(gpsModels.isNotEmpty())
                }
            }
            // Runs only after the IO block has finished, so it sees the final gpsModels.
            startGpsInfoParse()
        }
    }

    fun startGpsInfoParse() {
        // With no records, nothing is drawn and no polling job starts.
        if (gpsModels.isEmpty()) return
        //gps数据恢复
        val pathData = getHistoryGps()


        // The path is drawn only up to the last record that was played. A last point with a zero
        // coordinate is treated as having no fix and is not sent.
        processGpsInfoReady = pathData.isNotEmpty()
        if (!processGpsInfoReady) {
            gpsEvent.onCoordinatePathReset(emptyList())
        } else {
            val currentModel = pathData.last()
            if (currentModel.longitude == 0.0 || currentModel.latitude == 0.0) {
                // 暂无定位
            } else {
                gpsEvent.onCoordinatePathChange(currentModel, pathData)
            }
        }

        // Cancelling first keeps repeated calls from stacking loops. The loop runs until it is
        // cancelled or the viewModelScope ends.
        lastExecuteJob?.cancel()
        lastExecuteJob = viewModelScope.launch {
            while (true) {
                processGpsInfo()
                delay(1_000)
            }
        }
    }

    /**
     * Leaves lastExecuteJob set, so a later startGpsInfoParse cancels it again without harm.
     */
    fun stopGpsInfoParse() {
        lastExecuteJob?.cancel()
    }

    /**
     * 返回已播放之前的gps数据
     */
    private fun getHistoryGps(): List<GpsInfo> {
        val data = mutableListOf<GpsInfo>()
        // Example: position 30000 of duration 60000 with 120 records gives 0.5 × 120 = 60. Records
        // 0 to 59 are then considered.
        val current =
            (gpsEvent.getPosition() * 1.0f / gpsEvent.getDuration() * gpsModels.size).toInt()
        // Records whose isEmpty is true are left out, so the returned path can be shorter than the
        // index reached.
        for (i in 0 until current) {
            val gpsData = gpsModels[i]
            if (gpsData.isEmpty().not()) {
                data.add(gpsData)
            }
        }
        return data
    }

    /**
     * gps数据处理
     */
    private fun processGpsInfo() {
        if (gpsModels.isEmpty()) return
        // Uses the same position-to-index scaling as getHistoryGps.
        val current =
            (gpsEvent.getPosition() * 1.0f / gpsEvent.getDuration() * gpsModels.size).toInt()
        // At the very end of playback the index can equal the record count. getOrNull then returns
        // null and this tick is skipped.
        val currentModel = gpsModels.getOrNull(current) ?: return
        // Example: 10 knots × 1.852 = 18.52, which is reported as 18 km/h. Negative speeds are
        // reported as 0.
        gpsEvent.onSpeedChange(
            (currentModel.speed * 1.852).coerceAtLeast(0.0).toInt()
        ) // 单位换算  海里/小时 --》千米/小时
        println("===info:$currentModel")

        //as there no data we skip it.
        if (currentModel.longitude == 0.0 || currentModel.latitude == 0.0) {
            // 暂无定位
        } else {
            // Only the current point is sent, with an empty path, on each one-second tick.
            gpsEvent.onCoordinatePathChange(currentModel, emptyList())
        }
    }
}
