package com.bririrex.app.sdk.bz.album.db;

import android.content.Context;
import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table valbum of the module's provider: the phone's albums of camera files. */
public class AlbumContract extends MediaTable {
    public static final String PATH = "valbum";
    public static final String TABLE = "valbum";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();

    public AlbumContract(Context context) {
        super(context, CONTENT_URI);
    }
}
