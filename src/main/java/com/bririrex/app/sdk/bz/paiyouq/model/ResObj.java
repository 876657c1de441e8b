/*
 * Describes one picture or video chosen for a post, with its local and remote path and a caption,
 * passed as a Parcel; equality follows the local path.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A picture or video picked for a post: its local file, kind (1 picture, 2 video) and caption. */
public class ResObj implements Parcelable {
    public int type;
    public String localPath;
    public String remotePath;
    public String des;

    public ResObj() {
    }

    /**
     * Reads the four fields in the order writeToParcel writes them.
     */
    protected ResObj(Parcel in) {
        type = in.readInt();
        localPath = in.readString();
        remotePath = in.readString();
        des = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(localPath);
        dest.writeString(remotePath);
        dest.writeString(des);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<ResObj> CREATOR = new Creator<ResObj>() {
        @Override
        public ResObj createFromParcel(Parcel in) { return new ResObj(in); }

        @Override
        public ResObj[] newArray(int size) { return new ResObj[size]; }
    };

    @Override
    public boolean equals(Object o) {
        // Only localPath decides identity, so the same file picked twice counts once in a set; an
        // object with a null localPath equals nothing, not even itself.
        return o instanceof ResObj && localPath != null && localPath.equals(((ResObj) o).localPath);
    }

    @Override
    public int hashCode() { return localPath == null ? 0 : localPath.hashCode(); }
}
