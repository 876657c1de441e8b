/*
 * Turns one g-sensor line of the track log into its time and axis values; callers compile the
 * pattern once with getPattern and pass it to parse for each line.
 */
package com.bririrex.app.sdk.bz.gps.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A g-sensor reading of the track log: "$GSENSOR,<time ms>,<x>,<y>[,<z>]". */
public class GSensorData {
    public boolean valid;
    public long time;
    public int x;
    public int y;
    public int z;

    public static Pattern getPattern() {
        return Pattern.compile("^\\$GSENSOR,(\\d+),(-?\\d+),(-?\\d+)(?:,(-?\\d+))?");
    }

    public static GSensorData parse(Pattern p, String line) {
        GSensorData d = new GSensorData();
        Matcher m = p.matcher(line == null ? "" : line.trim());
        if (!m.find()) return d;
        d.time = Long.parseLong(m.group(1));
        d.x = Integer.parseInt(m.group(2));
        d.y = Integer.parseInt(m.group(3));
        // With only three numbers, as in "$GSENSOR,1000,-12,5", z stays 0 and valid is still set.
        d.z = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
        d.valid = true;
        return d;
    }
}
