package com.bririrex.app.ui.player;

import android.app.Activity;
import android.view.View;

import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.ui.handlerview.ddsport.SportDataHandler;

/** Controls over a camera recording played from the network, with its sport data. */
public class MediaController extends MediaControl {
    private String sportVideoPath;
    private String sportUrl;
    private long sportDuration;

    public MediaController(Activity activity, VideoPlayer player, View ctrlView) {
        super(activity, player, ctrlView);
    }

    /** The sport overlay for the recording at videoPath. */
    public void setSportHandler(SportDataHandler handler, String videoPath) {
        setSportHandler(handler);
        sportVideoPath = videoPath;
    }

    /** Where the recording's sport data is fetched from, and the recording's length. */
    public void setSportInfo(String url, long duration) {
        sportUrl = url;
        sportDuration = duration;
    }

    public String getSportVideoPath() {
        return sportVideoPath;
    }
}
