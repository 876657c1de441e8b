package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.ddsport.util.DdsPortUtils;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.ImageFile;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaHelper;
import com.bririrex.app.sdk.bz.media.VideoFrameUtils;

import java.io.File;

/**
 * Adds a snapshot taken on the phone, and a camera's event file fetched in the background, to the camera's album under
 * the kinds its event pages read: snapshot page 1 (the phone's snapshot) and 7 (the camera's), urgent page 8 (a clip);
 * a file downloaded from a camera as a plain one (0), which the album tab's pages read. A video is a CropFileInfo.
 */
public class LocalResManager {
    public static final int KIND_SNAPSHOT = 1;
    public static final int KIND_CAMERA_SNAPSHOT = 7;
    public static final int KIND_URGENT_CLIP = 8;

    public void addCaptureFile(File file, boolean favorite, CameraDevice d) {
        add(file, favorite, MediaHelper.getAlbumId(d), KIND_SNAPSHOT);
    }

    /** A camera's event file: a picture is its snapshot, a video an urgent clip. */
    public void addEventFile(File file, long albumId) {
        add(file, false, albumId, VideoFrameUtils.isVideoFile(file.getName()) ? KIND_URGENT_CLIP : KIND_CAMERA_SNAPSHOT);
    }

    /** A file downloaded from a camera: a plain picture or video of its album, where the album tab's pages read it. */
    public void addDownloadedFile(File file, long albumId) {
        add(file, false, albumId, 0);
    }

    private void add(File file, boolean favorite, long albumId, int kind) {
        if (file == null || !file.exists()) return;
        MediaFile f = VideoFrameUtils.isVideoFile(file.getName()) ? new CropFileInfo(file) : new ImageFile();
        f.localPath = file.getAbsolutePath();
        f.name = file.getName();
        if (f instanceof CropFileInfo) f.duration = VideoFrameUtils.getDuration(f.localPath); // its length, which its screens hand on
        // a camera's file (a download or an event) dates from the recording's time in its name, as its cell shows it
        long recorded = kind != KIND_SNAPSHOT ? DdsPortUtils.parseTime(DdsPortUtils.getTimeString(f.name)) : 0;
        f.createTime = f.timestamp = recorded > 0 ? recorded : file.lastModified();
        f.downloaded = f.isDownloaded = f.isDownFinish = true;
        f.favorite = f.isFavorite = favorite;
        f.albumId = albumId;
        f.fileType = kind;
        if (f instanceof ImageFile) ((ImageFile) f).isNew = true;
        SdkManager.getInstance().mediaManager.update(f);
    }
}
