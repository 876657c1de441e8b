package com.bririrex.app.ui.handlerview.ddsport;

import android.view.View;

import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.sdk.utils.VCallBack;

import java.io.File;

/**
 * Feeds a video's sport data to its overlay views while the video plays, and prepares the
 * overlay before a share re-encode. Sport data exists for the videos in SportVideoIndex or with a
 * data file; the callbacks are told whether there is any.
 */
public class SportDataHandler {
    private final SportHandlerView sportView;
    private final View waterView;
    private VideoPlayer player;
    private Object videoMgr;
    private boolean available;
    private boolean shown = true;
    private boolean fullScreen;
    private boolean keepQuality;
    private boolean srEnabled;
    private long playTime;
    private long zipDone, zipTotal;

    public SportDataHandler(SportHandlerView sportView, View waterView, VideoPlayer player) {
        this.sportView = sportView;
        this.waterView = waterView;
        this.player = player;
    }

    /** A crop of a video with sport data carries the data too. */
    public static void addCropFile(String videoPath, String outputPath, Object cropInfo) {
        if (SportVideoIndex.indexOf(videoPath) >= 0) SportVideoIndex.add(outputPath);
    }

    /**
     * Looks the video's sport data up; callback gets true when there is some. params is the
     * video's duration or the recording's sport parameters.
     */
    public void loadSportData(String videoPath, String dataPath, Object params, VCallBack callback) {
        String path = videoPath == null ? null : videoPath.replace("file://", "");
        available = SportVideoIndex.indexOf(path) >= 0
                || (dataPath != null && new File(dataPath).isFile());
        updateViews();
        if (callback != null) callback.callBack(available);
    }

    public void start(String videoPath, String dataPath, long startTime, VCallBack callback) {
        playTime = startTime;
        loadSportData(videoPath, dataPath, startTime, callback);
    }

    public boolean isAvailable() {
        return available;
    }

    /** Shows or hides the overlay; returns whether it now shows. */
    public boolean switchSportData() {
        shown = !shown;
        updateViews();
        return shown && available;
    }

    private void updateViews() {
        int v = available && shown ? View.VISIBLE : View.GONE;
        if (sportView != null) sportView.setVisibility(v);
        if (waterView != null) waterView.setVisibility(available && srEnabled ? View.VISIBLE : View.GONE);
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setKeepQuality(boolean keepQuality) {
        this.keepQuality = keepQuality;
    }

    public void setSrEnabled(boolean enabled) {
        srEnabled = enabled;
        updateViews();
    }

    public void updatePlayTime(long time) {
        playTime = time;
    }

    public void onSeekChanged() {
        if (sportView != null && available) sportView.resetEventPanels();
    }

    public void onSeekStop() {
        onSeekChanged();
    }

    /** The encoder that renders the overlay into the shared video. */
    public void bindVideoMgr(Object videoMgr) {
        this.videoMgr = videoMgr;
    }

    public void updateZipProgress(long done, long total) {
        zipDone = done;
        zipTotal = total;
    }

    /** The overlay is ready at once (its data is loaded): the re-encode starts. */
    public void startZip(VCallBack zipCallBack) {
        if (zipCallBack != null) zipCallBack.callBack(available && srEnabled);
    }

    public void stop() {
        videoMgr = null;
    }

    public void release() {
        stop();
        player = null;
        if (sportView != null) sportView.releaseHandler();
    }
}
