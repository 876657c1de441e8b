package com.bririrex.app.sdk.bz.vod.db;

import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table localsaveuseroptbean of the module's provider: the user's remote-view choices. */
public class LocalUserOptContract {
    public static final String PATH = "LocalSaveUserOptBean";
    public static final String TABLE = "localsaveuseroptbean";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();
}
