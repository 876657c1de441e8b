package com.bririrex.app.sdk.bz.album.db;

import android.content.Context;
import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table vvideo of the module's provider: the downloaded videos and event clips. */
public class EventManager extends MediaTable {
    public static final String PATH = "vvideo";
    public static final String TABLE = "vvideo";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();

    public EventManager(Context context) {
        super(context, CONTENT_URI);
    }
}
