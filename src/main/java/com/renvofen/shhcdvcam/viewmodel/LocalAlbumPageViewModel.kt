/*
 * Builds the local photo and video album pages: it lists files, deletes them and tells whether a
 * file name is already stored locally. Each public method first checks
 * LocalAlbumSaf.isGoogleBuild(). When it is true, the method uses LocalAlbumSaf entries plus the
 * app's own photo or video directory. When it is false, it uses AlbumLoader on MediaStorage's
 * media directory plus the same app directory. Both routes turn entries into Media objects, take
 * createTime from a TIME-prefixed name when one parses, and pass the list to event newest first.
 */
package com.renvofen.shhcdvcam.viewmodel

import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewModelScope
import app.dvr.DvrLog
import app.dvr.MediaUris
import app.media.AlbumLoader
import app.media2.LocalAlbumSaf
import com.drameria.acase.bean.Media
import com.drameria.common.MediaStorage
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Overrides the listing, delete and download checks of CameraAlbumPageViewModel and reports
 * results through the inherited event or a caller's callback.
 */
class LocalAlbumPageViewModel : CameraAlbumPageViewModel() {

    // File names of the form TIME<timestamp>_... carry the device's creation time
    private fun deviceCreateTime(fileName: String, fallback: Long): Long {
        if (fileName.startsWith("TIME") && fileName.contains("_")) {
            // For "TIME1700000000000_a.mp4", substringBefore gives "TIME1700000000000" and
            // removePrefix gives 1700000000000, which is used as is with no unit change.
            // "TIMEabc_a.mp4" fails to parse and returns the fallback.
            return fileName.substringBefore("_").removePrefix("TIME").toLongOrNull() ?: fallback
        }
        return fallback
    }

    /**
     * Does blocking file and SAF I/O, so loadAlbum calls it on Dispatchers.IO. Only
     * text_normal_video selects videos. Every other pageId lists photos and does not throw.
     */
    fun loadSafAlbum(pageId: Int): List<Media> {
        val isVideo = pageId == R.string.text_normal_video
        val safItems = LocalAlbumSaf.listEntries(
            AppContext.getApp(), isVideo
        ).map { saf ->
            Media().apply {
                path = saf.uri.toString()
                title = saf.uri.toString()
                thumbPath = saf.uri.toString()
                uri = saf.uri
                fileName = saf.name
                // parentPath holds the file name, not a directory, the same as on the AlbumLoader
                // path.
                parentPath = saf.name
                size = saf.size
                createTime = deviceCreateTime(saf.name, saf.lastModified)
                // 2 marks video and 1 marks photo. SAF entries use their own isVideo flag, while
                // the directory files below take the page's flag.
                mediaType = if (saf.isVideo) 2 else 1
            }
        }
        val deviceItems = (if (isVideo) {
            MediaStorage.getAppVideoDirectory()
        } else {
            MediaStorage.getAppPhotoDirectory()
        }).listFiles()?.map { f ->
            Media().apply {
                path = f.absolutePath
                title = f.absolutePath
                thumbPath = f.absolutePath
                uri = MediaUris.getFileUri(AppContext.getApp(), f.absolutePath)
                fileName = f.name
                parentPath = f.name
                size = f.length()
                createTime = deviceCreateTime(f.name, f.lastModified())
                mediaType = if (isVideo) 2 else 1
            }
        } ?: emptyList()
        // The two sources are concatenated without removing duplicates and ordered by createTime,
        // largest first.
        return (safItems + deviceItems).sortedByDescending { it.createTime }
    }

    override fun delete(path: List<String>) {
        // On the SAF route, the callback gets the requested paths and the ones LocalAlbumSaf
        // reports as deleted. Otherwise the requested list is passed as both arguments.
        if (LocalAlbumSaf.isGoogleBuild()) {
            val deleted = LocalAlbumSaf.deleteFiles(AppContext.getApp(), path)
            event.onDeleteCallback(path, deleted)
            return
        }
        MediaStorage.deleteFiles(path.toTypedArray())
        event.onDeleteCallback(path, path)
    }

    /**
     * The callback runs on the coroutine's main-thread context. On the SAF route, it reports true
     * only when the deleted count equals the number of requested paths.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    override fun delete(
        activity: FragmentActivity,
        uris: List<Uri>,
        paths: List<String>,
        callBack: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            if (LocalAlbumSaf.isGoogleBuild()) {
                val deleted = withContext(Dispatchers.IO) {
                    LocalAlbumSaf.deleteFiles(AppContext.getApp(), paths)
                }
                callBack.invoke(deleted.size == paths.size)
                return@launch
            }
            uris.forEach {
                println("========== uri string=$it")
            }
            // Runs on the main thread because it takes the activity. Its Boolean result goes
            // straight to the callback.
            val removed = MediaStorage.removeMediaFiles(activity, uris, paths.toTypedArray())
            println("delete2  r=$removed")
            callBack.invoke(removed)
        }
    }

    /**
     * Outside the SAF route, no lookup is made and the answer is always false.
     */
    override fun isDownload(pageId: Int, fileName: String): Boolean {
        if (LocalAlbumSaf.isGoogleBuild()) {
            return LocalAlbumSaf.containsName(AppContext.getApp(), fileName)
        }
        return false
    }

    /**
     * pager is ignored because isPagingLoad() returns false, so each call loads the whole page in
     * one pass.
     */
    override fun loadAlbum(pageId: Int, pager: Int) {
        viewModelScope.launch {
            if (LocalAlbumSaf.isGoogleBuild()) {
                // loadSafAlbum already sorts its list. The second sort below leaves the same
                // order.
                val list = withContext(Dispatchers.IO) { loadSafAlbum(pageId) }
                withContext(Dispatchers.Main) {
                    event.onLoadFileList(list.sortedByDescending { it.createTime }, pageId)
                }
                return@launch
            }
            // The non-SAF route merges MediaStorage's media directory, scanned by AlbumLoader,
            // with the app directory wrapped as MediaItem2.
            val albumLoader = AlbumLoader(AppContext.getApp())
            val list = withContext(Dispatchers.IO) {
                when (pageId) {
                    R.string.text_normal_video -> {
                        DvrLog.logDebug("hyh loadAlbum Video ${MediaStorage.getMediaDirectory().absolutePath}")
                        val mediaDirItems = albumLoader
                            .loadVideos(MediaStorage.getMediaDirectory().absolutePath)
                        val appDirItems =
                            MediaStorage.getAppVideoDirectory().listFiles()?.map { f ->
                                AlbumLoader.MediaItem2(
                                    f.absolutePath,
                                    f.name,
                                    f.length(),
                                    f.lastModified(),
                                    0,
                                    true,
                                    MediaUris.getFileUri(AppContext.getApp(), f.absolutePath)
                                )

                            } ?: emptyList()
                        DvrLog.logDebug("hyh loadAlbum Video =${mediaDirItems.size} =${appDirItems.size}")
                        mediaDirItems + appDirItems

                    }

                    R.string.text_photo -> {
                        DvrLog.logDebug("hyh loadAlbum Photo ${MediaStorage.getMediaDirectory().absolutePath}")
                        val mediaDirItems = albumLoader
                            .loadImages(MediaStorage.getMediaDirectory().absolutePath)
                        val appDirItems =
                            MediaStorage.getAppPhotoDirectory().listFiles()?.map { f ->
                                AlbumLoader.MediaItem2(
                                    f.absolutePath,
                                    f.name,
                                    f.length(),
                                    f.lastModified(),
                                    0,
                                    false,
                                    MediaUris.getFileUri(AppContext.getApp(), f.absolutePath)
                                )

                            } ?: emptyList()
                        DvrLog.logDebug("hyh loadAlbum Photo =${mediaDirItems.size} =${appDirItems.size}")
                        mediaDirItems + appDirItems

                    }

                    else -> {
                        // Any page id other than video or photo throws here, inside the IO
                        // context, before any list reaches event.
                        throw IllegalArgumentException("未支持的id = $pageId")
                    }
                }.map {

                    // This is the same TIME parse as deviceCreateTime, written with split. For
                    // "TIME123_x.jpg" it yields 123. If the name fails to parse, it falls back to
                    // getDateAdded().
                    val ct = if (it.getDisplayName().isNotEmpty() && it.getDisplayName().startsWith("TIME") && it.getDisplayName().contains(
                            "_"
                        )
                    )
                        it.getDisplayName().split("_").first().substringAfter("TIME")
                            .toLongOrNull() ?: it.getDateAdded()
                    else
                        it.getDateAdded()
                    Media().apply {
                        createTime = ct
                        path = it.getFilePath()
                        title = it.getFilePath()
                        thumbPath = it.getFilePath()
                        fileName = it.getDisplayName()
                        parentPath = it.getDisplayName()
                        size = it.getSize()
                        mediaType = if (it.isVideo()) 2 else 1
                        // The content URI comes from the loaded item, whether that item is an
                        // AlbumLoader result or a file wrapped with MediaUris.getFileUri.
                        uri = it.getContentUri()
                    }
                }
            }
            DvrLog.logDebug("hyh loadAlbum end =${list.size}")
            withContext(Dispatchers.Main) {
                // The sort runs on the main thread just before delivery, so the caller always gets
                // the newest item first.
                event.onLoadFileList(list.sortedByDescending { it.createTime },pageId)
            }
        }
    }

    /**
     * False tells the base class to treat each loadAlbum call as a full reload, not a page.
     */
    override fun isPagingLoad(): Boolean {
        return false
    }

}
