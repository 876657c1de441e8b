package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.downloadtask.ImageFile;

import java.io.File;

/** Adds a snapshot taken from the live view to the album. */
public class LocalResManager {
    public void addCaptureFile(File file, boolean favorite, CameraDevice d) {
        if (file == null || !file.exists()) return;
        ImageFile f = new ImageFile();
        f.localPath = file.getAbsolutePath();
        f.name = file.getName();
        f.createTime = f.timestamp = file.lastModified();
        f.downloaded = f.isDownloaded = f.isDownFinish = true;
        f.favorite = f.isFavorite = favorite;
        f.albumId = com.bririrex.app.sdk.bz.download.downloadtask.MediaHelper.getAlbumId(d);
        f.isNew = true;
        SdkManager.getInstance().mediaManager.update(f);
    }
}
