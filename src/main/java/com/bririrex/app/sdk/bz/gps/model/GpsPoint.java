/*
 * Parses an RMC sentence into a signed position, a speed in km/h, a course and a UTC time;
 * applyExtra then merges in a GGA's altitude and fix type. A field that fails to parse leaves
 * valid false but keeps the fields set before it. Some values are stored under two names (the
 * speed and course flags, bearing and direction), so either name can be read.
 */
package com.bririrex.app.sdk.bz.gps.model;

import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.utils.LengthUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One GPS fix of a camera's track log, read from an NMEA RMC sentence
 * ($GPRMC,hhmmss.ss,A|V,ddmm.mmmm,N|S,dddmm.mmmm,E|W,knots,course,ddmmyy,...), with the
 * extra data and g-sensor reading matched to it.
 */
public class GpsPoint {
    /** Unknown altitude. */
    public static final double NO_ALTITUDE = 10000;

    public boolean valid;
    public String date = "";
    public String clock = "";
    public String serial = "";
    /** UTC milliseconds. */
    public long time;
    public double latitude;
    public double longitude;
    public String latitudeDesc = "";
    public String longitudeDesc = "";
    /** km/h. */
    public int speed;
    public boolean speedValid;
    public boolean hasSpeed;
    public float bearing;
    public float direction;
    public boolean directionValid;
    public boolean hasDirection;
    public double altitude = NO_ALTITUDE;
    public int gpsType;
    public GSensorData gSensor;
    public GSensorData gsensor;
    public GSensorData gsensorData;
    public List<TrackPointData> points;

    /**
     * SimpleDateFormat is not thread-safe, so each call makes a new one; the UTC zone makes time
     * UTC milliseconds.
     */
    public static SimpleDateFormat getDateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("ddMMyyHHmmss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /**
     * Built from known coordinates and valid at once, with no time, speed or altitude.
     */
    public GpsPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        valid = true;
    }

    public GpsPoint(String line) {
        this(line, getDateFormat());
    }

    public GpsPoint(String line, SimpleDateFormat format) {
        // A null, short or non-RMC line leaves valid false and every number at zero.
        if (line == null) return;
        String[] f = line.trim().split(",", -1);
        if (f.length < 10 || !f[0].endsWith("RMC")) return;
        try {
            // Fractional seconds are dropped: "123519.00" becomes "123519".
            clock = f[1].length() >= 6 ? f[1].substring(0, 6) : f[1];
            date = f[9];
            serial = f.length > 12 ? f[12].replaceAll("\\*.*", "") : "";
            // With 2 degree digits, "4807.038" gives 48 + 7.038/60 = 48.1173; S or W makes the
            // value negative.
            latitude = toDegrees(f[3], 2) * ("S".equals(f[4]) ? -1 : 1);
            longitude = toDegrees(f[5], 3) * ("W".equals(f[6]) ? -1 : 1);
            latitudeDesc = f[4];
            longitudeDesc = f[6];
            hasSpeed = speedValid = f[7].length() > 0;
            // Knots times 1.852, rounded: 22.4 knots gives 41.48, which rounds to 41 km/h.
            speed = hasSpeed ? (int) Math.round(Double.parseDouble(f[7]) * 1.852) : 0;
            hasDirection = directionValid = f[8].length() > 0;
            bearing = direction = hasDirection ? Float.parseFloat(f[8]) : 0;
            // The ddmmyy date followed by the hhmmss clock fits the ddMMyyHHmmss pattern of
            // getDateFormat.
            time = format.parse(date + clock).getTime();
            // Only status "A" marks the fix valid; status "V" keeps the parsed fields with valid
            // false.
            valid = "A".equals(f[2]);
        } catch (NumberFormatException | ParseException | StringIndexOutOfBoundsException e) {
            valid = false;
        }
    }

    private static double toDegrees(String v, int degDigits) {
        // An empty or too-short field throws here, and the constructor catches that as an invalid
        // fix.
        if (v.length() < degDigits) throw new NumberFormatException(v);
        double deg = Double.parseDouble(v.substring(0, degDigits));
        double min = Double.parseDouble(v.substring(degDigits));
        return deg + min / 60.0;
    }

    /** Takes the altitude and fix type of the extra data. */
    public void applyExtra(GpsExtraData extra) {
        // A missing or invalid extra leaves the altitude at NO_ALTITUDE and gpsType unchanged.
        if (extra == null || !extra.valid) return;
        altitude = extra.altitude;
        gpsType = extra.fixType;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double[] getLatLng() { return new double[]{latitude, longitude}; }
    public int getSpeed() { return speed; }
    /** Speed in the unit the app shows (km/h or mph). */
    public int getHourSpeed() { return (int) Math.round(LengthUtils.getKmOrMile(speed)); }
}
