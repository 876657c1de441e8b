/*
 * Shows an album list that listens for media messages 197892 and 197894 from handleIntent until
 * release, working on the downloaded lists stored under key 0. On 197894 the reported files are
 * removed from those lists and the view refreshes. On 197893 the database records of files that
 * are no longer on disk are deleted on a background task, and the view refreshes only if a record
 * was removed.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.album.db.EventManager;
import com.bririrex.app.sdk.bz.album.db.ImageContract;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;
import com.bririrex.app.sdk.utils.SystemUtils;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 *  紧急事件列表显示
 */
public class UrgentEventView extends AlbumListDisplay{
    public UrgentEventView(Context context) {
        super(context);
    }

    public UrgentEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UrgentEventView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void handleIntent(Intent intent) {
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
        switch (msgId) {
            case 197892:
                break;
            // Returns at once in all cases; any refresh for this message happens later in
            // onPostExecute, not at the shared refresh below.
            case 197893:
                if (object == null) {
                    return false;
                }
                Collection<MediaFile> files = (Collection<MediaFile>) object;
                EventManager eventFactory = SdkManager.getInstance().mediaService.eventManager;
                ImageContract imageFactory = SdkManager.getInstance().mediaService.imageContract;
                if (!files.isEmpty()) {
                    SystemUtils.asyncTaskExec(new AsyncTask() {

                        @Override
                        protected Boolean doInBackground(Object[] params) {
                            boolean bChange = false;
                            for (MediaFile mf : files) {
                                // the file is still present locally, nothing to remove
                                if (mf.isDownloaded && new File(mf.localPath).exists()) {
                                    continue;
                                }

                                // Videos are looked up in the event store and other files in the
                                // image store, both by local path. A file with no record is
                                // skipped, so bChange only reports real deletions. For example,
                                // three files, one still on disk, one with no record and one with
                                // a record, give one delete and a result of true.
                                if (mf.isVideo()) {
                                    if (eventFactory.queryByPath(mf.localPath) == null) {
                                        continue;
                                    }
                                    eventFactory.deleteByPath(mf.localPath);
                                } else {
                                    if (imageFactory.queryByPath(mf.localPath) == null) {
                                        continue;
                                    }
                                    imageFactory.deleteByPath(mf.localPath);
                                }
                                bChange = true;
                            }
                            return bChange;
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            // onPostExecute runs on the UI thread, so refresh is called there and
                            // not from the background loop.
                            Boolean bChange = (Boolean) result;
                            super.onPostExecute(bChange);
                            if (bChange) {
                                refresh(false);
                            }
                        }
                    });
                    return false;
                }
                return false;
            case 197894:
                if (object == null) {
                    return false;
                }
                Collection<MediaFile> deletedFiles = (Collection<MediaFile>) object;
                if (deletedFiles.isEmpty()) {
                    return false;
                }
                // Only the lists under key 0 are pruned here, where SnapshotEventView uses key 1.
                List<MediaFile> photoList = downloadedPhotoMap.get(0);
                if (photoList != null && !photoList.isEmpty()) {
                    photoList.removeAll(deletedFiles);
                }
                List<MediaFile> videoList = downloadedVideoMap.get(0);
                if (videoList != null && !videoList.isEmpty()) {
                    videoList.removeAll(deletedFiles);
                }
                break;
            default:
                return false;
        }

        // Shared refresh for 197892 and for a non-empty 197894 payload. Every path returns false.
        refresh(false);
        return false;
    }
}
