package com.bririrex.app.sdk.bz.paiyouq.db;

import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table trackpoint of the module's provider: the points of the tracks. */
public class TrackPointContract {
    public static final String PATH = "trackpoint";
    public static final String TABLE = "trackpoint";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();
}
