/*
 * Fills a day-header slot in a list of media items. It reports its title as the file name and its
 * creation time, and returns empty strings, zero, false or null for every file-related getter.
 * Only the title and the time travel through a Parcel.
 */
package com.renvofen.shhcdvcam.bean;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.drameria.acase.bean.MediaItem;

/** The header row of one day in an album list: it carries the day's title, and no file. */
public class GroupItem implements MediaItem {

    private final String title;
    private final long createTime;

    public GroupItem(String title, long createTime) {
        this.title = title;
        this.createTime = createTime;
    }

    public String getTitle() { return title; }

    @Override public String getMediaItemPath() { return ""; }
    @Override public String getMediaItemUrl() { return ""; }
    @Override public String getMediaItemFileName() { return title; }
    @Override public String getMediaItemThumbPath() { return ""; }
    @Override public long getMediaItemCreateTime() { return createTime; }
    @Override public int getMediaItemDuration() { return 0; }
    /**
     * The only getter that returns null; the string getters return empty strings instead.
     */
    @Override public Uri getMediaItemUri() { return null; }
    @Override public boolean isMediaItemVideo() { return false; }
    @Override public String getSize(Context context) { return ""; }

    @Override public int describeContents() { return 0; }

    /**
     * The title is written before the time, and createFromParcel reads them in the same order;
     * changing one order without the other mixes them up.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeLong(createTime);
    }

    public static final Creator<GroupItem> CREATOR = new Creator<GroupItem>() {
        @Override public GroupItem createFromParcel(Parcel in) { return new GroupItem(in.readString(), in.readLong()); }
        @Override public GroupItem[] newArray(int size) { return new GroupItem[size]; }
    };
}
