/*
 * Every query reads the whole table through queryAll, keeps the rows a Filter accepts, sorts them
 * in reverse of MediaFile's natural order and, for a positive size, cuts the list to that many.
 * Rows are keyed by local path, or by name when a file has none, and delete uses the same key. The
 * TopSize wrappers over unlimited queries cut the already sorted list themselves.
 */
package com.bririrex.app.sdk.bz.album.service;

import android.content.Context;
import android.net.Uri;

import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;
import com.bririrex.app.sdk.provider.JsonContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The album's files of one kind (pictures or videos) in the provider, keyed by local path (or
 * name). The queries filter by album, folder, kind, state, favourite or event level; the
 * "TopSize" forms return the newest size files.
 */
public class MediaDao<T extends MediaFile> extends JsonContract<T> {
    public MediaDao(Context context, Uri uri, Class<T> type) {
        super(context, uri, type);
    }

    /**
     * A row stored without a local path is keyed, and later deleted, by its name.
     */
    @Override
    protected String keyOf(T f) { return f.localPath != null ? f.localPath : f.name; }

    interface Filter<T> {
        boolean keep(T f);
    }

    /**
     * A size of zero or less keeps every match; the cut is copied out of subList, so the caller
     * gets a list not tied to the sorted one. Example: 7 matches with size 5 give the first 5
     * after sorting.
     */
    private List<T> filter(Filter<T> f, int size) {
        List<T> out = new ArrayList<T>();
        for (T m : queryAll()) if (f == null || f.keep(m)) out.add(m);
        // Needs MediaFile to be Comparable; the rows highest in that order come first, so the cut
        // keeps those.
        Collections.sort(out, Collections.reverseOrder());
        return size > 0 && out.size() > size ? new ArrayList<T>(out.subList(0, size)) : out;
    }

    /** The file at the path; none for no path (a plain photo has no crop path). */
    public T queryByPath(String path) {
        // A null path answers null without reading the table.
        if (path == null) return null;
        List<T> l = queryByKey(path);
        return l.isEmpty() ? null : l.get(0);
    }

    public List<T> queryTopSize(int size) { return filter(null, size); }

    public List<T> queryAllByAlbumId(final long albumId) {
        return filter(new Filter<T>() { public boolean keep(T f) { return f.albumId == albumId; } }, 0);
    }

    /**
     * Cuts the sorted list here rather than in filter, so a size of 0 gives an empty list whenever
     * any row matches.
     */
    public List<T> queryTopSizeByAlbumId(long albumId, int size) {
        List<T> l = queryAllByAlbumId(albumId);
        return l.size() > size ? new ArrayList<T>(l.subList(0, size)) : l;
    }

    public List<T> queryByAlbumIdAndType(final long albumId, final int type) {
        return filter(new Filter<T>() { public boolean keep(T f) { return f.albumId == albumId && f.fileType == type; } }, 0);
    }

    public List<T> queryTopSizeByAlbumIdAndType(long albumId, int size, int type) {
        List<T> l = queryByAlbumIdAndType(albumId, type);
        return l.size() > size ? new ArrayList<T>(l.subList(0, size)) : l;
    }

    /** Files of any of the kinds. */
    public List<T> queryTopSizeByAlbumIdAndType(final long albumId, int size, final int[] types) {
        // An empty types array keeps no rows; a size of 0 returns every match.
        return filter(new Filter<T>() {
            public boolean keep(T f) {
                if (f.albumId != albumId) return false;
                for (int t : types) if (f.fileType == t) return true;
                return false;
            }
        }, size);
    }

    public List<T> queryByAlbumIdAndType(long albumId, int[] types) { return queryTopSizeByAlbumIdAndType(albumId, 0, types); }

    /** The newest size files of any of the kinds. */
    public List<T> queryTopSizeByType(int size, final int[] types) {
        return filter(new Filter<T>() {
            public boolean keep(T f) {
                for (int t : types) if (f.fileType == t) return true;
                return false;
            }
        }, size);
    }

    public List<T> queryByType(int[] types) { return queryTopSizeByType(0, types); }

    public List<T> queryByType(final int type) {
        return filter(new Filter<T>() { public boolean keep(T f) { return f.fileType == type; } }, 0);
    }

    public List<T> queryAllByType(int type) { return queryByType(type); }

    public List<T> queryTopSizeByType(final int type, int size) {
        return filter(new Filter<T>() { public boolean keep(T f) { return f.fileType == type; } }, size);
    }

    public List<T> queryByState(final int state) {
        return filter(new Filter<T>() { public boolean keep(T f) { return f.state == state; } }, 0);
    }

    public List<T> queryTopSizeByState(final int state, int size) {
        return filter(new Filter<T>() { public boolean keep(T f) { return f.state == state; } }, size);
    }

    public List<T> queryFavorite(final boolean fav) {
        // A row counts as favourite when either flag is set, so fav false keeps only rows with
        // both flags false.
        return filter(new Filter<T>() { public boolean keep(T f) { return (f.favorite || f.isFavorite) == fav; } }, 0);
    }

    public List<T> queryAllByFavorite(boolean fav) { return queryFavorite(fav); }

    public List<T> queryTopSizeByFavorite(final boolean fav, int size) {
        return filter(new Filter<T>() { public boolean keep(T f) { return (f.favorite || f.isFavorite) == fav; } }, size);
    }

    public List<T> queryByFolder(final long folderId) {
        return filter(new Filter<T>() { public boolean keep(T f) { return f.folderId == folderId; } }, 0);
    }

    /** Event clips above the level. */
    public List<T> queryWarnFiles(final int level) {
        // Strictly above: level 0 keeps rows with warnLevel 1 or more.
        return filter(new Filter<T>() { public boolean keep(T f) { return f.warnLevel > level; } }, 0);
    }

    /** Rows whose name or path holds the camera's BSSID. */
    public List<T> queryByBssid(final String bssid) {
        return filter(new Filter<T>() {
            // Colons become underscores before the path match, so AA:BB:CC:DD:EE:FF is looked for
            // as AA_BB_CC_DD_EE_FF, case-sensitively; the BSSID may instead equal the album id's
            // text, and a null BSSID keeps nothing.
            public boolean keep(T f) { return bssid != null && ((f.localPath != null && f.localPath.contains(bssid.replace(':', '_'))) || bssid.equals(String.valueOf(f.albumId))); }
        }, 0);
    }

    public int delete(T f) { return deleteByKey(keyOf(f)); }
}
