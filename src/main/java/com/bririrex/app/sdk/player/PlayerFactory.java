package com.bririrex.app.sdk.player;

import android.content.Context;
import android.view.SurfaceView;

/** Makes the player for a kind of source: 4 local or proxied files, 6 and 7 a camera's live stream. */
public class PlayerFactory {
    public static final int TYPE_FILE = 4;
    public static final int TYPE_LIVE = 6;
    public static final int TYPE_LIVE_TCP = 7;

    public static VideoPlayer create(SurfaceView view, Context context, int type, boolean live) {
        return new VideoPlayer(view, context, type, live || type == TYPE_LIVE || type == TYPE_LIVE_TCP);
    }

    public static VideoPlayer createPlayer(SurfaceView view, Context context, int type, boolean live) {
        return create(view, context, type, live);
    }
}
