/*
 * Finds the per-video text file for a clip URL. It reuses a local copy when one exists, downloads
 * it otherwise, and publishes the result paired with the original video path.
 */
package com.renvofen.shhcdvcam.viewmodel

import android.content.Context
import app.camera.CameraHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

// ── 车牌号文件管理 ────────────────────────────────────────────────────────

/**
 * 加载车牌号文件并在需要时下载。
 *
 * 流程：
 * 1. 路径替换：`http://192.168.1.254/` → `http://192.168.1.254/sd01/`，`.MP4` → `.ALG`
 * 2. 本地文件（filesDir 下同名 `.txt`）已存在且非空 → 直接使用
 * 3. 不存在 → [downloadCarNumberFile] 下载
 * 4. 结果写入 [_carNumberFile]，下载失败时文件路径为 null
 */
internal suspend fun PlaybackTimeRulerViewModel.loadCarNumberInfo(mediaPath: String,context: Context) {
    val alt = mediaPath.replace(
        "http://${CameraHost.of("192.168.1.254")}/",
        "http://${CameraHost.of("192.168.1.254")}/sd01/",
    ).replace(".MP4", ".ALG", ignoreCase = true)
    // The extension swap ignores case and affects every match in the name, so "clip.mp4" maps to
    // "clip.txt".
    val fileName = alt.substringAfterLast('/').replace(".ALG", ".txt", ignoreCase = true)
    val cacheFile = File(context.filesDir, fileName)
    // A zero-length file counts as missing, so an empty leftover file triggers a new download.
    var fromCache = cacheFile.isFile && cacheFile.length() > 0
    if (!fromCache) {
        // The download runs on the IO dispatcher, and its Boolean result decides whether the local
        // path is published.
        fromCache = withContext(Dispatchers.IO) {
            downloadCarNumberFile(alt, cacheFile)
        }
    }
    // The original mediaPath, not the rewritten URL, is stored so consumers can match the file to
    // the video they asked for.
    _carNumberFile.value = PlaybackTimeRulerViewModel.CarNumberFile(
        videoPath = mediaPath,
        filePath = cacheFile.absolutePath.takeIf { fromCache },
    )
}
