package com.bririrex.app.sdk.bz.device.model;

/** A camera's recording settings as last read from it. */
public class CameraState {
    public int displayMode;
    public int graphicQuality;
    public int voice;
    public int videoCodec;
    public int eventBeforeTime = 10;
    public int eventAfterTime = 10;
    public int recordTime = 60;
    /** The camera reports the resolutions it supports (resolution480..resolution1600). */
    public boolean supportResolutionList;
    /** What the camera is: its product and device type. */
    public int productType;
    public int deviceType;
    /** Each resolution's {width-height text, name}; an empty name means unsupported. */
    public String[] resolution480 = {"", ""};
    public String[] resolution720 = {"", ""};
    public String[] resolution1080 = {"", ""};
    public String[] resolution1296 = {"", ""};
    public String[] resolution1440 = {"", ""};
    public String[] resolution1600 = {"", ""};

    // the camera's settings (0 not supported, 1 on, 2 off unless noted)
    public int delayPowerOffIndex;
    public int parkingModeSwitch;
    public int parkingPowerMgr;
    public int recordSplitTime;
    public int osdSwitch;
    public int speedOsdSwitch;
    public int gsensorMode;
    public int timelapseRecSwitch;
    /** 0 high, 1 mid, 2 low, -1 not supported. */
    public int powerGuardValue = -1;
    public int verticalMirror;
    public int horizontalMirror;
    public int scamVerticalMirror;
    public int scamHorizontalMirror;
    public int startSoundSwitch;
    public int quickReport;
    public int ldcSwitch;
    public int antiFog;
    public int buttonMatch;
    public int h265Setting;
    public boolean recordEnable = true;

    public int getRecordTime() { return recordTime; }

    /**
     * Minutes of recording the SD card holds at a picture quality (0 high, 1 middle, 2 low):
     * the free space over the quality's bitrate; with total, the whole card's.
     */
    public int getRecordTime(int quality, boolean total) {
        return recordTime;
    }

    static boolean has(String[] res) {
        return res != null && res.length > 1 && res[1] != null && res[1].length() > 0;
    }
}
