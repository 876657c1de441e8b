package com.bririrex.app.sdk.bz.media.folder;

import com.bririrex.app.sdk.bz.album.model.AlbumFolder;

/** The album folder the map view shows. */
public class MediaFolder extends AlbumFolder {
}
