/*
 * Shows a camera device's snapshot events and urgent events as two swipeable pages that share one
 * selection toolbar. onCreate reads the device and flags from intent extras, builds both event
 * views with their own configuration intents, puts them in the pager and tab bar, and registers
 * for device callbacks. Both views report selection changes through one listener, which stores
 * selectMode and allSelected and calls updateSelectMode to switch the toolbar between navigation
 * and selection. The toolbar buttons and Back act on whichever view currentPage points to. When
 * opened from the cloud album, auto-download is paused for the activity's life and onDestroy
 * restores it.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.DeviceListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.downloadtask.DownloadTask;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaHelper;
import com.bririrex.app.sdk.bz.devicemanager.ConnectResultListener;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;
import com.bririrex.app.ui.handlerview.SnapshotEventView;
import com.bririrex.app.ui.handlerview.UrgentEventView;
import com.bririrex.app.ui.util.ButtonStyler;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.MyViewPager;
import com.bririrex.app.ui.widget.dialog.DialogHelper;
import com.bririrex.app.ui.widget.dialog.ProgressDialog;

import ddp.com.flyco.tablayout.SlidingTabLayout;
import ddp.com.flyco.tablayout.listener.OnTabSelectListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class DeviceEventActivity extends DeviceAssociationActivity implements View.OnClickListener, DeviceListener {
    private final static String TAG = "DeviceEventActivity";
    /**
     * Tab titles in page order: index 0 is the snapshot page and index 1 the urgent page, matching
     * displays and EventPagerAdapter.getPageView.
     */
    private static final int[] tabTitleResIds = {
            R.string.album_snapshot_event,
            R.string.album_urgent_event
    };

    private TextView exitOrAllButton;
    private TextView selectNumText;
    private TextView cancelOrSelectButton;
    private SlidingTabLayout tabLayout;
    private MyViewPager viewPager;

    /**
     * Order must match the pager positions (0 snapshot, 1 urgent), because getCurrentDisplay
     * indexes it with currentPage. onDestroy sets it to null, which is why onPause and onResume
     * check for null.
     */
    private List<AlbumListDisplay> displays = new ArrayList<>();
    private SnapshotEventView snapshotEventView;
    private UrgentEventView urgentEventView;

    /**
     * The page last switched to. It starts at 0 to match the pager's initial item, and
     * showSnapshotPage and showUrgentPage compare against it to skip repeated switches.
     */
    private int currentPage; // 从0开始
    private CameraDevice device;
    /**
     * True only when this activity turned off the device's autoDownload, so onDestroy turns it
     * back on only in that case and never enables auto-download the user had left off.
     */
    private boolean changedDeviceFlag;
    /**
     * Copied from the last report of either event view; onBackPressed, onExitOrSelectAll and
     * updateSelectMode read these values rather than asking the view.
     */
    private boolean selectMode;
    private boolean allSelected;
    private boolean fromCloudAlbum;

    /**
     * Shared by both event views, so each report overwrites the state left by the other. For
     * example, selCount 3 formats album_select_num with 3.
     */
    private AlbumListDisplay.FileSelectListener fileSelectListener = new AlbumListDisplay.FileSelectListener() {

        @Override
        public void onSelectChanged(int selCount, boolean selectMode, boolean selectAll) {
            DeviceEventActivity.this.selectMode = selectMode;
            DeviceEventActivity.this.allSelected = selectAll;
            // Swiping is disabled while selecting so currentPage cannot change mid-selection and
            // the toolbar buttons keep acting on the list that holds the selection.
            viewPager.setScrollEenable(!DeviceEventActivity.this.selectMode);
            selectNumText
                    .setText(MessageFormat.format(getString(R.string.album_select_num), selCount));
            updateSelectMode();
        }
    };

    /**
     * Tab taps and swipes both end in showSnapshotPage or showUrgentPage. Those ignore the page
     * already shown, so one change reported by both listeners calls onResume only once.
     */
    private OnTabSelectListener tabSelectListener = new OnTabSelectListener() {
        @Override
        public void onTabSelect(int position) {
            switchPage(position);
        }

        @Override
        public void onTabReselect(int position) {
        }
    };

    /**
     * Only swipes reach here with a position from the pager; any position other than 1 is treated
     * as the snapshot page.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int pos) {
            if (pos == 1) {
                showUrgentPage();
            } else {
                showSnapshotPage();
            }
        }
    };

    /**
     * Positions other than 0 and 1 are ignored.
     */
    private void switchPage(int position) {
        switch (position) {
            case 0:
                showSnapshotPage();
                break;
            case 1:
                showUrgentPage();
                break;
            default:
                break;
        }
    }

    /**
     * Skips the pager when it is already on pos, which is the case when the change came from a
     * swipe. Passing false switches without the scroll animation.
     */
    private void setCurrentPage(int pos) {
        if (viewPager != null && viewPager.getCurrentItem() != pos) {
            viewPager.setCurrentItem(pos, false);
        }
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    public CameraDevice getCurrentDevice() {
        return device;
    }

    private void readIntentExtras() {
        String bssid = getIntent().getStringExtra("extra_bssid");
        String uuid = getIntent().getStringExtra("extra_uuid");
        fromCloudAlbum = getIntent().getBooleanExtra("is_from_cloud_album", false);
        // Looks the device up by both uuid and bssid from the launching intent.
        device = SdkManager.getInstance().deviceManager.getDevice(uuid, bssid);
        if (device == null) {
            VLog.v(TAG, "device is null");
            // finish does not end onCreate, so initViews and bindListeners still run with a null
            // device; the device != null guards there handle that, and onResume also finishes on a
            // null device.
            finish();
            return;
        }
        // In cloud-album mode, DownloadTask.cloudEventMode is a static flag visible outside this
        // activity. Downloads for this device are stopped, and auto-download is turned off only if
        // it was on, with changedDeviceFlag recording that.
        if (fromCloudAlbum && SdkManager.getInstance().downloadManager != null) {
            DownloadTask.cloudEventMode = true;
            if (device.autoDownload) {
                device.autoDownload = false;
                changedDeviceFlag = true;
            }
            SdkManager.getInstance().downloadManager.stopDownload(device);
        }
    }

    private void initViews() {
        exitOrAllButton = (TextView) findViewById(R.id.btn_exit_or_all);
        tabLayout = (SlidingTabLayout) findViewById(R.id.event_tab_layout);
        selectNumText = (TextView) findViewById(R.id.tv_select_num);
        cancelOrSelectButton = (TextView) findViewById(R.id.btn_cancel_or_select);
        viewPager = (MyViewPager) findViewById(R.id.event_view_pager);

        // 抓拍事件
        snapshotEventView = new SnapshotEventView(this);
        // Each event view is configured only through handleIntent. A null device gives
        // empty-string ids instead of null extras.
        Intent snapshotIntent = new Intent();
        snapshotIntent.putExtra("is_from_event", true);
        snapshotIntent.putExtra("file_list_key", MediaHelper.getFileListKey(device));
        snapshotIntent.putExtra("is_snapshot_event", true);
        snapshotIntent.putExtra("extra_bssid", device != null ? device.bssid : "");
        snapshotIntent.putExtra("extra_uuid", device != null ? device.uuid : "");
        snapshotIntent.putExtra("is_from_cloud_album", fromCloudAlbum);
        snapshotEventView.handleIntent(snapshotIntent);
        // 0 is View.VISIBLE, so the remind title starts shown; updateSelectMode hides it while
        // selecting.
        snapshotEventView.setRemindTitleVisibility(0);

        // 紧急事件
        urgentEventView = new UrgentEventView(this);
        Intent intent = new Intent();
        intent.putExtra("is_from_event", true);
        intent.putExtra("is_urgent_event", true);
        intent.putExtra("file_list_key", MediaHelper.getFileListKey(device));
        intent.putExtra("extra_bssid", device != null ? device.bssid : "");
        intent.putExtra("extra_uuid", device != null ? device.uuid : "");
        intent.putExtra("is_from_cloud_album", fromCloudAlbum);
        urgentEventView.handleIntent(intent);
        urgentEventView.setRemindTitleVisibility(0);

        // The order of these two adds defines page positions 0 and 1.
        displays.add(snapshotEventView);
        displays.add(urgentEventView);
        viewPager.setAdapter(new EventPagerAdapter());
        // The adapter is set first so the tab layout can take its page count and titles from it.
        tabLayout.setViewPager(viewPager);
    }

    private void bindListeners() {
        exitOrAllButton.setOnClickListener(this);
        cancelOrSelectButton.setOnClickListener(this);

        snapshotEventView.setOnFileSelectListener(fileSelectListener);
        urgentEventView.setOnFileSelectListener(fileSelectListener);

        tabLayout.setOnTabSelectListener(tabSelectListener);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Paired with removeDeviceListener in onDestroy.
        SdkManager.getInstance().deviceManager.addDeviceListener((DeviceListener) this);
    }

    @Override
    public void onDeviceUpdated(CameraDevice device) {
    }

    @Override
    public void onDeviceDisconnected(final CameraDevice device) {
        // 设备断开连接，退出activity
        if (this.device == null) {
            return;
        }
        // Only a disconnect of this activity's device, matched by uuid ignoring case, shows the
        // toast and closes the screen.
        if (device.uuid.equalsIgnoreCase(this.device.uuid)) {
            String msg = MessageFormat.format(getString(R.string.device_msg_disconncet),
                    device.getDisplayName());
            ToastUtils.showText(msg);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // In select mode with everything selected, Back clears the selection through
        // onExitOrSelectAll, because allSelected is true. Otherwise it goes to onCancelOrSelect,
        // which exits select mode when the current view reports being in it. Outside select mode
        // Back closes the screen.
        if (selectMode) {
            if (allSelected) {
                onExitOrSelectAll();
            } else {
                onCancelOrSelect();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // This button shows the back arrow outside select mode (closes the screen) and the
        // select-all/unselect label inside it.
        if (v.getId() == R.id.btn_exit_or_all) {
            if (selectMode) {
                onExitOrSelectAll();
            } else {
                finish();
            }
        }
        if (v.getId() == R.id.btn_cancel_or_select) {
            onCancelOrSelect();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_event);
        getSupportActionBar().hide();
        // The order matters: initViews needs device and fromCloudAlbum from readIntentExtras, and
        // bindListeners needs the views that initViews creates.
        readIntentExtras();
        initViews();
        bindListeners();
        if (fromCloudAlbum) {
            // Cloud events need internet access rather than the camera's Wi-Fi, so only this mode
            // checks the connection.
            checkNetworkConnection();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the device listener added in bindListeners.
        SdkManager.getInstance().deviceManager.removeDeviceListener(this);
        if (snapshotEventView != null) {
            snapshotEventView.release();
            snapshotEventView = null;
        }
        if (urgentEventView != null) {
            urgentEventView.release();
            urgentEventView = null;
        }

        if (displays != null && !displays.isEmpty()) {
            displays.clear();
            displays = null;
        }

        if (device != null) {
            // The static flag is cleared whenever a device was found, while autoDownload is
            // restored only when this activity changed it.
            DownloadTask.cloudEventMode = false;
            if (fromCloudAlbum && changedDeviceFlag) {
                device.autoDownload = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (displays != null && !displays.isEmpty()) {
            for (int i = 0; i < displays.size(); i++) {
                displays.get(i).onPause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both views are resumed, including the page not on screen.
        if (displays != null && !displays.isEmpty()) {
            for (int i = 0; i < displays.size(); i++) {
                displays.get(i).onResume();
            }
        }
        // The cloud-album case skips the camera Wi-Fi check below.
        if (fromCloudAlbum) {
            return;
        }
        // Outside cloud mode the screen needs the device connected and reachable over its camera
        // Wi-Fi; otherwise it closes.
        if (device == null || !device.connected || !netMgr.isCameraWifiConnected(device)) {
            //设备未在wifi连接状态
            VLog.v(TAG, "onResume device not connect, finish. mDevice = " + device + ", netMgr.isCameraWifiConnected(mDevice) = " + netMgr.isCameraWifiConnected(device));
            finish();
        }
    }

    private void updateSelectMode() {
        // The tab bar is hidden while selecting, so the page cannot be changed by a tab tap
        // either. The exit button shows "unselect" when all are selected and "check all"
        // otherwise.
        if (selectMode) {
            if (tabLayout.getVisibility() == View.VISIBLE)
                tabLayout.setVisibility(View.GONE);
            if (selectNumText.getVisibility() == View.GONE) {
                selectNumText.setVisibility(View.VISIBLE);
            }
            exitOrAllButton.setText(allSelected ? R.string.album_fragment_select_file_un_select
                    : R.string.comm_btn_check_all);
            ButtonStyler.applyTextStyle(this, exitOrAllButton);
            cancelOrSelectButton.setText(R.string.comm_cancel);
            snapshotEventView.setRemindTitleVisibility(View.GONE);
            urgentEventView.setRemindTitleVisibility(View.GONE);
        } else {
            if (tabLayout.getVisibility() == View.GONE)
                tabLayout.setVisibility(View.VISIBLE);
            if (selectNumText.getVisibility() == View.VISIBLE) {
                selectNumText.setVisibility(View.GONE);
            }
            // Leaving select mode clears the label and restores the arrow icon, so the same button
            // goes back to closing the screen.
            exitOrAllButton.setText("");
            ButtonStyler.applyIconStyle(this, exitOrAllButton, R.drawable.nv_arrow);
            cancelOrSelectButton.setText(R.string.share_already_select);
            snapshotEventView.setRemindTitleVisibility(View.VISIBLE);
            urgentEventView.setRemindTitleVisibility(View.VISIBLE);
        }
    }

    /**
     * Repeated calls are no-ops. currentPage starts at 0, so the first display of the snapshot
     * page does not call onResume here.
     */
    private void showSnapshotPage() {
        if (currentPage != 0) {
            currentPage = 0;
            setCurrentPage(currentPage);
            snapshotEventView.onResume();
        }
    }

    /**
     * Index-1 counterpart of showSnapshotPage: repeated calls do nothing, and only the newly shown
     * view gets onResume.
     */
    private void showUrgentPage() {
        if (currentPage != 1) {
            currentPage = 1;
            setCurrentPage(currentPage);
            urgentEventView.onResume();
        }
    }

    /**
     * Toggles select mode on the page in view, with the decision taken from the view's own
     * isSelectMode rather than the cached selectMode. enterSelectMode receives null.
     */
    private void onCancelOrSelect() {
        AlbumListDisplay display = getCurrentDisplay();
        if (display != null) {
            if (display.isSelectMode()) {
                display.exitSelectMode();
            } else {
                display.enterSelectMode(null);
            }
        }
    }

    private void onExitOrSelectAll() {
        AlbumListDisplay display = getCurrentDisplay();
        if (display != null) {
            // The cached allSelected decides whether the tap clears the selection or selects
            // everything.
            if (allSelected) {
                display.clearSelection();
            } else {
                display.selectAll();
            }
        }
    }

    private AlbumListDisplay getCurrentDisplay() {
        // Returns null for a currentPage outside the list, and both callers then do nothing.
        if (currentPage < 0 || currentPage >= displays.size()) {
            return null;
        }

        return displays.get(currentPage);
    }

    /**
     * The pages are the two long-lived event views rather than views created per position.
     * instantiateItem adds the same object back, and destroyItem removes it without releasing it,
     * so list state survives when a page is dropped. isViewFromObject compares with the view
     * itself because instantiateItem returns the view as its key. Unknown positions fall back to
     * the snapshot page.
     */
    private final class EventPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return displays.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int resId;
            switch (position) {
                case 0:
                    resId = tabTitleResIds[0];
                    break;
                case 1:
                    resId = tabTitleResIds[1];
                    break;
                default:
                    resId = tabTitleResIds[0];
                    break;
            }
            return getString(resId);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(getPageView(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View root = getPageView(position);
            container.addView(root);
            return root;
        }

        private View getPageView(int position) {
            View root;
            switch (position) {
                case 0:
                    root = snapshotEventView;
                    break;
                case 1:
                    root = urgentEventView;
                    break;
                default:
                    root = snapshotEventView;
                    break;
            }
            return root;
        }
    }

    private void checkNetworkConnection() {
        // checkInternet reports through compareTo; the returned 0 carries no meaning in either
        // branch.
        netMgr.checkInternet(new Comparable<Boolean>() {

            @Override
            public int compareTo(Boolean connected) {
                if (connected) {
                    return 0;
                }
                // With no internet, asks for a connection; onPreConn shows the waiting dialog, and
                // onConnectResult ends it.
                netMgr.connectInternet(new ConnectResultListener() {

                    @Override
                    public void onConnectResult(boolean result, boolean isNetOK) {
                        // The dialog is dismissed before checking the result so the waiting dialog
                        // from onPreConn closes on both success and failure. On success both lists
                        // reload.
                        DialogHelper.dismissCurrent();
                        if (result) {
                            snapshotEventView.refresh(false);
                            urgentEventView.refresh(false);
                        } else {
                            ToastUtils.showTextRes(R.string.comm_msg_net_connected_fail);
                        }
                    }

                    @Override
                    public boolean onPreConn(boolean isNetworkAvailable, boolean isManual) {
                        // Without a network, any open dialog is replaced with a waiting dialog.
                        // isNetworkAvailable is returned unchanged.
                        if (!isNetworkAvailable) {
                            DialogHelper.dismissCurrent();
                            String confirmMsg = getString(R.string.comm_con_wait_internet_switch);
                            ProgressDialog.create(DeviceEventActivity.this, confirmMsg).show(30);
                        }
                        return isNetworkAvailable;
                    }
                });
                return 0;
            }

        });
    }
}
