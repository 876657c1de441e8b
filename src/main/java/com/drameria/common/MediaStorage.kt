/*
 * MediaStorage is a singleton that finds and manages the app's media files on shared storage and
 * in the app cache. Paths are built under DCIM/SHHCDVCam in one of two ways: a single album folder
 * that setDirectory can override, or per-type subfolders norm, photo and emr. Folders are created
 * lazily and cached in fields. Files are deleted either directly with File.delete followed by a
 * media scan, or on Android 11+ through a MediaStore delete request launched from a headless
 * fragment. After such a request is granted, registered listeners receive the removed paths.
 * setAppContext must run first, because scanning, cache lookups and app-folder lookups read
 * appContext.
 */
package com.drameria.common

import android.app.Activity
import android.app.Application
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment.DIRECTORY_DCIM
import android.os.Environment.getExternalStoragePublicDirectory
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.dvr.DvrLog
import app.media.ActivityResultFragment
import kotlinx.coroutines.CompletableDeferred
import java.io.File

object MediaStorage {

    /**
     * Folder name created under the public DCIM directory, both for the album folder and as the
     * parent of the per-type subfolders.
     */
    const val MEDIA_DIRECTORY_NAME = "SHHCDVCam"
    
    // 类型常量定义
    const val TYPE_NORM = 11      // 普通视频
    const val TYPE_PHOTO = 22     // 照片
    const val TYPE_EMR = 33       // 事件视频
    
    // 类型对应的子目录名称
    const val NORM_DIRECTORY_NAME = "norm"
    const val PHOTO_DIRECTORY_NAME = "photo"
    const val EMR_DIRECTORY_NAME = "emr"

    /**
     * Set by setAppContext. Any scan, cache or app-folder call made before that throws the
     * lateinit access error.
     */
    private lateinit var appContext: Context
    /**
     * The album folder, null until setDirectory or the first lazy getOrCreateDirectory call.
     * setDirectory(null) makes the next lookup rebuild the DCIM default.
     */
    private var directory: File? = null
    /**
     * Each per-type folder is cached once created and always sits under DCIM, regardless of
     * setDirectory.
     */
    private var normDirectory: File? = null    // norm 子目录
    private var photoDirectory: File? = null   // photo 子目录
    private var emrDirectory: File? = null     // emr 子目录
    /**
     * Each listener gets the affected paths and a flag that is true for removals. The list is
     * created on the first addEventListener call.
     */
    private var eventList: MutableList<((Array<String>, Boolean) -> Unit)>? = null

    /**
     * Checks the album folder for the name. With ignoreFormat it also accepts the same base name
     * with an .MP4 extension.
     */
    fun isMediaExists(name: String, ignoreFormat: Boolean = true): Boolean {
        if (directory == null) getOrCreateDirectory()
        if (name.isEmpty()) return false
        println("exists---1--->$name   directory=$directory")
        return if (ignoreFormat) {
            // Example: "clip.ts" has last piece "ts", so ".ts" is replaced and "clip.MP4" is also
            // tried. A name without a dot stays unchanged, because "." plus the whole name is not
            // found inside it.
            val path = name.replace(".${name.split(".").last()}", ".MP4")
            println("exists---2--->$path   directory=$directory")
            // Both candidates go through getFileName, so "norm/a.mp4" is looked up as "a.mp4"
            // directly in the album folder.
            directory?.let { mDirectory ->
                return File(mDirectory, getFileName(name)).exists() || File(mDirectory, getFileName(path)).exists()
            }
            false
        } else {
            directory?.run {
                File(this, getFileName(name)).exists()
            } ?: false
        }
    }

    /**
     * Needs API 30 for MediaStore.createDeleteRequest. Suspends until the user answers the system
     * confirmation dialog.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    suspend fun removeMediaFile(activity: FragmentActivity, uri: Uri, path: String): Boolean {
        val granted = requestDeletePermission(activity, listOf(uri))
        if (granted) {
            // Rescanning the path lets the media store update its entry before listeners are told
            // of the removal.
            MediaScannerConnection.scanFile(appContext, arrayOf(path), null, null)
            notifyEventListeners(arrayOf(path), true)
        }
        return granted
    }


    /**
     * Batch form: one dialog covers every URI. The paths are scanned and passed to listeners as
     * given, separately from the uris.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    suspend fun removeMediaFiles(activity: FragmentActivity, uris: List<Uri>, paths: Array<String>): Boolean {
        val granted = requestDeletePermission(activity, uris)
        if (granted) {
            MediaScannerConnection.scanFile(appContext, paths, null, null)
            notifyEventListeners(paths, true)
            println("remove2  r=$granted")
        }
        return granted
    }

    /**
     * Removal matches only the same function instance that was passed to addEventListener.
     */
    fun removeEventListener(mediaEvent: (Array<String>, Boolean) -> Unit) {
        eventList?.remove(mediaEvent)
    }

    /**
     * Fire-and-forget scan: no MIME types and no completion callback are passed.
     */
    fun scanFiles(files: Array<String>) {
        MediaScannerConnection.scanFile(appContext, files, null, null)
    }

    /** The album folder: the one set by setDirectory, else DCIM/SHHCDVCam. */
    fun getMediaDirectory(): File =
        directory ?: File(getExternalStoragePublicDirectory(DIRECTORY_DCIM), MEDIA_DIRECTORY_NAME)

    /**
     * Overrides the album folder used by isMediaExists, getFilePath and getDirectoryFile. The
     * folder is not created here.
     */
    fun setDirectory(file: File?) {
        directory = file
    }

    fun setAppContext(application: Application) {
        appContext = application
    }

    /**
     * The listener is dropped on ON_DESTROY, and the observer then unregisters itself, so
     * lifecycle-bound callers need not call removeEventListener.
     */
    fun addEventListener(lifecycle: Lifecycle, mediaEvent: (Array<String>, Boolean) -> Unit) {
        if (eventList == null) eventList = mutableListOf()
        eventList?.add(mediaEvent)
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    eventList!!.remove(mediaEvent)
                    source.lifecycle.removeObserver(this)
                }
            }
        })
    }

    /**
     * Uses a headless fragment, reused by tag or newly added, to receive the activity result. The
     * result is passed into the coroutine through a CompletableDeferred.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    suspend fun requestDeletePermission(activity: FragmentActivity, uris: List<Uri>): Boolean {
        println("123-> remove2  $uris")
        val fragmentManager = activity.supportFragmentManager
        val tag = "ActivityResultFragment_op"
        var fragment = fragmentManager.findFragmentByTag(tag) as? ActivityResultFragment?
        if (fragment == null) {
            fragment = ActivityResultFragment()
            // commitNow attaches the fragment synchronously, so it can start the intent sender a
            // few lines below.
            fragmentManager.beginTransaction().add(fragment, tag).commitNow()
        }
        val deferred = CompletableDeferred<Boolean>()
        // The callback is registered before launching, so the result cannot arrive unobserved. It
        // counts as success only for RESULT_OK on request code ActivityResultFragment.REQUEST_CODE.
        fragment.callback = { requestCode, resultCode, _ ->
            deferred.complete(resultCode == Activity.RESULT_OK && requestCode == ActivityResultFragment.REQUEST_CODE)
        }
        try {
            val intentSender = MediaStore.createDeleteRequest(activity.contentResolver, uris).intentSender
            fragment.startIntentSenderForResult(intentSender, ActivityResultFragment.REQUEST_CODE, null, 0, 0, 0, null)
        } catch (e: Exception) {
            e.printStackTrace()
            fragment.callback = null
            return false
        }
        // Suspends until the fragment callback completes the deferred with true or false.
        return deferred.await()
    }

    /**
     * Deletes each path directly and returns only those that File.delete reported as removed.
     * Every path is scanned afterwards, failures included.
     */
    fun deleteFiles(paths: Array<String>): List<String> {
        val success = mutableListOf<String>()
        paths.forEach {
            val deleted = File(it).delete()
            DvrLog.log(" deleteMediaFile  success=$deleted")
            if (deleted) success.add(it)
        }
        scanFiles(paths)
        return success
    }

    /**
     * Same as deleteFiles, but ignores per-file results and returns nothing.
     */
    fun deleteFileList(paths:MutableList<String>){
        paths.forEach {
            File(it).delete()
        }
        scanFiles(paths.toTypedArray())
    }

    /**
     * Listeners run synchronously on the caller's thread, in registration order.
     */
    private fun notifyEventListeners(paths: Array<String>, remove: Boolean) {
        eventList?.forEach { it.invoke(paths, remove) }
    }



    /**
     * 根据类型获取对应子目录
     */
    private fun getOrCreateTypeDirectory(type: Int): File {
        // Each type branch builds DCIM/SHHCDVCam/<subfolder> and creates the parent and the
        // subfolder if missing. It then caches the result, so later calls skip the file-system
        // checks.
        check(MEDIA_DIRECTORY_NAME.isNotEmpty()) { "mediaDirectoryName is empty" }
        
        return when (type) {
            TYPE_NORM -> {
                if (normDirectory == null) {
                    val mediaDirectory = getExternalStoragePublicDirectory(DIRECTORY_DCIM)
                    var file = File(mediaDirectory, MEDIA_DIRECTORY_NAME)
                    file.let { dir ->
                        if (!dir.exists()) dir.mkdirs()
                    }
                    file = File(file, NORM_DIRECTORY_NAME)
                    file.let { dir ->
                        if (!dir.exists()) dir.mkdirs()
                    }
                    normDirectory = file
                }
                normDirectory!!
            }
            TYPE_PHOTO -> {
                if (photoDirectory == null) {
                    val mediaDirectory = getExternalStoragePublicDirectory(DIRECTORY_DCIM)
                    var file = File(mediaDirectory, MEDIA_DIRECTORY_NAME)
                    file.let { dir ->
                        if (!dir.exists()) dir.mkdirs()
                    }
                    file = File(file, PHOTO_DIRECTORY_NAME)
                    file.let { dir ->
                        if (!dir.exists()) dir.mkdirs()
                    }
                    photoDirectory = file
                }
                photoDirectory!!
            }
            TYPE_EMR -> {
                if (emrDirectory == null) {
                    val mediaDirectory = getExternalStoragePublicDirectory(DIRECTORY_DCIM)
                    var file = File(mediaDirectory, MEDIA_DIRECTORY_NAME)
                    file.let { dir ->
                        if (!dir.exists()) dir.mkdirs()
                    }
                    file = File(file, EMR_DIRECTORY_NAME)
                    file.let { dir ->
                        if (!dir.exists()) dir.mkdirs()
                    }
                    emrDirectory = file
                }
                emrDirectory!!
            }
            else -> normDirectory!! // 默认返回 norm 目录
        }
    }

    /**
     * 根据类型获取对应目录的文件路径
     */
    fun getTypeFilePath(type: Int, name: String): String {
        // Unknown types give an empty string. The name is appended as given, unlike
        // isFileExistsInType, which first passes it through getFileName.
        return when (type) {
            TYPE_NORM -> {
                if (normDirectory == null) getOrCreateTypeDirectory(type)
                File(normDirectory, name).absolutePath
            }
            TYPE_PHOTO -> {
                if (photoDirectory == null) getOrCreateTypeDirectory(type)
                File(photoDirectory, name).absolutePath
            }
            TYPE_EMR -> {
                if (emrDirectory == null) getOrCreateTypeDirectory(type)
                File(emrDirectory, name).absolutePath
            }
            else -> ""
        }
    }

    /**
     * 根据类型检查文件是否存在
     */
    fun isFileExistsInType(type: Int, name: String): Boolean {
        // Unknown types return false without touching the file system.
        return when (type) {
            TYPE_NORM -> {
                if (normDirectory == null) getOrCreateTypeDirectory(type)
                normDirectory?.let { File(it, getFileName(name)).exists() } ?: false
            }
            TYPE_PHOTO -> {
                if (photoDirectory == null) getOrCreateTypeDirectory(type)
                photoDirectory?.let { File(it, getFileName(name)).exists() } ?: false
            }
            TYPE_EMR -> {
                if (emrDirectory == null) getOrCreateTypeDirectory(type)
                emrDirectory?.let { File(it, getFileName(name)).exists() } ?: false
            }
            else -> false
        }
    }

    /**
     * Same check as isMediaExists with ignoreFormat left true.
     */
    fun isMediaExistsAsMp4(name: String): Boolean {
        if (directory == null) getOrCreateDirectory()
        if (name.isEmpty()) return false
        val path = name.replace(".${name.split(".").last()}", ".MP4")
        println("exists------>$name   directory=$directory")
        directory?.let { mDirectory ->
            return File(mDirectory, getFileName(name)).exists() || File(mDirectory, getFileName(path)).exists()
        }
        return false
    }

    fun existsInExternalCache(name: String): Boolean {
        val cacheDirectory = appContext.externalCacheDir
        return cacheDirectory?.let {
            File(it, getFileName(name)).exists()
        } ?: false
    }

    /**
     * Example: a 1024-byte "a.mp4" maps to "1024_a.mp4.g". File.length is 0 for a missing file,
     * and a file whose size changes gets a different cache name.
     */
    fun hasCachedVideo(videoPath: String): Boolean {
        val videoFile = File(videoPath)
        val cacheFileName = "${videoFile.length()}_${videoFile.name}.g"
        return File(getCacheDirectory(), cacheFileName).exists()
    }

    /**
     * Returns an app-specific folder under getExternalFilesDir without creating it.
     * getAppVideoDirectory does the same for Movies/DVR.
     */
    fun getAppPhotoDirectory(): File {
        val picturesDir = appContext.getExternalFilesDir(null)
        val file = File(picturesDir, "Pictures/DVR/")
        println("===== getAppPhotoDirectory  ${file.absolutePath}")
        return file
    }

    fun getAppVideoDirectory(): File {
        val picturesDir = appContext.getExternalFilesDir(null)
        val file = File(picturesDir, "Movies/DVR/")
        println("===== getAppVideoDirectory  ${file.absolutePath}")
        return file
    }

    /**
     * Prefers the external cache and falls back to internal cache when externalCacheDir is null.
     */
    fun getCacheDirectory() = appContext.externalCacheDir ?: appContext.cacheDir

    fun getDirectory() = directory


    fun getCacheDirectoryFallback() = appContext.externalCacheDir ?: appContext.cacheDir

    /**
     * Unlike getCacheDirectory, this has no fallback to the internal cache.
     */
    fun getCachePath(name: String) = File(appContext.externalCacheDir, name).absolutePath

    /**
     * Resolves directly under DCIM, not inside the album folder.
     */
    fun getDcimFile(name: String): File = File(getExternalStoragePublicDirectory(DIRECTORY_DCIM), name)

    fun getDirectoryFile(name: String): File {
        if (directory == null) getOrCreateDirectory()
        return File(directory, name)
    }

    /**
     * Drops everything up to and including the first separator only. "norm/a.mp4" becomes "a.mp4",
     * "x/y/z.mp4" becomes "y/z.mp4", and a bare name comes back unchanged.
     */
    fun getFileName(path: String): String {
        val start = path.indexOf(File.separatorChar, 0)
        if (start == -1) return path
        val startIndex = start + 1
        return path.substring(startIndex)
    }

    fun getCachedVideoFile(videoPath: String): File {
        val videoFile = File(videoPath)
         val cacheFileName = "${videoFile.length()}_${videoFile.name}.g"
        return File(getCacheDirectory(), cacheFileName)
    }

    /**
     * Creates DCIM/SHHCDVCam on first use and caches it. A folder already set through setDirectory
     * is returned as is, without being created.
     */
    private fun getOrCreateDirectory(): File {
        check(MEDIA_DIRECTORY_NAME.isNotEmpty()) { "mediaDirectoryName is empty" }
        if (directory == null) {
            val mediaDirectory = getExternalStoragePublicDirectory(DIRECTORY_DCIM)
            val file = File(mediaDirectory, MEDIA_DIRECTORY_NAME)
            file.let { dir ->
                if (!dir.exists()) dir.mkdirs()
            }
            directory = file
        }

        return directory!!
    }

    /**
     * Makes sure the album folder is resolved before joining the name; the name is not passed
     * through getFileName.
     */
    fun getFilePath(name: String): String {
        if (directory == null) getOrCreateDirectory()
        return File(directory, name).absolutePath
    }
}
