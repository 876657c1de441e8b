/*
 * A device-list panel shows one camera's current mode (normal, standby, parking, powered off or
 * offline) and lets the user ask for a switch to standby or parking. A tap goes through a confirm
 * dialog, then connectAndSwitch, then checkAuthAndSwitch, which re-checks cloud authorization in
 * the background and routes by mode: 0 to the standby path and 1 to the parking path. Background
 * work runs in AsyncTasks, and success and failure are posted to the application's UI handler,
 * where the shared waitDialog is closed. setDeviceAndActivity must be called before any click,
 * refresh or message arrives, because device and activity are read without null checks on those
 * paths.
 */
package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.service.DeviceControlService;
import com.bririrex.app.sdk.bz.vod.service.RemoteCommandCallback;
import com.bririrex.app.sdk.bz.connect.ConnectListener;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.util.ActivityHelper;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.dialog.DialogHelper;
import com.bririrex.app.ui.widget.dialog.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class G4DevListMoreInfoView extends LinearLayout implements View.OnClickListener, MessageListener {

    /**
     * Each constructor inflates the layout and wires clicks, so the view works whether it is built
     * in code or from XML.
     */
    public G4DevListMoreInfoView(Context context) {
        super(context);
        initViews(context);
    }

    public G4DevListMoreInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public G4DevListMoreInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Asks the device service for the device's status in the background. A result of -1 reports
     * failure; otherwise mode 0 goes on to the standby command, and any other mode does nothing.
     */
    private void checkDeviceAndSwitch(final int mode) {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                return deviceService.queryDeviceStatus(device.mqttDevice, device.deviceId);
            }

            @Override
            protected void onPostExecute(Integer resultCode) {
                // The code uses only -1 from the query result; the mode check below reads
                // device.mqttStatus instead.
                if (resultCode == -1)
                    onSwitchFailed();
                else {
                    if (mode == 0) {
                        // only a device in parking mode can be switched to standby
                        if (device.mqttStatus != 3) {
                            ToastUtils.show(R.string.g4_dev_status_changed_not_support_switch);
                            return;
                        }
                        switchToStandby();
                    }
                }
            }
        });
    }

    /**
     * The root returned by inflate is this view itself, because the layout is attached to this.
     */
    private View rootView;
    private Context context;
    private LinearLayout allStateLayout;
    private TextView standbyModeText;
    private TextView parkingModeText;
    private CameraDevice device;
    private Activity activity;
    /**
     * 设备状态图片
     **/
    private ImageView normalStatusIcon;
    private ImageView standbyStatusIcon;
    private ImageView parkingStatusIcon;
    private ImageView offlineStatusIcon;

    private RelativeLayout normalStatusLayout;
    private RelativeLayout standbyStatusLayout;
    private RelativeLayout parkingStatusLayout;
    private RelativeLayout offlineStatusLayout;

    /**
     * One progress dialog is shared by both switch paths and all result handlers. It is set back
     * to null after a dismiss on success or failure, so the next switch creates a new one.
     */
    private ProgressDialog waitDialog;
    private DeviceControlService deviceService;
    /**
     * Re-entry guard for checkAuthAndSwitch. connectAndSwitch can reach that method from both
     * onPreConn and onConnectResult, and while one check is running a second call is dropped.
     */
    private boolean checkingUserAuth = false;

    private void initViews(Context context) {
        this.context = context;

        rootView = inflate(context, R.layout.g4_devlist_more_info_layout, this);
        allStateLayout = (LinearLayout) rootView.findViewById(R.id.dev_all_state_layout);
        standbyModeText = (TextView) rootView.findViewById(R.id.switch_to_standby_mode);
        parkingModeText = (TextView) rootView.findViewById(R.id.switch_to_parking_mode);
        normalStatusIcon = (ImageView) rootView.findViewById(R.id.g4_dev_normal_status_icon);
        standbyStatusIcon = (ImageView) rootView.findViewById(R.id.g4_dev_standby_status_icon);
        parkingStatusIcon = (ImageView) rootView.findViewById(R.id.g4_dev_parking_status_icon);
        offlineStatusIcon = (ImageView) rootView.findViewById(R.id.g4_dev_offline_status_icon);
        // The power-off views are fields declared lower in the class; they are looked up here with
        // the others, so refreshDevStatus can always toggle all five status layouts.
        poweroffStatusIcon = (ImageView) rootView.findViewById(R.id.g4_dev_poweroff_status_icon);
        normalStatusLayout = (RelativeLayout) rootView.findViewById(R.id.g4_dev_normal_status_layout);
        standbyStatusLayout = (RelativeLayout) rootView.findViewById(R.id.g4_dev_standby_status_layout);
        parkingStatusLayout = (RelativeLayout) rootView.findViewById(R.id.g4_dev_parking_status_layout);
        offlineStatusLayout = (RelativeLayout) rootView.findViewById(R.id.g4_dev_offline_status_layout);
        poweroffStatusLayout = (RelativeLayout) rootView.findViewById(R.id.g4_dev_poweroff_status_layout);

        deviceService  = SdkManager.getInstance().deviceControlService;

        bindClickListeners();
    }

    private void bindClickListeners() {
        allStateLayout.setOnClickListener(this);
        standbyModeText.setOnClickListener(this);
        parkingModeText.setOnClickListener(this);
    }

    /**
     * Can be called from any thread: the work is posted to the UI handler. Closes the dialog,
     * stores the new mode locally (0 gives status 2, 1 gives status 3) and redraws, so the panel
     * updates without waiting for a fresh status report.
     */
    private void onSwitchSuccess(final int mode) {
        VLog.d("G4DevListMoreInfoView", "----swtichToSuc()-----");

        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                    waitDialog = null;
                }

                if (mode == 0)
                    device.mqttStatus = 2; // standby
                else if (mode == 1)
                    device.mqttStatus = 3; // parking

                refreshDevStatus();
            }
        });
    }

    /**
     * Mode 3 from the all-state click ends here after a successful authorization check.
     */
    private void onStandbyReady() {
    }

    /**
     * Starts or reuses a network connection, then runs the authorization check for the given mode.
     * If no connection exists before connecting, onPreConn shows a wait message that closes after
     * its timeout and returns false.
     */
    private void connectAndSwitch(final int mode) {
        SdkManager.getInstance().networkMgr.connMgr.connect(new ConnectListener() {
            @Override
            public boolean onPreConn(boolean isConnected, boolean isWifiMode) {
                if (isConnected)
                    checkAuthAndSwitch(mode);
                else {
                    DialogHelper.dismissWaitDialog();
                    ProgressDialog.create(activity, activity.getString(R.string.comm_con_wait_internet_switch)).showWithTimeout(5000);
                }

                // The return value is the connection state seen before connecting.
                return isConnected;
            }

            @Override
            public void onException(int errnoCode) {
            }

            @Override
            public boolean onConnecting() {
                return false;
            }

            @Override
            public void onConnectResult(boolean connState, boolean wifiState) {
                if (!connState) {
                    DialogHelper.dismissWaitDialog();
                    ToastUtils.showLong(R.string.comm_msg_net_connected_fail);
                } else {
                    checkAuthAndSwitch(mode);
                }
                // The wait dialog is dismissed whatever the result, after the authorization check
                // has been started.
                DialogHelper.dismissWaitDialog();
            }
        });
    }

    /**
     * Standby switching goes ahead only once the cloud service is running; otherwise the service
     * is started in the background and this attempt is reported as failed.
     */
    private void startStandbySwitch() {
        if (ensureCloudServiceReady())
            checkDeviceAndSwitch(0);
    }

    /**
     * In the background, starts the cloud service if needed, then forces a fresh authorization
     * check by turning off the cached result. It needs a current user from userMgr. On the UI
     * thread, 0 means authorized and routes by mode (3, 0 or 1). 629143 shows the no-authority
     * tip, which needs activity to be a MainActivity. Any other code closes the dialog and shows a
     * network error.
     */
    private void checkAuthAndSwitch(final int mode) {
        if (checkingUserAuth) {
            VLog.v("G4DevListMoreInfoView", "isCheckingUserAuthAndDoSomething return.");
            return;
        }
        checkingUserAuth = true;
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                if (!deviceService.isCloudServiceStarted()) {
                    SdkManager.getInstance().deviceControlService.prepareCloudService();
                    User user = SdkManager.getInstance().userMgr.getCurUser();
                    SdkManager.getInstance().deviceControlService.startCloudService(user.cloudName, user.cloudPassword);
                }
                User user = SdkManager.getInstance().userMgr.getCurUser();
                SdkManager.getInstance().deviceControlService.setAuthCached(false);
                TimeUtils.sleep(10L);
                return SdkManager.getInstance().deviceControlService.checkUserAuth(user, device.deviceId);
            }

            @Override
            protected void onPostExecute(Integer retCode) {
                if (retCode == 0) {
                    if (3 == mode) {
                        onStandbyReady();
                    } else if (mode == 0) {
                        startStandbySwitch();
                    } else if (1 == mode) {
                        switchToParking();
                    }
                } else {
                    // user has no authority on this device
                    if (retCode == 629143) {
                        ((MainActivity) activity).showNotAuthorityTip();
                    } else {
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        ToastUtils.show(R.string.svr_network_err);
                    }
                }
                // Cleared only here, after every result, so the guard cannot stay set once a check
                // has finished.
                checkingUserAuth = false;
            }
        });
    }

    /**
     * Returns false at once when the service is not started yet and does not wait for the start.
     * The user has to tap again after the background start finishes.
     */
    private boolean ensureCloudServiceReady() {
        if (!deviceService.isCloudServiceStarted()) {
            VThreadPool.start(new VRunnable("start_cloud_service") {
                @Override
                public void vrun() {
                    SdkManager.getInstance().deviceControlService.prepareCloudService();
                    User user = SdkManager.getInstance().userMgr.getCurUser();
                    SdkManager.getInstance().deviceControlService.startCloudService(user.cloudName, user.cloudPassword);
                }
            });
            onSwitchFailed();
            return false;
        }
        return true;
    }

    /**
     * Sends the remote standby command with a 10000 ms timeout. Failures arrive in two ways: a
     * non-zero return from startRemoteStandby, or the callback's timeout, error or non-ok
     * response. Either way onSwitchFailed runs.
     */
    private void switchToStandby() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

            @Override
            protected Integer doInBackground(Object... params) {
                RemoteCommandCallback callBack = new RemoteCommandCallback() {
                    @Override
                    public void onTimeOut() {
                        VLog.d("G4DevListMoreInfoView", "----switchToStandbyMode onTimeOut()-----");
                        onSwitchFailed();
                    }

                    @Override
                    public void onResponse(String httpResult) {
                        VLog.v("G4DevListMoreInfoView", "startRemoteStandby onResponse msg = " + httpResult);
                        try {
                            JSONObject jsonobj = new JSONObject(httpResult);
                            // A response with no "result" field, or a null one, reports neither
                            // success nor failure, so the dialog stays until its own timeout.
                            if (!jsonobj.isNull("result")) {
                                String result = jsonobj.optString("result");
                                if ("ok".equals(result)) {
                                    onSwitchSuccess(0);
                                } else {
                                    onSwitchFailed();
                                }
                            }
                        } catch (JSONException e) {
                            // A response that is not valid JSON is only logged; nothing is
                            // reported to the user.
                            VLog.e("G4DevListMoreInfoView", e.toString());
                        }
                    }

                    @Override
                    public void onError() {
                        VLog.d("G4DevListMoreInfoView", "----switchToStandbyMode onError()-----");
                        onSwitchFailed();
                    }
                };
                return SdkManager.getInstance().deviceControlService.startRemoteStandby(device.mqttDevice, callBack, 10000L);
            }

            @Override
            protected void onPostExecute(Integer resultCode) {
                if (resultCode != 0) {
                    onSwitchFailed();
                }
            }

            @Override
            protected void onPreExecute() {
                // This dialog is tied to the application's current activity, not to this view's
                // context as in the parking path.
                if (waitDialog == null) {
                    waitDialog = ProgressDialog.create(VApplication.getApplication().curActivity,
                            context.getString(R.string.g4_dev_switching_waiting_tip));
                }
                // Dismissing before showing restarts the dialog and its timeout if it was already
                // open from an earlier attempt.
                waitDialog.dismiss();
                waitDialog.showWithTimeout(10);
            }
        });
    }

    /**
     * Posted to the UI handler so the callbacks, on whatever thread they run, can call it. The
     * same standby-failure text is shown whether a standby or a parking switch failed.
     */
    private void onSwitchFailed() {
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                    waitDialog = null;
                }
                ToastUtils.show(R.string.g4_dev_switch_to_standby_failed);
            }
        });
    }

    /**
     * Checks that the device is in standby (status 2), sends mode 101 once, then polls until the
     * device reports parking (status 3). Return codes: 0 for reached, -2 for wrong starting state
     * (the toast has already been shown), and -1 for a query failure, a rejected command or
     * running out of polls.
     */
    private void switchToParking() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                int resultCode = deviceService.queryDeviceStatus(device.mqttDevice, device.deviceId);

                if (-1 != resultCode) {
                    // only a device in standby can be switched to parking mode
                    if (device.mqttStatus != 2) {
                        ToastUtils.show(R.string.g4_dev_status_changed_not_support_switch);
                        return -2;
                    }

                    // The loop runs at most 20 times with 3000 ms sleeps, so polling gives up
                    // after about 60 seconds. For example, if status 3 is first reported on the
                    // 4th check, 0 is returned after 9 seconds of sleeping.
                    int slpTime = 3000;
                    int stratTmeCount = 0;
                    int maxSleepTime = 20;
                    // poll until the device reports parking mode
                    for (int i = 0; i < maxSleepTime; ++i) {
                        if (3 == device.mqttStatus)
                            return 0;
                        // On each pass, either the stored status or a fresh query can end the loop
                        // with success.
                        int status = SdkManager.getInstance().deviceControlService.queryDeviceStatus(device.mqttDevice, device.deviceId);
                        if (status == 3)
                            return 0;
                        else if (status == 2 && stratTmeCount == 0) {
                            if (SdkManager.getInstance().deviceControlService
                                    .switchDeviceMode(device.simInfo.simCcid, device.deviceId,
                                            101) != 0)
                                return -1;
                        }

                        try {
                            Thread.sleep(slpTime);
                        } catch (Exception e) {
                            VLog.e("G4DevListMoreInfoView", e);
                        }
                        stratTmeCount++;
                    }
                }

                return -1;
            }

            @Override
            protected void onPostExecute(Integer resultCode) {
                // Only -1 reports a failure. For 0 and -2 the dialog is just closed: success does
                // not update mqttStatus or redraw here, unlike the standby path.
                if (resultCode != 0 && resultCode != -2)
                    onSwitchFailed();
                else {
                    if (resultCode == -2 || resultCode == 0) {
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                            waitDialog = null;
                        }
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                if (waitDialog == null) {
                    waitDialog = ProgressDialog.create(context, context.getString(R.string.g4_dev_switching_waiting_tip));
                }
                waitDialog.dismiss();
                waitDialog.showWithTimeout(80);
            }
        });
    }

    /**
     * Shows exactly one of the five status layouts for device.mqttStatus: 1 normal, 2 standby, 3
     * parking, 4 powered off, and any other value offline. For normal and parking, the icon shows
     * whether the MQTT link is online. Does nothing until a device is set.
     */
    public void refreshDevStatus() {
        VLog.d("G4DevListMoreInfoView", "refreshDevStatus()");
        if (device != null) {
            VLog.d("G4DevListMoreInfoView", "refreshDevStatus() dev != null");
            switch (device.mqttStatus) {
                case 1: // normal
                    offlineStatusLayout.setVisibility(GONE);
                    normalStatusLayout.setVisibility(VISIBLE);
                    normalStatusIcon.setImageResource(device.mqttDevice.isMqttOnline()?R.drawable.device_normal_status_icon: R.drawable.device_normal_no_online_status_icon);
                    normalStatusLayout.requestLayout();
                    standbyStatusLayout.setVisibility(GONE);
                    parkingStatusLayout.setVisibility(GONE);
                    poweroffStatusLayout.setVisibility(GONE);
                    break;
                case 2: // standby
                    offlineStatusLayout.setVisibility(GONE);
                    normalStatusLayout.setVisibility(GONE);
                    standbyStatusLayout.setVisibility(VISIBLE);
                    standbyStatusLayout.requestLayout();
                    parkingStatusLayout.setVisibility(GONE);
                    poweroffStatusLayout.setVisibility(GONE);
                    break;
                case 3: // parking
                    offlineStatusLayout.setVisibility(GONE);
                    normalStatusLayout.setVisibility(GONE);
                    standbyStatusLayout.setVisibility(GONE);
                    parkingStatusLayout.setVisibility(VISIBLE);
                    parkingStatusIcon.setImageResource(device.mqttDevice.isMqttOnline()?R.drawable.device_parking_mode_status_icon:R.drawable.device_parking_mode_not_online_status_icon);
                    parkingStatusLayout.requestLayout();
                    poweroffStatusLayout.setVisibility(GONE);
                    break;
                case 4: // powered off
                    offlineStatusLayout.setVisibility(GONE);
                    normalStatusLayout.setVisibility(GONE);
                    standbyStatusLayout.setVisibility(GONE);
                    parkingStatusLayout.setVisibility(GONE);
                    poweroffStatusLayout.setVisibility(VISIBLE);
                    poweroffStatusLayout.requestLayout();
                    break;
                default:
                    offlineStatusLayout.setVisibility(VISIBLE);
                    offlineStatusLayout.requestLayout();
                    normalStatusLayout.setVisibility(GONE);
                    standbyStatusLayout.setVisibility(GONE);
                    parkingStatusLayout.setVisibility(GONE);
                    poweroffStatusLayout.setVisibility(GONE);
                    break;
            }

            // Both switch buttons are shown or hidden together, depending on whether the device
            // supports mode switching.
            if (DeviceUtils.isSupportModeSwitch(device)) {
                standbyModeText.setVisibility(VISIBLE);
                parkingModeText.setVisibility(VISIBLE);
            } else {
                standbyModeText.setVisibility(GONE);
                parkingModeText.setVisibility(GONE);
            }
        }
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        // device attributes changed
        if (what == 17825812) {
            final CameraDevice tmpdev = (CameraDevice) obj;
            if (device.equals(tmpdev)) {
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshDevStatus();
                    }
                });
            }
        }
        return false;
    }

    private ImageView poweroffStatusIcon;
    private RelativeLayout poweroffStatusLayout;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dev_all_state_layout) {
            ActivityHelper.confirmAction(this.activity, new ActivityHelper.Callback2() {
                @Override
                public void onResult(boolean userConfirm) {
                    connectAndSwitch(3);
                }
            });
        }

        if (v.getId() == R.id.switch_to_standby_mode) {
            ActivityHelper.confirmAction(this.activity, new ActivityHelper.Callback2() {
                @Override
                public void onResult(boolean userConfirm) {
                    if (userConfirm)
                        connectAndSwitch(0);
                }
            });
        }

        if (v.getId() == R.id.switch_to_parking_mode) {
            ActivityHelper.confirmAction(this.activity, new ActivityHelper.Callback2() {
                @Override
                public void onResult(boolean userConfirm) {
                    if (userConfirm)
                        connectAndSwitch(1);
                }
            });
        }
    }

    /**
     * Binds the panel to a device and to the host activity used for dialogs and the no-authority
     * tip, then draws the current status at once.
     */
    public void setDeviceAndActivity(CameraDevice dev, Activity activity) {
        device = dev;
        this.activity = activity;
        refreshDevStatus();
    }
}
