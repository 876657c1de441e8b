/*
 * Turns file paths into content URIs and starts share or view intents for them. getFileUri picks
 * the URI: a file URI before Android 7, FileProvider for app-private paths, and a MediaStore row
 * lookup for any other path; shareFiles and openFile build their intents on top of it.
 */
package app.dvr

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.BaseColumns
import android.provider.MediaStore
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import java.io.File

object MediaUris {

    @SuppressLint("Range")
    fun queryMediaStoreUri(cr: ContentResolver, path: String): Uri? {
        val projection = arrayOf(BaseColumns._ID)
        var c: Cursor? = null
        try {
            c = cr.query(
                MediaStore.Files.getContentUri("external"),
                projection, MediaStore.Files.FileColumns.DATA + "=?", arrayOf(path), null)
            if (c != null && c.moveToFirst()) {
                val id = c.getInt(c.getColumnIndex(BaseColumns._ID))
                return MediaStore.Files.getContentUri("external", id.toLong())
            }
        } catch (e: Exception) {
            return null
        } finally {
            c?.close()
        }
        return null
    }

    fun getFileUri(context: Context, path: String): Uri? {
        val fileUri: Uri?

        val fileProviderAuthority = context.applicationInfo.packageName + ".logfile.fileprovider"

        fileUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri.fromFile(File(path))
        } else {
            // When getExternalFilesDir returns null, paths containing "/DVR/" take this branch
            // instead. FileProvider needs a provider declared in the manifest with this authority.
            if (path.contains(context.getExternalFilesDir(null)?.absolutePath ?: "/DVR/")) {
                FileProvider.getUriForFile(context, fileProviderAuthority, File(path))
            } else {
                queryMediaStoreUri(context.contentResolver, path)
            }
        }

        return fileUri
    }


    fun shareFiles(activity: Activity, files: List<String>, isVideo: Boolean, reqCode: Int) {
        if (files.isEmpty()) return
        val mimeType = if (isVideo && files.size == 1) "video/*" else "image/*"
        val builder = ShareCompat.IntentBuilder.from(activity).setType(mimeType)
        for (file in files) {
            val fileUri = getFileUri(activity, file)
            // Files with no URI are left out, and the chooser still opens even when none remain.
            if (fileUri != null) {
                builder.addStream(fileUri)
            }
        }
        activity.startActivityForResult(builder.createChooserIntent(), reqCode)
    }


    fun openFile(context: Context, path: String, isVideo: Boolean) {

        val fileUri: Uri? =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Uri.fromFile(File(path))
            } else {
                // App-private paths use FileProvider; any other path needs a MediaStore row, or
                // the data is null.
                getFileUri(context, path)
            }

        val intent = Intent(Intent.ACTION_VIEW).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // setData() alone would clear a type set before it
            setDataAndType(fileUri, if (isVideo) "video/*" else "image/*")
        }
        context.startActivity(intent)

    }

}
