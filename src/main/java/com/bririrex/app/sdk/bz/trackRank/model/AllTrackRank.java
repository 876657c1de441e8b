/*
 * Holds three ranking lists (score, time and mileage) plus a flag and a local timestamp. It can
 * copy itself, write itself to an Android Parcel, or be rebuilt from one through CREATOR. The JSON
 * mapping fills the flag from the "code" key and leaves createTime out.
 */
package com.bririrex.app.sdk.bz.trackRank.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

public class AllTrackRank implements Parcelable, Serializable, Cloneable {
    private static final long serialVersionUID = 6985698590187003343L;

    public ArrayList<ScoreRank> scoreRank;
    public ArrayList<TimeRank> timeRank;
    public ArrayList<MileageRank> mileageRank;
    @JsonIgnore
    public long createTime;
    @JsonProperty(value = "code")
    public boolean isNoFriend;

    public AllTrackRank() {
    }

    /**
     * Reads createTime, the flag byte, then the score, mileage and time lists, in the exact order
     * writeToParcel writes them; that order differs from the field declaration order, so both
     * methods must change together.
     */
    protected AllTrackRank(Parcel in) {
        createTime = in.readLong();
        isNoFriend = in.readByte() != 0;
        scoreRank = in.createTypedArrayList(ScoreRank.CREATOR);
        mileageRank = in.createTypedArrayList(MileageRank.CREATOR);
        timeRank = in.createTypedArrayList(TimeRank.CREATOR);
    }

    /**
     * Gives the copy its own ArrayList for each non-null list, so adding or removing entries on
     * the copy leaves this object's lists untouched; ArrayList.clone is shallow, so the rank
     * entries themselves stay shared.
     */
    @Override
    public Object clone() {
        try {
            AllTrackRank copied = (AllTrackRank)super.clone();
            if(mileageRank!=null) {
                copied.mileageRank = (ArrayList)mileageRank.clone();
            }
            if(timeRank!=null) {
                copied.timeRank = (ArrayList)timeRank.clone();
            }
            if(scoreRank!=null) {
                copied.scoreRank = (ArrayList)scoreRank.clone();
            }
            return copied;
        }catch(CloneNotSupportedException e) {
            // Unreachable in practice because the class implements Cloneable, so super.clone does
            // not throw here.
            throw new AssertionError();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(createTime);
        dest.writeByte((byte) (isNoFriend ? 1 : 0));
        dest.writeTypedList(scoreRank);
        dest.writeTypedList(mileageRank);
        dest.writeTypedList(timeRank);
    }

    public static final Creator<AllTrackRank> CREATOR = new Creator<AllTrackRank>() {
        @Override
        public AllTrackRank createFromParcel(Parcel in) {
            return new AllTrackRank(in);
        }

        @Override
        public AllTrackRank[] newArray(int size) {
            return new AllTrackRank[size];
        }
    };
}
