package com.bririrex.app.ui.util;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;

/** Speeds and distances in the unit the user chose: metric, or imperial where supported. */
public class UnitFormatter {
    private static final double KM_PER_MILE = 1.609344;

    /** km/h to the shown unit. */
    public static double convertSpeed(double kmh) {
        return AppConfig.isImperialUnit() ? kmh / KM_PER_MILE : kmh;
    }

    public static int getMileageUnitResId() {
        return AppConfig.isImperialUnit() ? R.string.unit_mile : R.string.unit_km;
    }
}
