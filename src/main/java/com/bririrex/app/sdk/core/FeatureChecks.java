package com.bririrex.app.sdk.core;

import com.bririrex.app.sdk.format.DateFormatPatterns;

/** Feature checks: the device capabilities, and the date format the album groups by. */
public class FeatureChecks {
    public static class DeviceCapability extends com.bririrex.app.sdk.core.common.DeviceCapability {
    }

    public static final DateConfig dateConfig = new DateConfig();

    public static class DateConfig {
        public String getDateFormat() { return DateFormatPatterns.getDatePattern(); }
    }
}
