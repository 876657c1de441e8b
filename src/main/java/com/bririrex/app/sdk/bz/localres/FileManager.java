package com.bririrex.app.sdk.bz.localres;

import android.content.Context;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.album.db.AlbumContract;
import com.bririrex.app.sdk.bz.album.service.MediaManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaHelper;
import com.bririrex.app.sdk.bz.download.manager.DownloadManager;
import com.bririrex.app.sdk.message.MessageDispatcher;
import com.bririrex.app.sdk.provider.JsonContract;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * The phone's copies of camera files: the video table (fileDao), the downloads, the cameras'
 * album records (mediaDao) and the sync of a camera's list. Reached as fileMgr,
 * localResService and downloadService.
 */
public class FileManager extends MessageDispatcher {
    public CropFileDao fileDao;
    public CropFileDao fileInfoStore;
    public DownloadManager downloadMgr;
    public DownloadManager downloadManager;
    public DownloadManager downloadTaskManager;
    public MediaHelperDao mediaDao;
    public final MediaManager.Task playTask = new MediaManager.Task();
    public final SyncHelper syncHelper = new SyncHelper();

    /** The cameras' album records, by BSSID. */
    public static class MediaHelperDao extends JsonContract<MediaHelper> {
        public MediaHelperDao(Context c) { super(c, AlbumContract.CONTENT_URI, MediaHelper.class); }

        public List<MediaHelper> queryByBssid(String bssid) { return queryByKey(bssid); }
    }

    /** Reads a camera's playback list again. */
    public static class SyncHelper {
        public void sync(CameraDevice d) {
            if (d != null) SdkManager.getInstance().playbackService.queryPlaybackList(d);
        }
    }

    public void init(Context context, DownloadManager downloads) {
        fileDao = fileInfoStore = new CropFileDao(context);
        downloadMgr = downloadManager = downloadTaskManager = downloads;
        mediaDao = new MediaHelperDao(context);
    }

    public void cancelTasks(Collection<?> items) { downloadManager.cancelTasks(items); }

    /** Stops every transfer. */
    public void cancelTasks() { downloadManager.stopDownload(null); }

    public void stopDownload(CameraDevice d) { downloadManager.stopDownload(d); }

    /** Deletes the phone's copy and its row. */
    public boolean deleteFile(String path) {
        boolean had = fileDao.deleteByKey(path) > 0;
        return (path != null && new File(path).delete()) || had;
    }
}
