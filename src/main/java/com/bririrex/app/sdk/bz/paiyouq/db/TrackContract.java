package com.bririrex.app.sdk.bz.paiyouq.db;

import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table track of the module's provider: the recorded tracks. */
public class TrackContract {
    public static final String PATH = "track";
    public static final String TABLE = "track";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();
}
