/*
 * On Android 10 and later, copies video and image files into the shared media collections under a
 * fixed DCIM subfolder, then deletes the source. The file extension picks the collection and MIME
 * type, and a TIME<millis>_ name prefix supplies the capture time. A lazily loaded volatile set of
 * lowercase display names in that folder answers isInMediaStore, and each successful publish adds
 * to it. On older versions, publishing returns null and canPublishAll and isInMediaStore return
 * false.
 */
package app.media2

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.dvr.DvrLog
import java.io.File
import java.util.Locale

/**
 * 把录像与图片文件登记到系统相册。
 *
 * Android 10+：写 MediaStore，归档到 DCIM/SHHCDVCam/，发布后删除原件。
 */
object MediaStoreHelper {

    /**
     * Used both as RELATIVE_PATH on insert and as the exact-match query filter, so lookups only
     * see files in this folder.
     */
    private val RELATIVE_DIR = Environment.DIRECTORY_DCIM + "/SHHCDVCam/"

    private data class MediaType(val mimeType: String, val video: Boolean)

    // MediaStore 中已收录的文件名缓存（小写）。非 Android 10+ 恒为 null。
    @Volatile
    private var knownNames: Set<String>? = null

    // 把本次发布写入缓存（缓存尚未加载时不做任何事）。
    private fun recordName(name: String) {
        // Does nothing before the cache is loaded, because the later load reads the new entry from
        // MediaStore anyway.
        val set = knownNames ?: return
        // Assigns a new set instead of mutating, so a reader holding the old reference keeps an
        // unchanged set.
        knownNames = set + name.lowercase(Locale.ROOT)
    }

    // Android 10+、列表非空且所有扩展名都可识别时返回 true；只要有一个无法识别就返回 false。
    fun canPublishAll(fileNames: Collection<String>): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            fileNames.isNotEmpty() && fileNames.all { typeOf(it) != null }

    fun isInMediaStore(context: Context, fileName: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        // The first call triggers a one-time load. That load caches a set even when its queries
        // fail, so later calls do not query again.
        if (knownNames == null) loadKnownNames(context)
        return fileName.lowercase(Locale.ROOT) in (knownNames ?: emptySet())
    }

    // 文件名形如 TIME<毫秒>_…；取不到时返回 null。
    fun parseTimeTaken(fileName: String): Long? {
        // For example, "TIME1234_A.ts" gives 1234. A name without the prefix or an underscore, or
        // with a non-numeric part, gives null.
        if (!(fileName.startsWith("TIME") && fileName.contains("_"))) return null
        return fileName.substringBefore("_").removePrefix("TIME").toLongOrNull()
    }

    // 不识别的扩展名返回 null。
    private fun typeOf(fileName: String): MediaType? =
        when (fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "ts" -> MediaType("video/mp2t", true)
            "m4v" -> MediaType("video/mp4", true)
            "avi" -> MediaType("video/x-msvideo", true)
            "mkv" -> MediaType("video/x-matroska", true)
            "3gp" -> MediaType("video/3gpp", true)
            "mov" -> MediaType("video/quicktime", true)
            "mp4" -> MediaType("video/mp4", true)
            "jpg", "jpeg" -> MediaType("image/jpeg", false)
            "png" -> MediaType("image/png", false)
            "heic", "heif" -> MediaType("image/heic", false)
            "webp" -> MediaType("image/webp", false)
            else -> null
        }

    /** 将一个文件发布到 MediaStore 并删除原文件。不是文件 / 不支持平台 / 无法识别类型 / 写入失败时返回 null。 */
    fun publishToMediaStore(context: Context, source: File): String? {
        if (!source.isFile || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val type = typeOf(source.name) ?: return null
        val resolver = context.contentResolver
        val collection = if (type.video) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, source.name)
            put(MediaStore.MediaColumns.MIME_TYPE, type.mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_DIR)
            parseTimeTaken(source.name)?.let {
                put(MediaStore.MediaColumns.DATE_TAKEN, it)
                // DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, so 1234000 becomes
                // 1234.
                put(MediaStore.MediaColumns.DATE_MODIFIED, it / 1000L)
            }
            // The row stays pending, hidden from other apps, until the bytes are written and the
            // flag is cleared below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // If insert fails, the method returns null and leaves the source file untouched.
        val uri = resolver.insert(collection, values) ?: return null
        return try {
            source.inputStream().use { input ->
                (resolver.openOutputStream(uri, "w") ?: error("Cannot open MediaStore output stream"))
                    .use { output -> input.copyTo(output) }
            }
            resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null,
            )
            // The source is deleted only after the copy and the pending update succeed; the result
            // of delete is not checked.
            source.delete()
            recordName(source.name)
            DvrLog.logDebug("MediaStore publish success name=${source.name} uri=$uri")
            uri.toString()
        } catch (e: Throwable) {
            // Any failure in copy or update removes the partly written row and keeps the source
            // file.
            resolver.delete(uri, null, null)
            DvrLog.logDebug("MediaStore publish failed name=${source.name} error=${e.message}")
            null
        }
    }

    /**
     * Files that fail are dropped, so the list holds URIs only for successes, in input order.
     */
    fun publishAll(context: Context, paths: List<String>): List<String> =
        paths.mapNotNull { publishToMediaStore(context, File(it)) }

    // 读取 MediaStore 中已收录的文件名（小写），一次查询 + 缓存。
    fun loadKnownNames(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        // The cache is built at most once and is never refreshed from MediaStore afterwards.
        if (knownNames != null) return
        val names = HashSet<String>()
        fun collect(uri: Uri) {
            try {
                val cursor = context.contentResolver.query(
                    uri,
                    arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                    "${MediaStore.MediaColumns.RELATIVE_PATH}=?",
                    arrayOf(RELATIVE_DIR),
                    null,
                ) ?: return
                cursor.use {
                    val col = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                    // Null display names are skipped, and names are lowercased to match
                    // isInMediaStore.
                    while (it.moveToNext()) it.getString(col)?.let { n -> names.add(n.lowercase(Locale.ROOT)) }
                }
            } catch (e: Throwable) {
                // 查询失败只记日志。
                DvrLog.logDebug("MediaStore query failed error=${e.message}")
            }
        }
        // Image and video results are merged into one set, so a name in either collection counts
        // as known.
        collect(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY))
        collect(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY))
        // Assigned even when both queries failed, which caches an empty set.
        knownNames = names
    }
}
