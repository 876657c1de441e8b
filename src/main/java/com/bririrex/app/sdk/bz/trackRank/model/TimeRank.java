/*
 * One entry of a time ranking: a user, that user's time value and rank position, carried across
 * components as a Parcel.
 */
package com.bririrex.app.sdk.bz.trackRank.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.io.Serializable;

public class TimeRank implements Parcelable, Serializable {
    private static final long serialVersionUID = 6567093482998298455L;

    public int rank;
    public User user;
    public int time;

    public TimeRank() {
    }

    /**
     * Reads in writeToParcel's order (user, time, rank); a change to either side alone shifts
     * every later value.
     */
    protected TimeRank(Parcel in) {
        user = in.readParcelable(User.class.getClassLoader());
        time = in.readInt();
        rank = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, flags);
        dest.writeInt(time);
        dest.writeInt(rank);
    }

    public static final Creator<TimeRank> CREATOR = new Creator<TimeRank>() {
        @Override
        public TimeRank createFromParcel(Parcel in) {
            return new TimeRank(in);
        }

        @Override
        public TimeRank[] newArray(int size) {
            return new TimeRank[size];
        }
    };
}
