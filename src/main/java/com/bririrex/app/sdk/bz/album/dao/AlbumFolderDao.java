package com.bririrex.app.sdk.bz.album.dao;

import com.bririrex.app.sdk.bz.album.model.AlbumFolder;
import com.bririrex.app.sdk.bz.album.service.MediaManager;

import java.util.ArrayList;
import java.util.List;

/** The album's folders, as the media manager builds them. */
public class AlbumFolderDao {
    private final MediaManager manager;

    public AlbumFolderDao(MediaManager manager) { this.manager = manager; }

    /** The folders (rebuilt first when refresh); the empty ones left out. */
    public List<AlbumFolder> queryFolders(boolean refresh) {
        if (refresh) manager.updateFolders();
        List<AlbumFolder> l = new ArrayList<AlbumFolder>();
        for (AlbumFolder f : manager.folders) if (f.fileNum > 0) l.add(f);
        return l;
    }
}
