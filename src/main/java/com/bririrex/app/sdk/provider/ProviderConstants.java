package com.bririrex.app.sdk.provider;

import android.net.Uri;

public class ProviderConstants {
    /** Deleting this URI does nothing (VYProvider answers 1). */
    public static final Uri NOOP_URI = DataProvider.BASE_URI.buildUpon().appendPath("noop").build();
}
