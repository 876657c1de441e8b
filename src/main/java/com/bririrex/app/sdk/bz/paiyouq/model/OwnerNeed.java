/*
 * Holds one request of a car owner, with its id, a type code, text content and creation time,
 * passed between Android components as a Parcel.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

/** What a car owner asks the service for. */
public class OwnerNeed implements Parcelable {
    public long id;
    public int type;
    public String content;
    public long createTime;

    public OwnerNeed() {
    }

    /**
     * Must read long, int, String, long in the order writeToParcel writes them, or the fields come
     * back shifted.
     */
    protected OwnerNeed(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        content = in.readString();
        createTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeString(content);
        dest.writeLong(createTime);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<OwnerNeed> CREATOR = new Creator<OwnerNeed>() {
        @Override
        public OwnerNeed createFromParcel(Parcel in) { return new OwnerNeed(in); }

        @Override
        public OwnerNeed[] newArray(int size) { return new OwnerNeed[size]; }
    };
}
