/*
 * Shows the first saved camera on a tab, keeps its reachability label up to date, and routes taps
 * to a local Wi‑Fi session, a remote live preview or the setup screens. A self-rescheduling
 * handler message runs every 30 s; each tick scans Wi‑Fi and recomputes whether the camera is
 * reachable. SDK messages are registered in onCreateView and released in onDestroy. They arrive in
 * msgArrival, which posts UI refreshes, opens the remote player or shows errors. The remote path
 * runs doRemoteLive, checkNetworkThenLive, checkAndPreview and then startRemotePreview, and its
 * results come back as messages to msgArrival. Shared state is currentDevice, clickCount,
 * remoteWaitDialog and the static DeviceControlService preview counters, which are saved in
 * PrefsStore.
 */
package com.bririrex.app.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkFlags;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.callback.ResultCallback;
import com.bririrex.app.sdk.bz.event.center.CloudAlbumStats;
import com.bririrex.app.sdk.bz.download.downloadtask.DownloadTask;
import com.bririrex.app.sdk.bz.device.DeviceListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.service.DebugConfig;
import com.bririrex.app.sdk.bz.devicemanager.ConnectResultListener;
import com.bririrex.app.sdk.bz.connect.net.NetManager;
import com.bririrex.app.sdk.bz.wifi.model.ConnectStatus;
import com.bririrex.app.sdk.bz.vod.service.DeviceControlService;
import com.bririrex.app.sdk.bz.vod.service.RemotePlayCall;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.prefs.PrefsStore;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.CameraGuideActivity;
import com.bririrex.app.ui.activity.CameraGuideActivityOneImg;
import com.bririrex.app.ui.activity.DeviceSearchActivity;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.RemoteLiveQiniuPlayerActivity;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.bririrex.app.ui.util.ConnectUtils;
import com.bririrex.app.ui.util.TextSpanHelper;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.dialog.ActionCallback;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.DialogHelper;
import com.bririrex.app.ui.widget.dialog.LoadingDialog2;
import com.bririrex.app.ui.widget.dialog.ProgressDialog;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Acts as the device manager's only listener (set in initView) and as a MessageListener on three
 * dispatchers, so onDestroy has to release all of them.
 */
public class JACMainFragment extends AbsTabFragment implements DeviceListener, MessageListener {
    private TextView connectText;
    private TextView deviceNameText;
    private TextView nearbyText;
    private View goBuyView;
    private View adLayout;
    private View startButton;

    /**
     * First entry of the device manager's list, set by refreshDeviceList; null when no device is
     * saved or right after a deletion, while updateConnectStatus and intoDevice dereference it
     * without a check.
     */
    private CameraDevice currentDevice;

    /**
     * Counts failed connection attempts that started from a tap; ConfirmCallback raises it and
     * clears it on success, and the connect label's listener sends the user to the guide once it
     * reaches 2.
     */
    private int clickCount;
    /**
     * Message id of the self-rescheduling refresh; onResume and onTabSelected remove any pending
     * copy before sending a new one, so only one 30 s chain runs at a time.
     */
    private final int refreshWhat = 102;
    protected WeakHandler<JACMainFragment> refreshHandler;

    /**
     * Stays true until showMobileDataWarning actually shows its dialog, so the mobile-data
     * question is asked at most once per fragment instance.
     */
    private boolean firstCheck = true;
    /**
     * Set in onCreateOptionsMenu; while it is null, updateMsgIcon and onPrepareOptionsMenu return
     * without doing anything.
     */
    public MenuItem msgMenuItem;

    /**
     * Wait dialog of the latest remote preview, created in startRemotePreview and dismissed either
     * by its error branches or by msgArrival when the play URL message arrives.
     */
    private LoadingDialog2 remoteWaitDialog;

    public JACMainFragment() {
        // Built in the constructor so the handler already exists when onResume or onTabSelected
        // first sends refreshWhat.
        refreshHandler = new WeakHandler<JACMainFragment>(this) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == refreshWhat && refreshHandler != null) {
                    // 循环刷新摄像头状态
                    refreshHandler.sendEmptyMessageDelayed(refreshWhat, 30 * 1000);
                    // Because the next tick is queued before this call, the 30 s cycle continues
                    // after each refresh; each tick passes 15 * 1000 to a Wi‑Fi scan and then
                    // updates the labels.
                    refreshDeviceInfo();
                }
            }
        };
    }

    /**
     * Inflates the layout without a parent, wires every click target and makes this fragment the
     * device listener; the status texts are filled in later by refreshDeviceList and
     * updateConnectStatus, not here.
     */
    private View initView(LayoutInflater inflater) {
        View mainView = inflater.inflate(R.layout.fragment_jac_device, null);
        // Needed so that onCreateOptionsMenu runs and msgMenuItem gets assigned.
        setHasOptionsMenu(true);

        connectText = (TextView) mainView.findViewById(R.id.tv_jac_device_connect);
        deviceNameText = (TextView) mainView.findViewById(R.id.tv_jac_device_name);
        nearbyText = (TextView) mainView.findViewById(R.id.tv_jac_device_is_nearby);
        goBuyView = mainView.findViewById(R.id.tv_jac_device_is_gobuy);
        adLayout = mainView.findViewById(R.id.ad_layout);
        startButton = mainView.findViewById(R.id.start_button);

        TextSpanHelper.applyColorSpan(nearbyText, getStringById(R.string.jac_device_is_nearby), getAppResources().getColor(R.color.color_b58a66), 8, 12);

        // The buy link and the start button fire the same action event, code 2 with no payload.
        goBuyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemotePlayCall.getInstance().actionEventCallBack(2, null);
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemotePlayCall.getInstance().actionEventCallBack(2, null);
            }
        });

        // The nearby hint goes straight to intoDevice, whatever the connect label currently says.
        nearbyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intoDevice();
            }
        });

        connectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // What a tap does depends on which label updateConnectStatus or refreshDeviceList
                // last set; each check compares against an exact resource string, so a label
                // matching none of the three does nothing.
                if (connectText.getText().equals(getStringById(R.string.jac_into_device))) {
                    // With clickCount at 0 or 1 the tap retries the connection; after
                    // ConfirmCallback has counted two failed taps (clickCount 2), the third tap
                    // clears the count and opens a guide instead of connecting.
                    if (clickCount < 2) {
                        intoDevice();
                    } else {
                        //连续两次连接失败后进入摄像机导航页
                        clickCount = 0;
                        Intent jumpIntent;
                        // The ami and cre app types use the single-image guide; every other type
                        // gets the standard guide.
                        if (AppConfig.deviceType == AppConfig.DeviceType.Custom_ami_app || AppConfig.deviceType == AppConfig.DeviceType.Custom_cre_app) {
                            jumpIntent = new Intent(activity, CameraGuideActivityOneImg.class);
                        } else {
                            jumpIntent = new Intent(activity, CameraGuideActivity.class);
                        }
                        startActivity(jumpIntent);
                    }
                }
                if (connectText.getText().equals(getStringById(R.string.jac_into_remote_device))) {
                    doRemoteLive();
                }
                // This label appears when no device is saved; a stored car-number tag leads to the
                // device search screen, an empty one to the setup guide.
                if(connectText.getText().equals(getStringById(R.string.update_lable_status_connect_camera))){
                    clickCount = 0;
                    String tagString = (String) PrefsStore.get("carnumber_save_tagstring", "");
                    if (!StringUtils.isEmpty(tagString)) {
                        Intent i = new Intent(getActivity(), DeviceSearchActivity.class);
                        startActivity(i);
                    } else {
                        Intent jumpIntent;
                        if (AppConfig.deviceType == AppConfig.DeviceType.Custom_ami_app || AppConfig.deviceType == AppConfig.DeviceType.Custom_cre_app) {
                            jumpIntent  = new Intent(activity, CameraGuideActivityOneImg.class);
                        } else {
                            jumpIntent  = new Intent(activity, CameraGuideActivity.class);
                            // Only the standard guide gets guide_isunbind on this branch; the
                            // single-image guide is started without extras.
                            jumpIntent.putExtra("guide_isunbind", true);
                        }
                        startActivity(jumpIntent);
                    }
                }
            }
        });

        // Replaces any listener the device manager already had; onDestroy sets it back to null.
        SdkManager.getInstance().deviceManager.listener = this;
        VLog.v("JACMainFragment", "carNumber:" + DeviceControlService.carNumber);
        boolean remoteEnable = SdkFlags.remoteEnabled;
        // This second connect view always starts the remote path, whatever the main label says.
        mainView.findViewById(R.id.tv_jac_device_connect2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRemoteLive();
            }
        });

        if(AppConfig.deviceType == AppConfig.DeviceType.Custom_suning_app){
            // 定制版本直接连接固定WiFi
            connectToAp(CloudAlbumStats.customApInfo);
        }

        return mainView;
    }

    /**
     * Joins the given access point in the background, looks for the camera on it, makes that
     * camera the current saved device and opens live playback. The background step returns a
     * numeric code. Only 0 counts as added; every other code, whether from cancelling, timing out,
     * a failed search or an exception, ends in the same failure toast.
     */
    private void connectToAp(final ConnectStatus.ApInfo apInfo) {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Integer>() {
            LoadingDialog2 loadingDialog;
            CameraDevice device;

            @Override
            protected void onPreExecute() {
                loadingDialog = new LoadingDialog2(getContext(), getString(R.string.device_con_network_init));
                // The 35 s dialog timeout covers the 20 s join poll and the device search that
                // follows it.
                loadingDialog.setTimeout(35);
            }

            @Override
            protected Integer doInBackground(Object... params) {
                return doWork(params);
            }

            // The join phase checks cancellation and the link every 300 ms, and the search phase
            // then uses the first device returned for this AP.
            protected Integer doWork(final Object... params) {
                try {
                    sdkManager.setApInfo(apInfo.bssid, apInfo.ssid);
                    sdkHelper.netManager.connectAp(apInfo.ssid, apInfo.password, 3);
                    boolean connected = false;
                    long time = System.currentTimeMillis();
                    while (true) {
                        // Elapsed wall time ends the poll, not an iteration count, so the loop
                        // stops at the first check made at or after 20 000 ms.
                        if (System.currentTimeMillis() - time >= 20 * 1000) {
                            break;
                        }
                        if (loadingDialog.isCancel()) {
                            return 65801;
                        }
                        if (sdkHelper.netManager.checkConnected(apInfo.ssid, 0L, "193.168.0.1")) {
                            VLog.v("JACMainFragment", "connect to ap " + apInfo.ssid + " success.");
                            connected = true;
                            break;
                        }
                        TimeUtils.sleep(300);
                    }
                    //取消了
                    if (loadingDialog.isCancel()) {
                        return 65801;
                    }
                    //如果连不上
                    if (!connected) {
                        // A failed join is classified first by the reported network state
                        // (authenticating or obtaining an address), then by whether the SSID
                        // appears in the scan results; any other case gets the generic code.
                        NetworkInfo.DetailedState state = sdkHelper.getNetworkState();
                        if (state == NetworkInfo.DetailedState.AUTHENTICATING) {
                            return 65793;
                        } else if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                            return 65795;
                        } else if (!sdkHelper.netManager.hasAp(apInfo.ssid)) {
                            return 65797;
                        }

                        return 65796;
                    }

                    TimeUtils.sleep(300);
                    //修改提示语
                    loadingDialog.setMessage(getString(R.string.device_con_connect_device));

                    // The search is limited to the joined AP; an empty result is reported with the
                    // same code as an AP missing from the scan.
                    List<CameraDevice> devices = sdkHelper.searchDevices(false, apInfo);
                    if (loadingDialog.isCancel()) {
                        return 65801;
                    }
                    if (devices.isEmpty()) {
                        return 65797;
                    }
                    // Cancellation is turned off here, so once a device is found the field copies
                    // and saveDevice below run through unless something throws.
                    loadingDialog.setCancelEnabled(false);
                    device = devices.get(0);
                    // 设置当前连接摄像机为当前操作的设备
                    SdkManager.getInstance().deviceManager.setCurrentDevice(device);
                    // The AP's BSSID, SSID and password are written onto the device before
                    // saveDevice, so the saved entry carries them.
                    device.bssid = apInfo.bssid;
                    device.wifiBssid = apInfo.bssid;
                    device.password = apInfo.password;
                    device.ssid = apInfo.ssid;

                    IOVWifiUtils.getThirdPartyWifi(device, true);

                    SdkManager.getInstance().deviceManager.saveDevice(device);
                    // Success is decided by device.lastResult; onPostExecute treats only 0 as
                    // success.
                    return device.lastResult;
                } catch (final Exception e) {
                    VLog.e("JACMainFragment", e);
                    // Every exception becomes one fixed code, which onPostExecute reports as a
                    // plain failure.
                    return 131585;
                }
            }

            @Override
            protected void onPostExecute(Integer rstCode) {
                VLog.v("JACMainFragment", "rstCode: " + rstCode + "   isCancel: " + loadingDialog.isCancel());
                // When the user cancelled or the fragment is not visible, the result is dropped
                // without a toast or navigation.
                if (loadingDialog.isCancel()||!isVisible()) {
                    return;
                }
                loadingDialog.dismiss();
                if (rstCode == 0) {
                    ToastUtils.show(R.string.device_add_success);
                    Intent i = new Intent(getContext(), LivePlayerActivity.class);
                    // device is non-null here, because a 0 result can only come from the return
                    // that follows its assignment in doWork.
                    i.putExtra("extra_uuid", device.getDeviceInfo().uuid);
                    i.putExtra("extra_bssid", device.getDeviceInfo().bssid);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("is_from_device_search", true);
                    startActivity(i);
                    // Auto-connect is switched off after this manual add, and refreshDeviceList
                    // redraws the tab with the new first device.
                    SdkManager.getInstance().deviceStorage.setAutoConnect(false);
                    refreshDeviceList();
                } else {
                    ToastUtils.show(getString(R.string.device_conncet_failed));
                }
            }
        });
    }

    /**
     * Looks for about 20 s for a scanned AP whose bssid equals the argument. A match with the
     * first saved device goes to intoDevice; otherwise the saved device is removed and connectToAp
     * joins the new AP. An empty argument returns before any dialog is created.
     */
    private void searchDevice(final String ssid) {
        if (StringUtils.isEmpty(ssid)) {
            return;
        }
        final String dlgMsg = getContext().getString(R.string.device_con_devcice_searching);
        final LoadingDialog2 loadingDialog = new LoadingDialog2(getContext(), dlgMsg);
        loadingDialog.setCancelEnabled(true);
        loadingDialog.setTimeout(20);
        new VTask<Object, ConnectStatus.ApInfo>() {
            @Override
            protected ConnectStatus.ApInfo doBackground(Object obj) {
                // i goes from 0 to 20 in steps of 2, so there are up to 10 lookups with a 2 s
                // sleep after each; a match is only noticed at the top of the next pass, so even a
                // first-try match returns after one 2 s sleep.
                int time = 20;
                ConnectStatus.ApInfo apInfo = null;
                for (int i = 0; i < time; i += 2) {
                    if (apInfo != null) {
                        break;
                    }
                    apInfo = findApByName(ssid);
                    VThreadUtil.sleep(2 * 1000);
                }
                return apInfo;
            }

            @Override
            protected void doPost(final ConnectStatus.ApInfo apInfo) {
                if (!isVisible()) {
                    return;
                }
                if (apInfo == null) {
                    loadingDialog.dismiss();
                    ToastUtils.show(getContext().getString(R.string.camera_no_found_tip_text));
                    return;
                }
                // Only the first saved device is compared; with no saved devices the code goes
                // straight to connectToAp.
                List<CameraDevice> devices = SdkManager.getInstance().deviceManager.getDevices();
                if (!devices.isEmpty()) {
                    if (devices.get(0).bssid.equals(apInfo.bssid)) {
                        //恰好圈中的摄像机就是之前连接的相机
                        intoDevice();
                        return;
                    } else {
                        // 取了换一台则初始化预览次数和分钟数
                        DeviceControlService.todayPreviewCount = 0;
                        DeviceControlService.todayPreviewTime = 0;
                        if (SdkManager.getInstance().messageStore.unreadCount > 0) {
                            SdkManager.getInstance().messageStore.unreadCount = 0;
                            updateMsgIcon();
                        }
                        // The zeroed counters are saved under the same keys that doRemoteLive
                        // reads back within the same day.
                        PrefsStore.put("remote_last_time_tagint", DeviceControlService.todayPreviewTime);
                        PrefsStore.put("remote_last_num_tagint", DeviceControlService.todayPreviewCount);
                        SdkManager.getInstance().deviceManager.setCurrentDevice(currentDevice);// 设置当前连接摄像机为当前操作的设备
                        SdkManager.getInstance().deviceManager.getDevices().remove(currentDevice);
                        SdkManager.getInstance().deviceManager.deviceStore.remove(currentDevice.bssid);
                        SdkManager.getInstance().deviceStorage.save();
                        currentDevice = null;
                        refreshDeviceList();
                    }
                }
                connectToAp(apInfo);
            }
        };
    }

    /**
     * Walks the latest scan results and returns the first entry whose bssid equals the argument,
     * or null if there is none. On a match it sets PrefsStore.keyName and valueName from the
     * argument. If the value stored under that key equals the argument, the saved password
     * (AppConfig.defaultPassword when absent) is put on the returned entry.
     */
    private ConnectStatus.ApInfo findApByName(String ssid) {
        List<ConnectStatus.ApInfo> scaned = sdkHelper.netManager.getScanResults();
        for (ConnectStatus.ApInfo info : scaned) {
            if (info == null) {
                continue;
            }
            if (ssid.equals(info.bssid)) {
                // keyName and valueName are static fields on PrefsStore, so they keep this AP's
                // names after the method returns.
                PrefsStore.keyName = ssid + PrefsStore.keySuffix;
                PrefsStore.valueName = ssid + PrefsStore.valueSuffix;
                if (ssid.equals(PrefsStore.get(PrefsStore.keyName, ""))) {
                    info.password = (String) PrefsStore.get(PrefsStore.valueName, AppConfig.defaultPassword);
                }
                return info;
            }
        }
        return null;
    }


    /**
     * Runs on the global UI handler. It closes every DialogHelper dialog and shows a one-button
     * dialog. -100 selects the text saying the device is bound to another vehicle and is also
     * passed as the button flag; any other code, including 0 from a null payload, gets the generic
     * retry text.
     */
    private void showRemoteError(final int resultCode) {
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            public void run() {
                DialogHelper.dismissAll();
                String content;
                if (resultCode == -100) {
                    content = "途记宝已绑定其他车辆，您无法使用远程功能。请您在途记宝附近，通过WiFi连接途记宝后，会重新绑定途记宝。";
                } else {
                    content = "途记宝远程连接失败，请稍后再试";
                }
                final DialogHelper dialog = new DialogHelper(VApplication.getApplication().curActivity,
                        "general_single_button_dlg");
                dialog.setButtonType(DialogHelper.ButtonType.ONE_BUTTON_VIEW, resultCode == -100);
                dialog.setMessage(content);
                dialog.cancelable = true;
                dialog.setButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Subscribes to six message types on sdkManager, one on the device manager and one on the
     * event center, all handled by msgArrival; onDestroy unregisters from the same three sources.
     */
    private void registerMsgs() {
        sdkManager.register(131587, this);
        sdkManager.register(327681, this);
        sdkManager.register(327682, this);
        sdkManager.register(2162690, this);
        sdkManager.register(2162691, this);
        sdkManager.register(201731, this);
        SdkManager.getInstance().deviceManager.register(265218, this);
        SdkManager.getInstance().eventCenter.register(393473, this);
    }

    /**
     * Shows only the first device in the list. With a device it hides the ad and calls
     * refreshDeviceStatus to set the label. With none, it shows the connect-camera label, which
     * the click listener routes to setup, and shows the ad only for the ami app type.
     */
    private void refreshDeviceList() {
        List<CameraDevice> devs = SdkManager.getInstance().deviceManager.getDeviceList();
        VLog.v("JACMainFragment", "devs:" + devs);
        if (devs.size() > 0) {
            currentDevice = devs.get(0);
            adLayout.setVisibility(View.GONE);
            deviceNameText.setVisibility(View.VISIBLE);
            deviceNameText.setText(currentDevice.name);
            refreshDeviceStatus();
        } else {
            if (AppConfig.deviceType == AppConfig.DeviceType.Custom_ami_app) {
                adLayout.setVisibility(View.VISIBLE);
            }
            nearbyText.setVisibility(View.GONE);
            deviceNameText.setVisibility(View.INVISIBLE);
            connectText.setText(getStringById(R.string.update_lable_status_connect_camera));
        }

    }

    /**
     * Requires a non-null currentDevice. A device linked through the SDK or seen in the last scan
     * gets the enter-device label. Otherwise, with remote enabled, the label switches to the
     * remote entry and the nearby hint appears; with remote disabled the label keeps whatever text
     * it had.
     */
    private void updateConnectStatus() {

        if (sdkHelper.isDeviceConnected(currentDevice) || currentDevice.isOnline) {
            connectText.setText(getStringById(R.string.jac_into_device));
            nearbyText.setVisibility(View.GONE);
        } else {
            if (SdkFlags.remoteEnabled) {
                connectText.setText(getStringById(R.string.jac_into_remote_device));
                nearbyText.setVisibility(View.VISIBLE);
            } else {
                return;
            }
        }
    }

    /**
     * Has three outcomes. An active VPN only shows a dialog leading to the system VPN settings. A
     * device linked directly or through its remote device, and confirmed by sdkHelper, goes
     * straight to the activity. Anything else starts ConnectUtils.connect, whose result reaches
     * ConfirmCallback.
     */
    private void intoDevice() {
        VLog.v("JACMainFragment", "intoDevice");
        if (NetManager.isVpnActive()) {
            final ConfirmDialog dialog = DialogFactory.createConfirmDialog(getContext(), getStringById(R.string.device_connect_vpn_tip));
            dialog.setConfirmText(getStringById(R.string.h265_warn_setting));
            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent vpnIntent = new Intent();
                    vpnIntent.setAction("android.settings.VPN_SETTINGS");
                    vpnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.startActivity(vpnIntent);
                    } catch (ActivityNotFoundException e) {
                        VLog.e("JACMainFragment", e.toString());
                        vpnIntent.setAction("android.settings.SETTINGS");
                        try {
                            activity.startActivity(vpnIntent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } finally {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        } else if ((currentDevice.connected || (currentDevice.getRemoteDevice() != null && currentDevice.getRemoteDevice().connected))
                && sdkHelper.isDeviceConnected(currentDevice)) {
            clickCount = 0;

            AbsActionbarActivity outer = (AbsActionbarActivity) JACMainFragment.this.activity;
            // android.R.id.checkbox serves as the message code passed to
            // AbsActionbarActivity.onMsg; ConfirmCallback sends the same code after a successful
            // connect.
            outer.onMsg(android.R.id.checkbox, currentDevice);
        } else {
            // The new ConfirmCallback captures currentDevice as it is now, so its outcome refers
            // to that device even if the field changes later.
            ConnectUtils.connect(activity, currentDevice, new ConfirmCallback(currentDevice), false, true);
        }
    }

    @Override
    protected boolean shouldRefreshOnResume() {
        return false;
    }

    @Override
    public String getActionBarTitle() {
        return null;
    }

    /**
     * Recomputes isOnline from the cached scan results: it is true when any entry's bssid equals
     * the device's bssid or its remoteSsid. If Wi‑Fi is off the list is emptied first, so the
     * device reads offline. With no current device it defers to refreshDeviceList, which either
     * picks a device and calls back here or shows the empty state.
     */
    public void refreshDeviceStatus() {
        List<ConnectStatus.ApInfo> scaned = sdkHelper.netManager.getScanResults();
        if (currentDevice == null) {
            refreshDeviceList();
            return;
        }
        // Reset before the loop so that a device missing from this scan does not keep an earlier
        // true.
        currentDevice.isOnline = false;
        if (!sdkHelper.netManager.isWifiEnabled()) {
            scaned.clear();
        }
        for (ConnectStatus.ApInfo info : scaned) {
            if ((!StringUtils.isEmpty(currentDevice.bssid) && currentDevice.bssid.equals(info.bssid))
                    || (!StringUtils.isEmpty(currentDevice.remoteSsid) && currentDevice.remoteSsid
                    .equals(info.bssid))) {
                currentDevice.isOnline = true;
                break;
            }
        }
        VLog.v("JACMainFragment", "updateStatus isOnLine:" + currentDevice.isOnline + " isConnected:" + currentDevice.connected + " " + scaned);
        updateConnectStatus();
    }

    /**
     * Asks before removing the shown device. On confirm it zeroes today's preview count and time
     * and the unread count, and saves the zeros. It then removes the device from the list and the
     * bssid-keyed store, saves storage and redraws, so with the only device gone the tab shows the
     * connect-camera state.
     */
    public void confirmDeleteDevice() {
        List<CameraDevice> devs = SdkManager.getInstance().deviceManager.getDeviceList();
        if (devs.isEmpty()) {
            ToastUtils.show(R.string.camera_delete_null);
            return;
        }
        final ConfirmDialog dialog = DialogFactory.createConfirmDialog(activity,
                getStringById(R.string.setting_con_confirm_delete_device));
        dialog.cancelable = true;
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 取了换一台则初始化预览次数和分钟数
                DeviceControlService.todayPreviewCount = 0;
                DeviceControlService.todayPreviewTime = 0;
                // The icon is redrawn only when there was something unread to clear.
                if (SdkManager.getInstance().messageStore.unreadCount > 0) {
                    SdkManager.getInstance().messageStore.unreadCount = 0;
                    updateMsgIcon();
                }
                PrefsStore.put("remote_last_time_tagint", DeviceControlService.todayPreviewTime);
                PrefsStore.put("remote_last_num_tagint", DeviceControlService.todayPreviewCount);
                SdkManager.getInstance().deviceManager.setCurrentDevice(currentDevice);// 设置当前连接摄像机为当前操作的设备
                SdkManager.getInstance().deviceManager.getDevices().remove(currentDevice);
                SdkManager.getInstance().deviceManager.deviceStore.remove(currentDevice.bssid);
                SdkManager.getInstance().deviceStorage.save();
                currentDevice = null;
                refreshDeviceList();
            }
        });
        dialog.show();
    }

    /**
     * Any count above 0 selects the highlighted icon; the ami app type reads the cloud album
     * counter instead of the message store.
     */
    public void updateMsgIcon() {
        if (msgMenuItem == null) {
            return;
        }
        long msgNum = SdkManager.getInstance().messageStore.unreadCount;
        if (AppConfig.deviceType == AppConfig.DeviceType.Custom_ami_app) {
            msgNum = CloudAlbumStats.unreadMsgCount;
        }
        VLog.v("JACMainFragment", "msgNum:" + msgNum);
        msgMenuItem.setIcon(msgNum > 0 ? getResources().getDrawable(R.drawable.actionbar_msg_pre)
                : getResources().getDrawable(R.drawable.actionbar_msg_nomal));
    }

    /**
     * The background step starts a Wi‑Fi scan with 15 * 1000 when the helper and its net manager
     * exist, and the post step then recomputes status from the scan list. It is called from the
     * refresh loop, onResume, onTabSelected and message 327681.
     */
    public void refreshDeviceInfo() {
        new VTask<Object, Integer>() {
            @Override
            protected Integer doBackground(Object param) {
                if (sdkHelper != null && sdkHelper.netManager != null) {
                    sdkHelper.netManager.scan(15 * 1000);
                }
                return null;
            }

            @Override
            protected void doPost(Integer rstCode) {
                refreshDeviceStatus();
            }
        };
    }

    @Override
    public boolean msgArrival(int msgType, Object data) {
        switch (msgType) {
            case 131587:
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {

                    @Override
                    public void run() {
                        refreshDeviceStatus();
                    }
                });

                break;
            case 327681:
                refreshDeviceInfo();
                break;
            case 327682:
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {

                    @Override
                    public void run() {
                        refreshDeviceStatus();
                    }
                });
                break;
            case 265218:
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {

                    @Override
                    public void run() {
                        refreshDeviceStatus();
                    }
                });
                break;
            case 2162690:
                // The play URL message is acted on only while the preview has not been cancelled
                // from the wait dialog and the service reports itself online.
                if (!SdkManager.getInstance().vodService.cancelPreview && SdkManager.getInstance().vodService.online) {
                    try {
                        // The topic uses the first saved device's uuid, while the player below is
                        // opened with currentDevice's uuid and bssid.
                        SdkManager.getInstance().vodService.mqttClient.subscribe("device/zhibo/playUrl/" + SdkManager.getInstance().deviceManager.getDevices().get(0).uuid);
                    } catch (MqttException e) {
                        VLog.e("JACMainFragment", e.getMessage());
                    }
                    // If the remote player is already the current activity, no second one is
                    // started.
                    if (VApplication.getApplication().curActivity != null
                            && VApplication.getApplication().curActivity instanceof RemoteLiveQiniuPlayerActivity) {
                        VLog.v("JACMainFragment", "retryView,un intent");
                        return false;
                    }
                    VApplication.getApplication().globalUiHanlder.post(new Runnable() {

                        @Override
                        public void run() {
                            if (remoteWaitDialog != null) {
                                remoteWaitDialog.dismiss();
                            }
                            Intent i = new Intent(activity, RemoteLiveQiniuPlayerActivity.class);
                            i.putExtra("extra_uuid", currentDevice.uuid);
                            i.putExtra("extra_bssid", currentDevice.bssid);
                            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(i);
                        }
                    });
                } else {
                    VLog.i("JACMainFragment", (SdkManager.getInstance().vodService.cancelPreview ? "vodService isCancelRemotePrivew ture" : "vodService onlineStatus false"));
                }
                break;
            case 2162691:
                // A null payload becomes 0, which showRemoteError treats like every code other
                // than -100.
                Integer resultCode = 0;
                if (data != null) {
                    resultCode = (Integer) data;
                }
                showRemoteError(resultCode);
                break;
            case 201731:
                updateMsgIcon();
                break;

            case 393473:
                VLog.v("JACMainFragment", "GlobalMsgID.CONFIG_WIFI_AUTO_DOWN_FILE");
                // The Boolean payload is written to every saved device and, where it has channels,
                // to its first channel.
                if (SdkManager.getInstance().deviceManager.getDevices() != null && SdkManager.getInstance().deviceManager.getDevices().size() > 0) {
                    List<CameraDevice> devices = SdkManager.getInstance().deviceManager.getDevices();
                    for (CameraDevice device : devices) {
                        device.autoDown = (Boolean) data;
                        if (device.hasChannels()) {
                            device.channels.get(0).autoDown = (Boolean) data;
                        }

                    }

                }
                break;
        }
        return false;
    }

    @Override
    public void onDeviceDisconnected(CameraDevice device) {
        VLog.v("JACMainFragment", "disconnected:" + device);
        if (activity == null) {
            return;
        }

        VApplication.getApplication().globalUiHanlder.post(new Runnable() {

            @Override
            public void run() {
                Intent i = new Intent(activity, ShakeHandsService.class);
                activity.stopService(i);
                ShakeHandsService.setEnable(false);
            }
        });
    }

    @Override
    public void onDeviceConnected(CameraDevice device) {
        VLog.v("JACMainFragment", "connected:" + device);

        if (activity == null) {
            return;
        }
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {

            @Override
            public void run() {
                Intent i = new Intent(activity, ShakeHandsService.class);
                ShakeHandsService.setEnable(true);
                activity.stopService(i);
                activity.startService(i);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_mine_msg, menu);
        msgMenuItem = menu.findItem(R.id.action_mine_msg);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instance) {
        super.onCreateView(inflater, container, instance);
        // initView runs before registerMsgs, so the views exist before any message can arrive.
        View view = initView(inflater);
        registerMsgs();
        return view;
    }

    @Override
    public void onDestroy() {
        // Releases the three sources registerMsgs used and clears the device listener; destroying
        // the handler stops the 30 s loop.
        super.onDestroy();
        sdkManager.unregister(this);
        SdkManager.getInstance().eventCenter.unregister(this);
        SdkManager.getInstance().deviceManager.unregister((MessageListener) this);
        SdkManager.getInstance().deviceManager.listener = null;
        if (refreshHandler != null) {
            refreshHandler.destroy();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (msgMenuItem == null) {
            return;
        }
        // Visibility follows the visible flag, which onTabSelected sets just before asking for the
        // menu to be rebuilt.
        msgMenuItem.setVisible(visible ? true : false);
        updateMsgIcon();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshHandler != null) {
            refreshHandler.removeMessages(refreshWhat);
            refreshHandler.sendEmptyMessage(refreshWhat);
        }
        refreshDeviceList();
        DownloadTask.paused = false;
        RemotePlayCall.getInstance().actionEventCallBack(256, null);

        refreshDeviceInfo();//刷新UI；
    }

    /**
     * Handles the result of the ConnectUtils.connect call started in intoDevice: it keeps
     * clickCount up to date and, on success, hands the device to the activity.
     */
    private class ConfirmCallback implements ActionCallback {

        private boolean wasConnected;
        private CameraDevice device;

        public ConfirmCallback(CameraDevice device) {
            this.device = device;
            wasConnected = device.connected;
        }

        void onMsgConfirm(boolean fromClick) {
            AbsActionbarActivity outer = (AbsActionbarActivity) JACMainFragment.this.activity;
            outer.onMsg(android.R.id.checkbox, device);
        }

        /**
         * Shows the failure toast only for attempts started from a tap; onAction ignores the value
         * returned here.
         */
        boolean onConnNetFailed(int rstCode, boolean fromClick) {
            VLog.v("JACMainFragment", "onConnNetFailed:" + rstCode + " " + fromClick);
            if (fromClick) {
                ToastUtils.show(R.string.camera_connect_fail);
            }
            return true;
        }

        @Override
        public boolean onAction(Object code, boolean fromClick) {
            int rstCode = (Integer) code;
            try {
                VLog.v("JACMainFragment", "CamerasFragment.ConfirmCallBack.numCallBack " + Integer.toHexString(rstCode)
                        + " " + fromClick);
                if (rstCode == 0) {
                    clickCount = 0;
                    onMsgConfirm(fromClick);
                } else {
                    if (fromClick) {
                        clickCount++;
                    }
                    onConnNetFailed(rstCode, fromClick);
                }
            } catch (Exception e) {
                VLog.e("JACMainFragment", e);
            }
            return true;
        }
    }

    /**
     * Entry point of remote preview: it loads or resets today's counters, refuses when either
     * limit is reached, then checks the network. Example: if the stored day is not today, count
     * and time become 0 and are saved. If it is today and, say, maxPreviewCount is 20 with 20
     * stored previews, the count check returns before any network work.
     */
    private void doRemoteLive() {
        VLog.v("JACMainFragment", "doRemoteLive");

        if (SdkManager.getInstance().deviceManager.getDevices().isEmpty()) {
            ToastUtils.show(R.string.text_no_device);
            return;
        }

        // The day test reads the long stored under remote_last_time_taglong; the time and count
        // themselves live under separate int keys.
        if (!CommonUtil.IsToday((Long) PrefsStore.get("remote_last_time_taglong", Long.valueOf(0)))) {
            DeviceControlService.todayPreviewCount = 0;
            DeviceControlService.todayPreviewTime = 0;
            PrefsStore.put("remote_last_time_tagint", DeviceControlService.todayPreviewTime);
            PrefsStore.put("remote_last_num_tagint", DeviceControlService.todayPreviewCount);
        } else {
            // Within the same day the counters are reloaded from prefs, so the limits also apply
            // across fragment instances.
            DeviceControlService.todayPreviewTime = (Integer) PrefsStore.get("remote_last_time_tagint", Integer.valueOf(
                    0));
            DeviceControlService.todayPreviewCount = (Integer) PrefsStore.get("remote_last_num_tagint", Integer.valueOf(
                    0));
        }

        VLog.v("JACMainFragment", "doRemoteLive Limit:" + DeviceControlService.todayPreviewCount + " "
                + DeviceControlService.todayPreviewTime);

        if (DeviceControlService.todayPreviewCount >= DeviceControlService.maxPreviewCount) {
            // The toast texts quote fixed limits; keep them in step with maxPreviewCount and
            // maxPreviewTime (ms).
            ToastUtils.show("您今天的远程预览次数已达上限（20次），长时间预览易导致整车亏电，请明天再试。");
            return;
        }

        if (DeviceControlService.todayPreviewTime >= DeviceControlService.maxPreviewTime) {
            ToastUtils.show("您今天的远程预览时长已达上限（40分钟），长时间预览易导致整车亏电，请明天再试。");
            return;
        }

        checkNetworkThenLive();
    }

    /**
     * showMobileDataWarning returns true when it has put up a dialog whose confirm button starts
     * the preview, so the direct start here happens only when no dialog was shown.
     */
    private void checkAndPreview() {
        if (!showMobileDataWarning()) {
            startRemotePreview();
        }
    }

    /**
     * Clears cancelPreview and calls vodService.startPreview in an AsyncTask. -100 and -1 dismiss
     * the wait dialog and dispatch 2162691 with -100 or null, which msgArrival turns into
     * showRemoteError. Any other result leaves the dialog up until message 2162690 opens the
     * player, or the user or the timeout closes it.
     */
    private void startRemotePreview() {
        SdkManager.getInstance().vodService.cancelPreview = false;
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Integer>() {

            @Override
            protected Integer doInBackground(Object... params) {
                return SdkManager.getInstance().vodService.startPreview();
            }

            @Override
            protected void onPostExecute(final Integer result) {
                VLog.v("JACMainFragment", "remotePriview:" + result);
                super.onPostExecute(result);
                if (result == -100) {
                    if (remoteWaitDialog != null) {
                        remoteWaitDialog.dismiss();
                    }
                    SdkManager.getInstance().connectionManager.dispatch(2162691, -100);
                    return;
                } else if (result == -1) {

                    if (remoteWaitDialog != null) {
                        remoteWaitDialog.dismiss();
                    }
                    SdkManager.getInstance().connectionManager.dispatch(2162691, (Object) null);
                    return;

                }
                if (remoteWaitDialog != null) {
                    // Closing the dialog without cancelling while the service is not running is
                    // reported as a generic remote failure through the same 2162691 message.
                    remoteWaitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!SdkManager.getInstance().vodService.cancelPreview && !SdkManager.getInstance().vodService.isRunning()) {
                                SdkManager.getInstance().connectionManager.dispatch(2162691, (Object) null);
                            }
                        }
                    });
                    remoteWaitDialog.setResultCallback(new ResultCallback() {

                        @Override
                        public Object onResult(Object arg) {
                            // Setting cancelPreview makes msgArrival ignore a late play URL and
                            // stops the dismiss listener from reporting an error.
                            SdkManager.getInstance().vodService.cancelPreview = true;
                            // With no device or no running service there is nothing to stop, so
                            // only the flag changes.
                            if (currentDevice == null || !SdkManager.getInstance().vodService.isRunning()) {
                                return null;
                            }
                            try {
                                SdkManager.getInstance().vodService.mqttClient.unsubscribe(
                                        "device/zhibo/playUrl/" + currentDevice.uuid);
                                SdkManager.getInstance().vodService.mqttClient.unsubscribe("device/awaken/" + currentDevice.uuid);
                            } catch (MqttException e) {
                                e.printStackTrace();
                            }
                            SdkManager.getInstance().vodService.setPlayKey(currentDevice.deviceKey);
                            SdkManager.getInstance().vodService.resume();
                            return null;
                        }
                    });
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Created in onPreExecute, before startPreview runs, so msgArrival can already
                // find and dismiss it if the play URL message comes early; the 60 * 3 timeout
                // gives 180 s.
                remoteWaitDialog = new LoadingDialog2(activity, getStringById(R.string.remote_camera_link_tip));
                remoteWaitDialog.setCancelEnabled(true);
                remoteWaitDialog.setTimeout(60 * 3);
            }
        });
    }

    /**
     * checkNetwork reports through a Comparable whose compareTo receives whether a network is
     * available. If one is, the preview path continues at once. If not, a connect listener is set:
     * onPreConn true or a successful onConnectResult continues to checkAndPreview, a failed
     * pre-check shows a 30 s wait dialog, and a failed result shows an error toast.
     */
    private void checkNetworkThenLive() {
        sdkHelper.checkNetwork(new Comparable<Boolean>() {
            @Override
            public int compareTo(Boolean hasNetwork) {
                if (hasNetwork) {
                    checkAndPreview();
                } else {
                    sdkHelper.setConnectListener(new ConnectResultListener() {

                        @Override
                        public void onConnectResult(boolean success, boolean isNetOK) {
                            DialogHelper.dismissAll();
                            if (success) {
                                checkAndPreview();
                            } else {
                                ToastUtils.showError(R.string.comm_msg_net_connected_fail);
                            }
                        }

                        @Override
                        public boolean onPreConn(boolean success, boolean isManual) {
                            if (success) {
                                checkAndPreview();
                            } else {
                                DialogHelper.dismissAll();
                                String msg = getString(R.string.comm_con_wait_internet_switch);
                                ProgressDialog.createWithMessage(activity, msg).setTimeout(30);
                            }
                            return success;
                        }

                    });
                }
                return 0;
            }
        });
    }

    /**
     * Asks only while firstCheck is still true and the helper reports a mobile network. After the
     * dialog has been shown once, every later call returns false and the preview starts without
     * asking.
     */
    private boolean showMobileDataWarning() {
        if (firstCheck && sdkHelper.isMobileNetwork()) {
            firstCheck = false;
            final ConfirmDialog dialog = DialogFactory.createConfirmDialog(activity,
                    "您当前正在使用移动网络，请确认是否继续？");
            dialog.cancelable = true;
            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    startRemotePreview();
                }
            });
            dialog.show();
            return true;
        }
        return false;
    }

    @Override
    public void onTabSelected(boolean selected) {
        visible = selected;
        ConnectUtils.dialogShown = false;
        DebugConfig.verbose = false;

        activity.invalidateOptionsMenu();

        if (refreshHandler != null) {
            refreshHandler.removeMessages(refreshWhat);
            refreshHandler.sendEmptyMessage(refreshWhat);
        }

        if (!selected) {
            refreshDeviceInfo();
        }
    }
}
