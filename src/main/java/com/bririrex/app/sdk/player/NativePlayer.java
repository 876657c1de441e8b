package com.bririrex.app.sdk.player;

import android.content.Context;
import android.view.SurfaceView;

/** The local-file player that reports the video's size. */
public class NativePlayer extends VideoPlayer {
    public NativePlayer(SurfaceView view, Context context, int type) {
        super(view, context, type, false);
    }
}
