/*
 * Builds the advanced app settings screen: switches for automatic Wi-Fi control, debug mode and
 * data collection, spinners for the time-format language and the length unit, a cache size readout
 * with a clear action, and one-key report switches per device. onCreateView must call initViews
 * before initSettings and bindListeners, because both use the view fields initViews fills. Switch
 * clicks write straight into the shared settings config, AppConfig or PrefsStore. Slow work such
 * as cache sizing, cache clearing and device reconnects runs through SystemUtils.asyncTaskExec,
 * which updates views in onPostExecute. Toggling a device's one-key report switch first goes
 * through sdkHelper.connect.
 */
package com.bririrex.app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.connect.ConnectListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.service.DebugConfig;
import com.bririrex.app.sdk.bz.settings.service.AppSettings;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.core.common.DeviceCapability;
import com.bririrex.app.sdk.core.common.LocaleHelper;
import com.bririrex.app.sdk.core.common.MessageCenter;
import com.bririrex.app.sdk.debug.DebugSwitch;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.prefs.PrefsStore;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.util.ActivityHelper;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.DialogHelper;
import com.bririrex.app.ui.widget.dialog.ProgressDialog;
import com.bririrex.app.ui.widget.listview.NoScrollListView;
import com.bririrex.app.ui.widget.switcher.Switch;

import java.util.ArrayList;
import java.util.List;

public class SettingAppAdvancedFragment extends AbsFragment implements View.OnClickListener {

    private View rootView;
    private Switch autoWifiSwitch, debugModeSwitch, collectDataSwitch;

    private Spinner timeFormatSpinner, unitSpinner;
    private List<String> timeFormatItems, unitItems;

    private TextView cacheSizeText;
    private View waitProgress;
    private LinearLayout reporterLayout;
    private Switch onekeyReportSwitch;
    private NoScrollListView moreDevList;
    private ImageView moreLine;
    /**
     * Set only when exactly one device supports one-key report, in which case the layout's own
     * onekeyReportSwitch stands for it instead of the list.
     */
    private CameraDevice singleDevice;
    private AppSettings settingsManager;
    private DebugConfig deviceManager;
    private DeviceListAdapter deviceAdapter;
    /**
     * Under ru_RU this is the list the spinner displays, but the initial index lookup and the name
     * passed to setLanguage both come from timeFormatItems.
     */
    private List<String> timeFormatItemsRu;

    @Override
    protected boolean shouldRefreshOnResume() {
        return false;
    }

    @Override
    public String getActionBarTitle() {
        return getStringById(R.string.setting_title_app_advanced);
    }

    /**
     * Reached from enableDevice when the user or SIM conditions for the background enable step are
     * not all met.
     */
    private void onDeviceChecked(CameraDevice dev) {
    }

    /**
     * Handles clicks from the four views that bindListeners registers to this fragment, matched by
     * view id; device switches use onekeyReportListener instead.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.auto_wifi_ctrl_switch) {
            // The switch already shows its new state when the click arrives, so isChecked is the
            // value the user chose; the whole config object is then persisted.
            settingsManager.config.autoWifiCtrl = autoWifiSwitch.isChecked();
            settingsManager.store.save(settingsManager.config);
        } else if (view.getId() == R.id.debug_mode_switch) {
            // The static flag is set first because PrefsStore, VLog and DebugSwitch are all fed
            // from AppConfig.debugMode in the following lines.
            AppConfig.debugMode = debugModeSwitch.isChecked();
            PrefsStore.put("app_debug_mode_tagboolean", AppConfig.debugMode);
            VLog.updateLevel(AppConfig.debugMode);
            DebugSwitch.setEnabled(AppConfig.debugMode);
        } else if (view.getId() == R.id.collect_data_switch) {
            settingsManager.setCollectData(collectDataSwitch.isChecked());
        } else if (view.getId() == R.id.clear_cache_ly) {
            // Clearing only starts after the user confirms; the dialog is dismissed before the
            // background task is queued.
            final ConfirmDialog dialog = DialogFactory.createConfirm(getActivity(),
                    getStringById(R.string.clear_cache_confirm));
            dialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    SystemUtils.asyncTaskExec(new AsyncTask<Object, Long, Long>() {
                        @Override
                        protected void onPreExecute() {
                            waitProgress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        protected Long doInBackground(Object... params) {
                            SdkManager.getInstance().business.cacheManager.clear();
                            // The result is 0 instead of a fresh measurement, so onPostExecute
                            // shows a zero size through FileUtils.showFileSize.
                            return 0l;
                        }

                        @Override
                        protected void onPostExecute(Long result) {
                            // If the fragment is no longer visible, the views are left untouched,
                            // and the progress view is not hidden.
                            if (!isVisible()) {
                                return;
                            }
                            cacheSizeText.setText(FileUtils.showFileSize(result));
                            waitProgress.setVisibility(View.GONE);
                        }
                    });
                }
            });
            dialog.cancelable = true;
            dialog.show();
        }
    }


    /**
     * Holds a row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class DeviceViewHolder {
        public TextView deviceName;
        public Switch deviceSwitch;
    }

    /**
     * Wraps the list handed to the constructor by reference; showOnekeyReportDevices builds a new
     * adapter on each refresh instead of changing this list.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private List<CameraDevice> devices;

        public DeviceListAdapter(List<CameraDevice> devices) {
            this.devices = devices;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int pos) {
            return devices.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }


        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            DeviceViewHolder holder;
            if (view == null) {
                view = View.inflate(getContext(), R.layout.onekey_report_more_dev_item, null);
                holder = new DeviceViewHolder();
                holder.deviceName = (TextView) view.findViewById(R.id.device_name);
                holder.deviceSwitch = (Switch) view.findViewById(R.id.onekey_report_switch);
                view.setTag(holder);
            } else {
                holder = (DeviceViewHolder) view.getTag();
            }
            CameraDevice dev = devices.get(pos);
            // Devices whose SSID starts with the IOV prefix use iovName as the base of their
            // display name, and all others use name.
            if (IOVWifiUtils.isSsidStartsWithIOV(dev)) {
                holder.deviceName.setText(DeviceUtils.getDisplayName(dev.iovName, dev));
            } else {
                holder.deviceName.setText(DeviceUtils.getDisplayName(dev.name, dev));
            }
            holder.deviceSwitch.setChecked(dev.isOnekeyReportEnabled());
            // The tag carries the row's device so onekeyReportListener can recover it from the
            // clicked view alone.
            holder.deviceSwitch.setTag(dev);

            // The listener is set on every bind because a recycled row may now show a different
            // device than before.
            holder.deviceSwitch.setOnClickListener(onekeyReportListener);
            return view;
        }
    }


    /**
     * Shared by the single-device switch and every list row. After a click it reads the switch's
     * new state: checked means enable, unchecked means disable, so exactly one of the two flags
     * passed to connectAndToggle is true.
     */
    View.OnClickListener onekeyReportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.onekey_report_switch) {
                CameraDevice dev = (CameraDevice) v.getTag();
                Switch onekeyReportSwitch = (Switch) v;
                if (onekeyReportSwitch.isChecked()) {
                    connectAndToggle(true, false, dev, onekeyReportSwitch);
                } else {
                    connectAndToggle(false, true, dev, onekeyReportSwitch);
                }
            }
        }
    };

    /**
     * Connects first, then applies the change. If onPreConn reports preCon true, the change is
     * applied at once. Otherwise the current dialog is closed and a wait dialog is shown for 10 *
     * 1000 = 10000 ms. When the connect result arrives, success applies the change, and failure
     * puts the switch back and shows an error toast.
     */
    private void connectAndToggle(final boolean enable, final boolean disable, final CameraDevice device,
            final Switch onekeyReportSwitch) {
        sdkHelper.connect(new ConnectListener() {
            @Override
            public boolean onPreConn(boolean preCon, boolean isManual) {
                if (preCon) {
                    if (enable) {
                        enableDevice(device, onekeyReportSwitch);
                    } else if (disable) {
                        disableDevice(device, onekeyReportSwitch);
                    }
                } else {
                    DialogHelper.dismissCurrent();
                    ProgressDialog.createWithMessage(getContext(), getString(R.string.comm_con_wait_internet_switch)).dismissAfter(10 * 1000);
                }
                return preCon;
            }

            @Override
            public void onConnectResult(boolean success, boolean isNetOK) {
                if (success) {
                    if (enable) {
                        enableDevice(device, onekeyReportSwitch);
                    } else if (disable) {
                        disableDevice(device, onekeyReportSwitch);
                    }
                } else {
                    // Reverts the user's toggle: after a failed enable (enable true) the switch
                    // goes back to unchecked, and after a failed disable it goes back to checked.
                    onekeyReportSwitch.setChecked(!enable);
                    ToastUtils.showError(R.string.comm_msg_net_connected_fail);
                }
                // Runs on both outcomes, so the wait dialog from onPreConn is closed either way.
                DialogHelper.dismissCurrent();
            }

            @Override
            public void onException(int status) {
            }

            @Override
            public boolean onConnecting() {
                return false;
            }
        });
    }

    /**
     * Runs through ActivityHelper.runWhenActive with the fragment's activity. The background step
     * is used only when the current user has a non-empty temporary contact and secrecy info that
     * is non-null and passes isStrictValid, and the device's SIM does not need the enable tip.
     */
    private void enableDevice(final CameraDevice dev, final Switch onekeyReportSwitch) {
        ActivityHelper.runWhenActive(activity, new ActivityHelper.Callback2() {
            @Override
            public void onResult(boolean isDisplay) {
                User user = SdkManager.getInstance().userManager.getCurrentUser();
                if (!StringUtils.isEmpty(user.getTemporaryContact()) && null != user.secrecyInfo
                        && user.secrecyInfo.isStrictValid() && !dev.simInfo.isNeedSimEnableTip()) {
                    SystemUtils.asyncTaskExec(new AsyncTask<Object, Long, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Object... params) {
                            return false;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            // A false result shows the failure toast in every case, but unchecks
                            // the switch only while the fragment is visible.
                            if (!success) {
                                ToastUtils.show(R.string.comm_msg_set_failed);
                                if (isVisible()) {
                                    onekeyReportSwitch.setChecked(false);
                                }
                            }
                        }
                    });
                } else {
                    onDeviceChecked(dev);
                }
            }
        });
    }

    /**
     * Mirrors enableDevice without its user checks: a non-zero background result shows the failure
     * toast and, while visible, turns the switch back on.
     */
    private void disableDevice(final CameraDevice dev, final Switch onekeyReportSwitch) {
        ActivityHelper.runWhenActive(activity, new ActivityHelper.Callback2() {
            @Override
            public void onResult(boolean isDisplay) {
                SystemUtils.asyncTaskExec(new AsyncTask<Object, Long, Integer>() {

                    @Override
                    protected Integer doInBackground(Object... params) {
                        return 0;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        if (result != 0) {
                            ToastUtils.show(R.string.comm_msg_set_failed);
                            if (isVisible()) {
                                onekeyReportSwitch.setChecked(true);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Looks up every view field from rootView. The collect-data row is shown or hidden according
     * to AppConfig.isCollectDataSupported.
     */
    private void initViews() {
        autoWifiSwitch = (Switch) rootView.findViewById(R.id.auto_wifi_ctrl_switch);
        debugModeSwitch = (Switch) rootView.findViewById(R.id.debug_mode_switch);
        collectDataSwitch = (Switch) this.rootView.findViewById(R.id.collect_data_switch);

        cacheSizeText = (TextView) rootView.findViewById(R.id.cache_size_text);
        waitProgress = rootView.findViewById(R.id.wait_progress);
        timeFormatSpinner = (Spinner) rootView.findViewById(R.id.time_format_spinner_model);
        unitSpinner = (Spinner) this.rootView.findViewById(R.id.unit_spinner_model);

        reporterLayout = (LinearLayout) rootView.findViewById(R.id.ll_reporter);
        onekeyReportSwitch = (Switch) rootView.findViewById(R.id.onekey_report_switch);
        moreDevList = (NoScrollListView) rootView.findViewById(R.id.more_dev_lv);
        moreLine = (ImageView) rootView.findViewById(R.id.more_line);

        if (AppConfig.isCollectDataSupported()) {
            this.rootView.findViewById(R.id.collect_data_layout).setVisibility(View.VISIBLE);
        } else {
            this.rootView.findViewById(R.id.collect_data_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Picks one of three layouts from the count of one-key-report-capable devices. With none, the
     * whole reporter area is hidden. With exactly one, the single switch is shown and the list and
     * divider are hidden. With two or more, for example three, the single switch is hidden and a
     * new adapter fills the list with three rows.
     */
    private void showOnekeyReportDevices() {
        List<CameraDevice> onekeyReportSupportedDevices =
                deviceManager.filterOnekeyReportDevices(deviceManager.listDevices());
        if (onekeyReportSupportedDevices.size() == 0) {
            reporterLayout.setVisibility(View.GONE);
        } else if (onekeyReportSupportedDevices.size() == 1) {
            reporterLayout.setVisibility(View.VISIBLE);
            onekeyReportSwitch.setVisibility(View.VISIBLE);
            moreDevList.setVisibility(View.GONE);
            moreLine.setVisibility(View.GONE);

            singleDevice = onekeyReportSupportedDevices.get(0);
            onekeyReportSwitch.setChecked(singleDevice.isOnekeyReportEnabled());

            // The listener and the device tag make this switch behave exactly like a list row's
            // switch in onekeyReportListener.
            onekeyReportSwitch.setOnClickListener(onekeyReportListener);
            onekeyReportSwitch.setTag(singleDevice);
        } else {
            reporterLayout.setVisibility(View.VISIBLE);
            onekeyReportSwitch.setVisibility(View.GONE);
            moreDevList.setVisibility(View.VISIBLE);
            moreLine.setVisibility(View.VISIBLE);

            deviceAdapter = new DeviceListAdapter(onekeyReportSupportedDevices);
            moreDevList.setAdapter(deviceAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The background step only logs the device list. showOnekeyReportDevices, which lists and filters
        // devices, runs on the UI thread in onPostExecute.
        if (DeviceCapability.isSupported(null)) {
            // The one-key report area is refreshed only when DeviceCapability.isSupported(null)
            // holds; otherwise showOnekeyReportDevices is not called on this resume.
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Long, Boolean>() {

                @Override
                protected Boolean doInBackground(Object... params) {
                    List<Object> r = new ArrayList<>();
                    r.addAll(SdkManager.getInstance().deviceManager.getDevices());
                    VLog.w("SettingAppAdvancedFragment", "devs：" + r.toString());
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    showOnekeyReportDevices();
                }
            });
        }
    }


    /**
     * Loads current values into the switches, builds both spinners with their selection listeners,
     * and starts a background cache-size read. Reads settingsManager, so onCreateView must assign
     * it first.
     */
    private void initSettings() {
        autoWifiSwitch.setChecked(settingsManager.config.autoWifiCtrl);
        debugModeSwitch.setChecked(AppConfig.debugMode);
        collectDataSwitch.setChecked(settingsManager.isCollectData());

        // 初始化时间格式列表
        timeFormatItems = LocaleHelper.getLanguageNames();
        // Slot 0 is the automatic option, which shifts every language name up by one position;
        // position 0 later becomes a null language in setLanguage.
        timeFormatItems.add(0, getStringById(R.string.setting_other_auto_time_format));

        timeFormatItemsRu = LocaleHelper.getLanguageNamesRu();
        timeFormatItemsRu.add(0, getStringById(R.string.setting_other_auto_time_format));

        ArrayAdapter<String> timeFormatAdapter ;
        //俄语版特别处理
        if ("ru_RU".equals(MessageCenter.getCurrentLanguage())) {

            timeFormatAdapter = new ArrayAdapter<>(getActivity(), R.layout.comm_spinner_simple_item, timeFormatItemsRu);
        }else {
            timeFormatAdapter = new ArrayAdapter<>(getActivity(), R.layout.comm_spinner_simple_item, timeFormatItems);
        }
        timeFormatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeFormatSpinner.setAdapter(timeFormatAdapter);
        // 初始化选择时间格式
        final int selected = timeFormatItems.indexOf(LocaleHelper.getSelectedLanguageName());
        timeFormatSpinner.setSelection(selected > 0 ? selected : 0);
        timeFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Remembers the last applied position so selection callbacks for that same position
            // are ignored.
            private int selectedPos = selected > 0 ? selected : 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner reports a selection after setAdapter and setSelection. This equality
                // check skips that report, and it also skips the one caused by the rollback
                // setSelection below.
                if (selectedPos == position) {
                    return;
                }
                // Position 0 passes null for the automatic option; position 2, for example, passes
                // timeFormatItems.get(2).
                String languageName = position == 0 ? null : timeFormatItems.get(position);
                // On success the position is remembered and message code 65538 is sent with the
                // new language code. On failure the spinner is put back to the last applied
                // position.
                if (LocaleHelper.setLanguage(languageName)) {
                    selectedPos = position;
                    MessageCenter.instance().send(65538, LocaleHelper.getLanguageCode());
                } else {
                    timeFormatSpinner.setSelection(selectedPos);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        if (AppConfig.isUnitSettingSupported()) {
            rootView.findViewById(R.id.setting_unit_layout).setVisibility(View.VISIBLE);
            unitItems = new ArrayList<>();
            unitItems.add(getStringById(R.string.setting_unit_metric));
            unitItems.add(getStringById(R.string.setting_unit_english));
            ArrayAdapter<String> unitAdapter = new ArrayAdapter<>(getActivity(), R.layout.comm_spinner_simple_item, unitItems);
            unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            unitSpinner.setAdapter(unitAdapter);
            // Items are fixed as 0 for metric and 1 for English units; a negative stored index
            // falls back to 0.
            final int unitIndex = AppConfig.getUnitIndex();
            unitSpinner.setSelection(unitIndex > 0 ? unitIndex : 0);
            unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                private int selectedPos = unitIndex > 0 ? unitIndex : 0;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (selectedPos == position) {
                        return;
                    }
                    selectedPos = position;
                    // The spinner position is stored as the unit index both in preferences and in
                    // AppConfig.
                    PrefsStore.put("length_unit_tagint", position);
                    AppConfig.setUnitIndex(position);

                    final CameraDevice device = SdkManager.getInstance().deviceManager.getCurrentDevice();
                    // The device is reconnected off the UI thread, and only for a connected
                    // current device whose model, name and version pass the capability check.
                    if(device!=null && device.isConnected && SdkManager.getInstance().business.deviceFeatures.capability.isSupported(device.model, device.name, device.version)  && AppConfig.isUnitSettingSupported()) {
                        SystemUtils.asyncTaskExec(new AsyncTask<Object, Long, Object>() {
                            @Override
                            protected Object doInBackground(Object[] params) {
                               SdkManager.getInstance().deviceManager.reconnect(device);
                               return null;
                            }
                        });
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        } else {
            rootView.findViewById(R.id.setting_unit_layout).setVisibility(View.GONE);
        }
        // Shows the progress view while the cache size is measured in the background. The result
        // is written only if the fragment is still visible, the same guard the clear-cache task
        // uses.
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Long, Long>() {
            @Override
            protected void onPreExecute() {
                waitProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Long doInBackground(Object... params) {
                return SdkManager.getInstance().business.cacheManager.getSize();
            }

            @Override
            protected void onPostExecute(Long result) {
                if (!isVisible()) {
                    return;
                }
                cacheSizeText.setText(FileUtils.showFileSize(result));
                waitProgress.setVisibility(View.GONE);
            }
        });
    }


    private void bindListeners() {
        autoWifiSwitch.setOnClickListener(this);
        debugModeSwitch.setOnClickListener(this);
        collectDataSwitch.setOnClickListener(this);
        rootView.findViewById(R.id.clear_cache_ly).setOnClickListener(this);
    }

    /**
     * settingsManager and deviceManager are assigned before initViews and initSettings run, and
     * the layout is inflated without a parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        settingsManager = SdkManager.getInstance().settings;
        rootView = inflater.inflate(R.layout.setting_fragment_app_advanced_layout, null);
        deviceManager = SdkManager.getInstance().deviceManager;
        initViews();
        initSettings();
        bindListeners();
        return rootView;
    }

}
