package com.renvofen.shhcdvcam.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.camera.core.CaseMode
import app.playback.timeline2.ClipType
import app.playback.timeline2.RecordingDay
import app.utils.getService
import com.drameria.acase.bean.Media
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.app.AppContext
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import com.renvofen.shhcdvcam.viewmodel.initTimeRulerData as loadTimeline
import com.renvofen.shhcdvcam.viewmodel.loadCarNumberInfo as loadCarNumberFile

/**
 * The time-ruler playback page (PlaybackTimeRulerFragment): the camera's videos of one lens laid
 * out per day (initTimeRulerData), the car-number (.ALG) file of the clip playing
 * (loadCarNumberInfo), and deleting a clip on the camera.
 */
class PlaybackTimeRulerViewModel : BaseViewModel() {

    data class TimelineData(
        val days: List<RecordingDay>,
        val mediaByRecordingId: Map<String, Media>,
        val indexByRecordingId: Map<String, Int>,
    ) {
        val mediaByClipId: Map<String, Media> get() = mediaByRecordingId
        val positionByClipId: Map<String, Int> get() = indexByRecordingId
    }

    /** The local copy of a video's car-number file; filePath is null when it could not be had. */
    data class CarNumberFile(val videoPath: String, val filePath: String?) {
        val mediaPath: String get() = videoPath
        val localPath: String? get() = filePath
    }

    data class DeleteResult(val success: Boolean, val path: String)

    internal val _timelineData = MutableLiveData<TimelineData>()
    val timelineData: LiveData<TimelineData> = _timelineData
    internal val _isTimelineLoading = MutableLiveData(false)
    val isTimelineLoading: LiveData<Boolean> = _isTimelineLoading
    internal val _carNumberFile = MutableLiveData<CarNumberFile?>()
    val carNumberFile: LiveData<CarNumberFile?> = _carNumberFile
    private val _deleteResult = MutableLiveData<DeleteResult?>()
    val deleteResult: LiveData<DeleteResult?> = _deleteResult

    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    fun initTimeRulerData(cameraId: String) {
        _isTimelineLoading.value = true
        viewModelScope.launch { loadTimeline(cameraId) }
    }

    fun loadCarNumberInfo(context: Context, mediaPath: String) {
        viewModelScope.launch { loadCarNumberFile(mediaPath, context) }
    }

    fun clearCarNumberInfo() {
        _carNumberFile.value = null
    }

    /** The lenses to offer: both when the camera has a rear one. */
    fun availableCameraIds(): List<String> =
        if (getService().getZoomLevel() > 1) listOf("dir", "reardir") else listOf("dir")

    /** The camera leaves playback while a file is downloaded from it. */
    fun prepareDownload() {
        viewModelScope.launch { getService().switchCaseMode(CaseMode.CASE_MODE_DOWNLOADING) }
    }

    fun deleteMedia(path: String) {
        showDialog()
        viewModelScope.launch {
            val res = getService().deleteMediaFile(path, AppContext.currentSetting)
            dismissDialog()
            _deleteResult.value = DeleteResult(res.dataValue as? Boolean ?: false, path)
        }
    }

    fun consumeDeleteResult() {
        _deleteResult.value = null
    }

    /** Drops a deleted clip (and a day left empty) from the timeline. */
    fun removeTimelineClip(clipId: String) {
        val data = _timelineData.value ?: return
        val days = data.days.map { day -> day.copy(clips = day.clips.filter { it.id != clipId }) }
            .filter { it.clips.isNotEmpty() }
        _timelineData.value = TimelineData(days, data.mediaByRecordingId - clipId, data.indexByRecordingId - clipId)
    }

    /** Camera times may come in seconds; the timeline counts milliseconds. */
    internal fun normalizeTimestamp(time: Long): Long = if (time in 1 until 100_000_000_000L) time * 1000 else time

    internal fun buildClipId(media: Media, index: Int): String = "${media.mediaItemPath}#$index"

    internal fun toRecordingType(media: Media): ClipType = when (media.mediaType) {
        3 -> ClipType.URGENT
        4 -> ClipType.PARKING
        else -> ClipType.NORMAL
    }

    internal fun formatTimelineTime(time: Long): String = timeFormat.format(Date(time))

    internal fun dayStart(time: Long): Long = Calendar.getInstance().apply {
        timeInMillis = time
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** Downloads the camera's car-number file; true when a non-empty copy was written. */
    internal fun downloadCarNumberFile(url: String, target: File): Boolean = runCatching {
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) return@use false
            target.outputStream().use { out -> body.byteStream().copyTo(out) }
            target.length() > 0
        }
    }.getOrDefault(false)
}
