package com.bririrex.app.sdk.bz.bootscreen.db;

import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table appbootscreen of the module's provider: the boot screens. */
public class BootScreenContract {
    public static final String PATH = "appbootscreen";
    public static final String TABLE = "appbootscreen";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();
}
