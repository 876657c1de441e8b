package com.bririrex.app.sdk.bz.statistic.db;

import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table statisticcount of the module's provider: the usage counts. */
public class StatisticCountContract {
    public static final String PATH = "statisticcount";
    public static final String TABLE = "statisticcount";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();
}
