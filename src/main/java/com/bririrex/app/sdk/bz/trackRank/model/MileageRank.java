/*
 * One entry of a mileage ranking: a user, that user's mileage and the rank position, passed
 * between Android components as a Parcel.
 */
package com.bririrex.app.sdk.bz.trackRank.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.io.Serializable;

public class MileageRank implements Parcelable, Serializable {
    private static final long serialVersionUID = -4778676097594174694L;

    public int rank;
    public User user;
    public int mileage;

    public MileageRank() {
    }

    /**
     * Reads user, then mileage, then rank, matching writeToParcel; the user is read with User's
     * class loader because writeParcelable stores the object's class name.
     */
    protected MileageRank(Parcel in) {
        user = in.readParcelable(User.class.getClassLoader());
        mileage = in.readInt();
        rank = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, flags);
        dest.writeInt(mileage);
        dest.writeInt(rank);
    }

    public static final Creator<MileageRank> CREATOR = new Creator<MileageRank>() {
        @Override
        public MileageRank createFromParcel(Parcel in) {
            return new MileageRank(in);
        }

        @Override
        public MileageRank[] newArray(int size) {
            return new MileageRank[size];
        }
    };
}
