package com.bririrex.app.sdk.bz.vod.db;

import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table boughtrateplan of the module's provider: the SIM data plans bought. */
public class BoughtRatePlanContract {
    public static final String PATH = "BoughtRatePlan";
    public static final String TABLE = "boughtrateplan";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();
}
