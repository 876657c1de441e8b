/*
 * Shows an album list that listens for media messages 197892 and 197894 from the moment
 * handleIntent runs until release. On 197894 it removes the reported files from the downloaded
 * photo and video lists stored under key 1, then refreshes the list. On 197892 it only refreshes.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;

import java.util.Collection;
import java.util.List;

/**
 * 快照事件列表显示
 */

public class SnapshotEventView extends AlbumListDisplay {
    public SnapshotEventView(Context context) {
        super(context);
    }

    public SnapshotEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnapshotEventView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void handleIntent(Intent intent) {
        // Registration happens on each handleIntent call; release unregisters this view after the
        // parent has released.
        SdkManager.getInstance().mediaService.register(197892, this);
        SdkManager.getInstance().mediaService.register(197894, this);
        super.handleIntent(intent);
    }

    @Override
    public void release() {
        super.release();
        SdkManager.getInstance().mediaService.unregister(this);
    }

    @Override
    public boolean msgArrival(int msgId, Object object) {
        // 197892 falls through to the shared refresh. A null or empty 197894 payload and any other
        // message return without refreshing. Every path returns false.
        switch (msgId) {
            case 197892:
                break;
            case 197894:
                if (object == null) {
                    return false;
                }
                Collection<MediaFile> files = (Collection<MediaFile>) object;
                if (files.isEmpty()) {
                    return false;
                }
                // Only the lists under key 1 are pruned; removeAll relies on MediaFile equality to
                // match the reported files.
                List<MediaFile> photoList = downloadedPhotoMap.get(1);
                if (photoList != null && !photoList.isEmpty()) {
                    photoList.removeAll(files);
                }
                List<MediaFile> videoList = downloadedVideoMap.get(1);
                if (videoList != null && !videoList.isEmpty()) {
                    videoList.removeAll(files);
                }
                break;
            default:
                return false;
        }

        refresh(false);
        return false;
    }
}
