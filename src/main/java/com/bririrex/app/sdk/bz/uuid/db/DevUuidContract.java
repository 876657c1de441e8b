package com.bririrex.app.sdk.bz.uuid.db;

import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table uuid of the module's provider: the cameras' uuids. */
public class DevUuidContract {
    public static final String PATH = "devuuid";
    public static final String TABLE = "uuid";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();
}
