package com.bririrex.app.sdk.bz.update.db;

import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table vupdate of the module's provider: the firmware and app updates found. */
public class UpdateInfoContract {
    public static final String PATH = "vupdateinfo";
    public static final String TABLE = "vupdate";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();
}
