/*
 * Reads the fix type, satellite count and altitude of a GGA sentence, plus a serial and date from
 * fields after the standard ones. It shares its clock format with GpsPoint, so the two sentences
 * can be matched.
 */
package com.bririrex.app.sdk.bz.gps.model;

/**
 * The GGA sentence of a fix ($GPGGA,hhmmss.ss,lat,N,lng,E,fix,sats,hdop,alt,M,...): its fix type
 * and altitude, keyed like the RMC fix by date, clock and serial.
 */
public class GpsExtraData {
    public boolean valid;
    public String date = "";
    public String clock = "";
    public String serial = "";
    public int fixType;
    public int satellites;
    public double altitude = GpsPoint.NO_ALTITUDE;

    public static GpsExtraData parse(String line) {
        GpsExtraData d = new GpsExtraData();
        String[] f = line == null ? new String[0] : line.trim().split(",", -1);
        // With fewer than ten fields or another sentence type, valid stays false and altitude
        // stays NO_ALTITUDE.
        if (f.length < 10 || !f[0].endsWith("GGA")) return d;
        try {
            d.clock = f[1].length() >= 6 ? f[1].substring(0, 6) : f[1];
            d.fixType = f[6].isEmpty() ? 0 : Integer.parseInt(f[6]);
            d.satellites = f[7].isEmpty() ? 0 : Integer.parseInt(f[7]);
            if (!f[9].isEmpty()) d.altitude = Double.parseDouble(f[9]);
            // replaceAll drops the "*" checksum suffix from the serial field.
            d.serial = f.length > 15 ? f[15].replaceAll("\\*.*", "") : "";
            d.date = f.length > 16 ? f[16] : "";
            // A fix type of 0, from an empty or "0" field, marks the sentence invalid even when
            // every number parses.
            d.valid = d.fixType > 0;
        } catch (NumberFormatException e) {
            d.valid = false;
        }
        return d;
    }
}
