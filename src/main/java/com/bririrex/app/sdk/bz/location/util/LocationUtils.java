/*
 * Reports whether the phone's location service is on, counting it on when either the GPS or the
 * network provider is enabled.
 */
package com.bririrex.app.sdk.bz.location.util;

import android.content.Context;
import android.location.LocationManager;

/** The phone's location service (scanning for Wi-Fi needs it). */
public class LocationUtils {
    public static boolean isLocationServiceOn(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as off.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
