/*
 * Shows details for one camera device: firmware versions, system running time and the clients that
 * have logged on to it. onCreate resolves the device from uuid and bssid extras, picks the OEM or
 * standard layout, fills the version area and, in OEM builds, hides the hotline, email and website
 * rows. Each onResume with connectState 0 runs an AsyncTask. Its onPreExecute shows the current
 * login, doInBackground queries the logon list and system info, and onPostExecute stores the list
 * in logonList for LogonAdapter, sizes the list view and shows a warning when the first entry's
 * client differs from the current one.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.model.LogonInfo;
import com.bririrex.app.sdk.bz.device.service.DebugConfig;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.util.List;

public class DeviceInfoActivity extends AbsActionbarActivity {

    /**
     * Holds SdkManager's deviceManager and is used for the device lookup and both background
     * queries.
     */
    private DebugConfig deviceManager;
    /**
     * Written only in onPostExecute on the UI thread; LogonAdapter reads it, and while it is null
     * the adapter reports zero rows.
     */
    private List<LogonInfo> logonList;
    private CameraDevice device;
    private Context context;

    private View sysInfoLayout;
    private ImageView logoImage;
    private TextView runningTimeText;
    private View logonDivider;
    private View logonArea;
    private TextView loginInfoText;
    private View horLine;
    private View warnArea;
    private ListView logonListView;
    private LogonAdapter logonAdapter;
    private LinearLayout versionLayout;
    private TextView mainCameraName;
    private TextView mainCameraVersion;
    private TextView subCameraName;
    private TextView subCameraVersion;
    private ImageView subCameraStatus;
    private ImageView logonDetailIcon;

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppConfig.isOemBuild() ? R.layout.devinfo_activity_volvo_layout : R.layout.devinfo_activity_layout);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getSupportActionBar().setTitle(R.string.setting_title_device_info);
        setGestureEnable(true);
        context = this;

        deviceManager = SdkManager.getInstance().deviceManager;
        Intent data = getIntent();
        String uuid = data.getStringExtra("extra_uuid");
        String bssid = data.getStringExtra("extra_bssid");
        // The device is not null-checked; the lines below read its fields directly.
        device = deviceManager.getDevice(uuid, bssid);

        sysInfoLayout = findViewById(R.id.sysinfo_layout);
        // The system-info section is shown only for connectState 0, the same condition onResume
        // uses to load logons.
        if (device.connectState != 0) {
            sysInfoLayout.setVisibility(View.GONE);
        }

        logoImage = (ImageView) findViewById(R.id.devinfo_logo_img);
        runningTimeText = (TextView) findViewById(R.id.system_runing_time);
        logonDivider = findViewById(R.id.time_logon_arae_divider_img);
        logonArea = findViewById(R.id.logon_area);
        loginInfoText = (TextView) findViewById(R.id.login_info);
        horLine = findViewById(R.id.hor_line);
        warnArea = findViewById(R.id.warn_area);
        logonListView = (ListView) findViewById(R.id.logon_list);
        logonListView.setVerticalScrollBarEnabled(false);
        // The logon list starts collapsed and is toggled by the expand row.
        logonListView.setVisibility(View.GONE);
        versionLayout = (LinearLayout) findViewById(R.id.ll_x2p_version);
        mainCameraName = (TextView) findViewById(R.id.main_camera_name);
        mainCameraVersion = (TextView) findViewById(R.id.main_camera_version);
        subCameraName = (TextView) findViewById(R.id.sub_camera_name);
        subCameraVersion = (TextView) findViewById(R.id.sub_camera_version);
        subCameraStatus = (ImageView) findViewById(R.id.sub_camera_status);
        logonDetailIcon = (ImageView) findViewById(R.id.logon_detail);
        findViewById(R.id.logon_detail_expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is chosen after the toggle, from the new visibility: the close icon
                // while the list is shown, the open icon while it is hidden.
                logonListView.setVisibility(logonListView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                logonDetailIcon.setImageDrawable(getResources().getDrawable(logonListView.getVisibility() == View.VISIBLE ? R.drawable.comm_expand_close1 : R.drawable.comm_expand_open1));
            }
        });
        logonAdapter = new LogonAdapter();
        View listHead = View.inflate(context, AppConfig.isOemBuild() ? R.layout.devinfo_listitem_logon_head_volvo : R.layout.devinfo_listitem_logon_head, null);
        // The header is added here, before any setAdapter call, which older ListView versions
        // require.
        logonListView.addHeaderView(listHead);

        TextView versionText = (TextView) findViewById(R.id.device_software_version_text);
        versionText.setText(device.version);

        initLogoSize();
        updateVersionInfo();
        if (AppConfig.isOemBuild()) {
            findViewById(R.id.version_hotline_line).setVisibility(View.GONE);
            findViewById(R.id.hotline_area_lay).setVisibility(View.GONE);
            findViewById(R.id.hotline_email_line).setVisibility(View.GONE);
            findViewById(R.id.email_area_lay).setVisibility(View.GONE);
            findViewById(R.id.email_website_line).setVisibility(View.GONE);
            findViewById(R.id.website_area_lay).setVisibility(View.GONE);
        }
    }

    /**
     * Uses the shorter screen side so the logo gets the same height in portrait and landscape. The
     * height is screenW * h / w + 5; for example, a 400x100 drawable on a 1080-pixel side gives
     * 1080*100/400 + 5 = 275. The params are changed in place before the first layout.
     */
    private void initLogoSize() {
        Drawable logoDrawable = getResources().getDrawable(R.drawable.device_info_logo);
        int h = logoDrawable.getIntrinsicHeight();
        int w = logoDrawable.getIntrinsicWidth();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        if (dm.widthPixels > dm.heightPixels) {
            screenW = dm.heightPixels;
        }
        ViewGroup.LayoutParams lp = logoImage.getLayoutParams();
        lp.height = screenW * h / w + 5;
    }

    private void updateVersionInfo() {
        // Devices that are not X2p show the single version area. X2p devices show main and sub
        // camera rows instead, with the sub camera's alias falling back to its name when empty.
        if (!device.isX2pDevice()) {
            findViewById(R.id.version_area_lay).setVisibility(View.VISIBLE);
            versionLayout.setVisibility(View.GONE);
            return;
        } else {
            findViewById(R.id.version_area_lay).setVisibility(View.GONE);
            versionLayout.setVisibility(View.VISIBLE);
        }
        mainCameraName.setText(DeviceUtils.formatVersion(device.firmwareVersion, device));
        mainCameraVersion.setText(device.version);
        CameraDevice subCamera = device.getSubCamera();
        if (subCamera != null) {
            subCameraName.setText(StringUtils.isEmpty(subCamera.alias) ? subCamera.name : subCamera.alias);
            subCameraVersion.setText(subCamera.version);
            subCameraStatus.setImageResource(subCamera.selected ? R.drawable.comm_select_btn : R.drawable.comm_checkbox);
        }
    }

    /**加载登录记录*/
    private void loadLogonList() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Void>() {
            // Starts as the current list, so when the device is not connected the previous list is
            // kept rather than cleared.
            private List<LogonInfo> loadedList = logonList;

            @Override
            protected void onPreExecute() {
                if (device.connected) {
                    // Uses the device's cached logonInfo on the UI thread before the background
                    // query runs.
                    loginInfoText.setText(buildLoginInfo());
                    logonDivider.setVisibility(View.VISIBLE);
                    logonArea.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected Void doInBackground(Object... params) {
                //刷新登录记录
                if (device.connected) {
                    loadedList = deviceManager.queryLogonList(device);
                    // Its result is not used here; onPostExecute reads
                    // device.systemInfo.runningTime after this call.
                    deviceManager.querySystemInfo(device);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                logonList = loadedList;
                logonAdapter.notifyDataSetChanged();
                if (logonList != null && logonList.size() > 0) {
                    ViewGroup.LayoutParams lp = logonListView.getLayoutParams();
                    int itemHeight = getResources().getDimensionPixelSize(R.dimen.devinfo_logon_info_listitem_height);
                    // One item height for each entry plus one for the header, plus one pixel per
                    // entry and 7 more. For example, item height 40 with 3 entries gives 40*4 + 3
                    // + 7 = 170.
                    lp.height = itemHeight * (logonList.size() + 1) + logonList.size() + 7;
                    logonListView.setLayoutParams(lp);
                    LogonInfo first = logonList.get(0);
                    // The adapter is attached only once a non-empty list has arrived; before that
                    // the ListView has no adapter.
                    logonListView.setAdapter(logonAdapter);
                    logonAdapter.notifyDataSetChanged();
                    int gone = View.GONE;
                    // The divider and warning are shown when the first entry's clientId differs
                    // from the device's current logon clientId, and both are hidden otherwise.
                    if (!first.clientId.equals(device.logonInfo.clientId)) {
                        gone = View.VISIBLE;
                        horLine.setVisibility(gone);
                    } else {
                        horLine.setVisibility(gone);
                    }
                    warnArea.setVisibility(gone);
                }
                if (device.connected) {
                    // runningTime is scaled by 1000 before formatting, so 3600 becomes 3600000.
                    String times = TimeUtils.formatDurationTime(device.systemInfo.runningTime * 1000);
                    runningTimeText.setText(times);
                } else {
                    runningTimeText.setText(getString(R.string.comm_other_decice_not_connected1));
                }
            }

        });
    }

    /**
     * Formats the current login as the name and time on two lines.
     */
    private String buildLoginInfo() {
        LogonInfo loginInfo = device.logonInfo;
        StringBuilder loginStr = new StringBuilder();
        loginStr.append(loginInfo.name);
        loginStr.append("\n");
        loginStr.append(loginInfo.time);
        return loginStr.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //检查登录记录更新
        if (device.connectState == 0) {
            loadLogonList();
        }
    }

    /**
     * Reads the outer logonList directly, so notifyDataSetChanged after each assignment is what
     * refreshes the rows.
     */
    private class LogonAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return logonList == null ? 0 : logonList.size();
        }

        @Override
        public Object getItem(int position) {
            return logonList == null ? null : logonList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogonViewHolder viewHolder;
            // Row views are reused through the tag holder, so findViewById runs only when a row is
            // first inflated.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.devinfo_listitem_logon_normal, null);
                viewHolder = new LogonViewHolder();
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.logon_name_text);
                viewHolder.dateText = (TextView) convertView.findViewById(R.id.dev_date_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (LogonViewHolder) convertView.getTag();
            }
            LogonInfo info = (LogonInfo) getItem(position);
            viewHolder.nameText.setText(info.name);
            viewHolder.dateText.setText(info.time);
            return convertView;
        }
    }

    static class LogonViewHolder {
        TextView nameText;
        TextView dateText;
    }
}
