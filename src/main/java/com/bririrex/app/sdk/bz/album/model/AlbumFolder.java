package com.bririrex.app.sdk.bz.album.model;

import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;

/** A folder of the album: its id (negative for the built-in ones), name, count and cover. */
public class AlbumFolder {
    public long id;
    public String name;
    public int fileNum;
    public MediaFile coverFile;
}
