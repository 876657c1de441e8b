/*
 * Holds one owner's plate number with its province and id, passed between Android components as a
 * Parcel and copied with clone.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A car plate of an owner. */
public class OwnerCarPlate implements Parcelable, Cloneable {
    public long id;
    public String plateNo;
    public String province;

    public OwnerCarPlate() {
    }

    /**
     * Reads id, plateNo and province in the order writeToParcel writes them; changing one order
     * without the other shifts every later field.
     */
    protected OwnerCarPlate(Parcel in) {
        id = in.readLong();
        plateNo = in.readString();
        province = in.readString();
    }

    @Override
    public OwnerCarPlate clone() {
        try {
            // The copy is shallow, so both objects share the same immutable Strings.
            return (OwnerCarPlate) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(plateNo);
        dest.writeString(province);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<OwnerCarPlate> CREATOR = new Creator<OwnerCarPlate>() {
        @Override
        public OwnerCarPlate createFromParcel(Parcel in) { return new OwnerCarPlate(in); }

        @Override
        public OwnerCarPlate[] newArray(int size) { return new OwnerCarPlate[size]; }
    };
}
