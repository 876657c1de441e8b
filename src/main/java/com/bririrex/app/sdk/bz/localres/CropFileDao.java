package com.bririrex.app.sdk.bz.localres;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.bririrex.app.sdk.bz.album.db.EventManager;
import com.bririrex.app.sdk.bz.album.service.MediaDao;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.ImageFile;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;
import com.bririrex.app.sdk.utils.FileUtils;

import java.io.File;

/** The phone's video files in the provider, by local path; new files are handed to the media scanner. */
public class CropFileDao extends MediaDao<CropFileInfo> {
    private final Context context;

    public CropFileDao(Context context) {
        super(context, EventManager.CONTENT_URI, CropFileInfo.class);
        this.context = context;
    }

    public CropFileInfo findByPath(String path) { return queryByPath(path); }

    /**
     * The file's facts as a picture-or-video entry of the album (made from the file when it has
     * no row and create); valid when the file is there.
     */
    public ImageFile findByPath(String path, boolean create) {
        CropFileInfo f = queryByPath(path);
        if (f == null && !create) return null;
        ImageFile i = new ImageFile();
        i.localPath = path;
        i.name = f != null ? f.name : FileUtils.getFileName(path);
        i.duration = f != null ? f.duration : 0;
        i.fileType = MediaFile.TYPE_VIDEO;
        i.valid = path != null && new File(path).exists();
        return i;
    }
    public CropFileInfo getByPath(String path) { return queryByPath(path); }
    public CropFileInfo getFile(String path) { return queryByPath(path); }
    public void add(CropFileInfo f) { update(f); }

    /** Tells the system's media store of the files. */
    public void rescan(String[] paths) {
        MediaScannerConnection.scanFile(context, paths, null, null);
    }

    public void notifyChanged(String[] paths) { rescan(paths); }

    public void updateThumbTryCount(String path, int count) {
        CropFileInfo f = queryByPath(path);
        if (f == null) return;
        f.thumbTryCount = count;
        update(f);
    }
}
