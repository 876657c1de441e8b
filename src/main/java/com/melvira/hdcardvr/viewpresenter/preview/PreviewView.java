/*
 * Callbacks the preview view implements so the presenter can hand back device responses: queried
 * values arrive as strings or numbers, and the outcome of commands such as snapshots, heartbeats
 * and mode changes arrives as a boolean.
 */
package com.melvira.hdcardvr.viewpresenter.preview;

import com.melvira.support.mvp.MvpView;

public interface PreviewView extends MvpView {
    void tryGetResponds(String tryGet);

    void getRtspType(String rtspType);

    void getCameraRecTime(String cameraRecTime);

    void getThumbExit();

    void getDeviceStatus(int status);

    void getEncryption(String encryption);

    void getMute(String mute);

    void getSetting(String type, String value);

    void setFailed();

    void setTime();

    void setMute();

    void stopRecord(String times);

    void setRecordState(boolean isOn);

    void getRecordStatus(String recordStatus);

    void getVideoClipTime(String clipTime);

    void getVideoType(String videoType);

    /**
     * Here and in the next few callbacks the boolean reports whether the command succeeded.
     */
    void setVideoType(boolean success);

    void setEmer(boolean success);

    void snapShot(boolean success);

    void sendHeartBeat(boolean success);

    void getCustomId(boolean isTrue);

    void setDeviceMode(int preAndPlayback, int which);

    void setLYVideoType(String s);

    void setLYDate(boolean b);

    void getLYDuration(int dec2time);

    void seLYTime(boolean b);

    void setLYRecord(boolean start, int location);

    void setLYEmer(int location);
}
