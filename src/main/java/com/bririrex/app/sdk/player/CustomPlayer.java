package com.bririrex.app.sdk.player;

import android.content.Context;
import android.view.SurfaceView;

/** The player of the module's own decoders, as the platform player here. */
public class CustomPlayer extends VideoPlayer {
    public CustomPlayer(SurfaceView view, Context context, int type) {
        super(view, context, type, false);
    }
}
