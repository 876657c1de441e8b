/*
 * Shows a camera's settings list and swaps it for one setting page at a time, hiding the list
 * while a page is open. currentFragment is the one open page: openFragment sets it and
 * closeFragment clears it. Back goes through closeFragment first, so it closes a page before
 * leaving the screen.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.SettingDeviceAccountFragment;
import com.bririrex.app.ui.fragment.SettingDeviceAdvancedFragment;
import com.bririrex.app.ui.fragment.SettingDeviceBindIOVFragment;
import com.bririrex.app.ui.fragment.SettingDeviceParamsFragment;
import com.bririrex.app.ui.fragment.SettingDeviceStorageNewFrament;
import com.bririrex.app.ui.util.ToastUtils;

/**
 * The camera's settings: a list of entries, each opening one SettingDevice* page for the camera
 * named by extra_uuid / extra_bssid. key_setting_h265 opens the advanced page (with the H.265
 * switch) at once; key_is_from_camera closes the screen when that page closes.
 */
public class DeviceSettingActivity extends AbsActionbarActivity implements View.OnClickListener {
    private CameraDevice device;
    private View listContainer;
    private View fragmentContainer;
    private AbsFragment currentFragment;
    private boolean fromCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        // The same lookup is tried with the uuid and then the bssid, so either extra is enough to
        // find the camera.
        device = SdkManager.getInstance().deviceService.getDevice(uuid);
        if (device == null) device = SdkManager.getInstance().deviceService.getDevice(bssid);
        // Returning after finish keeps the rows from being wired, so no page can open with a null
        // device.
        if (device == null) {
            ToastUtils.show(R.string.device_msg_noselect);
            finish();
            return;
        }
        fromCamera = getIntent().getBooleanExtra("key_is_from_camera", false);
        listContainer = findViewById(R.id.dev_setting_list);
        fragmentContainer = findViewById(R.id.fragment_container);
        // The layout must hold all nine rows, since findViewById is used without a null check;
        // onClick tells them apart by id.
        int[] rows = {R.id.dev_setting_name, R.id.dev_setting_password, R.id.dev_setting_voice,
                R.id.dev_setting_quality, R.id.dev_setting_display, R.id.dev_setting_event_video,
                R.id.dev_setting_advanced, R.id.dev_setting_storage, R.id.dev_setting_bind_iov};
        for (int id : rows) findViewById(id).setOnClickListener(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.activity_title_setting);
        }
        // This runs after the containers are found, because openFragment changes their visibility.
        if (getIntent().getBooleanExtra("key_setting_h265", false)) {
            openAdvanced();
        }
    }

    private void openAdvanced() {
        SettingDeviceAdvancedFragment f = new SettingDeviceAdvancedFragment();
        // The camera is handed to the page before it is committed.
        f.onMessage(device);
        openFragment(f);
    }

    /**
     * The mode comes from onClick: voice 0, display 3, quality 4, event video 5.
     */
    private void openParams(int mode) {
        SettingDeviceParamsFragment f = new SettingDeviceParamsFragment();
        f.setDeviceAndMode(device, mode);
        openFragment(f);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dev_setting_name || id == R.id.dev_setting_password) {
            SettingDeviceAccountFragment f = new SettingDeviceAccountFragment();
            // Name and password share one account page, told apart by the setting type string.
            f.setDeviceAndSettingType(device, id == R.id.dev_setting_name ? "setting_username" : "setting_password");
            openFragment(f);
        } else if (id == R.id.dev_setting_voice) {
            openParams(0);
        } else if (id == R.id.dev_setting_display) {
            openParams(3);
        } else if (id == R.id.dev_setting_quality) {
            openParams(4);
        } else if (id == R.id.dev_setting_event_video) {
            openParams(5);
        } else if (id == R.id.dev_setting_advanced) {
            openAdvanced();
        } else if (id == R.id.dev_setting_storage) {
            SettingDeviceStorageNewFrament f = new SettingDeviceStorageNewFrament();
            f.onMessage(device);
            openFragment(f);
        } else if (id == R.id.dev_setting_bind_iov) {
            SettingDeviceBindIOVFragment f = new SettingDeviceBindIOVFragment();
            f.onMessage(device);
            openFragment(f);
        }
    }

    private void openFragment(AbsFragment fragment) {
        currentFragment = fragment;
        // replace keeps at most one page in the container; commitAllowingStateLoss lets this run
        // after the state is saved, at the risk of losing the change on restore.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
        listContainer.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);
        // A page with a null title keeps the current title.
        String title = fragment.getActionBarTitle();
        if (getSupportActionBar() != null && title != null) getSupportActionBar().setTitle(title);
    }

    /** Closes the open page; true when one was open. */
    private boolean closeFragment(boolean force) {
        if (currentFragment == null) return false;
        // A non-forced close lets the page refuse; returning true still counts the back press as
        // handled, so the screen stays open.
        if (!force && currentFragment.isBackIntercepted()) return true;
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().remove(currentFragment).commitAllowingStateLoss();
        currentFragment = null;
        // Opened from the camera, closing the page ends the whole screen instead of showing the
        // list again.
        if (fromCamera) {
            finish();
            return true;
        }
        fragmentContainer.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.activity_title_setting);
        return true;
    }

    @Override
    public void backAction() {
        // With no page open, back leaves the screen.
        if (!closeFragment(false)) finish();
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button forces the close, so it ignores the page's isBackIntercepted.
            if (!closeFragment(true)) finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }
}
