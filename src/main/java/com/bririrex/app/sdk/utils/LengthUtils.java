package com.bririrex.app.sdk.utils;

import com.bririrex.app.sdk.AppConfig;

/** Converts metric values to the unit the app is set to. */
public class LengthUtils {
    public static double getKmOrMile(double km) {
        return AppConfig.isImperialUnit() ? km * 0.621371 : km;
    }

    public static double getMeterOrFoot(double meter) {
        return AppConfig.isImperialUnit() ? meter * 3.28084 : meter;
    }
}
