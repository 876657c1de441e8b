package com.bririrex.app.sdk.bz.usermgr.model.grade;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/** A user's level, experience and gold. */
public class GradeInfo implements Parcelable, Serializable {
    public int level;
    public double experience;
    public double weekGetExp;
    public int gold;
    public int totalGold;
    public int weekGold;
    public int weekUseGold;

    public GradeInfo() {
    }

    protected GradeInfo(Parcel in) {
        level = in.readInt();
        experience = in.readDouble();
        weekGetExp = in.readDouble();
        gold = in.readInt();
        totalGold = in.readInt();
        weekGold = in.readInt();
        weekUseGold = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(level);
        dest.writeDouble(experience);
        dest.writeDouble(weekGetExp);
        dest.writeInt(gold);
        dest.writeInt(totalGold);
        dest.writeInt(weekGold);
        dest.writeInt(weekUseGold);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<GradeInfo> CREATOR = new Creator<GradeInfo>() {
        @Override
        public GradeInfo createFromParcel(Parcel in) { return new GradeInfo(in); }

        @Override
        public GradeInfo[] newArray(int size) { return new GradeInfo[size]; }
    };
}
