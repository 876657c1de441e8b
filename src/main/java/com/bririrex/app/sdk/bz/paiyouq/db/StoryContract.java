package com.bririrex.app.sdk.bz.paiyouq.db;

import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table story of the module's provider: the stories. */
public class StoryContract {
    public static final String PATH = "story";
    public static final String TABLE = "story";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();
}
