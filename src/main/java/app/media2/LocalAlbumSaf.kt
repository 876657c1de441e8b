/*
 * Keeps a user-chosen Storage Access Framework tree, which must be a directory named SHHCDVCam,
 * saved in shared preferences together with a persisted read and write grant. getTreeUri checks
 * that tree again on every call and forgets it when the check fails, and the listing, cache and
 * copy methods all start from it. A lowercase set of file names is built on demand by
 * refreshCache, read by containsName, updated by deleteFiles and copyFilesToTree, and dropped
 * whenever the saved tree changes. The object also creates DCIM/SHHCDVCam through File or
 * MediaStore, and copies content URIs into local cache files for playback when Flags.IS_GOOGLE is
 * true.
 */
package app.media2

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import app.config.Flags
import app.dvr.DvrLog
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

internal object LocalAlbumSaf {
    private const val PREFS_NAME = "local_album_saf"
    private const val KEY_TREE_URI = "tree_uri"
    /**
     * Null means the set is not built or was dropped, and containsName then answers false. The
     * field is always replaced with a new set and never changed in place.
     */
    @Volatile
    private var cachedNames: Set<String>? = null

    data class MediaEntry(
        val uri: Uri,
        val name: String,
        val size: Long,
        val lastModified: Long,
        val isVideo: Boolean
    )

    /**
     * Sorts by lastModified in descending order, so a time of 200 comes before 100. sortedWith is
     * stable, so entries with equal times keep the order in which they were walked.
     */
    private class NewestFirstComparator : Comparator<MediaEntry> {
        override fun compare(first: MediaEntry, second: MediaEntry): Int {
            return compareValues(second.lastModified, first.lastModified)
        }
    }

    fun isGoogleBuild(): Boolean = Flags.IS_GOOGLE

    /**
     * A property named isGoogleBuild would get a JVM getter called isGoogleBuild(), which would
     * clash with the function above, so the getter is renamed.
     */
    @get:JvmName("isGoogleBuildValue")
    val isGoogleBuild: Boolean get() = Flags.IS_GOOGLE

    /**
     * Returns the saved URI only if a persisted grant has both read and write, and the root exists
     * and is the SHHCDVCam directory. Otherwise it erases the saved setting and the name cache, so
     * even a plain read can clear state.
     */
    fun getTreeUri(context: Context): Uri? {
        val value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_TREE_URI, null) ?: return null
        val uri = Uri.parse(value)
        val hasPermission = context.contentResolver.persistedUriPermissions.any {
            it.uri == uri && it.isReadPermission && it.isWritePermission
        }
        val root = DocumentFile.fromTreeUri(context, uri)
        if (!hasPermission || root == null || !root.exists() || !root.isAppFolder()) {
            clearSavedTree(context)
            return null
        }
        return uri
    }

    fun hasAccess(context: Context): Boolean = getTreeUri(context) != null

    fun ensureDcimFolder(context: Context): Boolean {
        // Tries plain File access first and reports success once the directory exists or mkdirs
        // creates it.
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "SHHCDVCam")
        if (dir.exists() || dir.mkdirs()) {
            DvrLog.logDebug("SAF expected directory ready by File path=${dir.absolutePath}")
            return true
        }
        // RELATIVE_PATH and IS_PENDING exist only from Q, so older releases have no fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val relativePath = "${Environment.DIRECTORY_DCIM}/SHHCDVCam/"
        // A hidden placeholder image makes MediaStore create the folder.
        return runCatching {
            val resolver = context.contentResolver
            val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            // Looks for a marker left by an earlier call. The relative path ends with a slash,
            // which is the form MediaStore stores.
            val exists = resolver.query(
                collection,
                arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=?",
                arrayOf(relativePath, ".shhcdvcam.keep.jpg"),
                null
            )?.use { it.moveToFirst() } == true
            if (exists) return@runCatching true
            val marker = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, ".shhcdvcam.keep.jpg")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                // The entry stays pending while it is empty. It is written as a zero-length file
                // on the next lines and then published by setting IS_PENDING to 0.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = resolver.insert(collection, marker) ?: return@runCatching false
            resolver.openOutputStream(uri)?.close()
            val complete = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            resolver.update(uri, complete, null, null)
            DvrLog.logDebug("SAF expected directory ready by MediaStore path=$relativePath")
            true
        }.getOrElse { error ->
            DvrLog.logDebug("SAF expected directory create failed path=$relativePath error=${error.message}")
            false
        }
    }

    /**
     * Only builds the document URI on the external storage provider's primary volume. It neither
     * checks that the folder exists nor grants any access.
     */
    fun getDcimDocumentUri(): Uri? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        return DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents",
            "primary:DCIM/SHHCDVCam"
        )
    }

    fun getDcimRelativePath(): String = "DCIM/SHHCDVCam"

    /**
     * Walks every subdirectory depth first and keeps files whose extension matches the video or
     * image set chosen by the flag. It returns an empty list when there is no valid tree. A file
     * with no name becomes "", which matches no extension.
     */
    fun listEntries(context: Context, video: Boolean): List<MediaEntry> {
        val root = getTreeUri(context)?.let { DocumentFile.fromTreeUri(context, it) } ?: return emptyList()
        val entries = mutableListOf<MediaEntry>()
        fun collect(doc: DocumentFile) {
            if (!doc.exists()) return
            if (doc.isFile) {
                val name = doc.name ?: ""
                if (name.isMediaName(video)) {
                    entries.add(
                        MediaEntry(
                            uri = doc.uri,
                            name = name,
                            size = doc.length(),
                            lastModified = doc.lastModified(),
                            isVideo = video
                        )
                    )
                }
            } else {
                for (child in doc.listFiles()) {
                    collect(child)
                }
            }
        }
        collect(root)
        return entries.sortedWith(NewestFirstComparator())
    }

    /**
     * Answers only from the cache and never reads the tree, so it returns false until refreshCache
     * has built the set. The context is not used.
     */
    fun containsName(context: Context, name: String): Boolean {
        val names = cachedNames ?: return false
        return names.contains(name.lowercase(Locale.ROOT))
    }

    /**
     * Does nothing while a set exists, so clearCache must run first to force a rebuild. It
     * collects every file name in the tree, not only media names.
     */
    fun refreshCache(context: Context) {
        if (cachedNames != null) return
        val root = getTreeUri(context)?.let { DocumentFile.fromTreeUri(context, it) }
        if (root == null) {
            clearCache()
            return
        }
        val names = HashSet<String>()
        fun collect(doc: DocumentFile) {
            if (!doc.exists()) return
            if (doc.isFile) {
                doc.name?.let { names.add(it.lowercase(Locale.ROOT)) }
            } else {
                for (child in doc.listFiles()) {
                    collect(child)
                }
            }
        }
        collect(root)
        cachedNames = names
    }

    /**
     * Paths are returned unchanged unless the build flag is set and the path is a content URI.
     * Null means the cache directory could not be made, the stream could not be opened, or the
     * copy failed.
     */
    fun copyToCache(context: Context, path: String): String? {
        if (!isGoogleBuild() || !path.startsWith("content://")) return path
        val uri = Uri.parse(path)
        val dir = File(context.externalCacheDir ?: context.cacheDir, "saf_playback")
        if (!dir.exists() && !dir.mkdirs()) return null
        // Example: the segment "primary:DCIM/SHHCDVCam/clip 1.mp4" becomes "clip 1.mp4", and then
        // "clip_1.mp4". A name that is empty or blank after this falls back to video.mp4.
        val fileName = uri.lastPathSegment
            ?.substringAfterLast('/')
            ?.takeIf { it.isNotBlank() }
            ?.replace(Regex("[^A-Za-z0-9._-]"), "_")
            ?.takeIf { it.isNotBlank() }
            ?: "video.mp4"
        // The prefix is the path's hash read as unsigned hex, so a hash of -1 gives "ffffffff".
        // The same URI always maps to the same file.
        val target = File(dir, "${path.hashCode().toUInt().toString(16)}_$fileName")
        // A non-empty copy that already exists is reused and is never refreshed from the source.
        if (target.exists() && target.length() > 0L) return target.absolutePath
        return runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output)
                }
                target.absolutePath
            }
        }.getOrElse {
            // Removes a partial copy so that the length check above will not reuse it later.
            target.delete()
            null
        }
    }

    /**
     * Returns the paths that were actually deleted, in input order. Content URIs go through
     * DocumentsContract, and any other path is treated as a local file. An exception counts as a
     * failed deletion.
     */
    fun deleteFiles(context: Context, paths: List<String>): List<String> {
        val removed = ArrayList<String>()
        paths.forEach { path ->
            val uri = if (path.startsWith("content://")) Uri.parse(path) else null
            // The display name is read before deletion because the document cannot be queried
            // afterwards.
            val name = uri?.let { runCatching { DocumentFile.fromSingleUri(context, it)?.name }.getOrNull() }
                ?: path.substringAfterLast('/')
            val deleted = if (uri != null) {
                runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) }.getOrDefault(false)
            } else {
                File(path).delete()
            }
            if (deleted) {
                removed.add(path)
                // For a content URI, the cached name removed is the document's display name, read
                // before deletion, or whatever follows the last '/' if that name is unavailable.
                removeCachedName(name)
            }
        }
        return removed
    }

    /**
     * Moves local files into the tree. A source is deleted only after its copy succeeded, and
     * missing paths or paths that are not files are skipped. It returns the target URIs.
     */
    fun copyFilesToTree(context: Context, files: List<String>): List<String> {
        val root = getTreeUri(context)?.let { DocumentFile.fromTreeUri(context, it) } ?: return emptyList()
        val importedUris = ArrayList<String>()
        files.forEach { path ->
            val file = File(path)
            if (!file.exists() || !file.isFile) return@forEach
            // A file with the same name anywhere in the tree, ignoring case, is overwritten.
            // Otherwise a new file is created at the root with a MIME type taken from the
            // extension.
            val target = root.findNamed(file.name) ?: root.createFile(file.name.mimeTypeFor(), file.name)
            if (target == null) return@forEach
            val copied = runCatching {
                // Mode "wt" truncates the target, so replacing a longer file leaves none of its
                // old bytes at the end.
                file.inputStream().use { input ->
                    context.contentResolver.openOutputStream(target.uri, "wt")?.use { output ->
                        input.copyTo(output)
                        true
                    } ?: false
                }
            }.getOrDefault(false)
            if (copied) {
                file.delete()
                importedUris.add(target.uri.toString())
                addCachedName(file.name)
            }
        }
        return importedUris
    }

    @android.annotation.SuppressLint("WrongConstant")
    fun saveTreeUri(context: Context, treeUri: Uri, takeFlags: Int) {
        // The mask keeps only the read and write bits of takeFlags and then adds both, so both are
        // always requested. For example, takeFlags 1 gives 1 or 1 or 2 = 3.
        context.contentResolver.takePersistableUriPermission(
            treeUri,
            (takeFlags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) or
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        // The folder name is not checked here. getTreeUri rejects a tree that is not SHHCDVCam on
        // its next call, and isAppTreeUri can check beforehand.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TREE_URI, treeUri.toString())
            .apply()
        clearCache()
    }

    /**
     * Removes only the stored URI and the cache. The persisted permission grant is left in place.
     */
    fun clearSavedTree(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TREE_URI)
            .apply()
        clearCache()
    }

    /**
     * Applies the same folder test as getTreeUri but checks no permission and stores nothing.
     */
    fun isAppTreeUri(context: Context, treeUri: Uri): Boolean {
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return false
        return root.exists() && root.isAppFolder()
    }

    fun clearCache() {
        cachedNames = null
    }

    /**
     * Does nothing while the cache is unbuilt, so a later refreshCache reads the current tree
     * instead.
     */
    private fun removeCachedName(name: String) {
        cachedNames = cachedNames?.toMutableSet()?.apply {
            remove(name.lowercase(Locale.ROOT))
        }
    }

    private fun addCachedName(name: String) {
        cachedNames = cachedNames?.toMutableSet()?.apply {
            add(name.lowercase(Locale.ROOT))
        }
    }

    /**
     * Accepts the root only if it is a directory named SHHCDVCam, in any letter case.
     */
    private fun DocumentFile.isAppFolder(): Boolean = isDirectory && name.equals("SHHCDVCam", ignoreCase = true)

    // Searches the whole tree for a file with the given name, ignoring case.
    private fun DocumentFile.findNamed(name: String): DocumentFile? {
        // Depth first, it returns the first match in listFiles order. Directories are never
        // returned, only files.
        if (!exists()) return null
        if (isFile) return if (this.name.equals(name, ignoreCase = true)) this else null
        for (child in listFiles()) {
            val found = child.findNamed(name)
            if (found != null) return found
        }
        return null
    }

    /**
     * Video means mp4, mov or ts, and images means jpg, jpeg or png, all compared ignoring case.
     */
    private fun String.isMediaName(video: Boolean): Boolean {
        return if (video) {
            endsWith(".mp4", ignoreCase = true) ||
                endsWith(".mov", ignoreCase = true) ||
                endsWith(".ts", ignoreCase = true)
        } else {
            endsWith(".jpg", ignoreCase = true) ||
                endsWith(".jpeg", ignoreCase = true) ||
                endsWith(".png", ignoreCase = true)
        }
    }

    /**
     * Every name not matched above, including .jpg, .jpeg and unknown extensions, gets image/jpeg.
     */
    private fun String.mimeTypeFor(): String {
        return when {
            endsWith(".mp4", ignoreCase = true) -> "video/mp4"
            endsWith(".mov", ignoreCase = true) -> "video/quicktime"
            endsWith(".ts", ignoreCase = true) -> "video/mp2t"
            endsWith(".png", ignoreCase = true) -> "image/png"
            else -> "image/jpeg"
        }
    }
}
