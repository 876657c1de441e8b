package app.camera

import android.content.Context
import androidx.annotation.RawRes
import app.api.ApiResult
import app.camera.core.BaseCamera
import app.dvr.DvrLog
import com.drameria.acase.bean.Media
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class MStarCaseStrategy : BaseCamera(),
  CameraEventClient.MessageListener {

  companion object {
    const val WIFI_AP_SSID_KEY = "Net.WIFI_AP.SSID"
    const val VIDEO_RES_MENU_KEY = "Camera.Menu.VideoRes"

  }

  private val api = MsProtocol.create()
  private var cameraState = MsProtocol.CgiResult()
  private val mutex = Mutex()

  private val sessions = mutableMapOf<MediaListCacheKey, MediaListCacheEntry>()
  private val loopRecordTimeMap = hashMapOf<Int, Int>()

  private var maxLoopRecordTimeIndex = 0
  private var initialized3: Boolean = false
  private var listening = false
  private var listener: CameraEventClient? = null
  private var autoReconnect = false
  override suspend fun getStateAsync(): ApiResult<Int> {
    // Recording time is -1 when errorCode is 2, in DVR mode or when not listening; a -1 reply also
    // stops listening.
    val timeSec =
      if (errorCode == 2 || isDvrMode || !listening) -1
      else api.getRecordingTime().also { if (it == -1) listening = false }

    val isDVR = isDvrMode
    if (!isDVR && timeSec != -1) {
      return timeSec.wrapIntResult()
    }
    val p1 = api.isRecording()
    return if (isDVR) {
      if (p1.dataValue) {
        1.wrapIntResult()
      } else ApiResult(if (p1.isSuccess) 0 else -1, dataValue = 0)
    } else {
      // queryRecording is consulted only when initialized3 is set and isRecording failed; a failed
      // query clears initialized3.
      val p2 = if (!initialized3 || p1.isSuccess) false.wrapBooleanResult()
      else api.queryRecording().also {
        initialized3 = it.isSuccess
      }

      if (p1.dataValue || p2.dataValue) {
        1.wrapIntResult()
      } else ApiResult(if (p1.isSuccess || p2.isSuccess) 0 else -1, dataValue = 0)
    }
  }

  /**
   * HashMap order is unspecified, so with several positive entries any one may be returned; 60 is
   * the default.
   */
  fun getLoopRecordTime(): Int = loopRecordTimeMap.values
    .filter { it > 0 }
    .firstOrNull() ?: 60

  fun getSettings() = cameraState

  override suspend fun getFileInfoAsync(md5: String, type: Int): ApiResult<JSONObject> = api.checkFileMd5(md5, type)

  override suspend fun getBatteryAsync(): ApiResult<Int> {
    return getStateAsync()
  }

  suspend fun getTimeRulerMediaList(type: Int, cameraId: String, page: Int):
      ApiResult<MutableList<Media>> = mutex.withLock {
    val key =
      MediaListCacheKey(type, cameraId, page)
    // Hits return the cached list with code 0 without contacting the camera.
    sessions[key]?.also { cache ->
      DvrLog.logDebug(
        "time-ruler media cache hit type=$type cameraId=$cameraId page=$page count=${cache.mediaItems.size}"
      )
      return@withLock ApiResult(0, dataValue = cache.mediaItems)
    }
    requestMediaListByType(type, cameraId, page).also { result ->
      cacheMediaList(type, cameraId, page, result)
    }.resultValue
  }

  suspend fun getValueMap(context: Context, @RawRes id: Int): Map<String, String> {
    val map = mutableMapOf<String, String>()
    // Read or parse failures return an empty map instead of throwing.
    val json = try {
      context.resources.openRawResource(id).reader().use { reader ->
        reader.readText()
      }
    } catch (_: Exception) {
      return map
    }

    val root = try {
      JSONObject(json)
    } catch (_: Exception) {
      return map
    }
    val prefs = root.optJSONArray("preferences") ?: return map

    for (i in 0 until prefs.length()) {
      val pref = prefs.optJSONObject(i)
      if (pref == null || pref.optBoolean("disable")) continue

      val ui = pref.optString("ui") ?: ""
      val cmd = pref.optString("cmd") ?: ""

      if (ui != "UIList" && ui != "UISwitch") continue

      // "Videores" is renamed so the key matches VIDEO_RES_MENU_KEY.
      val real = if (cmd == "Videores") "VideoRes" else cmd
      val key = "Camera.Menu.$real"

      val p1 = api.queryProperty(key)
      val value = p1.dataValue.getValue(key)
      map[key] = value
    }
    return map
  }

  fun fillMediaDurations(list: List<Media>, lastIndex: Int, recordTime: Int) {
    // Example: recordTime 60, lastIndex 30 gives a 60 s default, a 30 s fallback and a 70 s gap
    // limit. A 45 s gap yields 45 s, a 65 s gap is capped to 60 s, and a 90 s gap or the last item
    // yields 30 s.
    val defaultDurationMs = recordTime.coerceAtLeast(1).seconds.inWholeMilliseconds
    val maxDurationMs = lastIndex.coerceIn(1, recordTime.coerceAtLeast(1)).seconds.inWholeMilliseconds
    val maxIntervalMs = defaultDurationMs + 10.seconds.inWholeMilliseconds

    list.forEachIndexed { i, media ->
      if (media.duration > 1) return@forEachIndexed
      val startMs = media.mediaItemCreateTime
      // The last item has no successor, so its interval is negative and it takes the fallback.
      val endTime = list.getOrNull(i + 1)?.mediaItemCreateTime ?: 0L
      val interval = endTime - startMs
      // A plausible gap to the next item is used, capped at the record length; otherwise the fallback duration applies
      val durationMs = if (interval in 1L..maxIntervalMs) interval.coerceAtMost(defaultDurationMs) else maxDurationMs
      media.duration = durationMs.milliseconds.inWholeSeconds.coerceAtLeast(1).toInt()
    }
  }


}
