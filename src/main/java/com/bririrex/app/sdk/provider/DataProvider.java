package com.bririrex.app.sdk.provider;

import android.net.Uri;

/** The module's content provider (VYProvider): its authority and base URI. */
public class DataProvider {
    public static final String AUTHORITY = "com.cre_app.apps.camera.c05";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
}
