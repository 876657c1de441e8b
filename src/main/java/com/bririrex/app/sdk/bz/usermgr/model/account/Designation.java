/*
 * One title held by a user, made of an id, a numeric type and a text, written to and read from a
 * Parcel in the order id, type, des. Attention.getShowDesignationType picks the largest type from
 * a list of these.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class Designation implements Parcelable, Serializable {
    @JsonIgnore
    public static final int DESIGNATION_TYPE_EXPERIENCE = 5;
    public int id;
    /**
     * 称号类型
     */
    public int type;
    /**
     * 描述
     */
    public String des;

    public Designation() {
    }

    /**
     * Must read in the same order writeToParcel writes; a mismatch would shift every later field.
     */
    protected Designation(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        des = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(des);
    }

    public static final Creator<Designation> CREATOR = new Creator<Designation>() {
        @Override
        public Designation createFromParcel(Parcel in) {
            return new Designation(in);
        }

        @Override
        public Designation[] newArray(int size) {
            return new Designation[size];
        }
    };
}
