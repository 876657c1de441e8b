/*
 * Points MediaTable at the vimage table; its content URI appends the path to the provider's base
 * URI, so inherited path lookups, deletes and counts reach these rows.
 */
package com.bririrex.app.sdk.bz.album.db;

import android.content.Context;
import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table vimage of the module's provider: the downloaded pictures. */
public class ImageContract extends MediaTable {
    public static final String PATH = "vimage";
    public static final String TABLE = "vimage";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();

    public ImageContract(Context context) {
        super(context, CONTENT_URI);
    }
}
