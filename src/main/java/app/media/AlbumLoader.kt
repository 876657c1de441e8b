/*
 * Queries the MediaStore for images, videos or both under a directory, and turns each row into a
 * MediaItem2. Each of the three public loaders picks a table URI and a type code from
 * QueryConstants. queryMedia then derives the projection and selection from that type, sorts
 * newest first and walks the cursor. A null cursor gives an empty list, and an exception while
 * reading returns the rows collected so far.
 */
package app.media

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import app.dvr.DvrLog

@SuppressLint("Range")
class AlbumLoader(private val context: Context) {

    /**
     * Fixed once built except for uri, which setContentUri may replace. date is in milliseconds,
     * and duration is in whole seconds and stays zero for anything not loaded through loadVideos.
     */
    data class MediaItem2(
        private val path: String,
        private val name: String,
        private val length: Long,
        private val date: Long,
        private val duration: Int,
        private val isVideo: Boolean,
        private var uri: Uri? = null
    ) {
        fun getFilePath(): String {
            return path
        }

        fun getDisplayName(): String {
            return name;
        }
        
        fun getSize(): Long {
            return length;
        }

        fun getDateAdded(): Long {
            return date;
        }
        
        fun getDurationSec(): Int {
            return duration;
        }

        fun getContentUri(): Uri? {
            return uri
        }

        fun isVideo(): Boolean {
            return isVideo
        }

        fun setContentUri(uri: Uri?) {
            this.uri = uri
        }

        override fun toString(): String {
            return "MediaItem(path=$path, name=$name, length=$length, date=$date, duration=$duration, " +
                    "isVideo=$isVideo, uri=$uri)"
        }
    }

    /**
     * Loads mixed images and videos from the Files table; isVideo comes from each row's media
     * type, while duration stays zero.
     */
    fun loadFiles(path: String): List<MediaItem2> = queryMedia(context,
        MediaStore.Files.getContentUri("external"), path, QueryConstants.TYPE_ALL)

    fun loadImages(path: String): List<MediaItem2> = queryMedia(context,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path, QueryConstants.TYPE_IMAGE)

    fun loadVideos(path: String): List<MediaItem2> = queryMedia(context,
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path, QueryConstants.TYPE_VIDEO)

    /**
     * Reads columns by name, so the same loop serves all three projections.
     */
    private fun queryMedia(context: Context, uri: Uri, dir: String, type: Int): List<MediaItem2> {
        val projection = when (type) {
            QueryConstants.TYPE_ALL -> arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                MediaStore.Files.FileColumns.MEDIA_TYPE)
            QueryConstants.TYPE_VIDEO -> arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.Media.SIZE)
            else -> arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.SIZE)
        }

        // The trailing % turns LIKE into a prefix match: dir "/sdcard/DCIM" becomes
        // "/sdcard/DCIM%", which matches "/sdcard/DCIM/a.jpg".
        val selectionArgs = if(dir.isEmpty()) null else arrayOf("$dir%")

        // Only the all-media selection also filters by media type, because the image and video
        // tables each hold one kind.
        val selection = when (type) {
            QueryConstants.TYPE_ALL -> QueryConstants.SELECTION_MEDIA
            else -> "${MediaStore.Files.FileColumns.DATA} like ?"
        }

        DvrLog.log("dev loadAlbum query 1")
        val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, QueryConstants.SORT_ORDER)
        DvrLog.log("dev loadAlbum query 2 ${cursor?.count}")
        // ContentResolver.query may return null; that case yields an empty list.
        cursor ?: return emptyList()

        val fileList = mutableListOf<MediaItem2>()

        try {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))
                val filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA))
                val dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED))
                val displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                val fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE))
                var isVideo = (type == QueryConstants.TYPE_VIDEO)
                var durationSec = 0
                // Content URIs are built only on Android 11 (R) and later, by appending the row id
                // to the queried table uri; older versions get null.
                val contentUri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ContentUris.withAppendedId(uri, id)
                } else {
                    null;
                }
                // In the Files table the kind comes from MEDIA_TYPE, while the other queries take
                // it from the table queried.
                if (type == QueryConstants.TYPE_ALL) {
                    isVideo = ( cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE))
                            == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO )
                }
                if (type == QueryConstants.TYPE_VIDEO) {
                    // DURATION is in milliseconds and integer division truncates, so 65432 ms
                    // becomes 65 s.
                    durationSec = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)) / 1000
                }
                DvrLog.log("dev loadAlbum query 3 $filePath")
                // date_added is stored in seconds; items carry milliseconds
                val item = MediaItem2(filePath, displayName, fileSize, dateAdded * 1000, durationSec, isVideo, contentUri)
                fileList.add(item)
            }
        } catch (ex: Exception) {
            DvrLog.log("dev loadAlbum query 4 $ex")
        } finally {
            // The close call is guarded on its own, so a failure while closing cannot escape and
            // discard the list.
            try {
                cursor.close()
            } catch (e: Exception) {
                DvrLog.log("dev loadAlbum query 5 $e")
            }
        }

        return fileList
    }

}
