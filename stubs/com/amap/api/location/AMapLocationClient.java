/*
 * Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves: a
 * location service. Only the members the project calls. It records the privacy consent that the
 * map asks for; no location is requested from any server.
 */
package com.amap.api.location;

import android.content.Context;

public class AMapLocationClient {
    private static boolean privacyAgreed;
    private static boolean privacyShown;

    public static void updatePrivacyAgree(Context context, boolean agreed) {
        privacyAgreed = agreed;
    }

    public static void updatePrivacyShow(Context context, boolean shown, boolean contained) {
        privacyShown = shown && contained;
    }

    public static boolean isPrivacyAgreed() {
        return privacyAgreed && privacyShown;
    }
}
