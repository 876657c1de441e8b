package com.bririrex.app.sdk.bz.album.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.album.service.MediaDao;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;
import com.bririrex.app.sdk.provider.JsonContract;

import java.util.List;

/** One table of the module's provider, reached through its content URI. */
public class MediaTable {
    protected final Context context;
    private final Uri uri;

    protected MediaTable(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /** The row of the file at path, or null. */
    public MediaFile queryByPath(String path) {
        List<MediaFile> l = new MediaDao<MediaFile>(context, uri, MediaFile.class).queryByKey(path);
        return l.isEmpty() ? null : l.get(0);
    }

    public int deleteByPath(String path) {
        return context.getContentResolver().delete(uri, JsonContract.KEY + "=?", new String[]{path});
    }

    /** Rows of the table. */
    public int count() {
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c == null) return 0;
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
