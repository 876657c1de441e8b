/*
 * Portrait toolbar for a remotely shared recording with microphone, share, snapshot and resolution
 * buttons. Every button click goes to the same remote media controller call with the clicked view,
 * so setVyRemoteMediaCtrller must be called before the user can tap. The bar is visible only in
 * portrait, checked at construction and again on each configuration change. The share and mic
 * icons are refreshed by callers through refreshShareIcon and setMicMute.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;

/**
 * 远程分享录像竖屏布局
 */

public class RemoteFrameVerticalShowView extends RelativeLayout implements View.OnClickListener {
    private ImageView micBtn;
    private ImageView shareBtn;
    private ImageView snapshotBtn;
    private ImageView devResBtn;
    private RemoteMediaCtrl remoteCtrl;
    private CameraDevice device;
    private VodDevice vodDevice;
    private String TAG = "RemoteFrameVerticalShowView";
    private boolean micMuted = false;

    public RemoteFrameVerticalShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.remote_frame_vertical_show_view_lay, this);
        initViews(context);
    }

    private void initViews(Context context) {
        micBtn = (ImageView) findViewById(R.id.menu_player_mic);
        shareBtn = (ImageView) findViewById(R.id.menu_share);
        snapshotBtn = (ImageView) findViewById(R.id.menu_snapshot);
        devResBtn = (ImageView) findViewById(R.id.menu_dev_res);
        micBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        snapshotBtn.setOnClickListener(this);
        devResBtn.setOnClickListener(this);
        // Initial visibility comes from the orientation at construction; onConfigurationChanged
        // keeps it in step afterwards.
        boolean landscape = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        setVisibility(landscape ? View.GONE : View.VISIBLE);
    }

    // 刷新分享图标
    public void refreshShareIcon() {

        // The share-state query runs off the main thread; the icon is then chosen on the main
        // thread from the VodDevice flags, with public taking precedence over shared and the
        // default icon used when neither is set.
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {
                return SdkManager.getInstance().vodMgr.queryShareState(vodDevice) == 0;
            }

            @Override
            protected void onPostExecute(Boolean isSucc) {
                if (vodDevice.isPublic) {
                    shareBtn.setImageResource(R.drawable.player_sel_share_stranger);
                } else if (vodDevice.isShared) {
                    shareBtn.setImageResource(R.drawable.player_sel_share_friends);
                } else {
                    shareBtn.setImageResource(R.drawable.player_sel_share_nor);
                }
            }
        });

    }

    /**
     * Changes the icon only when the state flips; micMuted starts false, so a first call with
     * false leaves the inflated icon untouched.
     */
    public void setMicMute(boolean micMute) {
        VLog.v(TAG, "isMute = " + micMuted + ", isMicMute = " + micMute);
        if (micMuted != micMute) {
            micMuted = micMute;
            if (micMuted) {
                micBtn.setImageResource(R.drawable.player_sel_mic_off);
            } else {
                micBtn.setImageResource(R.drawable.player_sel_mic_on);
            }
        }
    }

    // Applies visibility changes.
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * True removes the bar from layout with GONE rather than leaving empty space.
     */
    public void setHidden(boolean hidden) {
        setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        VLog.d(TAG, "onClick");
        remoteCtrl.onViewClick(v, null);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        setVisibility(landscape ? View.GONE : View.VISIBLE);

    }

    /**
     * Caches the device's VodDevice, which refreshShareIcon reads; the device must be non-null.
     */
    public void setDevice(CameraDevice device) {
        this.device = device;
        vodDevice = device.vodDevice;
    }

    public void setVyRemoteMediaCtrller(RemoteMediaCtrl remoteCtrl) {
        this.remoteCtrl = remoteCtrl;
    }

}
