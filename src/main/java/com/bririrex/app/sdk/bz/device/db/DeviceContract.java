package com.bririrex.app.sdk.bz.device.db;

import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table vdev of the module's provider: the cameras. */
public class DeviceContract {
    public static final String PATH = "device";
    public static final String TABLE = "vdev";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();
}
