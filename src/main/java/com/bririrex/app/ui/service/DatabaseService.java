package com.bririrex.app.ui.service;

import android.content.ContentProviderClient;
import android.content.Context;

/** Brings the module's content provider (and its database) up before the first screen reads it. */
public class DatabaseService {
    public static final String AUTHORITY = "com.cre_app.apps.camera.c05";

    public static void init(Context context) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
        if (client != null) {
            client.release();
        }
    }
}
