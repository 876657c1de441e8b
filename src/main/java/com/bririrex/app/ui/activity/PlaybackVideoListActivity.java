/*
 * Shows one camera's playback videos in an AlbumListDisplay and keeps the list current. The camera
 * is found from the uuid and bssid extras, and the list refreshes on a playback service result
 * with cmdId 0, on the camera's Wi-Fi reconnect, and on each onResume. Thumbnail updates from the
 * camera's CropVideoHelper are passed to the list on the UI thread. Listeners added in
 * registerListeners are removed in onDestroy, and the screen closes when a device with this
 * camera's MAC disconnects.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.DeviceListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.playback.mgr.Callback;
import com.bririrex.app.sdk.bz.playback.cropfile.CropVideoHelper;
import com.bririrex.app.sdk.bz.devicemanager.event.DeviceEvent;
import com.bririrex.app.sdk.bz.devicemanager.DeviceEventListener;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;
import com.bririrex.app.ui.util.ToastUtils;

import java.text.MessageFormat;
import java.util.List;

/**
 * 回放视频列表
 *
 */
public class PlaybackVideoListActivity extends AbsActionbarActivity implements DeviceListener, CropVideoHelper.UpdateThumbListener {
    private static final String TAG = PlaybackVideoListActivity.class.getSimpleName();
    private AlbumListDisplay         albumList;
    private CameraDevice             device;  //相机类
    private DeviceEventListener      wifiListener;
    private CropVideoHelper playbackMgr;

    private void initAlbumList() {
        // Fills the placeholder layout completely with the album list.
        albumList = new AlbumListDisplay(this);
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_playback_video_list);
        LinearLayout.LayoutParams layoutPar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        albumList.setLayoutParams(layoutPar);
        ll.addView(albumList);
    }

    private void registerListeners() {
        // Registers this activity under message code 197635 and as a device listener; both are
        // removed in onDestroy.
        SdkManager.getInstance().msgMgr.register(197635, this);
        SdkManager.getInstance().deviceMgr.addDeviceListener(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String uuid = bundle.getString("extra_uuid");  //拿出相机信息
            String bssid = bundle.getString("extra_bssid");
            device = SdkManager.getInstance().deviceMgr.getDevice(uuid, bssid);//拿到相机实例
            // With no matching camera, neither the playback callback nor the thumbnail listener is
            // registered, though the list is still shown.
            if (null != device) {
                SdkManager.getInstance().playbackService.registerPlaybackCallback(device.devUuid, new Callback() {
                    @Override
                    public void onResult(int cmdId, Object data) {
                        // Only cmdId 0 triggers a refresh, which is a non-forced refresh(false).
                        if (cmdId == 0) {
                            VLog.v(TAG, "receive playback video list changed");
                            albumList.refresh(false);
                        }
                    }
                });
                playbackMgr = SdkManager.getInstance().playbackService.getCropVideoHelper(device);
                if(null != playbackMgr) {
                    VLog.v(TAG, "playbackMgr.registerUpdateThumbListener(this, true);");
                    playbackMgr.registerUpdateThumbListener(this, true);
                }
            }
        }

        wifiListener = new DeviceEventListener() {

            @Override
            public void onCameraWifiConnected(CameraDevice device) {
                // Events after finishing, or before the list exists, are ignored.
                if (isFinishing() || albumList == null) return;
                VLog.v(TAG, "onCameraWifiConnected initData");
                albumList.refresh(false);
            }

            @Override
            public void onLockStateChanged(boolean isLock) {

            }

            @Override
            public void onDeviceEvent(DeviceEvent event) {

            }
        };
        SdkManager.getInstance().netMgr.wifiHandler.addListener(wifiListener);
    }

    @Override
    public void onDeviceDisconnected(CameraDevice device) {
        if(isFinishing()) return;
        // MACs are compared ignoring case, so "AA:BB" matches "aa:bb"; other devices disconnecting
        // leave the screen open.
        if(this.device != null && device.macAddr.equalsIgnoreCase(this.device.macAddr)) {
            ToastUtils.showToast(MessageFormat.format(getString(R.string.device_msg_disconncet), device.getShowName()));
            finish();
        }
    }

    @Override
    public void onDeviceConnected(CameraDevice connectedDevice) {

    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        // True only for a known camera whose connectType is 1.
        return device != null && device.connectType == 1;
    }

    @Override
    public boolean onHorizentalSlide(boolean toLeft, int slideDistence) {
        // A left swipe closes the screen unless the list is in select mode, where the swipe is
        // left to the list.
        if (albumList != null && !albumList.isSelectMode() && toLeft) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback_video_list);
        getSupportActionBar().setTitle(getString(R.string.playback_video_list));
        setTitleCenter(getSupportActionBar(), getString(R.string.playback_video_list));
        // The list must exist before registerListeners, whose callbacks refresh it, and before
        // handleIntent.
        initAlbumList();
        registerListeners();
        albumList.handleIntent(getIntent());
    }
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // The album list is released first, then each listener added in registerListeners is
        // removed.
        albumList.release();
        SdkManager.getInstance().msgMgr.unregister(this);
        SdkManager.getInstance().deviceMgr.removeDeviceListener(this);
        if (device != null) {
            SdkManager.getInstance().playbackService.unregisterPlaybackCallback(device.devUuid);
        }
        SdkManager.getInstance().netMgr.wifiHandler.removeListener(wifiListener);
        if(null != playbackMgr) {
            VLog.v(TAG, "playbackMgr.registerUpdateThumbListener(this, true);");
            playbackMgr.unregisterUpdateThumbListener(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        albumList.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VLog.v(TAG, "onResume");
        if (albumList != null) {
            albumList.refresh(false);
        }
    }
    @Override
    public void updateThumb(List<CropVideoHelper.ThumbFile> thumbs) {
        VLog.v(TAG, "updateThumb notify");
        if (albumList != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    albumList.notifyThumbChanged();
                }
            });
        }
    }
}
