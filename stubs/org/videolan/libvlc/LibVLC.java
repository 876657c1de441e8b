/*
 * Stand-in for LibVLC (org.videolan.libvlc, the 3.x Java API that program B's preview and player
 * call). VLC's native engine can't load here: this plain renderer decodes nothing and only reports
 * the player events that the code waits for. Called members only.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    private final Context mContext;
    private final List<String> mOptions;
    private boolean mReleased;

    public LibVLC(Context context, List<String> options) {
        mContext = context;
        mOptions = options;
    }

    public Context getAppContext() {
        return mContext;
    }

    public void release() {
        mReleased = true;
    }

    public boolean isReleased() {
        return mReleased;
    }
}
