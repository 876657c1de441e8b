/*
 * Binds JsonContract to the vconfig table, typing its rows as DeviceInfo2 under a URI built from
 * the provider's base URI plus the path.
 */
package com.bririrex.app.sdk.bz.config.db;

import android.content.Context;
import android.net.Uri;

import com.bririrex.app.sdk.bz.config.model.DeviceInfo2;
import com.bririrex.app.sdk.provider.DataProvider;
import com.bririrex.app.sdk.provider.JsonContract;

/** Table vconfig: the bound cameras' background settings. */
public class ConfigContract extends JsonContract<DeviceInfo2> {
    public static final String PATH = "vconfig";
    public static final String TABLE = "vconfig";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();

    /**
     * DeviceInfo2's JSON mapping ignores unknown properties.
     */
    public ConfigContract(Context context) {
        super(context, CONTENT_URI, DeviceInfo2.class);
    }
}
