/*
 * Base screen for video playback, extended by concrete player activities that build the player and
 * its controls. onCreate binds the layout views and calls initMpLib, which must set mLib, and
 * initOsd, which must set mediaCtrl or set isFinish to stop setup early. It then hands mediaCtrl
 * to every frame view. Player events reach uiHandler through the shared EventHandler singleton,
 * registered in onResume and removed in onPause and again in release. Messages are dropped once
 * isFinish is set; the rest go to asynMsgExt after the built-in switch. onDestroy stops and
 * releases mLib before releasing mediaCtrl and the views.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.callback.ResultCallback;
import com.bririrex.app.sdk.core.common.DeviceCapability;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.sdk.prefs.PrefsStore;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.RemoteUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.player.FrameHorizontalShowView;
import com.bririrex.app.ui.player.FrameMapView;
import com.bririrex.app.ui.player.FrameSurfaceView;
import com.bririrex.app.ui.player.FrameVerticalShowView;
import com.bririrex.app.ui.player.MediaControl;
import com.bririrex.app.ui.player.PlaybackControl;
import com.bririrex.app.ui.player.PlayerFrameLayout;
import com.bririrex.app.ui.player.PlayerListener;
import com.bririrex.app.ui.player.PlayerStatusRelativeLayout;
import com.bririrex.app.ui.util.ScreenUtils;

import org.videolan.libvlc.EventHandler;

/**
 * 功能描述： 播放器Activity
 */
public abstract class AbsPlayerActivity extends AbsMediaPageActivity {
    public static final int CMD_VIDEO_OUT = 0;
    private static final String TAG = "AbsPlayerActivity";
    protected static final int CMD_EXIT = 9;
    public static final int CMD_HIDE_WAIT = 10;
    private static final int CMD_CAPTURE_GONE = 2;
    public ImageView ivPlayPause;
    public View sportTipView;
    protected MediaControl mediaCtrl;
    protected ImageView srAddBtn;
    protected View playBtn;
    protected ProgressBar overlayProgress;
    protected ImageView captureView;
    protected LinearLayout mediaCtrlView;
    protected VideoPlayer mLib = null;
    protected SurfaceView mSurfaceView = null;
    protected FrameSurfaceView frameSurfaceView;
    protected PlayerFrameLayout playerFrameLay;
    protected PlayerStatusRelativeLayout mStatusView = null;
    protected FrameVerticalShowView frameVerShow;
    protected FrameHorizontalShowView frameHorShow;
    protected FrameMapView frameMapView;
    protected SportHandlerView sportHandlerView, sportHandlerWaterView;
    protected boolean isFinish = false;
    protected boolean isBuffering = false;
    protected View playerWaitView;
    protected TextView playerWaitText;
    protected String strVideoPath;// 视频的路径地址
    private EventHandler eventHandler;
    // UI处理句柄
    protected WeakHandler<AbsPlayerActivity> uiHandler = new WeakHandler<AbsPlayerActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            // Once the page is finishing, messages are dropped here and never reach asynMsgExt
            // either.
            if (isFinish) {
                return;
            }
            switch (msg.what) {
                case CMD_VIDEO_OUT:
                    // 屏蔽状态布局
                    playerWaitView.setVisibility(View.GONE);
                    // Only the live player starts playback when the first video output arrives;
                    // other subclasses leave playback to their own controls.
                    if (getOwner() != null && getOwner() instanceof LivePlayerActivity) {
                        mediaCtrl.play();
                    }
                    break;
                case CMD_CAPTURE_GONE:
                    if (captureView != null) {
                        captureView.setImageBitmap(null);
                        captureView.setVisibility(View.GONE);
                    }
                    break;
                // The wait overlay is hidden on message 274 only while no buffering is in
                // progress, so a running buffer keeps it on screen.
                case 274:
                    if (!isBuffering)
                        playerWaitView.setVisibility(View.GONE);
                    break;
                case 4097:
                    unSupportLocalPlay();
                    break;
                case CMD_EXIT:
                    finish();
                    break;
                case 265:
                    // The play icon is shown only for a PlaybackControl whose playState is 0.
                    if (mediaCtrl instanceof PlaybackControl) {
                        if (((PlaybackControl) mediaCtrl).playState == 0)
                            ivPlayPause.setVisibility(View.VISIBLE);
                    }
                    break;
                case 266:
                    // The error text is shown, then playEnd gets -1, which is nonzero and so marks
                    // the player PLAYER_ERR; a Bundle in msg.obj is passed along, otherwise null.
                    playerWaitText.setText(R.string.player_playing_err);
                    Bundle b = null;
                    if (msg.obj != null && msg.obj instanceof Bundle)
                        b = (Bundle) msg.obj;
                    playEnd(-1, b);
                    break;
                default:
                    break;
            }
            // Subclass hook, reached for every message that passed the isFinish check, including
            // codes the switch ignores.
            asynMsgExt(msg);
        }
    };
    /**
     * Last system UI visibility seen; -1 is never a visibility value, so the first callback is
     * never skipped as a repeat.
     */
    private int sysUiVisible = -1;

    /**
     * 初始化监听器
     */
    private void initListener() {
        mediaCtrl.setStateCallback(new PlayerListener.StateCallback() {

            @Override
            public void onStateChanged(boolean visible) {
                ScreenUtils.hasNavigationBar();
            }

        });

        frameSurfaceView.setOnSingleClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A single tap on the surface toggles playback, but pauses only when the
                // controller reports canPause.
                if (mediaCtrl == null)
                    return;
                if (mediaCtrl.isPlaying()) {
                    if (mediaCtrl.canPause())
                        mediaCtrl.pause(true);
                }
                else {
                    mediaCtrl.play();
                }
            }
        });

        captureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag holds the image path stored by showCaptureThumb, opened as a one-element
                // gallery at position 0.
                String path = (String) v.getTag();
                Intent intent = new Intent(AbsPlayerActivity.this,
                                           ImagePagerActivity.class);
                intent.putExtra("imgs_extr", new String[] { path });
                intent.putExtra("img_pos", 0);
                startActivity(intent);
            }
        });
    }

    /**
     * 初始化页面数据
     */
    private void initPageData(String strVideoPath) {
        StringUtils.isEmpty(strVideoPath);
    }

    /**
     * Empty by default; subclasses override it to handle their own message codes after the shared
     * handling.
     */
    protected void asynMsgExt(Message msg) {

    }

    /**
     * 注册消息通知服务
     */
    private void registePlayerMsgNotifier() {
        // mediaCtrl is used here without a null check, so initOsd must already have set it; runs
        // on every onResume.
        eventHandler = EventHandler.getInstance();
        mediaCtrl.addEventHandler(eventHandler);
        eventHandler.addHandler(uiHandler);
    }

    /**
     * 释放消息通知服务资源
     */
    private void unRegistePlayerMsgNotifier() {
        // Runs from onPause and again from release during onDestroy; the null check covers a
        // controller that was never created.
        eventHandler = EventHandler.getInstance();
        if (mediaCtrl != null) {
            mediaCtrl.removeEventHandler(eventHandler);
        }
        eventHandler.removeHandler(uiHandler);
    }

    public MediaControl getMediaCtrl() {
        return mediaCtrl;
    }

    public String getStrVideoPath() {
        return strVideoPath;
    }

    public void hideStatusBar() {

        // Paired with showStatusBar, which clears this same flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    /**
     * Subclasses must assign mLib here; onCreate passes it to frameSurfaceView right after this
     * call.
     */
    protected abstract void initMpLib();

    /**
     * Subclasses must assign mediaCtrl here, or set isFinish to make onCreate return before any
     * listeners are wired.
     */
    protected abstract void initOsd();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mLib != null) {
            // The player re-lays out its output for the new size or orientation.
            mLib.refreshLayout();
        }

        // Only the live player re-applies surface orientation and frame layout on rotation.
        if (this instanceof LivePlayerActivity) {
            frameSurfaceView.applyOrientation(true, newConfig);
            playerFrameLay.onOrientationChanged(newConfig);
        }
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        VLog.v(TAG, "onConfigurationChanged isLandscape = " + isLandscape);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity_layout);
        playBtn = findViewById(R.id.play_pause);
        ivPlayPause = (ImageView) findViewById(R.id.iv_play_pause);
        srAddBtn = (ImageView) findViewById(R.id.sr_add_btn);
        overlayProgress = (ProgressBar) findViewById(R.id.sr_overlay_progress);
        sportTipView = findViewById(R.id.layout_sr_adding_text);
        captureView = (ImageView) findViewById(R.id.capture_img_id);
        playerFrameLay = (PlayerFrameLayout) findViewById(R.id.playerFramelayout);
        frameSurfaceView = (FrameSurfaceView) findViewById(R.id.surface_view_lay);

        frameMapView = (FrameMapView) findViewById(R.id.map_view_lay);
        frameVerShow = (FrameVerticalShowView) findViewById(R.id.vertical_show_view);
        frameHorShow = (FrameHorizontalShowView) findViewById(R.id.horizontal_show_view);

        // The map view receives the saved state so it can rebuild itself after recreation.
        frameMapView.init(this, savedInstanceState);
        mSurfaceView = frameSurfaceView.getContentView();
        frameSurfaceView.gestureEnabled = true;
        // 空布局，为添加状态提供基础
        mStatusView = (PlayerStatusRelativeLayout) findViewById(R.id.status_view);
        // The status layout starts with no device bound.
        mStatusView.bindDevice(null);
        if (ScreenUtils.hasNavigationBar()) {
            getWindow().getDecorView().findViewById(android.R.id.content)
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Repeated reports of the same visibility are ignored.
                            if (sysUiVisible == visibility)
                                return;

                            // When the navigation bar comes back into view during an active page,
                            // a stopped player is resumed.
                            if (!isFinish && visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                                if (!mediaCtrl.isPlaying()) {
                                    mediaCtrl.play();
                                }
                            }
                            sysUiVisible = visibility;
                        }
                    });
        }
        playerWaitView = findViewById(R.id.video_loading);
        playerWaitText = (TextView) findViewById(R.id.waitting_text);
        // The empty listener makes the loading overlay clickable, so taps on it are consumed
        // instead of reaching the views beneath.
        playerWaitView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // Order matters: the player must exist before it is attached to the surface, and initOsd
        // may rely on it.
        initMpLib();
        // 将播放器对象赋值到界面上的播放控制对象
        frameSurfaceView.setMediaPlayerLib(mLib);
        initOsd();
        if (isFinish) {
            return;
        }
        initListener();
        initPageData(strVideoPath);
        // Every frame view gets the same controller, so a play or pause from any of them acts on
        // one player.
        frameSurfaceView.setMediaCtrl(mediaCtrl);
        frameMapView.setMediaCtrl(mediaCtrl);
        frameVerShow.setMediaCtrl(mediaCtrl);
        frameHorShow.setMediaCtrl(mediaCtrl);
        playerFrameLay.setMediaCtrl(mediaCtrl);
        isAutoGrivate = DeviceCapability.checkAutoGrivate(null);
        boolean isFirst = (Boolean) PrefsStore.getValue("port_liveplayeractivity_tagboolean",
                                                        false);
        if (this instanceof LivePlayerActivity && !isFirst) {
        }
        // Full screen is set last, after every view and listener is in place.
        ScreenUtils.setFullScreen(this, true);
        ScreenUtils.hasNavigationBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is stopped and released first, then pending capture-hide and exit messages
        // are removed so they cannot run on a destroyed page.
        release();
        try {
            if (uiHandler != null) {
                uiHandler.removeMessages(CMD_CAPTURE_GONE);
                uiHandler.removeMessages(CMD_EXIT);
                uiHandler.clear();
            }
            if (mediaCtrl != null) {
                mediaCtrl.release();
            }
            if (frameMapView != null) {
                frameMapView.release();
                frameMapView = null;
            }
            if (playerFrameLay != null) {
                playerFrameLay.releaseViews();
            }
            if (this instanceof LivePlayerActivity) {
                frameSurfaceView.applyOrientation(false, null);
            }
        }
        catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. If requestExit returns true the page closes at once; otherwise
        // the callback may later get a Boolean, and true pauses playback and closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean isLive = this instanceof LivePlayerActivity;
            ResultCallback callback = new ResultCallback() {

                @Override
                public Object onResult(Object obj) {
                    boolean val = (Boolean) obj;
                    if (val) {
                        mediaCtrl.pause(true);
                        finish();
                    }
                    return null;
                }
            };

            if (mediaCtrl.requestExit(true, callback)) {
                finish();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        // Under memory pressure both map views are paused to free resources.
        super.onLowMemory();
        if (frameMapView != null) {
            frameMapView.onPause();
        }
        if (playerFrameLay != null) {
            playerFrameLay.pauseMapView();
        }
    }

    @Override
    public void onPause() {
        VLog.v(TAG, "onPause");
        super.onPause();
        // Unregistering here stops player events from reaching uiHandler while the page is in the
        // background.
        unRegistePlayerMsgNotifier();
        if (frameMapView != null) {
            frameMapView.onLayoutChanged();
        }
        playerFrameLay.hideMapView();
        if (this instanceof LivePlayerActivity) {
            frameSurfaceView.applyOrientation(false, null);
        }
    }

    @Override
    public void onResume() {
        VLog.v(TAG, "onResume");
        super.onResume();
        // Registration is repeated on every resume because onPause removes it.
        registePlayerMsgNotifier();
        if (frameMapView != null) {
            frameMapView.onContentModeChanged();
        }
        playerFrameLay.refreshMapView();

        Configuration conf = getResources().getConfiguration();
        // Unlike onConfigurationChanged, the landscape orientation is re-applied here for every
        // subclass, not only the live player.
        if (conf != null && conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            frameSurfaceView.applyOrientation(true, conf);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (frameMapView != null) {
            // The outgoing state bundle is passed to the map view so it can be restored on
            // recreation.
            frameMapView.restoreState(outState);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping pauses with false, unlike the tap and back-key pauses, which pass true.
        if (mediaCtrl.canPause()) {
            mediaCtrl.pause(false);
        }
    }

    public void playEnd(int errcount, Bundle param) {
        if (null != mLib) {
            // Any nonzero errcount gives PLAYER_ERR and 0 gives PLAYER_END; for example, the -1
            // from message 266 marks an error.
            mLib.setPlayerStatus(errcount != 0 ? VideoPlayer.PlayerStatus.PLAYER_ERR
                    : VideoPlayer.PlayerStatus.PLAYER_END);
        }
    }

    // 最终释放
    public void release() {
        VLog.v(TAG, "release...");
        try {
            // Setting mLib to null after release makes a second call skip the player step.
            if (null != mLib) {
                VLog.v(TAG, "player mLib stop.");
                mLib.stop();
                mLib.release();
                mLib = null;
            }
        }
        catch (Exception e) {
            VLog.e(TAG, e);
        }

        // This is in its own try block, so a failure while stopping the player still lets
        // unregistering run.
        try {
            unRegistePlayerMsgNotifier();
        }
        catch (Exception e) {
            VLog.e(TAG, e);
        }

    }

    public void setStrVideoPath(String strVideoPath) {
        this.strVideoPath = strVideoPath;
    }

    public void showCaptureThumb(String path) {
        // With in-frame snapshots, landscape shows the snapshot on the surface view and portrait
        // on the vertical show view.
        if (AppConfig.showSnapshotInFrame) {
            Configuration conf = getResources().getConfiguration();
            if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                frameSurfaceView.showSnapshot(path);
            }
            else {
                frameVerShow.showSnapshot(path);
            }
        }
        else {
            captureView.setVisibility(View.VISIBLE);
            captureView.setTag(path);
            // The thumbnail is decoded square, with the width dimension used for both sides.
            captureView.setImageBitmap(ImgUtils.getImageThumbnail(path,
                    getResources().getDimensionPixelSize(R.dimen.capture_thumb_width),
                    getResources().getDimensionPixelSize(R.dimen.capture_thumb_width)));
            if (uiHandler != null) {
                // Removing before sending restarts the 5000 ms hide timer, so a second capture
                // within five seconds keeps the thumbnail visible for a full five seconds.
                uiHandler.removeMessages(CMD_CAPTURE_GONE);
                uiHandler.sendEmptyMessageDelayed(CMD_CAPTURE_GONE, 5000);
            }
        }
    }

    public void showStatusBar() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Only the fullscreen bit is cleared; other window flags are kept.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    public void showVideoCover(boolean show, String srcUrl, String defaultUrl, int w, int h) {
        // Nothing happens if the surface view or its cover image does not exist.
        if (frameSurfaceView == null || frameSurfaceView.coverImage == null) {
            return;
        }
        if (show) {
            // The source URL is turned into a download URL sized by w and h; defaultUrl is passed
            // along with it to the cover image.
            String downUrl = RemoteUtils.getImgDownUrls(srcUrl, w, h);
            frameSurfaceView.coverImage.setImageUrl(downUrl, defaultUrl);
        }
        frameSurfaceView.coverImage.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Called for message 4097; empty by default for subclasses to override.
     */
    protected void unSupportLocalPlay() {
    }

}
