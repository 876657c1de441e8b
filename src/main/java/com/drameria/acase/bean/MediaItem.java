package com.drameria.acase.bean;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;

/**
 * One file of an album, on the phone or on the camera. Written in Java so that callers may use
 * both the getter form ({@code getMediaItemPath()}) and the property form ({@code mediaItemPath}).
 */
public interface MediaItem extends Parcelable {

    String getMediaItemPath();

    String getMediaItemUrl();

    String getMediaItemFileName();

    String getMediaItemThumbPath();

    long getMediaItemCreateTime();

    int getMediaItemDuration();

    Uri getMediaItemUri();

    boolean isMediaItemVideo();

    String getSize(Context context);
}
