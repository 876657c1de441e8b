package com.bririrex.app.sdk.bz.vod.db;

import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table devuserauthoritymodel of the module's provider: the users allowed on each camera. */
public class DevUserAuthorityContract {
    public static final String PATH = "DevUserAuthorityModel";
    public static final String TABLE = "devuserauthoritymodel";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();
}
