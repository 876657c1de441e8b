package com.bririrex.app.sdk.bz.album.db;

import android.content.Context;
import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table vimage of the module's provider: the downloaded pictures. */
public class ImageContract {
    public static final String PATH = "vimage";
    public static final String TABLE = "vimage";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();
    protected final Context context;

    public ImageContract(Context context) {
        this.context = context;
    }

    /** The row of the file at path, or null. */
    public com.bririrex.app.sdk.bz.download.downloadtask.MediaFile queryByPath(String path) {
        java.util.List<com.bririrex.app.sdk.bz.download.downloadtask.MediaFile> l = new com.bririrex.app.sdk.bz.album.service.MediaDao<com.bririrex.app.sdk.bz.download.downloadtask.MediaFile>(
                context, CONTENT_URI, com.bririrex.app.sdk.bz.download.downloadtask.MediaFile.class).queryByKey(path);
        return l.isEmpty() ? null : l.get(0);
    }

    public int deleteByPath(String path) {
        return context.getContentResolver().delete(CONTENT_URI, com.bririrex.app.sdk.provider.JsonContract.KEY + "=?", new String[]{path});
    }

    /** Rows of the table. */
    public int count() {
        android.database.Cursor c = context.getContentResolver().query(CONTENT_URI, null, null, null, null);
        if (c == null) return 0;
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
