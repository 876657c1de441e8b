package com.bririrex.app.sdk.bz.album.db;

import android.content.Context;
import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table valbum of the module's provider: the phone's albums of camera files. */
public class AlbumContract {
    public static final String PATH = "valbum";
    public static final String TABLE = "valbum";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();
    protected final Context context;

    public AlbumContract(Context context) {
        this.context = context;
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
