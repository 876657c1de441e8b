/*
 * Serializable record of a shop's name, cover, coordinates, address and phones, whose identity is
 * its id alone.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import java.io.Serializable;

public class VShopLocation implements Serializable {

    private static final long serialVersionUID=2205392989134168533L;;
    public long id = -1;
    public String coverPath;
    public String name;
    public double latitude;
    public double longitude;
    public int gpsType = 0;
    public String address;
    public String phone1;
    public String phone2;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;

        VShopLocation other = (VShopLocation) o;
        // Only id is compared, so two shops that both keep the default -1 are equal.
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int as id ^ (id >>> 32), consistent with equals using id
        // alone.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }
}
