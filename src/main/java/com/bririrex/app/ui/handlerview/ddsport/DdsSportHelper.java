package com.bririrex.app.ui.handlerview.ddsport;

import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;

/** Whether an album file has sport data: its place in the sport index, or -1. */
public class DdsSportHelper {
    public static int querySportData(CropFileInfo file) {
        return file == null ? -1 : SportVideoIndex.indexOf(file.localPath);
    }
}
