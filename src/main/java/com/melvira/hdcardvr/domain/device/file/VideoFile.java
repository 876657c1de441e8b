package com.melvira.hdcardvr.domain.device.file;

import com.melvira.hdcardvr.CameraHost;

/**
 * One entry of an MStar camera's file list ({@code <file><name/><format/><size/><attr/><time/>}).
 * The name is the path on the camera (e.g. {@code /SD/Normal/F/FILE0001.MOV}); two entries are the
 * same file when their names are equal.
 */
public class VideoFile {
    private String name;
    private Format format;
    private long size;
    private String attr;
    private String time;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /** The base name, without the folders. */
    public String getFileName() {
        return name == null ? null : name.substring(name.lastIndexOf('/') + 1);
    }

    /** The file on an MStar camera (192.72.1.1). */
    public String getUrl() {
        return url(CameraHost.of("192.72.1.1"));
    }

    /** The file on an MStar2 camera (192.168.1.1). */
    public String getUrl2() {
        return url(CameraHost.of("192.168.1.1"));
    }

    private String url(String host) {
        return "http://" + host + (name.startsWith("/") ? "" : "/") + name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VideoFile)) return false;
        String other = ((VideoFile) o).name;
        return name == null ? other == null : name.equals(other);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    /** The {@code <format size= fps= time=>value</format>} element of a file entry. */
    public static class Format {
        private final String size;
        private final String fps;
        private final String time;
        private final String value;

        public Format(String size, String fps, String time, String value) {
            this.size = size;
            this.fps = fps;
            this.time = time;
            this.value = value;
        }
    }
}
