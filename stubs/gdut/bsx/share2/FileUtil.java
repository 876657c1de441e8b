/*
 * Stand-in for Share2's FileUtil (gdut.bsx:share2, served by no registry): the content URI that
 * MediaStore holds for a file, else a file URI.
 */
package gdut.bsx.share2;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class FileUtil {

    public static Uri getFileUri(Activity activity, String shareContentType, File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        Uri table = shareContentType != null && shareContentType.startsWith("video")
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = activity.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return Uri.withAppendedPath(table, String.valueOf(cursor.getLong(0)));
                }
            } finally {
                cursor.close();
            }
        }
        return Uri.fromFile(file);
    }
}
