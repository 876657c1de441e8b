/*
 * Plays a list of local video files passed in intent extras and layers sport-data views, an H.265
 * warning icon with a popup, and a one-time guide over a MediaCtrl that drives the player held in
 * mLib. initMpLib reads the path list and builds the player. initOsd then wraps that player in a
 * MediaCtrl and sets up the sport views, so it depends on mLib already being set.
 * videoSizeCallback and reloadVideoTask retry playback when the native or custom player reports a
 * failed size. onPause saves the position, and onResume replays strVideoPath and seeks back to it.
 * A home-key broadcast that arrives during playback stops all messages, releases the sport handler
 * and finishes the activity.
 */
package com.bririrex.app.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.devicemanager.ConnectionManager;
import com.bririrex.app.sdk.bz.ddsport.util.DdsPortUtils;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.player.CustomPlayer;
import com.bririrex.app.sdk.player.NativePlayer;
import com.bririrex.app.sdk.player.PlayerFactory;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.handlerview.ddsport.SportDataHandler;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.player.MediaCtrl;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.GuideView;

public class LocalPlayerActivity extends AbsPlayerActivity implements View.OnClickListener {
    private static final String TAG = "LocalPlayerActivity";

    /**
     * Position saved in onPause, only when the player was playing. -1 means nothing was saved, and
     * onResume seeks only when the value differs from -1.
     */
    private long lastPosition = -1;

    private SportDataHandler sportHandler;
    /**
     * Index into videoPaths for the file now shown. It starts from the "position" extra, and
     * nextVideoPath and previousVideoPath move it with wraparound.
     */
    private int currentIndex = -1;
    private String[] videoPaths;
    /**
     * Counts consecutive failed size reports from the player. It is reset on a success or after
     * the third failure.
     */
    private int retryCount;

    private CameraDevice camera;
    private ImageView h265WarnIcon;
    private PopupWindow h265Popup;
    /**
     * True only when the "from_page" extra is present and names a page other than
     * AlbumThumbActivity. A missing extra falls back to that default, which gives false.
     */
    private boolean isFromOtherPage = false;
    /**
     * Only the guide's onDismiss listener clears this. The waitAndStopLib thread polls it to
     * decide when to stop mLib.
     */
    private boolean guideActive = true;

    /**
     * The player passes a Boolean here. True resets the retry count, and false schedules
     * reloadVideoTask after 300 ms. Worked case: failures 1 and 2 each post a reload, while
     * failure 3 gives up and resets the count to 0. So a run of failures triggers at most two
     * reloads.
     */
    private VCallBack videoSizeCallback = new VCallBack() {
        @Override
        public Object callBack(Object obj) {
            boolean isNotInitSize = (Boolean) obj;
            if (isNotInitSize) {
                VLog.v(TAG, "videoSizeCallback obj = true");
                retryCount = 0;
            } else {
                retryCount++;
                VLog.v(TAG, "videoSizeCallback obj = false retryTime = " + retryCount);
                if (retryCount < 3) {
                    uiHandler.postDelayed(reloadVideoTask, 300);
                } else {
                    retryCount = 0;
                }
            }
            return null;
        }
    };

    /**
     * Replays strVideoPath through the controller with mode 2, the same call onResume makes. It
     * does nothing until initOsd has built mediaCtrl.
     */
    private Runnable reloadVideoTask = new Runnable() {
        @Override
        public void run() {
            if (mediaCtrl != null) {
                mediaCtrl.play(strVideoPath, 2);
            }
        }
    };

    /**
     * Inflates the stubs for the horizontal sport view and its watermark copy, then sizes both to
     * the full screen in pixels. The views and buttons are then handed to the controller. A
     * ViewStub can be inflated only once, so this must run a single time per activity.
     */
    private void setupSportViews(final MediaCtrl mediaCtrl) {
        //横向
        ViewStub sportStub = (ViewStub) findViewById(R.id.sport_view_lay_stub);
        sportStub.inflate();
        sportHandlerView = (SportHandlerView) findViewById(R.id.sport_view_lay);
        //横向水印
        ViewStub sportWaterStub = (ViewStub) findViewById(R.id.sport_view_water_lay);
        sportWaterStub.inflate();
        sportHandlerWaterView = (SportHandlerView) findViewById(R.id.sport_view_water_lay_id);

        DisplayMetrics dm = ScreenUtils.getDisplayMetrics(getContext());
        sportHandlerWaterView.setViewWidthAndHight(dm.widthPixels, dm.heightPixels);
        sportHandlerWaterView.setFixationView(true);
        sportHandlerView.setViewWidthAndHight(dm.widthPixels, dm.heightPixels);
        sportHandlerView.setFixationView(true);
        mediaCtrl.bindSportViews(sportHandlerView, srAddBtn, overlayProgress, sportTipView, mediaCtrlView);

        // 初始化运动数据handler
        sportHandler = new SportDataHandler(sportHandlerView, sportHandlerWaterView, mLib);
        mediaCtrl.setSportHandler(sportHandler);

        sportHandler.start(strVideoPath.replace("file://", ""), null, 0L, new VCallBack() {
            @Override
            public Object callBack(Object param) {
                boolean result = (Boolean) param;
                if (result) {
                    mediaCtrl.setSportShown(true);
                    srAddBtn.setVisibility(View.VISIBLE);
                    // 指引以及判断开启第一次停止媒体库
                    showGuide();
                }
                return mediaCtrl.showSport;
            }
        });
    }

    private void showGuide() {
        // AppConfig.guideShown is a static flag that is cleared on first use, so the guide appears
        // at most once until something sets the flag back.
        if (!AppConfig.guideShown) {
            return;
        }
        AppConfig.guideShown = false;
        // The poller starts before the guide is built so that playback stays held while the guide
        // is on screen.
        waitAndStopLib();

        int margin = ScreenUtils.getPixelOffset(SdkManager.getInstance().displayContext, true);
        GuideView.Builder builder = new GuideView.Builder(this, R.layout.guide_localplayer_sport).addTarget(srAddBtn, R.id.indicator_add_btn, R.id.view_move);
        builder.setListener(new GuideView.Listener() {
            @Override
            public void onDismiss() {
                guideActive = false;
            }
        });
        builder.show(margin);
    }

    /**
     * A background loop waits 800 ms first, then checks every 50 ms and pauses mLib whenever it is
     * playing. It keeps doing this until guideActive turns false, then stops mLib. guideActive
     * starts true and only the guide's dismissal clears it, so the thread lives until the guide
     * closes.
     */
    private void waitAndStopLib() {
        new Thread(new VRunnable("fistStopMlib") {
            @Override
            public void vrun() {
                // 指引项显示完成
                long sleepTime = 800L;
                while (true) {
                    VThreadUtil.sleep(sleepTime);
                    if (!guideActive) {
                        break;
                    }
                    if (mLib != null && mLib.isPlaying()) {
                        mLib.pause();
                    }
                    sleepTime = 50L;
                }
                if (mLib != null) {
                    mLib.stop();
                }
            }
        }).start();
    }

    /**
     * Chooses one of four states from three inputs: whether the file is H.265, the global
     * ConnectionManager.state, and the current camera's connection and deviceType. A connected
     * camera whose type is not 1 shows the text label and hides the icon. A type 1 camera hides
     * the label, pauses playback and shows the icon. Any other connected H.265 case pauses and
     * shows the icon, and every remaining case hides the icon and closes the popup.
     */
    private void updateH265Warning() {
        final String videoPath = strVideoPath;
        if (videoPath == null || StringUtils.isEmpty(videoPath)) {
            return;
        }

        final boolean isH265 = DdsPortUtils.isH265(videoPath);
        // 在线回放
        if (camera != null && camera.connected && camera.device.deviceType != 1 && isH265 && ConnectionManager.state == ConnectionManager.CONNECTED) {
            VLog.v(TAG, "device connect, show h265 tag");
            frameHorShow.findViewById(R.id.tv_playback_h265).setVisibility(View.VISIBLE);
            h265WarnIcon.setVisibility(View.GONE);
        } else if (camera != null && camera.connected && camera.device.deviceType == 1 && isH265 && ConnectionManager.state == ConnectionManager.CONNECTED) {
            VLog.v(TAG, "device connect, show h265 pop");
            frameHorShow.findViewById(R.id.tv_playback_h265).setVisibility(View.GONE);
            mediaCtrl.pause();
            h265WarnIcon.setVisibility(View.VISIBLE);
        } else if (isH265 && ConnectionManager.state == ConnectionManager.CONNECTED) {
            VLog.v(TAG, "device disconnect, show h265 pop");
            mediaCtrl.pause();
            h265WarnIcon.setVisibility(View.VISIBLE);
        } else {
            h265WarnIcon.setVisibility(View.GONE);
            dismissH265Popup();
        }
    }

    /**
     * Fails if videoPaths was never set, for example before initMpLib has run.
     */
    public int getVideoCount() {
        return videoPaths.length;
    }

    public String nextVideoPath() {
        currentIndex++;
        if (currentIndex >= videoPaths.length) {
            currentIndex = 0;
        }
        return "file://" + videoPaths[currentIndex];
    }

    /**
     * Steps back with wraparound. With 3 paths at index 0, the index becomes -1 and wraps to 2.
     */
    public String previousVideoPath() {
        currentIndex--;
        if (currentIndex < 0) {
            currentIndex = videoPaths.length - 1;
        }
        return "file://" + videoPaths[currentIndex];
    }

    /**
     * Set when the user closes the popup through the warning icon. While it is true, showH265Popup
     * returns early. Tapping the icon when no popup is showing clears it again.
     */
    private boolean h265PopupDismissed = false;

    /**
     * Any existing popup is dismissed first, so h265Popup holds at most one window. The new popup
     * sits to the left of the icon: its x is the icon's screen x minus the popup width, and its y
     * matches the icon's top.
     */
    public void showH265Popup() {
        dismissH265Popup();
        if (h265PopupDismissed) {
            return;
        }

        View h265WarnView = View.inflate(this, R.layout.view_h265_warn_layout, null);
        h265WarnView.setBackgroundResource(R.drawable.bg_h265_pop);
        TextView warnTipView = (TextView) h265WarnView.findViewById(R.id.tv_h265_setting);
        warnTipView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissH265Popup();
                // Opening the H.265 setting needs a connected camera. Without one, the user gets
                // only a toast.
                if (camera == null || !camera.connected) {
                    ToastUtils.showShort(getString(R.string.device_con_connect_deviceWifi));
                    return;
                }
                Intent intent = new Intent(LocalPlayerActivity.this, DeviceSettingActivity.class);
                intent.putExtra("key_setting_h265", true);
                intent.putExtra("key_is_from_camera", true);
                intent.putExtra("extra_uuid", camera.uuid);
                intent.putExtra("extra_bssid", camera.bssid);
                startActivity(intent);
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        h265WarnView.setLayoutParams(layoutParams);
        // measure(0, 0) uses UNSPECIFIED specs, so getMeasuredWidth returns the content's natural
        // width, which becomes the popup width.
        h265WarnView.measure(0, 0);
        h265WarnIcon.measure(0, 0);
        int[] tempLoc = new int[2];
        h265WarnIcon.getLocationOnScreen(tempLoc);
        h265Popup = new PopupWindow(h265WarnView, h265WarnView.getMeasuredWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        h265Popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        h265Popup.update();
        h265Popup.setAnimationStyle(android.R.style.Animation_Dialog);
        h265Popup.showAtLocation(h265WarnIcon, Gravity.NO_GRAVITY, tempLoc[0] - h265Popup.getWidth(), tempLoc[1]);
    }

    /**
     * The reference is cleared only when a popup was actually showing.
     */
    public void dismissH265Popup() {
        if (h265Popup != null && h265Popup.isShowing()) {
            h265Popup.dismiss();
            h265Popup = null;
        }
    }

    /**
     * 监听Home键事件
     */
    final String reasonKey = "reason";
    final String homeKeyValue = "homekey";
    /**
     * Set when a home press stopped playback. onResume reads this flag and clears it.
     */
    private boolean pausedByHome;
    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS carries the reason "homekey" when Home is pressed. The
     * controller's homeKeyPressed flag is set on every such press. Messages are stopped, sport
     * data released and the activity finished only when a message center exists and the controller
     * is playing.
     */
    private final BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                if (reason != null && reason.equals(homeKeyValue)) {
                    Log.v(TAG, "homeReceiver on down ok");
                    ((MediaCtrl) mediaCtrl).homeKeyPressed = true;
                    if (SdkManager.getInstance().messageCenter != null && mediaCtrl.isPlaying) {
                        pausedByHome = true;
                        mediaCtrl.isPlaying = false;
                        SdkManager.getInstance().messageCenter.stopAll();
                        if (sportHandler != null) {
                            sportHandler.release();
                        }
                        finish();
                    }

                }
            }
        }
    };

    @Override
    protected void initMpLib() {
        videoPaths = getIntent().getStringArrayExtra("extra");
        currentIndex = getIntent().getIntExtra("position", 0);
        strVideoPath = null == getIntent().getStringExtra("schema") ? "file://" + videoPaths[currentIndex] : videoPaths[currentIndex];

        VLog.v(TAG, "strVideoPath:" + strVideoPath);
        // Uses the same factory arguments as the fallback in unSupportLocalPlay.
        mLib = PlayerFactory.createPlayer(mSurfaceView, this, 4, false);
        mLib.init();
        mLib.setAutoReconnect(true);
        // Only NativePlayer and CustomPlayer receive the size callback, so other player types
        // never trigger retries.
        if (mLib instanceof NativePlayer) {
            ((NativePlayer) mLib).setVideoSizeCallback(videoSizeCallback);
        }
        if (mLib instanceof CustomPlayer) {
            ((CustomPlayer) mLib).setVideoSizeCallback(videoSizeCallback);
        }
        mLib.setAutoPlay(true);
    }

    @Override
    protected void initOsd() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mediaCtrlView = (LinearLayout) findViewById(R.id.control_surface_view);
        mediaCtrlView.removeAllViews();
        View osdView = null;

        // On OutOfMemoryError the code requests a GC and inflates once more; a second error
        // propagates. Any other exception is logged and leaves osdView null, which finishes the
        // activity.
        try {
            osdView = inflater.inflate(R.layout.player_frag_local_osd, null);
        } catch (OutOfMemoryError e) {
            System.gc();
            osdView = inflater.inflate(R.layout.player_frag_local_osd, null);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        if (osdView == null) {
            finish();
        } else {
            mediaCtrlView.addView(osdView);
            // The controller wraps whatever player mLib holds at this point.
            mediaCtrl = new MediaCtrl(this, mLib, mediaCtrlView);
            ((MediaCtrl) mediaCtrl).setFromOtherPage(isFromOtherPage);
            mediaCtrl.initUi();
            mediaCtrl.setVideoPath(strVideoPath);
            ((MediaCtrlLineLayouter) mediaCtrlView).setMediaCtrl(mediaCtrl);
            ((MediaCtrl) mediaCtrl).playPauseView = ivPlayPause;
            playBtn.setVisibility(View.VISIBLE);
            playBtn.setOnClickListener(this);
            // The sport views need the controller created above. The warning icon is looked up
            // inside the controller's osdView, so both steps must come after the MediaCtrl is
            // built.
            setupSportViews((MediaCtrl) mediaCtrl);
            h265WarnIcon = (ImageView) ((MediaCtrl) mediaCtrl).osdView.findViewById(R.id.iv_h265_warn);
            h265WarnIcon.setOnClickListener(this);
        }
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        super.msgArrival(what, obj);
        switch (what) {
            case 2162689:
                finish();
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Tapping the icon while the popup is showing records a user dismissal and closes it.
        // Tapping it otherwise clears that record and shows the popup.
        if (v.getId() == R.id.iv_h265_warn) {
            if (h265Popup != null && h265Popup.isShowing()) {
                h265PopupDismissed = true;
                dismissH265Popup();
            } else {
                h265PopupDismissed = false;
                showH265Popup();
            }
        } else if (v.getId() == R.id.play_pause) {
            // After the controller toggles playback, the ivPlayPause overlay stays visible only
            // when the player status is paused.
            mediaCtrl.onPlayPauseClick(v, null);
            if (mLib.getStatus() == VideoPlayer.PlayerStatus.PLAYER_PLAYING) {
                ivPlayPause.setVisibility(View.GONE);
            } else {
                if (mLib.getStatus() == VideoPlayer.PlayerStatus.PLAYER_PAUSE) {
                    ivPlayPause.setVisibility(View.VISIBLE);
                } else {
                    ivPlayPause.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getExtras() is used directly, so this intent must carry extras.
        isFromOtherPage = !getIntent().getExtras().getString("from_page", "AlbumThumbActivity").equals("AlbumThumbActivity");
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, intentFilter);
        // Pairs with msgArrival and is removed again in onDestroy.
        SdkManager.getInstance().messageCenter.addListener(2162689, this);
        camera = SdkManager.getInstance().deviceManager.getCurrentCamera();
    }

    @Override
    public void onDestroy() {
        // Drops any pending reload so it cannot run after the activity is torn down.
        uiHandler.removeCallbacks(reloadVideoTask);
        dismissH265Popup();
        super.onDestroy();

        // Only these two player types are released here, and the field is then cleared.
        if (mLib != null && (mLib instanceof NativePlayer || mLib instanceof CustomPlayer)) {
            mLib.release();
            mLib = null;
        }
        if (sportHandler != null) {
            sportHandler.release();
        }
        unregisterReceiver(homeKeyReceiver);
        SdkManager.getInstance().messageCenter.removeListener((MessageListener) this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to the controller and consumed. Volume keys return false so the system
        // still adjusts the volume. Every other key is consumed and ignored.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                mediaCtrl.handleBack(true);
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved only while playing, so a paused player keeps the earlier
        // lastPosition.
        if (mLib.getStatus() == VideoPlayer.PlayerStatus.PLAYER_PLAYING) {
            lastPosition = mLib.getPosition();
            mLib.pause();
        }

        // When the activity is leaving for good, the device connection is closed as well.
        if (isFinishing()) {
            SdkManager.getInstance().connectionManager.disconnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mediaCtrl != null) {
            // doBackground waits 200 ms off the main thread, then doPost replays the path and
            // seeks to any saved position.
            new VTask<Object, Object>() {
                @Override
                protected Object doBackground(Object param) {
                    VThreadUtil.sleep(200L);
                    return null;
                }

                @Override
                protected void doPost(Object result) {
                    mediaCtrl.play(strVideoPath, 2);
                    if (-1 != lastPosition) {
                        mLib.seekTo(lastPosition);
                    }
                }
            };
        }

        // A resume that follows a home-initiated pause restarts playback through the controller.
        // Both flags are cleared on every resume, so an ordinary resume later skips this branch.
        if (((MediaCtrl) mediaCtrl).homeKeyPressed) {
            if (pausedByHome) {
                mediaCtrl.isPlaying = false;
                ((MediaCtrl) mediaCtrl).resume();
            }
        }
        ((MediaCtrl) mediaCtrl).homeKeyPressed = false;
        pausedByHome = false;

        // Shows the sport view again if sport data was active before the pause.
        if (((MediaCtrl) mediaCtrl).showSport && sportHandlerView != null) {
            sportHandlerView.setVisibility(View.VISIBLE);
        }

        updateH265Warning();
    }

    @Override
    protected void onStart() {
        // Any running connection task is stopped before the base onStart runs.
        if (SdkManager.getInstance().connectionManager.connectionTask != null) {
            SdkManager.getInstance().connectionManager.connectionTask.stop();
        }
        super.onStart();
    }

    @Override
    protected void unSupportLocalPlay() {
        if (mLib != null) {
            mLib.releaseDecoder();
            mLib = null;
        }
        VLog.v(TAG, "native is not support , switch to custom play.");
        if (mediaCtrl != null) {
            if (AppConfig.hwDecodeWarning) {
                ToastUtils.showLong("此机器不支持回放硬解，需定位！！！");
            }
            mLib = PlayerFactory.createPlayer(mSurfaceView, this, 4, false);
            mLib.init();
            mediaCtrl.setPlayer(mLib);
            mediaCtrl.play(strVideoPath, 2);
        }
    }
}
