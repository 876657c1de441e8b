/*
 * Draws a landscape overlay with GPS speed, compass and G-sensor dials, a track and marker view, a
 * GPS status icon, share time and data-usage text, and media-switch and stop-share buttons. Public
 * setters only store state such as GPS validity, dial visibility, track info, suppression or the
 * media control, then send message 6688; the handler's refresh recomputes the visibility of the
 * dials, the switch button and the view itself from all of these fields together. init registers
 * this view with the SDK device and GPS services for four message codes, and msgArrival answers
 * each of them by posting UI work to the same handler. Button clicks are checked against the
 * camera's state and passed on to the MediaControl. unregisterListeners releases the handler and
 * detaches the view from both services.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.playback.model.DeviceStatus;
import com.bririrex.app.sdk.bz.gps.model.GSensorData;
import com.bririrex.app.sdk.bz.gps.model.GpsPoint;
import com.bririrex.app.sdk.bz.playback.model.PlaybackInfo;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.util.TouchUtils;
import com.bririrex.app.ui.widget.VCompassView;
import com.bririrex.app.ui.widget.VMarkerView;
import com.bririrex.app.ui.widget.VSpeedDialView;
import com.bririrex.app.ui.widget.VTrackView;
import com.bririrex.app.ui.widget.ddsport.view2.SportGsensorView;
import com.bririrex.app.ui.widget.dial.LandscapeAverageSpeedCircleView;
import com.bririrex.app.ui.widget.dial.LandscapeCompassDialView;
import com.bririrex.app.ui.widget.dial.LandscapeDriveSpeedDialView;
import com.bririrex.app.ui.widget.dial.LandscapeMaxSpeedCircleView;

/**
 * 横竖屏切换前后显示布局
 *
 */
public class FrameHorizontalShowView extends RelativeLayout implements View.OnClickListener, MessageListener {
    private Context context;
    private VTrackView trackView;
    private VMarkerView markerView;
    private View topRightView;
    private VCompassView compassView;
    private VSpeedDialView speedDialView;
    private LandscapeDriveSpeedDialView driveSpeedView;
    private LandscapeAverageSpeedCircleView averageSpeedView;
    private LandscapeMaxSpeedCircleView maxSpeedView;
    private LandscapeCompassDialView compassDialView;
    private SportGsensorView sensorDialView;
    private LinearLayout averageMaxSpeedLayout;
    /**
     * gpsInfoVisible and gpsValid must both be true for the refresh to show the large dials; if
     * either is false, every dial is hidden.
     */
    private boolean gpsInfoVisible = false;
    /**
     * landscape and shown together decide whether the whole view is visible; landscape starts from
     * the current configuration and is later overwritten by updateGpsStatusVisible.
     */
    private boolean landscape = true;
    private boolean shown = true;
    private boolean gpsValid = true;
    private LinearLayout vodTimeLayout;
    /**
     * Passed to the track view and the speed circles on each refresh, and may be null.
     */
    private PlaybackInfo trackInfo;
    private ImageView gpsStatusView;
    private RelativeLayout vodArea;
    private TextView vodTime;
    private TextView vodNetworkFlow;
    private ImageView mediaSwitchBtn;
    private ImageView stopShareBtn;
    /**
     * Inside this class the camera is assigned only in init, so the overlay keeps using the device
     * that was current when it was built.
     */
    private CameraDevice camera;
    private MediaControl mediaCtrl;
    /**
     * Message 6688 performs the full refresh; every setter below ends by sending it through
     * postRefresh.
     */
    public WeakHandler<FrameHorizontalShowView> handler = new WeakHandler<FrameHorizontalShowView>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6688:
                    // The switch button needs a media control that is not in live mode.
                    boolean canSwitch = mediaCtrl != null && !mediaCtrl.isLiveMode();
                    if(gpsInfoVisible && gpsValid){
                        // The top-right view, compass view and speed dial are hidden in both
                        // branches; only the large dials and the speed circles change with the
                        // flags.
                        topRightView.setVisibility(View.GONE);
                        compassView.setVisibility(View.GONE);
                        speedDialView.setVisibility(View.GONE);
                        driveSpeedView.setVisibility(View.VISIBLE);
                        compassDialView.setVisibility(View.VISIBLE);
                        averageMaxSpeedLayout.setVisibility(View.VISIBLE);
                        sensorDialView.setVisibility(View.VISIBLE);
                    }else{
                        topRightView.setVisibility(View.GONE);
                        compassView.setVisibility(View.GONE);
                        speedDialView.setVisibility(View.GONE);
                        driveSpeedView.setVisibility(View.GONE);
                        compassDialView.setVisibility(View.GONE);
                        averageMaxSpeedLayout.setVisibility(View.GONE);
                        sensorDialView.setVisibility(View.GONE);
                    }
                    // The switch button needs a media control that is not in live mode and a
                    // current camera that reports hasMediaSwitch() (local files play without one).
                    mediaSwitchBtn.setVisibility(canSwitch && camera != null && camera.hasMediaSwitch() ? View.VISIBLE : View.GONE);
                    updateMediaSwitchIcon();
                    // The overlay shows only in landscape and when it is not suppressed.
                    setVisibility(landscape && shown ? View.VISIBLE : View.GONE);
                    // Has to follow the visibility update above, because updateSpeedCircles skips
                    // its work while averageMaxSpeedLayout is not visible.
                    updateSpeedCircles();
                    trackView.setTrack(trackInfo, true);
                    break;
                default:
                    break;
            }
        }
    };

    public FrameHorizontalShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context ctx) {
        context = ctx;
        // Read before inflation because updateShareViews and updateMediaSwitchIcon below both
        // depend on it.
        camera = SdkManager.getInstance().deviceService.getCurrentDevice();
        landscape = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        inflate(context, R.layout.frame_horizontal_show_view_lay, this);
        topRightView = findViewById(R.id.top_right_view);
        trackView = (VTrackView) findViewById(R.id.track_view);
        markerView = (VMarkerView) findViewById(R.id.marker_view);
        // Links the marker view to the track view so marker updates refer to the same track.
        markerView.setTrackView(trackView);
        compassView = (VCompassView) findViewById(R.id.bottom_left_view);
        speedDialView = (VSpeedDialView) findViewById(R.id.bottom_right_view);
        driveSpeedView = (LandscapeDriveSpeedDialView) findViewById(R.id.drive_speed_view);
        compassDialView = (LandscapeCompassDialView) findViewById(R.id.compass_dial_view);
        sensorDialView = (SportGsensorView) findViewById(R.id.sensor_dial_view);
        averageSpeedView = (LandscapeAverageSpeedCircleView) findViewById(R.id.average_speed_circle_view);
        maxSpeedView = (LandscapeMaxSpeedCircleView) findViewById(R.id.average_max_speed_circle_view);
        averageMaxSpeedLayout = (LinearLayout) findViewById(R.id.average_max_sped_layout);
        gpsStatusView = (ImageView) findViewById(R.id.gps_status_iv);
        vodTimeLayout = (LinearLayout) findViewById(R.id.vod_time_flow_show);
        vodArea = (RelativeLayout) findViewById(R.id.vod_area);
        vodTime = (TextView) findViewById(R.id.vod_time);
        vodNetworkFlow = (TextView) findViewById(R.id.vod_networkflow);
        stopShareBtn = (ImageView) findViewById(R.id.stop_share_btn);
        stopShareBtn.setOnClickListener(this);
        // updateShareViews uses only the share views, so it can run before the switch button is
        // looked up; updateMediaSwitchIcon has to wait until mediaSwitchBtn is assigned.
        updateShareViews();
        mediaSwitchBtn = (ImageView) findViewById(R.id.media_switch_btn);
        mediaSwitchBtn.setOnClickListener(this);
        updateMediaSwitchIcon();

        // Three codes are registered on deviceService and one on gpsService; msgArrival handles
        // each, and unregisterListeners removes them from both services.
        SdkManager.getInstance().deviceService.register(265220, this);
        SdkManager.getInstance().gpsService.register(721156, this);
        SdkManager.getInstance().deviceService.register(1114114, this);
        SdkManager.getInstance().deviceService.register(1114115, this);
    }

    private void updateSensor(GSensorData sensor) {
        // Null or invalid readings are dropped, leaving the dial at its last position.
        if (sensor != null && sensor.valid && sensorDialView!=null) {
            sensorDialView.setProgress(sensor.x, sensor.y);
        }
    }

    private void updateSpeed(GpsPoint point) {
        if (point == null || driveSpeedView == null)
            return;
        if (point.speedValid) {
            // 转换成时速
            int hSpeed = point.getHourSpeed();
            driveSpeedView.setSpeed(hSpeed);
        }
        // Speed and direction carry separate validity flags, so a point can turn the compass
        // without changing the speed, or the other way round.
        if (point.directionValid)
            compassDialView.setRotate(point.direction);
    }

    private void updateShareViews() {
        // The share views appear only for a connected camera that is sharing; their text is
        // refreshed at the same moment.
        if (camera != null && camera.isConnected() && camera.shareState.isSharing()) {
            vodArea.setVisibility(View.VISIBLE);
            vodTimeLayout.setVisibility(View.VISIBLE);
            stopShareBtn.setVisibility(View.VISIBLE);
            updateShareDuration();
            updateFlowUsed();
        } else {
            vodArea.setVisibility(View.GONE);
            vodTimeLayout.setVisibility(View.GONE);
            stopShareBtn.setVisibility(View.GONE);
        }
    }

    private void updateMediaSwitchIcon() {
        // The icon follows canSwitchMedia, while the button's visibility follows hasMediaSwitch,
        // so a visible button can still show the not-switchable icon.
        if (camera != null && camera.canSwitchMedia()) {
            mediaSwitchBtn.setImageResource(R.drawable.player_sel_media_switch);
        } else {
            mediaSwitchBtn.setImageResource(R.drawable.player_sel_media_not_switch);
        }
    }

    private void postRefresh() {
        // Deferring to the handler lets several setter calls each queue a refresh instead of
        // touching views directly.
        handler.sendEmptyMessage(6688);
    }

    private void updateSpeedCircles() {
        // The circles update only while their layout is visible, which the refresh allows only
        // when GPS info is shown and GPS is valid.
        if (trackInfo != null && averageMaxSpeedLayout != null && averageMaxSpeedLayout.getVisibility() == VISIBLE) {
            averageSpeedView.updateSpeedData(trackInfo);
            maxSpeedView.setMaxSpeed(trackInfo);
        }
    }

    /*******************************************************************************************************
     *                                                                                                     *
     *                                             Public methods，公有接口                                 *
     *                                                                                                     *
     ******************************************************************************************************/
    /**
     * 更新共享时长
     */
    public void updateShareDuration() {
        // Unlike updateShareViews, this only checks that sharing is active, not that the camera is
        // connected.
        if (camera != null && camera.shareState.isSharing()) {
            String duriation = camera.shareState.shareInfo.getShareDurationStr();
            vodTime.setText(duriation);
        }
    }

    public void handleTouch(MotionEvent event) {
        // Lets a parent that handles touches itself still trigger the switch button, provided the
        // button is visible and the touch falls inside it.
        if (mediaSwitchBtn != null && mediaSwitchBtn.getVisibility() == VISIBLE
                && TouchUtils.isTouchInView(mediaSwitchBtn, event)) {// 模拟点击事件
            mediaSwitchBtn.performClick();
        }
    }

    public void updateTrackData(final GpsPoint point) {
        // A null point skips the speed and sensor updates, but it is still passed to
        // markerView.updateTrack.
        handler.post(new Runnable() {

            @Override
            public void run() {
                markerView.updateTrack(point);
                updateSpeed(point);
                if (point != null)
                    updateSensor(point.gsensor);

            }
        });

    }

    public void updateGpsStatus(DeviceStatus status) {
        // gpsStatus 0, 3 or a null status hides the icon, 1 shows the disabled icon and 2 the
        // normal one; any other value leaves the icon unchanged.
        if (status == null
                || (status.gpsStatus == 0 || status.gpsStatus == 3)) {
            gpsStatusView.setVisibility(View.GONE);
        } else if (status.gpsStatus == 1) {
            gpsStatusView.setVisibility(View.VISIBLE);
            gpsStatusView.setImageResource(R.drawable.gps_status_disable);
        } else if (status.gpsStatus == 2) {
            gpsStatusView.setVisibility(View.VISIBLE);
            gpsStatusView.setImageResource(R.drawable.gps_status_nor);
        }
    }

    public void updateGpsStatusVisible(DeviceStatus status, boolean is_horizontal) {
        this.landscape = is_horizontal;
        // Same mapping as updateGpsStatus: 0, 3 or null make GPS invalid, 1 and 2 make it valid,
        // and any other value keeps the previous gpsValid.
        if (status == null
                || (status.gpsStatus == 0 || status.gpsStatus == 3)) {
            gpsValid = false;
        } else if (status.gpsStatus == 1) {
            gpsValid = true;
        } else if (status.gpsStatus == 2) {
            gpsValid = true;
        }
        postRefresh();
    }

    public void setGpsInfoVisibility(boolean visible) {
        this.gpsInfoVisible = visible;
        postRefresh();
    }

    public void setTrackInfo(PlaybackInfo info) {
        this.trackInfo = info;
        if(info!=null)
            VLog.d("FrameHorizontalShowView",info.toString());
        postRefresh();
    }

    public void setSuppressed(boolean suppressed) {
        // Suppression is stored inverted, because the refresh checks for shown.
        shown = !suppressed;
        postRefresh();
    }

    public void setMediaCtrl(MediaControl ctrl) {
        this.mediaCtrl = ctrl;
        postRefresh();
    }

    public void updateFlowUsed() {
        if (camera != null && camera.shareState.isSharing()) {
            String flowUsed = camera.shareState.shareInfo.getFlowUsedStr();
            vodNetworkFlow.setText(flowUsed);
        }
    }

    /**
     * 取消消息监听
     */
    public void unregisterListeners() {
        // Releases the handler first and then leaves both SDK services, so no further messages
        // arrive after this call.
        handler.release();
        SdkManager.getInstance().deviceService.unregister(this);
        SdkManager.getInstance().gpsService.unregister(this);
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        switch (what) {
            // Repeats only the switch-button part of the full refresh, leaving the dials
            // untouched.
            case 265220:
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // 刷新媒体切换按钮的显示与图标
                        boolean canSwitch = mediaCtrl != null && !mediaCtrl.isLiveMode();
                        mediaSwitchBtn.setVisibility(canSwitch && camera != null && camera.hasMediaSwitch() ? View.VISIBLE : View.GONE);
                        updateMediaSwitchIcon();
                    }
                });
                break;

            case 721156:
                // G-sensor pushes apply only in live mode; in other modes the sensor reaches the
                // dial through updateTrackData. Unlike the other cases, the update runs directly
                // instead of being posted to the handler.
                if (mediaCtrl == null || !mediaCtrl.isLiveMode()) {
                    return false;
                }
                updateSensor((GSensorData) obj);
                break;

            case 1114114:
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateShareViews();
                    }
                });
                break;

            case 1114115:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateFlowUsed();
                    }
                });
                break;

        }

        // Returns false for every code, including the early return for G-sensor data outside live
        // mode.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.media_switch_btn) {
            // The switch button goes through only when the camera supports switching, otherwise a
            // toast explains why; stop-share goes through only while sharing; any other view is
            // ignored.
            if (camera == null || !camera.canSwitchMedia()) {
                ToastUtils.show(R.string.double_camera_not_support_switch);
                return;
            }
        } else if (v.getId() == R.id.stop_share_btn) {
            if (camera == null || !camera.shareState.isSharing()) {
                return;
            }
        } else {
            return;
        }
        mediaCtrl.onViewClick(v, null);
    }

    /** 不显示播放时间*/
    public void setPlayTime(long time){}

    /**显示或隐藏共享时长与流量布局*/
    public void setVodLayoutVisibility(boolean visible){
        vodTimeLayout.setVisibility(visible?View.VISIBLE:View.GONE);
    }
}
