package com.melvira.hdcardvr.domain.device.file;

import com.melvira.hdcardvr.CameraHost;

/**
 * One file of an LY camera's list (cmd 3015: {@code <File><NAME/><FPATH/><SIZE/><TIMECODE/><TIME/>
 * <ATTR/></File>}). FPATH is the camera's own path (e.g. {@code A:\CARDV\MOVIE\0001.MOV}); the
 * camera serves the file over HTTP at the same path with slashes.
 */
public class LYRemoteFile {
    private String name;
    private String path;
    private long size;
    private String timeCode;
    private String time;
    private String attr;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTimeCode(String timeCode) {
        this.timeCode = timeCode;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    /** The HTTP path of the file: FPATH without its drive, with forward slashes. */
    public String getRealPath() {
        String p = path.replace('\\', '/');
        int colon = p.indexOf(':');
        if (colon >= 0 && colon < p.indexOf('/')) {
            p = p.substring(colon + 1);
        }
        return p.startsWith("/") ? p : "/" + p;
    }

    public String getUrl() {
        return "http://" + CameraHost.of("192.168.1.254") + getRealPath();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LYRemoteFile)) return false;
        String other = ((LYRemoteFile) o).path;
        return path == null ? other == null : path.equals(other);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
