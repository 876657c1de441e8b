package com.bririrex.app.sdk.format;

import com.bririrex.app.sdk.AppConfig;

/** Date and time patterns, in the order the app's locale writes them. */
public class DateFormatPatterns {
    private static boolean chinese() { return AppConfig.isChinese(); }

    public static String getDatePattern() { return chinese() ? "yyyy-MM-dd" : "MM/dd/yyyy"; }
    public static String getTimePattern() { return "HH:mm:ss"; }
    public static String getDateTimePattern() { return getDatePattern() + " " + getTimePattern(); }
    public static String getFullPattern() { return getDatePattern() + " HH:mm:ss.SSS"; }
    public static String getMediumPattern() { return chinese() ? "MM-dd HH:mm" : "MM/dd HH:mm"; }
    public static String getShortPattern() { return chinese() ? "MM-dd" : "MM/dd"; }
    public static String getLabelPattern() { return "HH:mm"; }
    /** The key of a recording segment: sortable date and time. */
    public static String getSegmentKeyPattern() { return "yyyyMMddHHmmss"; }
}
