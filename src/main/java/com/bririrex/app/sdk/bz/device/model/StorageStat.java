package com.bririrex.app.sdk.bz.device.model;

import java.util.ArrayList;
import java.util.List;

/** A camera's SD card: sizes in KB, the card's wear figures, and the split by file kind. */
public class StorageStat {
    public long totalSize;
    public long videoSize;
    public long picSize;
    public long eventSize;
    public boolean isFormatting;
    public boolean isSmartCard;
    public boolean remoteOnly;
    public long totalLifetime;
    public long usedLifetime;
    public long spareLifetimeHours;
    public int spareBackupBlocks;
    public int usedBackupBlocks;
    public String date;

    /** One slice of the usage chart. */
    public static class PieInfo {
        public String name;
        public long size;
        public String date;
        public boolean isCurrent;

        public PieInfo(String name, long size, boolean isCurrent) {
            this.name = name;
            this.size = size;
            this.isCurrent = isCurrent;
        }
    }

    public long getVideoSize() { return videoSize; }
    public long getPicSize() { return picSize; }
    public long getUsedSize() { return videoSize + picSize + eventSize; }

    public boolean isDataValid() { return totalSize > 0; }

    /** Less than a tenth of the card left. */
    public boolean isSpaceLow() { return isDataValid() && (totalSize - getUsedSize()) * 10 < totalSize; }

    /** Used and free space of the card. */
    public List<PieInfo> getRemotePieInfos() {
        List<PieInfo> l = new ArrayList<PieInfo>();
        l.add(new PieInfo("used", getUsedSize(), true));
        l.add(new PieInfo("free", Math.max(0, totalSize - getUsedSize()), false));
        return l;
    }

    /** Used and free space, with the phone's copy of this camera's files as a further slice. */
    public List<PieInfo> getPieInfos(StorageStat local) {
        List<PieInfo> l = getRemotePieInfos();
        if (local != null) {
            PieInfo p = new PieInfo("local", local.getUsedSize(), false);
            p.date = local.date;
            l.add(p);
        }
        return l;
    }

    @Override
    public String toString() {
        return "StorageStat{total=" + totalSize + ", video=" + videoSize + ", pic=" + picSize + ", event=" + eventSize + "}";
    }
}
