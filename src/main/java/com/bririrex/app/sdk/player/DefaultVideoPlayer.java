package com.bririrex.app.sdk.player;

import android.content.Context;
import android.view.SurfaceView;

/** The live player over the platform player. */
public class DefaultVideoPlayer extends VideoPlayer {
    public DefaultVideoPlayer(SurfaceView view, Context context, boolean live) {
        super(view, context, PlayerFactory.TYPE_LIVE, live);
    }
}
