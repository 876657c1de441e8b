/*
 * init must come first: it creates the picture and video DAOs over the vimage and vvideo tables
 * and builds the folder list, and the other methods use those DAOs without checks. Edits and
 * deletions go to whichever table holds the file, then MSG_ALBUM_CHANGED is sent with the file or
 * path. folders is shared state, rebuilt by updateFolders and read through folderDao; the Task
 * flags only record stopped or started.
 */
package com.bririrex.app.sdk.bz.album.service;

import android.content.Context;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.album.dao.AlbumFolderDao;
import com.bririrex.app.sdk.bz.album.db.EventManager;
import com.bririrex.app.sdk.bz.album.db.ImageContract;
import com.bririrex.app.sdk.bz.album.model.AlbumFolder;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.ImageFile;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;
import com.bririrex.app.sdk.bz.download.manager.DownloadManager;
import com.bririrex.app.sdk.bz.media.folder.MediaFolder;
import com.bririrex.app.sdk.callback.ResultCallback;
import com.bririrex.app.sdk.message.MessageDispatcher;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The phone's album: pictures (imageDao) and videos (videoDao) with their folders, favourites and
 * deletion, and the album messages (196609: the album changed). Reached as mediaMgr,
 * mediaManager and mediaService.
 */
public class MediaManager extends MessageDispatcher {
    public static final int MSG_ALBUM_CHANGED = 196609;
    public MediaDao<ImageFile> imageDao;
    public MediaDao<CropFileInfo> videoDao;
    public MediaDao<CropFileInfo> cropFileDao;
    public EventManager eventManager;
    public ImageContract imageContract;
    public final List<AlbumFolder> folders = new ArrayList<AlbumFolder>();
    public MediaFolder folder;
    public final AlbumFolderDao folderDao = new AlbumFolderDao(this);
    public DownloadManager downloadManager;
    public final Task loadTask = new Task();
    /**
     * The same Task as loadTask, so starting or stopping one changes both.
     */
    public final Task activeTask = loadTask;
    public final Task connectThread = new Task();

    /** A background job of the album that can be stopped. */
    public static class Task {
        /**
         * Volatile so a stop from one thread is seen by a job polling isStopped on another.
         */
        private volatile boolean stopped;

        public void start() { stopped = false; }

        public void stop() { stopped = true; }

        public boolean isStopped() { return stopped; }
    }

    public void init(Context context, DownloadManager downloads) {
        imageDao = new MediaDao<ImageFile>(context, ImageContract.CONTENT_URI, ImageFile.class);
        videoDao = new MediaDao<CropFileInfo>(context, EventManager.CONTENT_URI, CropFileInfo.class);
        cropFileDao = videoDao;
        eventManager = new EventManager(context);
        imageContract = new ImageContract(context);
        downloadManager = downloads;
        updateFolders();
    }

    /** Rebuilds the folders: one per camera of the album, with its file count and newest cover. */
    public void updateFolders() {
        // Before init the DAOs are null, so this does nothing and folders stays as it was.
        if (imageDao == null) return;
        folders.clear();
        // Pictures come before videos, so folders follow the order in which album ids first
        // appear, pictures first.
        List<MediaFile> all = new ArrayList<MediaFile>(imageDao.queryAll());
        all.addAll(videoDao.queryAll());
        for (MediaFile f : all) {
            AlbumFolder af = null;
            for (AlbumFolder x : folders) if (x.id == f.albumId) af = x;
            if (af == null) {
                af = new MediaFolder();
                af.id = f.albumId;
                af.name = getFolderName(f.albumId);
                folders.add(af);
            }
            af.fileNum++;
            // The cover is the file highest by compareTo; on a tie the earlier one stays.
            if (af.coverFile == null || f.compareTo(af.coverFile) > 0) af.coverFile = f;
        }
        // folder is the first album built: the one of the first picture row, or of the first video
        // when there are no pictures.
        folder = folders.isEmpty() ? null : (MediaFolder) folders.get(0);
    }

    /** The name of the camera an album belongs to. */
    public String getFolderName(long albumId) {
        CameraDevice d = getDeviceByAlbumId(albumId);
        return d == null ? String.valueOf(albumId) : String.valueOf(d.getDisplayName());
    }

    /** The album id of a camera: its position in the device list, from 1. */
    public CameraDevice getDeviceByAlbumId(long albumId) {
        List<CameraDevice> l = SdkManager.getInstance().deviceService.getDevices();
        // Album 1 maps to index 0; ids of 0 or less, or past the list's end, give null.
        int i = (int) albumId - 1;
        return i >= 0 && i < l.size() ? l.get(i) : null;
    }

    public void update(MediaFile f) {
        if (f instanceof ImageFile) imageDao.update((ImageFile) f);
        else if (f instanceof CropFileInfo) videoDao.update((CropFileInfo) f);
        // Sent even when the file is of neither type and no table was written.
        notifyMessage(MSG_ALBUM_CHANGED, f);
    }

    public void setFavorite(Collection<? extends MediaFile> files, boolean favorite) {
        for (MediaFile f : files) {
            // Both flags are set so queryFavorite, which reads either, sees the new value; each
            // file is written and announced on its own.
            f.favorite = f.isFavorite = favorite;
            update(f);
        }
    }

    public void setFavorite(String path, boolean favorite) {
        // Looks only in the picture table; a path not found there changes nothing.
        ImageFile f = imageDao.queryByPath(path);
        if (f != null) setFavorite(Collections.singletonList(f), favorite);
    }

    /** Deletes the file from the phone and the album; false when it wasn't in the album. */
    public boolean deleteFile(String path) {
        int n = imageDao.deleteByKey(path) + videoDao.deleteByKey(path);
        // The file is removed from storage whether or not a row matched, and the result of that
        // delete is not checked; folders are not rebuilt here, which deleteFiles does once at the
        // end.
        if (path != null) new File(path).delete();
        if (n > 0) notifyMessage(MSG_ALBUM_CHANGED, path);
        return n > 0;
    }

    public int deleteFiles(Collection<? extends MediaFile> files) {
        int n = 0;
        for (MediaFile f : files) {
            // When the path is missing or deleteFile finds no row, the name is tried as the key in
            // both tables, without a message; each file counts once.
            if (f.localPath != null && deleteFile(f.localPath)) n++;
            else if (f.name != null && (imageDao.deleteByKey(f.name) + videoDao.deleteByKey(f.name)) > 0) n++;
        }
        updateFolders();
        return n;
    }

    /** Deletes on a worker thread and hands the count to the callback. */
    public void deleteFiles(final Collection<? extends MediaFile> files, final ResultCallback cb) {
        // Copied on the caller's thread so later changes to the caller's collection don't reach
        // the worker; the callback then runs on the worker thread.
        final List<MediaFile> copy = new ArrayList<MediaFile>(files);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int n = deleteFiles(copy);
                VLog.v("MediaManager", "deleted " + n);
                if (cb != null) cb.onResult(n);
            }
        }, "album_delete").start();
    }

    public void resetState() {
        loadTask.start();
        connectThread.start();
    }

    public void release() {
        loadTask.stop();
        connectThread.stop();
    }
}
