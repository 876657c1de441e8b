package com.bririrex.app.sdk.bz.location.model;

import com.bririrex.app.sdk.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An address found for a position (from a geocoder or typed by the user). The position is held as
 * latitude/longitude; lat/lng are the same values as some callers name them.
 */
public class CityInfo implements Serializable {
    public String formattedAddress = "";
    public String country = "";
    public String province = "";
    public String city = "";
    public String district = "";
    public String street = "";
    public String streetNumber = "";
    public String areaCode = "";
    public List<String> businesses = new ArrayList<String>();
    public int cityCode;
    public int type;
    public int gpsType;
    public Locale locale;
    public double latitude;
    public double longitude;
    public double lat;
    public double lng;

    public CityInfo() {
    }

    /** An address given as text. */
    public CityInfo(String address) {
        formattedAddress = address == null ? "" : address;
    }

    private double la() { return latitude != 0 ? latitude : lat; }
    private double lo() { return longitude != 0 ? longitude : lng; }

    /** Some address text, or a position. */
    public boolean isValid() {
        return !StringUtils.isEmpty(formattedAddress) || !StringUtils.isEmpty(city) || la() != 0 || lo() != 0;
    }

    /** Province, city, district and street. */
    public String getFullName() {
        String s = join(province, city, district, street + streetNumber);
        return s.isEmpty() ? formattedAddress : s;
    }

    /** City and district. */
    public String getShortName() {
        String s = join(city, district);
        return s.isEmpty() ? formattedAddress : s;
    }

    public String getAddress() {
        return !StringUtils.isEmpty(formattedAddress) ? formattedAddress : getFullName();
    }

    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (StringUtils.isEmpty(p) || sb.indexOf(p) >= 0) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(p);
        }
        return sb.toString();
    }
}
