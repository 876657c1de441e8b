/*
 * Reuses AlbumListDisplay to list the -20 file type, all videos. It listens on two managers, for
 * 196611, 197892 and 198657 from the media manager and for 18874386 from exterInterfaceMgr, and
 * any of these ids reloads the list with refresh(false).
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.util.AttributeSet;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.utils.VLog;

/**
 * 视频模式view
 *
 */
public class AlbumVideoModeView2New extends AlbumListDisplay implements MessageListener {

    public AlbumVideoModeView2New(Context context) {
        super(context);
        initData();
    }

    public AlbumVideoModeView2New(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
    }

    /**
     * Unregisters from both managers used in initData, after the base release.
     */
    @Override
    public void release() {
        super.release();
        SdkManager.getInstance().mediaMgr.unregisterListener(this);
        SdkManager.getInstance().exterInterfaceMgr.unregisterListener(this);
    }

    /**
     * Called from both constructors once the base class is built; it sets the file type, then
     * subscribes to the four message ids.
     */
    public void initData() {
        // -20: all videos
        initWithFileType(-20);
        SdkManager.getInstance().mediaMgr.registerListener(196611, this);
        SdkManager.getInstance().mediaMgr.registerListener(197892, this);
        SdkManager.getInstance().mediaMgr.registerListener(198657, this);
        SdkManager.getInstance().exterInterfaceMgr.registerListener(18874386, this);
    }

    /**
     * Logs every arriving id, then reloads for the four subscribed ids; always returns false.
     */
    @Override
    public boolean msgArrival(int what, Object obj) {
        VLog.v("AlbumListDisplay","msgArrival " + what);
        switch (what) {
            case 18874386:
            case 196611:
            case 198657:
            case 197892:
                refresh(false);
                break;
        }
        return false;
    }
}
