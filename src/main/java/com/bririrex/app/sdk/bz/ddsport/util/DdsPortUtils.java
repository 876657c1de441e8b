package com.bririrex.app.sdk.bz.ddsport.util;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names of the camera's recordings: "<yyyyMMddHHmmss>_<n>[_H][_h265].<ext>" where "_H" marks
 * the high-quality stream (served through the DDS port) and "_h265" the codec; a local edit
 * carries a "_tag" before its extension and a file to double-skip an "_ds".
 */
public class DdsPortUtils {
    private static final Pattern TIME = Pattern.compile("(\\d{14})");

    /** The recording time in the name as yyyyMMddHHmmss, or "". */
    public static String getTimeString(String name) {
        Matcher m = TIME.matcher(FileUtils.getFileName(name));
        return m.find() ? m.group(1) : "";
    }

    public static String parseFileTime(String name) { return getTimeString(name); }

    /** yyyyMMddHHmmss (local time) in ms; 0 when it can't be read. */
    public static long toMillis(String time) {
        if (StringUtils.isEmpty(time)) return 0;
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static long parseTime(String time) { return toMillis(time); }

    public static String formatTime(long ms, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms));
    }

    public static boolean isHd(String name) {
        return FileUtils.getFileNameNoEx(FileUtils.getFileName(name)).contains("_H");
    }

    /** The name of the standard stream of a high-quality file. */
    public static String toStandardName(String name) { return name == null ? null : name.replaceFirst("_H(?=[._])", ""); }

    public static boolean isH265(String path) { return path != null && path.toLowerCase(Locale.US).contains("h265"); }

    public static boolean isH265File(String name) { return isH265(name); }

    /** The camera's thumbnail of a recording: <name>_T.jpg. */
    public static String getThumbName(String name) { return FileUtils.getFileNameNoEx(FileUtils.getFileName(name)) + "_T.jpg"; }

    public static String getTaggedName(String name) {
        String base = FileUtils.getFileNameNoEx(name);
        String ext = FileUtils.getFileExtension(name);
        return base.endsWith("_tag") ? name : base + "_tag" + (ext.isEmpty() ? "" : "." + ext);
    }

    public static String getUntaggedName(String name) { return name == null ? null : name.replace("_tag.", "."); }

    public static boolean isDoubleSkipFile(String path) { return path != null && FileUtils.getFileNameNoEx(FileUtils.getFileName(path)).contains("_ds"); }
}
