package com.bririrex.app.sdk.bz.gps.model;

/** The position written into or read from a picture's EXIF: decimal degrees as text, and the time. */
public class GpsInfo {
    public String latitude;
    public String longitude;
    public long time;

    public GpsInfo(String latitude, String longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public boolean isValid() {
        try {
            return latitude != null && longitude != null && (Double.parseDouble(latitude) != 0 || Double.parseDouble(longitude) != 0);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
