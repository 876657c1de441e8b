/*
 * About screen that shows the app version and the camera firmware version and hides rows according
 * to build configuration and device type. onCreate fills in the app version, wires the click
 * listeners and fills in the camera version once. Each onResume creates the UpdateHandler if it
 * does not exist yet and resumes it, starts a background check for new feedback, and reapplies the
 * row visibility rules. onPause and onDestroy pause and destroy that same handler. sortByTime
 * orders cached devices newest-connection first, so the first one can stand in when no device is
 * connected.
 */
package com.bririrex.app.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.core.common.DeviceCapability;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.ui.handlerview.UpdateHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 关于界面
 */
public class SlideAboutActivity extends AbsActionbarActivity implements View.OnClickListener {
    private TextView appNameText;
    private TextView versionText;
    /**
     * Created in the first onResume and reused afterwards. onPause and onDestroy call it without a
     * null check.
     */
    private UpdateHandler versionChecker;
    /**
     * Shown only when the background feedback check in loadNewFeatureIcon returns true.
     */
    private ImageView newFeatureIcon;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.activity_title_about);
        setContentView(R.layout.silde_activity_about_layout);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setGestureEnable(true);

        appNameText = ((TextView) findViewById(R.id.app_name_text));
        versionText = ((TextView) findViewById(R.id.app_version_text));
        //新功能
        newFeatureIcon = ((ImageView) findViewById(R.id.feedback_new_icon));

        // showVersion and loadCameraVersion run once at creation, while visibility and the
        // feedback check are redone in onResume.
        showVersion();
        bindClickListeners();
        loadCameraVersion();
    }

    private void bindClickListeners() {
        findViewById(R.id.new_function_layout).setOnClickListener(this);
        findViewById(R.id.feedback_layout).setOnClickListener(this);
        findViewById(R.id.app_faq_layout).setOnClickListener(this);
        findViewById(R.id.app_treaty_text).setOnClickListener(this);
        findViewById(R.id.app_ubk_recomment_layout).setOnClickListener(this);
    }

    /**
     * 对设备进行排序
     */
    public static void sortByTime(List<CameraDevice> devices) {
        // A null list is ignored. The sort is in place, so the caller's list is reordered.
        if (devices == null) {
            return;
        }

        // Newer lastConnTime comes first: times 300, 100, 200 end up as 300, 200, 100. A null
        // device compares equal to anything, and equal elements keep their order because
        // Collections.sort is stable.
        Collections.sort(devices, new Comparator<Object>() {
            @Override public int compare(Object lhs, Object rhs) {
                return compareByValue((CameraDevice) lhs, (CameraDevice) rhs);
            }

            public int compareByValue(CameraDevice lhs, CameraDevice rhs) {
                if (lhs != null && rhs != null) {
                    if (lhs.lastConnTime > rhs.lastConnTime) {
                        return -1;
                    } else if (lhs.lastConnTime < rhs.lastConnTime) {
                        return 1;
                    }
                }
                return 0;
            }
        });

    }

    private void initVersionCheck() {
        if (versionChecker == null) {
            // Built against version_check_layout only on the first call, so repeated resumes reuse
            // the same handler.
            versionChecker = new UpdateHandler(this, findViewById(R.id.version_check_layout));
        }
    }

    private void showVersion() {
        String appVer = SdkManager.getInstance().appVersion;
        // The version follows a full-width colon, and ver_des is appended only when
        // AppConfig.showVerDesc is set.
        String info = "：" + appVer;
        if (AppConfig.showVerDesc) {
            info += getString(R.string.ver_des);
        }
        versionText.setText(info);
    }

    private void updateVisibility() {
        // The FAQ row is hidden for every configuration before any per-device rule runs.
        findViewById(R.id.app_faq_layout).setVisibility(View.GONE);

        if (!DeviceCapability.isSupported(null)) {
            View view = findViewById(R.id.new_function_layout);
            view.setVisibility(View.GONE);
        }

        // A contact row is shown only when its string resource is non-empty, so a build hides a
        // row by leaving its string blank. The hotline row also needs hideServerHotline to be
        // unset.
        String serverHotline = getString(R.string.app_server_call);
        String uriWebSite = getString(R.string.app_main_website);
        String email = getString(R.string.app_feedback_email);
        String copyright = getString(R.string.app_copyright_explain);

        findViewById(R.id.app_main_website_layout).setVisibility(StringUtils.isEmpty(uriWebSite) ? View.GONE : View.VISIBLE);
        findViewById(R.id.app_server_hotline_layout).setVisibility(
                StringUtils.isEmpty(serverHotline) || AppConfig.hideServerHotline ? View.GONE : View.VISIBLE);
        findViewById(R.id.app_e_mail_layout).setVisibility(StringUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        findViewById(R.id.app_copyright_text).setVisibility(
                StringUtils.isEmpty(copyright) ? View.GONE : View.VISIBLE);

        // The device-type branches only hide rows. They run after the string checks above, so
        // their hiding wins on every resume.
        if (AppConfig.deviceType == AppConfig.DeviceType.Youmera
                || AppConfig.deviceType == AppConfig.DeviceType.Autoculus) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
            // For these two types, enabled feedback returns early and the feedback row keeps its
            // current visibility; otherwise that row is hidden.
            if (AppConfig.isFeedbackEnabled()) {
                return;
            }
            findViewById(R.id.feedback_layout).setVisibility(View.GONE);
        } else if (AppConfig.deviceType == AppConfig.DeviceType.Custom_kupai
                || AppConfig.deviceType == AppConfig.DeviceType.Custom_eroad) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
        } else if (AppConfig.deviceType == AppConfig.DeviceType.Custom_philips) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
            findViewById(R.id.version_check_layout).setVisibility(View.GONE);
        } else if (AppConfig.deviceType == AppConfig.DeviceType.Custom_NE) {
            findViewById(R.id.app_treaty_text).setVisibility(View.GONE);
        } else if (AppConfig.deviceType == AppConfig.DeviceType.Custom_DOD) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
        } else if (AppConfig.deviceType == AppConfig.DeviceType.Custom_volvo) {
            findViewById(R.id.new_function_layout).setVisibility(View.GONE);
            findViewById(R.id.feedback_layout).setVisibility(View.GONE);
            findViewById(R.id.app_server_hotline_layout).setVisibility(View.GONE);
            findViewById(R.id.app_e_mail_layout).setVisibility(View.GONE);
            findViewById(R.id.app_main_website_layout).setVisibility(View.GONE);
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.app_ubk_recomment_layout).setVisibility(View.GONE);
        } else if (AppConfig.isLiteVersion()) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.feedback_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
        }
    }

    private void loadNewFeatureIcon() {
        // Queries feedbackMgr off the main thread. Any exception counts as no new feedback.
        SystemUtils.asyncTaskExec(new AsyncTask() {
            @Override protected Object doInBackground(Object[] params) {
                return fetchStatus(params);
            }

            @Override protected void onPostExecute(Object result) {
                showStatus((Boolean) result);
            }

            protected Boolean fetchStatus(Object[] params) {
                try {
                    return SdkManager.getInstance().feedbackMgr.hasNewFeedback();
                } catch (Exception e) {
                    return false;
                }
            }

            protected void showStatus(Boolean result) {
                // The result can arrive after the user has left, so the icon is changed only while
                // the activity is showing and not finishing.
                if (isFinishing() || !isActivityShow()) {
                    return;
                }
                newFeatureIcon.setVisibility(result ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void loadCameraVersion() {
        // When hideCameraVersion is set, nothing here runs and the layout's own visibility for the
        // row stands.
        if (AppConfig.hideCameraVersion()) {
            return;
        }
        // With no known devices the whole row is hidden; otherwise the row is made visible.
        if (SdkManager.getInstance().deviceMgr.getDevices().isEmpty()) {
            findViewById(R.id.camera_version_layout).setVisibility(View.GONE);
            return;
        }

        findViewById(R.id.camera_version_layout).setVisibility(View.VISIBLE);
        if (SdkManager.getInstance().deviceMgr.getDevices().isEmpty()) {
            findViewById(R.id.camera_version_see_mode).setVisibility(View.GONE);
        }
        TextView cameraVersionText = (TextView) findViewById(R.id.camera_version_text);
        findViewById(R.id.camera_version_see_mode).setOnClickListener(this);

        // The connected device is preferred. Without one, the first entry of a time-sorted copy is
        // used, which exists because the device list was checked to be non-empty above.
        CameraDevice currentCamDevice = SdkManager.getInstance().deviceMgr.getCurrentDevice();
        if (currentCamDevice == null) {//如果当前连接的设备为空，就选择缓存中的设备
            List<CameraDevice> cameraDevices = new ArrayList<>();
            cameraDevices.addAll(SdkManager.getInstance().deviceMgr.getDevices());
            sortByTime(cameraDevices);
            //以缓存的首个设备显示
            currentCamDevice = cameraDevices.get(0);
        }
        // When the device reports a main device, that device's firmware version is shown instead
        // of its own.
        CameraDevice usedCamDevice = currentCamDevice.getMainDevice() != null ? currentCamDevice.getMainDevice() : currentCamDevice;
        String ver = "：" + usedCamDevice.firmwareVersion;

        cameraVersionText.setText(ver);

    }

    @Override protected void onResume() {
        super.onResume();
        // initVersionCheck must come before resume, because the handler is created here on first
        // use.
        initVersionCheck();
        versionChecker.resume();
        loadNewFeatureIcon();
        // Row visibility is recomputed on every resume, not only at creation.
        updateVisibility();
    }

    @Override protected void onPause() {
        super.onPause();
        versionChecker.pause();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        versionChecker.destroy();
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_version_see_mode:

                break;
        }
    }

    @Override protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    /**
     * The home item closes the screen; every other item goes to the base class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
