/*
 * Reuses AlbumListDisplay to list the -10 file type, all images, and reloads that list with
 * refresh(false) when the media manager sends message 196611.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.util.AttributeSet;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.message.MessageListener;

/**
 * 照片模式view
 *
 */
public class AlbumPhotosModeView2New extends  AlbumListDisplay implements MessageListener{

    public AlbumPhotosModeView2New(Context context) {
        super(context);
        initData();
    }

    public AlbumPhotosModeView2New(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
    }


    @Override
    public void release() {
        // The base release runs first, then this view's media manager listener is removed.
        super.release();
        SdkManager.getInstance().mediaMgr.unregisterListener(this);
    }

    /**
     * Shows the -10 list and reloads it with refresh(false) whenever 196611 arrives. release
     * removes this listener.
     */
    public void initData() {
        // -10: all images
        initWithFileType(-10);
        SdkManager.getInstance().mediaMgr.registerListener(196611, this);
    }

    /**
     * Always returns false; any id other than 196611 does nothing.
     */
    @Override
    public boolean msgArrival(int what, Object obj) {
        switch (what) {
            case 196611:
                refresh(false);
                break;
        }
        return false;
    }
}
