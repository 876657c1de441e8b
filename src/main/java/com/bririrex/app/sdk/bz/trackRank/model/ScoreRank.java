/*
 * One entry of a score ranking: a user, that user's score and the rank position, sent between
 * components as a Parcel.
 */
package com.bririrex.app.sdk.bz.trackRank.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.io.Serializable;

public class ScoreRank implements Parcelable, Serializable {
    private static final long serialVersionUID = 3300831739738241514L;

    public int rank;
    public User user;
    public int score;

    public ScoreRank() {
    }

    /**
     * Order user, score, rank must stay in step with writeToParcel; User's class loader lets
     * readParcelable resolve the class name written with the user.
     */
    protected ScoreRank(Parcel in) {
        user = in.readParcelable(User.class.getClassLoader());
        score = in.readInt();
        rank = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, flags);
        dest.writeInt(score);
        dest.writeInt(rank);
    }

    public static final Creator<ScoreRank> CREATOR = new Creator<ScoreRank>() {
        @Override
        public ScoreRank createFromParcel(Parcel in) {
            return new ScoreRank(in);
        }

        @Override
        public ScoreRank[] newArray(int size) {
            return new ScoreRank[size];
        }
    };
}
