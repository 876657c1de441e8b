// Stand-in for mobile-ffmpeg's MediaInformation (served by no registry).
package com.mobile.ffmpeg;

import java.util.ArrayList;
import java.util.List;

/**
 * Its stream list starts empty and nothing here adds to it, unlike mobile-ffmpeg, which lists the
 * streams it probed.
 */
public class MediaInformation {
    private final String filename;
    private final long size;
    private final List<StreamInformation> streams = new ArrayList<>();

    public MediaInformation(String filename, long size) {
        this.filename = filename;
        this.size = size;
    }

    public String getFilename() {
        return filename;
    }

    public long getSize() {
        return size;
    }

    public List<StreamInformation> getStreams() {
        return streams;
    }
}
