/*
 * Lists nearby camera Wi-Fi access points, lets the user pick one and enter its password, then
 * joins that access point, finds the camera on it, adds it to the device service and opens the
 * live player. onCreate first fills wifiList from cached scan results, builds the views, registers
 * listeners and then asks for a fresh scan. The fresh scan goes through requestScan, then the
 * location permission and service checks, then startSearch. Each scan result passes through
 * filterDevices and refreshDeviceList before selectItem marks a row. The confirm button checks the
 * password and VPN state before connectDevice runs its background task. wifiList, selectedIndex,
 * selectedSsid, connecting and loadingDialog are shared by the UI thread and the two AsyncTasks,
 * and wifiList must be set before initViews because refreshDeviceList reads it.
 */
package com.bririrex.app.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.config.Hosts;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.service.DebugConfig;
import com.bririrex.app.sdk.bz.location.util.LocationUtils;
import com.bririrex.app.sdk.bz.connect.net.NetManager;
import com.bririrex.app.sdk.bz.wifi.model.ConnectStatus.ApInfo;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.util.UiHelper;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.LoadingDialog2;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DeviceSearchActivity extends AbsActionbarActivity implements MessageListener {
    private boolean isJumpHome = true;
    private LayoutInflater inflater;
    private ActionBar actionBar = null;
    private List<ApInfo> wifiList;
    private ListView devsListView;
    private TextView currDevText;
    private EditText pwdInput;
    private Button confirmButton;
    private View helpLayout;
    private TextView devsListErrorText;
    private InputMethodManager inputMethodManager;
    /**
     * Guards connectDevice against a second concurrent attempt; it is set before the task starts
     * and cleared both when the loading dialog is dismissed and in the task's onPostExecute.
     */
    private boolean connecting = false;

    /**
     * Created on the UI thread in connectDevice's onPreExecute and polled from the background
     * thread, so a cancel by the user is noticed between connection steps.
     */
    private LoadingDialog2 loadingDialog;
    private DeviceSearchAdapter adapter;

    private View backBtn;
    private View refreshBtn;
    private View preBtn;
    private View nextBtn;
    /**
     * Rows scrolled per pre/next press; computed on the first press while it is still 0 and then
     * reused for later presses.
     */
    private int visibleItemNum;


    /**
     * Remembered across rescans so the same access point stays selected after the list is rebuilt.
     */
    private String selectedSsid = "";
    private int selectedIndex = 0;
    private boolean needWlanCloseTip;
    private String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    
    /**
     * Requires index to be within wifiList. The password error is cleared only when a different
     * SSID is picked, so reselecting the same row keeps the error visible. notifyDataSetChanged
     * redraws every row so the checkbox moves to the new selectedIndex.
     */
    private void selectItem(int index) {
        ApInfo info = wifiList.get(index);
        if (!selectedSsid.equals(info.ssid)) {
            pwdInput.setError(null);
        }
        currDevText.setText(DeviceUtils.getDisplayName(info.ssid, null));
        // In debug mode the password stored on the ApInfo is pre-filled into the input.
        if (DeviceUtils.isDebugMode()) {
            pwdInput.setText(info.password);
        }
        selectedSsid = info.ssid;
        selectedIndex = index;
        adapter.notifyDataSetChanged();
    }

    /**
     * Caches a row's two child views in the view tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView checkBox;
        TextView text;
    }

    /**
     * Reads the outer wifiList on every call, so when the activity replaces that field the adapter
     * shows the new list after the next notify.
     */
    public class DeviceSearchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return wifiList.size();
        }

        @Override
        public Object getItem(int i) {
            return wifiList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled view already carries its holder; only a new view is inflated, using the
            // car-mode layout when car mode is on.
            ViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(AppConfig.isCarMode() ? R.layout.device_listitem_search_line_4car : R.layout.device_listitem_search_line, null);
                holder = new ViewHolder();
                holder.checkBox = (ImageView) view.findViewById(R.id.dev_choice_cb);
                holder.text = (TextView) view.findViewById(R.id.dev_line_text);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            ApInfo apInfo = wifiList.get(i);
            holder.text.setText(DeviceUtils.getDisplayName(apInfo.ssid, null));
            // Only the row equal to selectedIndex gets the filled checkbox; every other row is
            // reset to the empty one, which matters because recycled views keep the old image.
            if (selectedIndex == i){
                holder.checkBox.setImageDrawable(getResources().getDrawable( AppConfig.isCarMode() ? R.drawable.comm_img_checkbox_full_car : R.drawable.comm_img_checkbox_full));
            }else {
                holder.checkBox.setImageDrawable(getResources().getDrawable( AppConfig.isCarMode() ? R.drawable.comm_img_checkbox_empty_gray_car : R.drawable.comm_img_checkbox_empty_gray));
            }
            
            return view;
        }

    }

    
    /**
     * Returns at once in both cases and does not wait for the user. When location service is off
     * it shows a confirm dialog and returns false, so the caller must abort and the user must
     * retry after enabling it.
     */
    public static boolean checkLocationService(final Context context){
        boolean isOpen = LocationUtils.isLocationServiceOn(context);
        if (isOpen) {
            return true;
        } else {
            final ConfirmDialog dialog = DialogFactory.createConfirmDialog(context, context.getString(R.string.device_search_gps_service_tip));
            dialog.setConfirmText(context.getString(R.string.h265_warn_setting));
            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Location settings are tried first, with the general settings screen as
                    // fallback if no activity handles it; the finally block dismisses the dialog
                    // on every path, including a failed fallback.
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        VLog.e("DeviceSearchActivity", ex.toString());
                        intent.setAction(Settings.ACTION_SETTINGS);
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            VLog.e("DeviceSearchActivity", e);
                        }
                    } finally {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
            return false;
        }
        
    }

    private void initViews() {
        confirmButton = (Button) findViewById(R.id.confirm_button);
        helpLayout = findViewById(R.id.device_connect_help_layout);

        currDevText = (TextView) findViewById(R.id.curr_dev_text);
        pwdInput = (EditText) findViewById(R.id.pwd_input);
        // Caps the password at 32 characters; the confirm handler enforces the minimum of 8.
        pwdInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});

        devsListView = (ListView) findViewById(R.id.devs_list);
        devsListView.setVerticalScrollBarEnabled(false);
        // A fully transparent selector hides the list's own highlight; the selection is shown only
        // by the checkbox drawable.
        devsListView.setSelector(new ColorDrawable(0));
        if (AppConfig.isCarMode()) {
            devsListView.setDivider(new ColorDrawable(getResources().getColor(R.color.gray_4a4f61)));
            devsListView.setDividerHeight(1);
        }
        adapter = new DeviceSearchAdapter();
        devsListView.setAdapter(adapter);
        
        devsListErrorText = (TextView) findViewById(R.id.devs_list_error_text);

        pwdInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        
        // These buttons exist only in the car-mode layout, so they stay null otherwise and
        // bindListeners attaches listeners to them only in car mode.
        if (AppConfig.isCarMode()) {
            backBtn = findViewById(R.id.back_btn);
            refreshBtn = findViewById(R.id.reflesh_btn);
            refreshBtn.setVisibility(View.VISIBLE);
            preBtn = findViewById(R.id.pre_btn);
            nextBtn = findViewById(R.id.next_btn);
        }
        // Needs the adapter created above and wifiList already set by onCreate.
        refreshDeviceList();
    }

    private void refreshDeviceList() {
        if (wifiList.size() > 0) {
            // A single all-zero BSSID entry stands for "nothing found"
            if(wifiList.size() ==1 && wifiList.get(0).bssid.equals("00:00:00:00:00:00")){
                devsListView.setVisibility(View.GONE);
                currDevText.setText(getString(R.string.device_title_nearby_nofound_device));
                // The placeholder entry is removed from wifiList itself, so later confirm clicks
                // see an empty list and report that nothing is selected.
                wifiList.clear();
                adapter.notifyDataSetChanged();
                devsListErrorText.setVisibility(View.VISIBLE);
            }else {
                // Clamps a stale index after the list shrank; for example, with selectedIndex 5
                // and 3 entries it becomes 2.
                if (selectedIndex >= wifiList.size()) {
                    selectedIndex = wifiList.size()-1;
                }
                devsListView.setVisibility(View.VISIBLE);
                devsListView.setSelection(selectedIndex);
                selectItem(selectedIndex);
                devsListErrorText.setVisibility(View.GONE);
            }
        } else {
            devsListView.setVisibility(View.GONE);
            currDevText.setText(getString(R.string.device_title_nearby_nofound_device));
        }
    }

    private void bindListeners() {
        // Both registrations are undone in onDestroy; messages arrive in msgArrival.
        phoneMgr.register(132353, this);
        SdkManager.getInstance().iovService.register(201730, this);

        devsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceSearchActivity.this, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Opens the help page in WebActivity with a server URL built from a string
                // resource.
                intent.putExtra("web_url", Hosts.server(getString(R.string.device_connect_url)));
                intent.putExtra("title", "");
                intent.putExtra("islocal", true);
                startActivity(intent);

            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Also covers an empty list, where selectedIndex 0 is not below the size of 0.
                if (selectedIndex < 0 || selectedIndex >= wifiList.size()) {
                    ToastUtils.showLong(R.string.device_msg_noselect);
                    return;
                }

                ApInfo info = wifiList.get(selectedIndex);
                // The typed password is stored on the ApInfo held in wifiList, so connectDevice
                // and a later selectItem in debug mode see it.
                info.password = pwdInput.getText().toString();

                // A password shorter than 8 characters, such as the 7-character "abc1234", shows
                // the length error formatted with 8 and does not connect.
                if (StringUtils.isEmpty(info.password) || info.password.length() < 8) {
                    showPwdError(MessageFormat.format(getString(R.string.wifi_pwd_noblank), 8));
                } else {
                    hideKeyboard();
                    // With a VPN active no connection is started; the dialog only offers the VPN
                    // settings, and the user must press confirm again afterwards.
                    if (NetManager.isVpnActive()) {
                        final ConfirmDialog vpnDialog = DialogFactory.createConfirmDialog(getContext(), getString(R.string.device_connect_vpn_tip));
                        vpnDialog.setConfirmText(getString(R.string.h265_warn_setting));
                        vpnDialog.setConfirmListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_VPN_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    VLog.e("DeviceSearchActivity", ex.toString());
                                    intent.setAction(Settings.ACTION_SETTINGS);
                                    try {
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } finally {
                                    vpnDialog.dismiss();
                                }
                            }
                        });
                        vpnDialog.show();
                    } else {
                        connectDevice(info);
                    }
                }
            }
        });
        
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // Back finishes with RESULT_CANCELED, the same as the action-bar home item.
                if (v.getId() == R.id.back_btn) {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }else if (v.getId() == R.id.reflesh_btn) {
                    requestScan();
                }else if (v.getId() == R.id.pre_btn) {
                    // Example: first visible 10 and last visible 16 give 6, reduced by one to 5 so
                    // one row stays in view, and pressing pre scrolls to 10 - 5 = 5.
                    if (visibleItemNum<=0) {
                        visibleItemNum = devsListView.getLastVisiblePosition()-devsListView.getFirstVisiblePosition();
                        visibleItemNum = visibleItemNum>1 ? visibleItemNum-1 : visibleItemNum;
                        VLog.v("DeviceSearchActivity", "devsListView.getLastVisiblePosition() = "+devsListView.getLastVisiblePosition()
                        +", devsListView.getFirstVisiblePosition() = "+devsListView.getFirstVisiblePosition()
                        +", visibleItemNum = "+visibleItemNum);
                    }
                    int selectItem = devsListView.getFirstVisiblePosition()-visibleItemNum;
                    // Stops at the top row; for example, first visible 3 with step 5 scrolls to 0.
                    selectItem = selectItem > 0 ? selectItem : 0;
                    devsListView.smoothScrollToPosition(selectItem);
                }else if (v.getId() == R.id.next_btn) {
                    if (visibleItemNum<=0) {
                        visibleItemNum = devsListView.getLastVisiblePosition()-devsListView.getFirstVisiblePosition();
                        visibleItemNum = visibleItemNum>1 ? visibleItemNum-1 : visibleItemNum;
                        VLog.v("DeviceSearchActivity", "devsListView.getLastVisiblePosition() = "+devsListView.getLastVisiblePosition()
                        +", devsListView.getFirstVisiblePosition() = "+devsListView.getFirstVisiblePosition()
                        +", visibleItemNum = "+visibleItemNum);
                    }
                    // Example with 20 rows: last visible 16 plus 5 is 21, above the last index 19,
                    // so the list scrolls to 19.
                    int selectItem = devsListView.getLastVisiblePosition()+visibleItemNum>devsListView.getCount()-1 
                            ? devsListView.getCount()-1 : devsListView.getLastVisiblePosition()+visibleItemNum;
                    devsListView.smoothScrollToPosition(selectItem);
                }
            }
        };
        
       if (AppConfig.isCarMode()) {
           backBtn.setOnClickListener(clickListener);
           refreshBtn.setOnClickListener(clickListener);
           preBtn.setOnClickListener(clickListener);
           nextBtn.setOnClickListener(clickListener);
       }
    }



    private void startSearch() {
        // When location service is off, the dialog shown by checkLocationService is the only
        // feedback and no scan runs.
        if (!checkLocationService(DeviceSearchActivity.this))
            return;

        SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, List<ApInfo>>() {
            LoadingDialog2 dialog = null;

            @Override
            protected List<ApInfo> doInBackground(Object... params) {
                // The scan is given 15000 and sorted by ApInfo's natural ordering, so
                // filterDevices later keeps the first entry per SSID in that order.
                List<ApInfo> list = netMgr.wifiHandler.scanWifi(15000);
                Collections.sort(list);
                return list;
            }

            @Override
            protected void onPreExecute() {
                hideKeyboard();
                dialog = new LoadingDialog2(DeviceSearchActivity.this, getString(R.string.device_con_devcice_searching));
                dialog.showWithTimeout(25);
            }

            @Override
            protected void onPostExecute(List<ApInfo> wifiList) {
                // A result that arrives after the loading dialog has closed, for example by its
                // timeout, is dropped and the shown list stays unchanged.
                if (!dialog.isShowing()){
                    return;
                }
                dialog.dismiss();
                VLog.v("DeviceSearchActivity", "wifiList size:"+wifiList.size());
                // With a single all-zero BSSID entry, only the simplified-Chinese locale clears
                // the list and shows the error text; other locales keep the entry and hide the
                // error text.
                if(wifiList.size() == 1 && wifiList.get(0).bssid.equals("00:00:00:00:00:00") ){
                    if (Locale.SIMPLIFIED_CHINESE.equals(AppConfig.locale)){
                        wifiList.clear();
                        devsListErrorText.setVisibility(View.VISIBLE);
                    }else {
                        devsListErrorText.setVisibility(View.GONE);
                    }
                }else {
                    devsListErrorText.setVisibility(View.GONE);
                }
                // The old list is invalidated before the field is replaced, so the ListView drops
                // views bound to it.
                adapter.notifyDataSetInvalidated();
                DeviceSearchActivity.this.wifiList = filterDevices(wifiList, SdkManager.getInstance().deviceService.getDevices());
                // Selection falls back to row 0 unless an entry matches the previous SSID ignoring
                // case, in which case the last match is chosen.
                selectedIndex = 0;
                for (int i = 0; i < DeviceSearchActivity.this.wifiList.size(); i++) {
                    ApInfo w = DeviceSearchActivity.this.wifiList.get(i);
                    if (w.ssid.equalsIgnoreCase(selectedSsid)) {
                        selectedIndex = i;
                    }
                }
                adapter.notifyDataSetChanged();
                refreshDeviceList();
            }
        });
    }


    /**
     * Returns silently while another attempt is running.
     */
    private void connectDevice(final ApInfo apInfo) {
        VLog.v("DeviceSearchActivity","postDevConnect isConnecting:" + connecting);
        if (connecting)
            return;

        connecting = true;
        // Clears the global DebugConfig.autoConnectEnabled flag before the attempt starts.
        DebugConfig.autoConnectEnabled = false;
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Integer>() {
            CameraDevice device;

            @Override
            protected Integer doInBackground(Object... params) {
                try {
                    // Records the chosen BSSID and SSID, then starts joining with the typed
                    // password and a value of 3.
                    phoneMgr.recordTargetAp(apInfo.bssid,apInfo.ssid);
                    netMgr.wifiHandler.connectWifi(apInfo.ssid, apInfo.password, 3);
                    long time = System.currentTimeMillis();
                    boolean bConnected = false;
                    // Wait up to 20 s for the phone to join the device's access point
                    while (System.currentTimeMillis() - time < 20000) {
                        if (loadingDialog.isCanceled()) {
                            return 65801;
                        }

                        if (netMgr.wifiHandler.isWifiConnected(apInfo.ssid, 0L, "193.168.0.1")) {
                            VLog.v("DeviceSearchActivity", "connect to ap " + apInfo.ssid + " success.");
                            bConnected = true;
                            break;
                        }
                        TimeUtils.sleep(300);
                        
                    }
                    if (loadingDialog.isCanceled()) {
                        return 65801;
                    }
                    // When the join did not finish, the code comes from the Wi-Fi state: 65793
                    // while authenticating, 65795 while obtaining an address, 65797 when the SSID
                    // is not available, and 65796 otherwise.
                    if (!bConnected) {
                        NetworkInfo.DetailedState state = netMgr.getWifiDetailedState();
                        if (state == NetworkInfo.DetailedState.AUTHENTICATING) {
                            return 65793;
                        } else if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                            return 65795;
                        } else if (!netMgr.wifiHandler.isApAvailable(apInfo.ssid)) {
                            return 65797;
                        } else {
                            return 65796;
                        }
                    } else {
                        TimeUtils.sleep(300);
                        loadingDialog.updateMessage(getString(R.string.device_con_connect_device));
                        // After the join the dialog text changes and the camera search on that
                        // access point starts. A cancel during the search gives 65801, and an
                        // empty result gives 65797, the same code as a missing access point.
                        List<CameraDevice> list = netMgr.searchDevices(false,apInfo);
                        if (loadingDialog.isCanceled()) {
                            return 65801;
                        }
                        if (list.isEmpty()) {
                            return 65797;
                        }

                        // Cancelling is disabled from here, because the current device is released
                        // and the new one is added next.
                        loadingDialog.setCancelEnabled(false);


                        // Only the first camera found is used; it takes the access point's BSSID,
                        // password and SSID before IOVWifiUtils and addDevice process it.
                        device = list.get(0);
                        SdkManager.getInstance().deviceService.releaseDevice(SdkManager.getInstance().deviceService.getCurrentDevice());
                        device.bssid = apInfo.bssid;
                        device.apBssid = apInfo.bssid;
                        device.wifiPwd = apInfo.password;
                        device.ssid = apInfo.ssid;

                        IOVWifiUtils.getThirdPartyWifi(device, true);


                            SdkManager.getInstance().deviceService.addDevice(device);

                        // The device's own connectResult becomes the result code, and 0 counts as
                        // success in onPostExecute.
                        return device.connectResult;
                    }
                } catch (Exception e) {
                    VLog.e("DeviceSearchActivity", e);
                    // Any exception in the steps above is logged and returned as 131585, so
                    // onPostExecute always receives a code.
                    return 131585;
                }
            }

            @Override
            protected void onPreExecute() {
                // The dialog must exist before doInBackground starts polling isCanceled.
                loadingDialog = new LoadingDialog2(DeviceSearchActivity.this, getString(R.string.device_con_network_init));
                loadingDialog.showWithTimeout(35);
                if (loadingDialog != null) {
                    // Resets the guard when the dialog closes for any reason, including a user
                    // cancel after which onPostExecute returns early.
                    loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            connecting = false;
                        }
                    });
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            protected void onPostExecute(Integer rstCode) {
                VLog.v("DeviceSearchActivity", "rstCode: "+rstCode+"   isCancel: "+loadingDialog.isCanceled());
                connecting = false;
                // After a cancel the code is ignored and no message is shown.
                if(loadingDialog.isCanceled()){
                    return;
                }
                loadingDialog.dismiss();
                // On success the live player opens with the main device's UUID and BSSID, the home
                // guide flag is cleared and this screen finishes.
                if (rstCode == 0) {
                    ToastUtils.showShort(R.string.device_add_success);
                    Intent intent = new Intent(getContext(), LivePlayerActivity.class);
                    intent.putExtra("extra_uuid", device.getMainDevice().devUuid);
                    intent.putExtra("extra_bssid", device.getMainDevice().bssid);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("is_from_device_search", true);
                    startActivity(intent);
                    SdkManager.getInstance().homeService.setNeedGuide(false);
                    finish();
                } else {
                    String errorMsg = getString(R.string.device_add_fail);
                    if (rstCode == 131841) {
                        errorMsg = getString(R.string.device_msg_login_illegal);
                    } else if (rstCode == 131332) {
                        errorMsg = getString(R.string.device_msg_login_rejectee);
                    } else if (rstCode == 131842) {
                        errorMsg = getString(R.string.device_add_unsupport);
                    } else if (rstCode == 65794) {
                        showPwdError(getString(R.string.wifi_pwd_error));
                        return;
                    }

                    // Debug builds append the code in hex; for example, 65797 appears as
                    // "(0x10105)".
                    if (AppConfig.isDebug) {
                        errorMsg = errorMsg + "(0x" + Integer.toHexString(rstCode) + ")";
                    }
                    // When needWlanCloseTip is set, the WLAN dialog replaces the error toast, so
                    // errorMsg is not shown.
                    if (needWlanCloseTip) {
                        showCloseWlanDialog();
                    } else {
                        ToastUtils.showShort(errorMsg);
                    }
                }
            }
        });

    }


    private void showPwdError(String errorMsg) {
        pwdInput.setError(errorMsg);
        // An empty or null message clears the error without moving focus.
        if (!StringUtils.isEmpty(errorMsg)) {
            pwdInput.requestFocus();
        }
    }


    private void hideKeyboard() {
        // Also clears any password error, so every caller that hides the keyboard drops the error
        // as well.
        pwdInput.setError(null);
        inputMethodManager.hideSoftInputFromWindow(pwdInput.getWindowToken(), 0);
    }
    
    
    private void showCloseWlanDialog(){
        final ConfirmDialog dialog = DialogFactory.createConfirmDialog(DeviceSearchActivity.this, getString(R.string.close_wlan_plus_dialog_conent));
        // Single-button dialog whose button closes it and opens the WLAN settings.
        dialog.isSingleButton = true; 
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                UiHelper.openWlanSettings();
            }
        });
        dialog.show();
        
    }
    
    // Keeps only supported devices that are not added yet, one entry per SSID
    public List<ApInfo> filterDevices(List<ApInfo> list, List<CameraDevice> devs) {
        // Drops entries for which DeviceUtils.findModel returns null or whose SSID is empty.
        List<ApInfo> result = new ArrayList<ApInfo>();
        for (ApInfo ap : list) {
            if (DeviceUtils.findModel(ap.ssid, null) == null || StringUtils.isEmpty(ap.ssid)) {
                continue;
            }
            boolean flag = true;
            // An entry is also excluded when its BSSID equals a saved device's bssid, or, for
            // devices that isSsidStartsWithIOV accepts and that have a non-empty iovBssid, that
            // iovBssid.
            for (CameraDevice device : devs) {
                if (ap.bssid.equals(device.bssid)) {
                    flag = false;
                }
            if (IOVWifiUtils.isSsidStartsWithIOV(device) && !StringUtils.isEmpty(device.iovBssid) && ap.bssid.equals(device.iovBssid)) {
                flag = false;
            }
            }

            // Duplicate SSIDs are compared exactly, and the first one in input order is kept.
            for (ApInfo apInfo : result) {
                if (ap.ssid.equals(apInfo.ssid)) {
                    flag = false;
                    break;
                }
            }

            if (flag) {
                result.add(ap);
            }
        }
        return result;
    }

    public void requestScan() {
        // On Android M and later, the location permissions that are not granted are requested with
        // code 1; the search then continues in onRequestPermissionsResult instead of here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> deniedPermissions = new ArrayList<String>();
            for (String permission: locationPermissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            }

            if (!deniedPermissions.isEmpty()) {
                requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), 1);
                return;
            }
        }
        startSearch();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One granted permission is enough. For example, fine location denied but coarse granted
        // still starts the search. Any other request code or an empty result array falls through
        // to the toast.
        if (requestCode == 1 && permissions.length > 0) {
            boolean granted = false;
            for (int i=0; i<permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
            }

            if (granted) {
                startSearch();
                return;
            }
        }

        Toast.makeText(this, R.string.request_permissions_result_tip, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        switch (what) {
        case 201730:
            if (((Integer) obj) == 1002) {
                SdkManager.getInstance().msgService.notifyMessage(201732, null);
            } else {
                ToastUtils.showShort(R.string.camera_carnum_null);
            }
            break;

        case 132353:
            if (connecting) {
                if (loadingDialog != null) {
                    loadingDialog.onSwipe();
                }
            }
            break;
        }
        return false;
    }        
        

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, even though the password field can
        // take focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(AppConfig.isCarMode() ?  R.layout.device_activity_search_layout_4car : R.layout.device_activity_search_layout);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        getSupportActionBar().setTitle(R.string.activity_title_nearby_device);
        setTitleCenter(getSupportActionBar(), getString(R.string.activity_title_nearby_device));
        
        if (AppConfig.isCarMode()) {
            getSupportActionBar().hide();
        }

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        needWlanCloseTip = UiHelper.needCloseWlanTip();

        // Cached scan results fill the list at once, before requestScan at the end of onCreate
        // runs a fresh scan.
        List<ApInfo> list = netMgr.wifiHandler.getScanResults();
        Collections.sort(list);
        for (int i = 0; i < list.size(); i++) {
            ApInfo tempWifiInfo = list.get(i);
            VLog.v("DeviceSearchActivity", "wifiName" + tempWifiInfo.bssid + "wifiSsid" + tempWifiInfo.ssid);
        }

        wifiList = filterDevices(list, SdkManager.getInstance().deviceService.getDevices());
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.isJumpHome = getIntent().getBooleanExtra("isjumpHome", true);

        actionBar = getSupportActionBar();
        // initViews must run before bindListeners, which attaches listeners to the views it finds.
        initViews();
        bindListeners();
        requestScan();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the two registrations in bindListeners, so messages stop after the activity is
        // destroyed.
        phoneMgr.unregister(this);
        SdkManager.getInstance().iovService.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh menu item runs the same permission-checked path as the car-mode refresh
        // button.
        if (item.getItemId() == R.id.refresh_menu) {
            requestScan();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);

            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }
}
