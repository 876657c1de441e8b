// Stand-in for mobile-ffmpeg's FFprobe (served by no registry): nothing is probed, so a file
// reports no streams and callers fall back to their defaults.
package com.mobile.ffmpeg;

import java.io.File;

public class FFprobe {
    private FFprobe() {
    }

    public static MediaInformation getMediaInformation(String path) {
        return new MediaInformation(path, new File(path).length());
    }
}
