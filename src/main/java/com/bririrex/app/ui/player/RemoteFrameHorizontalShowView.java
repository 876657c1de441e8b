/*
 * Landscape overlay for a remotely shared recording: it shows elapsed share time, a data-usage
 * figure and a GPS status icon, and forwards its stop-share button to the remote media controller.
 * A once-a-second timer drives the time label, and both labels read the share info of the
 * VodDevice taken from the bound device, so setDevice must come before startTimer or refreshFlow,
 * and setVyRemoteMediaCtrller before any click.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;

import java.util.TimerTask;

/** 远程分享录像横屏布局 */

public class RemoteFrameHorizontalShowView extends RelativeLayout implements View.OnClickListener {
    private ImageView shareBtn;
    private ImageView gpsStatusIv;
    private VTimer timer;
    private TextView timeText;
    private TextView flowText;
    private RemoteMediaCtrl remoteCtrl;
    private CameraDevice device;
    private VodDevice vodDevice;
    private String TAG = "RemoteFrameHorizontalShowView";
    private boolean landscape = true;

    public RemoteFrameHorizontalShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.remote_frame_horizontal_show_view, this);
        shareBtn = (ImageView) findViewById(R.id.stop_share_btn);
        gpsStatusIv = (ImageView) findViewById(R.id.gps_status_iv);
        timeText = (TextView) findViewById(R.id.vod_time);
        flowText = (TextView) findViewById(R.id.vod_networkflow);

        shareBtn.setOnClickListener(this);

        landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        VLog.d(TAG, "init isLandscape" + landscape);
        setVisibility(landscape ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops any running timer first so at most one counter updates the label. The task fires
     * immediately and then every 1000 ms on the timer's thread, and posts each update to the
     * application's UI handler because views may only be changed on the main thread.
     */
    public void startTimer() {
        stopTimer();
        timer = new VTimer("share_time_counter");
        timer.schedule(new TimerTask() {
            public void run() {
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    public void run() {
                        timeText.setText(vodDevice.shareInfo.getLocalScanTimeDura());
                    }
                });
            }
        }, 0, 1000);
    }

    // Intentionally ignores visibility changes.
    @Override
    public void setVisibility(int visibility) {

    }

    public void setShown(boolean show) {
        setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing when no timer runs; clearing the field lets startTimer create a fresh one.
     */
    public void stopTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    public void refreshFlow() {
        flowText.setText(vodDevice.shareInfo.getFlowUsedStr());
    }

    @Override
    public void onClick(View v) {
        remoteCtrl.onViewClick(v, null);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        VLog.d(TAG, "onConfigurationChanged newConfig.orientation:" + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
        landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        setVisibility(landscape ? View.VISIBLE : View.GONE);
    }

    /**
     * The device must be non-null; its vodDevice is cached here for the time and flow labels.
     */
    public void setDevice(CameraDevice device) {
        this.device = device;
        vodDevice = device.vodDevice;
    }

    public void setVyRemoteMediaCtrller(RemoteMediaCtrl remoteCtrl) {
        this.remoteCtrl = remoteCtrl;
    }
}
