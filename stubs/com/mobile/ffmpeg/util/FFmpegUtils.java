// Stand-in for the mobile-ffmpeg command builders (served by no registry): the FFmpeg command
// lines that the app asks for.
package com.mobile.ffmpeg.util;

import java.util.Locale;

public class FFmpegUtils {
    private FFmpegUtils() {
    }

    /** .ts to MP4 without re-encoding; the frame rate, when known, is kept. */
    public static String transformVideo(String input, String output, String fps) {
        String rate = fps == null || fps.isEmpty() ? "" : " -r " + fps;
        return "-y -i " + input + rate + " -c copy -bsf:a aac_adtstoasc " + output;
    }

    /** "30000/1001" gives "29.97", "25/1" gives "25"; null when it isn't a rate. */
    public static String getFpsByRealFrameRate(String realFrameRate) {
        if (realFrameRate == null) return null;
        try {
            String[] parts = realFrameRate.split("/");
            double fps = Double.parseDouble(parts[0]) / (parts.length > 1 ? Double.parseDouble(parts[1]) : 1);
            if (Double.isNaN(fps) || Double.isInfinite(fps) || fps <= 0) return null;
            return fps == Math.rint(fps) ? String.valueOf((long) fps) : String.format(Locale.US, "%.2f", fps);
        } catch (Exception e) {
            return null;
        }
    }

    /** The part of input from start for duration (seconds); copy keeps the streams as they are. */
    public static String[] cutVideo(String input, long start, long duration, boolean copy, String output) {
        return copy
                ? new String[]{"-y", "-ss", String.valueOf(start), "-t", String.valueOf(duration), "-i", input, "-c", "copy", output}
                : new String[]{"-y", "-ss", String.valueOf(start), "-t", String.valueOf(duration), "-i", input, output};
    }

    public static String[] cutVideo(String input, int start, int duration, boolean copy, String output) {
        return cutVideo(input, (long) start, (long) duration, copy, output);
    }
}
