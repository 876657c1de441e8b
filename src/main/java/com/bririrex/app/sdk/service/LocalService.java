/*
 * Measures, in kilobytes, how much phone storage a camera's files take in the three folders
 * PathUtils gives for kinds 0, 1 and 2, filling a StorageStat's video, event and picture sizes.
 */
package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.model.StorageStat;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;

import java.io.File;

/** The phone's copies of a camera's files: how much room they take. */
public class LocalService {
    public StorageStat getDeviceStat(CameraDevice d) {
        StorageStat s = new StorageStat();
        s.videoSize = sizeKb(new File(PathUtils.getDeviceFileDir(d, 0)));
        s.eventSize = sizeKb(new File(PathUtils.getDeviceFileDir(d, 1)));
        s.picSize = sizeKb(new File(PathUtils.getDeviceFileDir(d, 2)));
        return s;
    }

    private static long sizeKb(File dir) {
        long n = 0;
        File[] fs = dir.listFiles();
        // A missing or unlistable folder gives null and counts 0; files of 1500 and 600 bytes give
        // 2100 / 1024 = 2 KB.
        if (fs != null) for (File f : fs) n += f.isDirectory() ? sizeKb(f) * 1024 : f.length();
        return n / 1024;
    }
}
