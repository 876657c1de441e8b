package com.bririrex.app.sdk.bz.statistic.db;

import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table statisticstatus of the module's provider: the reported states. */
public class StatisticStatusContract {
    public static final String PATH = "statisticstatus";
    public static final String TABLE = "statisticstatus";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();
}
