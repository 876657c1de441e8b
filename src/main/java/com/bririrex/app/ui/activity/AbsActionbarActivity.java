/*
 * Base activity that the app's screens extend, tying each lifecycle step to SDK services: onCreate
 * applies the open animation, fetches the connection, network and account managers, registers a
 * phone-binding listener and records whether system auto-rotation was on. onResume and onPause
 * switch that system setting on and off around the activity's own sensor rotation, asking for
 * write-settings permission through a dialog whose result returns in onActivityResult. onStop
 * releases AP Wi-Fi and adds the time since onStart to a stored running total, while onPause
 * reports online seconds since onResume. Touches pass through an optional gesture detector whose
 * fling can close the page.
 */
package com.bririrex.app.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.devicemanager.ConnectionManager;
import com.bririrex.app.sdk.bz.connect.net.NetManager;
import com.bririrex.app.sdk.bz.resmgr.theme.ActionBarTheme;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.prefs.PrefsStore;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.manager.ActivityTracker;
import com.bririrex.app.ui.util.ActivityHelper;
import com.bririrex.app.ui.util.TouchUtils;
import com.bririrex.app.ui.util.statusbar.StatusBarUtil;
import com.bririrex.app.ui.util.weak.WeakTool;
import com.bririrex.app.ui.util.weak.WeakToolHost;
import com.bririrex.app.ui.util.weak.WeakToolManager;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.DialogHelper;

/**
 * Has a actionbar activity
 */
public abstract class AbsActionbarActivity extends AppCompatActivity implements MessageListener, WeakToolHost {
    /**
     * Replaced with the subclass's simple name in onCreate, so logs name the concrete screen.
     */
    private String TAG = "AbsActionbarActivity";
    private String TAGTIME = "RunningTime";
    private Context mContext;
    /**
     * System auto-rotate state read in onCreate; when false and isAutoGrivate is set, onResume
     * turns the system setting on and onPause turns it back off.
     */
    private boolean oldGrivateSwitch = true;
    protected boolean isAutoGrivate = false;
    protected boolean isNeedCreate = true;
    private WeakToolManager weakMgr;
    /**
     * True from onResume until onStop.
     */
    private boolean isActivityShow = false;
    private boolean isDestroy = false;
    /**
     * Created once by openStatusBarMdStyle; its non-null value keeps a second status view from
     * being added.
     */
    private View statusView;

    protected ConnectionManager phoneMgr;
    protected NetManager netMgr;
    protected AccountService accountService;


    private ConfirmDialog confirmDlg;
    /**
     * A resource id, not a color; resolved when the status view is created or recolored.
     */
    private int statusBarColorResource = R.color.comm_theme_color;

    /**
     * True while the write-settings dialog or settings page is pending, so onResume and onPause
     * don't show the dialog again.
     */
    private boolean isInOpenWriteSettingPermission = false;

    /**
     * Bounds of the online span reported in onPause.
     */
    private long onResumeTime, onPauseTime;
    private int onLineTime;
    private long activityRunningTime;
    /**
     * Set in onStart and read in onStop to measure one visible span.
     */
    private long lastActivityRunningTime;

    /**
     * Gates only the horizontal close-by-fling; vertical slides are checked whether or not it is
     * set.
     */
    private boolean isSupportGestureDetectorFinish = false;
    /**
     * Turns flings into slide callbacks and records in slideConsumed whether one handled it, which
     * dispatchTouchEvent reads to swallow the touch.
     */
    private class SlideGestureListener implements GestureDetector.OnGestureListener {

        private boolean slideConsumed = false;

        @Override
        public boolean onDown(MotionEvent e) {
            // Cleared at each new press, so a consumed fling swallows events only until the next
            // gesture begins.
            slideConsumed = false;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            if (isSupportGestureDetectorFinish && TouchUtils.isHorizontalFling(e1, e2, 30)) {//Gesture sliding close page
                // Start X minus end X, so a negative value means the finger moved right. Down at x
                // = 100 and up at x = 300 gives -200: its size passes the 80 px minimum and left
                // is passed as true, which by default finishes the page.
                int dis = (int) (e1.getX() - e2.getX());
                if (Math.abs(velocityX) > 0 && Math.abs(dis) >= 80) {
                    slideConsumed = onHorizentalSlide(dis >= 0 ? false : true, Math.abs(dis));
                    return slideConsumed;
                }
            }
            // Also reached when a horizontal fling was too short or gated off.
            if (TouchUtils.isVerticalFling(e1, e2, 30)) {
                int dis = (int) (e1.getY() - e2.getY());
                if (Math.abs(velocityY) > 0 && Math.abs(dis) >= 80) {
                    // top is true when the finger moved down, since end Y is then larger than
                    // start Y.
                    slideConsumed = onVerticalSlide(dis >= 0 ? false : true, Math.abs(dis));
                    return slideConsumed;
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // dispatchTouchEvent ignores the detector's return value, so this true swallows
            // nothing; only slideConsumed does.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    private SlideGestureListener onGestureListener;
    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isDestroy = false;
        TAG = this.getClass().getSimpleName();
        mContext = this;
        VLog.v(TAG, "onCreate");

        checkInitStatus();

        // Set before super.onCreate so the transition uses this class's open animations, which
        // subclasses may override.
        overridePendingTransition(getOpenEnter(), getOpenExit());
        super.onCreate(savedInstanceState);

        // Its netManager is read without a null check, so SdkManager must have phoneMgr set before
        // any screen is created.
        phoneMgr = SdkManager.getInstance().phoneMgr;
        netMgr = phoneMgr.netManager;
        accountService = SdkManager.getInstance().accountService;
        // Listens for message 655620, the ID that phoneBindListener handles; onDestroy unregisters
        // the listener.
        if (accountService != null && !AppConfig.skipPhoneBind) {
            //add phone listener
            accountService.registerListener(655620, phoneBindListener);
        }

        // A missing setting reads as 0 and counts as rotation off.
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
            oldGrivateSwitch = false;
        } else {
            oldGrivateSwitch = true;
        }

        ActivityTracker.getInstance().add(this);

        // enableAutoGrivate takes its forced branch here, locking landscape and setting
        // isAutoGrivate, which makes onResume and onPause toggle the system rotation setting.
        if (AppConfig.isForceLandscape()) {
            enableAutoGrivate(true, false);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);//Full Screen
        }
        // Built once and reused by showSystemWriteSettingDialog, which swaps only its confirm
        // listener.
        confirmDlg = DialogFactory.createConfirmDialog(this.getContext(), this.getString(R.string.open_write_setting_permission_hint));
        confirmDlg.setCancelEnable(false);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.actionbar_bg));

        if (getSupportActionBar() != null) {
            /* toolbar 默认有阴影,在5.0以上的版本可以通过下面的方法去除 */
            getSupportActionBar().setElevation(0);
            // May replace the status bar color just set with the action bar theme's color.
            checkUpdateActionBarBg();
        }

        //Reset language when restore from background
        Resources resources = getContext().getResources();
        Configuration configuration = resources.getConfiguration();
        // Pushing AppConfig.curLocale into the shared resources makes later string lookups use the
        // app's language instead of the system one.
        if (null != configuration && !configuration.locale.equals(AppConfig.curLocale)) {//When the language switches, you need to reset the language
            VLog.v(TAG, "onConfigurationChanged newConfig.locale = " + configuration.locale + ", GlobalConfig.curLocale = "
                    + AppConfig.curLocale);
            configuration.locale = AppConfig.curLocale;
            resources.updateConfiguration(configuration, null);
        }
    }

    @Override
    protected void onDestroy() {
        VLog.v(TAG, "onDestroy");
        // Set first so code running during teardown already sees the activity as destroyed.
        isDestroy = true;
        DialogHelper.dismissAll(this);
        checkInitStatus();
        ActivityTracker.getInstance().remove(this);
        ActivityHelper.release(this);
        if (accountService != null) {
            accountService.unregisterListener(phoneBindListener);
        }
        // Releases the tools registered through addWeakTool; the manager exists only if one was
        // added.
        if (weakMgr != null)
            weakMgr.release(true);
        super.onDestroy();
    }

    /**
     * Subclasses return true to have onResume restore the AP device Wi-Fi.
     */
    protected abstract boolean isAutoRestoreAPDeviceWifi();

    @Override
    protected void onStart() {
        VLog.v(TAG, "onStart");
        super.onStart();
        // Start of the span that onStop adds to the stored running total.
        lastActivityRunningTime = System.currentTimeMillis();

    }

    @Override
    protected void onStop() {
        VLog.v(TAG, "onStop");
        isActivityShow = false;
        super.onStop();
        checkInitStatus();
        // Released only when AppConfig asks for it; onResume restores it only for subclasses that
        // opt in.
        if (netMgr != null && AppConfig.isReleaseNetOnStop()) {
            netMgr.releaseApWifi();
        }
        if (phoneMgr != null) {
            phoneMgr.deviceStateMgr.checkState();
        }

        //Calculate the running time of the application
        updateAppRunningTime();
    }

    @Override
    protected void onPause() {
        VLog.v(TAG, "onPause");
        super.onPause();
        onPauseTime = System.currentTimeMillis();
        //Online duration statistics
        if (SdkManager.getInstance().statisticMgr != null) {
            // Whole seconds through integer division: resume at 10,000 ms and pause at 12,900 ms
            // give 2; spans under one second give 0 and are not recorded.
            onLineTime = (int) ((onPauseTime - onResumeTime) / 1000);
            if (onLineTime > 0)
                SdkManager.getInstance().statisticMgr.addCountInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.OTHER_ONLINE_TIME, onLineTime));
        }
        if (AppConfig.deviceType != AppConfig.DeviceType.Custom_roadeyes) {
            AppConfig.updateConfig();
        }

        // Undoes what onResume did: puts system auto-rotate back off or, on API 23+ without write
        // permission, asks for it with request code 28.
        if (!oldGrivateSwitch && isAutoGrivate) {
            if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
                if (!confirmDlg.isShowing() && !isInOpenWriteSettingPermission)
                    showSystemWriteSettingDialog(28);
            } else
                Settings.System.putInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0);
        }
    }

    @Override
    protected void onRestart() {
        VLog.v(TAG, "onRestart");
        super.onRestart();
    }


    @Override
    protected void onResume() {
        VLog.v(TAG, "onResume");
        isActivityShow = true;
        super.onResume();
        onResumeTime = System.currentTimeMillis();
        checkInitStatus();
        // Registers this as the app's current activity.
        VApplication.getApplication().curActivity = this;

        if (AppConfig.deviceType != AppConfig.DeviceType.Custom_roadeyes) {
            AppConfig.updateConfig();
        }
        // With the screen off, Wi-Fi restore, the device state check and the rotation change are
        // skipped, though onResumeTime and curActivity are already set.
        if (SystemUtils.isScreenOff(this))
            return;
        if (isAutoRestoreAPDeviceWifi() && netMgr != null) {
            netMgr.restoreApWifi();
        }
        if (phoneMgr != null) {//Service may not be ready here
            phoneMgr.deviceStateMgr.checkState();
        }

        // Mirror of onPause: turns system auto-rotate on so sensor rotation works, using request
        // code 27 when permission must be asked for.
        if (!oldGrivateSwitch && isAutoGrivate) {
            if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
                if (!confirmDlg.isShowing() && !isInOpenWriteSettingPermission)
                    showSystemWriteSettingDialog(27);
            } else
                Settings.System.putInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 1);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (null != newConfig && !newConfig.locale.equals(AppConfig.curLocale)) {//When the language switches, you need to reset the language
            VLog.v(TAG, "onConfigurationChanged newConfig.locale = " + newConfig.locale + ", GlobalConfig.curLocale = "
                    + AppConfig.curLocale);
            // Rewritten before super so the activity applies the app locale, not the system one.
            newConfig.locale = AppConfig.curLocale;
        }
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed here and never reaches the framework.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mGestureDetector != null) {
            // The detector sees every event first; a fling is reported on the gesture's final
            // event, after which slideConsumed blocks delivery until onDown clears it on the next
            // press.
            mGestureDetector.onTouchEvent(ev);
            if (onGestureListener != null && onGestureListener.slideConsumed)
                return true;
        }
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            VLog.v(TAG, e.toString());
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for any result, so the dialog may show again later.
        isInOpenWriteSettingPermission = false;
        // Applies the rotation change postponed by onResume (27) or onPause (28), only if
        // permission was granted on the settings page.
        if (requestCode == 27) {
            if (Build.VERSION.SDK_INT >= 23 && Settings.System.canWrite(this))
                Settings.System.putInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 1);
        } else if (requestCode == 28) {
            if (Build.VERSION.SDK_INT >= 23 && Settings.System.canWrite(this))
                Settings.System.putInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0);
        }
    }

    public final Context getContext() {
        // Before onCreate sets mContext, the application context is returned.
        if (mContext == null)
            return VApplication.getApplication().getContext();
        return mContext;
    }

    @Override
    public void finish() {
        VLog.v(TAG, "finish");
        super.finish();
        // Called after super.finish so the close animations replace the default exit transition.
        overridePendingTransition(getCloseEnter(), getCloseExit());
    }

    /**
     * The four animation getters can be overridden to change the transitions used in onCreate and
     * finish.
     */
    public int getOpenEnter() {
        return R.anim.window_horizontal_open_enter;
    }

    public int getOpenExit() {
        return R.anim.window_horizontal_open_exit;
    }

    public int getCloseEnter() {
        return R.anim.window_horizontal_close_enter;
    }

    public int getCloseExit() {
        return R.anim.window_horizontal_close_exit;
    }

    @Override
    public void onBackPressed() {
        VLog.v(TAG, "onBackPressed");
        try {
            // Exceptions thrown by the framework's back handling are logged and swallowed.
            super.onBackPressed();
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    public void backAction() {

    }

    public void runOnUi(Runnable runnable) {
        // Posts to the global UI handler even when already on the UI thread, so the runnable runs
        // later, not inline; null is ignored.
        if (runnable != null)
            VApplication.getApplication().globalUiHanlder.post(runnable);
    }

    public void runOnUiDelayed(Runnable runnable, long delayMillis) {
        if (runnable != null)
            VApplication.getApplication().globalUiHanlder.postDelayed(runnable, delayMillis);
    }

    private void checkInitStatus() {
    }

    /** enableAutoGrivate(false,false) portrait mode
     **enableAutoGrivate(false,true) landscape mode
     * */
    public void enableAutoGrivate(boolean auto, boolean isLandscape) {
        // Forced landscape overrides both arguments and still sets isAutoGrivate.
        if (AppConfig.isForceLandscape()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            isAutoGrivate = true;
            return;
        }

        if (auto) {
            // Sensor orientation; isAutoGrivate = true also makes onResume and onPause toggle the
            // system auto-rotate setting.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            isAutoGrivate = true;
        } else {
            if (isLandscape) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            isAutoGrivate = false;
        }

    }

    @Override
    public void addWeakTool(WeakTool tool) {
        // Manager created on first add; onDestroy releases it.
        if (weakMgr == null)
            weakMgr = new WeakToolManager();
        weakMgr.addWeakTool(tool);
    }

    @Override
    public void removeWeakTool(WeakTool tool) {
        if (weakMgr != null)
            weakMgr.removeWeakTool(tool);
    }

    @Override
    public boolean msgArrival(int msgID, Object data) {
        return false;
    }

    /** Gesture settings */
    public void setGestureEnable(boolean isEnable) {
        // Listener and detector are created once and reused across repeated enable calls.
        if (isEnable) {
            if (onGestureListener == null)
                onGestureListener = new SlideGestureListener();
            if (mGestureDetector == null) {
                mGestureDetector = new GestureDetector(this, onGestureListener);
            }
        } else {
            // Only the detector is dropped, so dispatchTouchEvent stops both detecting and
            // swallowing; a later enable builds a new detector around the same listener.
            mGestureDetector = null;
        }
    }

    public void setSupportGestureDetectorFinish(boolean supportGestureDetectorFinish) {
        isSupportGestureDetectorFinish = supportGestureDetectorFinish;
    }

    /** Slide left or right */
    public boolean onHorizentalSlide(boolean left, int distance) {
        // By default closes the page when left is true, which the listener passes for a
        // left-to-right fling; returning true sets slideConsumed.
        if (left) {
            finish();
            return true;
        }
        return false;
    }

    /** Slide up or down */
    public boolean onVerticalSlide(boolean top, int distance) {
        return false;
    }

    /** Set the status bar color, must be after <<onCreate>> */
    public void openStatusBarMdStyle() {
        // Runs once, on KitKat and later, and only while no status view exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusView == null) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Set the status bar color
            statusView = createStatusView(getResources().getColor(statusBarColorResource));
            // The translucent status bar lets content draw under it, so a colored view of
            // status-bar height is added to the decor view to fill that area.
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            decorView.addView(statusView);
            // Set the root view of the status bar
            ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content))
                    .getChildAt(0);
            // The content frame's first child must exist and be a ViewGroup, so setContentView
            // must have run; fitting system windows pads it below the status bar.
            rootView.setFitsSystemWindows(true);
            rootView.setClipToPadding(true);
        }
    }

    /** Set the status bar color, must be after <<onCreate>> */
    public void changeStatusBarColor(int colorResource) {
        // Stored even without a status view, so a later openStatusBarMdStyle uses this color.
        statusBarColorResource = colorResource;
        if (statusView != null) {
            statusView.setBackgroundColor(getResources().getColor(statusBarColorResource));
        }
    }

    /** Status bar transparent */
    public void setStatusBarTransnalucent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private View createStatusView(int color) {
        // Reads the platform's status_bar_height dimension; an id of 0 would make
        // getDimensionPixelSize throw Resources.NotFoundException.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = getResources().getDimensionPixelSize(resourceId);
        View mStatusView = new View(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        mStatusView.setLayoutParams(params);
        mStatusView.setBackgroundColor(color);
        return mStatusView;
    }

    public void onMsg(int what, Object obj) {

    }

    public boolean isActivityShow() {
        return isActivityShow;
    }

    public boolean isDestroy() {
        return isDestroy;
    }

    private void verfiyPhone() {
    }

    private MessageListener phoneBindListener = new MessageListener() {
        @Override
        public boolean msgArrival(int messageID, Object obj) {
            switch (messageID) {
                case 655620:
                    // Ignored without an account service or when phone binding is skipped by
                    // config.
                    if (accountService == null || AppConfig.skipPhoneBind)
                        break;
                    User user = accountService.getUser();
                    // Verification is triggered only for a signed-in user whose temporary contact
                    // is empty.
                    if (user != null && StringUtils.isEmpty(user.getTemporaryContact())) {
                        AbsActionbarActivity.this.verfiyPhone();
                    }
                    break;
            }
            return false;
        }
    };

    public void setTitleCenter(ActionBar actionBar, String title) {
        // The custom view carries the title; the built-in title is turned off at the end so it
        // doesn't show beside it.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        TextView mTextView = new TextView(this);
        mTextView.setText(title);
        mTextView.setTextColor(this.getResources().getColor(R.color.actionbar_title));
        // Size is given in pixels because getDimensionPixelSize already converted the dimension.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources()
                .getDimensionPixelSize(R.dimen.font_size_20));
        mTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mTextView.setGravity(Gravity.CENTER);
        actionBar.setCustomView(mTextView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        actionBar.setDisplayShowTitleEnabled(false);
    }

    public void updateActionBarMenu() {

    }

    private void updateAppRunningTime() {
        // Time since onStart added to a persisted total: onStart at 1,000 ms and onStop at 61,000
        // ms add 60,000. The stored value must be a Long for the cast below.
        activityRunningTime = System.currentTimeMillis() - lastActivityRunningTime;
        long appRunningTotalTime = (Long) PrefsStore.get("app_last_running_time_taglong", 0L);
        appRunningTotalTime += activityRunningTime;
        PrefsStore.put("app_last_running_time_taglong", appRunningTotalTime);
        VLog.v(TAGTIME, TAG + " running time: " + activityRunningTime);
        VLog.v(TAGTIME, "app total running time: " + appRunningTotalTime);
    }

    private void showSystemWriteSettingDialog(final int requestCode) {
        // Set before the dialog shows and cleared in onActivityResult, or when no settings page
        // opens.
        isInOpenWriteSettingPermission = true;
        // The listener is replaced on each call so the request code matches the latest caller, 27
        // from onResume or 28 from onPause.
        confirmDlg.setOnConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDlg.dismiss();
                if (Build.VERSION.SDK_INT >= 23) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The result comes back through onActivityResult with this request code.
                        startActivityForResult(intent, requestCode);
                    } catch (ActivityNotFoundException e) {
                        // No settings page opened, so the pending flag is cleared and the dialog
                        // may be shown again.
                        isInOpenWriteSettingPermission = false;
                        VLog.e(TAG, e.toString());
                    }

                }

            }
        });
        confirmDlg.show();
    }

    private void checkStatusBarColorIfNeedOpenMdStyle() {
        // Same value as WindowManager.LayoutParams.FLAG_FULLSCREEN.
        final int FLAG_FULLSCREEN = 0x00000400;
        int FLAG_FULL_SCREEN = getWindow().getAttributes().flags;//Whether it is full screen
        boolean isNoTitle = getWindow().hasFeature(Window.FEATURE_NO_TITLE);//Whether the title bar is hidden
        // The colored status view is added only for windows that are neither full screen nor
        // title-less.
        if ((FLAG_FULL_SCREEN & FLAG_FULLSCREEN) == 0 && !isNoTitle)
            openStatusBarMdStyle();
    }

    private void checkUpdateActionBarBg() {
        ActionBarTheme actionBarTheme = SdkManager.getInstance().actionBarTheme;
        // The theme override applies only to a valid theme with a background, and only for the one
        // device type checked here.
        if (!actionBarTheme.isValid())
            return;
        if (actionBarTheme.background == null || AppConfig.deviceType != AppConfig.DeviceType.DDPai)
            return;
        getSupportActionBar().setBackgroundDrawable(actionBarTheme.background);
        String themeColorKey = actionBarTheme.themeColor;
        // Falls back to the default theme color when the theme gives no color key.
        int themeColor = (themeColorKey == null || TextUtils.isEmpty(themeColorKey)) ? (getResources()
                .getColor(R.color.comm_theme_color)) : (actionBarTheme.parseColor(themeColorKey));
        StatusBarUtil.setColor(this, themeColor);
    }

}
