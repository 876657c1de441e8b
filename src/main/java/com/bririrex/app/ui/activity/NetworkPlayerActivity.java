package com.bririrex.app.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.connect.ConnectListener;
import com.bririrex.app.sdk.player.PlayerEventTracker;
import com.bririrex.app.sdk.player.PlayerException;
import com.bririrex.app.sdk.player.PlayerFactory;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.sdk.player.proxy.ProxyDownload;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.video.ActivityTracker;
import com.bririrex.app.ui.proxy.LocalVideoProxy;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.handlerview.ddsport.SportDataHandler;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.player.MediaController;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import java.io.File;

import org.videolan.libvlc.EventHandler;

public class NetworkPlayerActivity extends AbsPlayerActivity {
    private static final String         TAG           = "NetworkPlayerActivity";
    private LocalVideoProxy             httpProxy;
    private String                      coverUrl;
    private String                      coverAverageColor;
    private int                         coverWidth;
    private int                         coverHeight;
    private String                      playUrl;
    private PlayerEventTracker          playerEventTracker;
    private ActivityTracker.VideoInfo videoInfo;                   //视频详情
    private LoadingDialog               loadingDialog;
    private boolean                     compressed;
    /**
     * -1 means nothing is saved; onPause sets it only while playing, and onResume seeks only when
     * it differs from -1.
     */
    private long                        savedPosition = -1;
    /**
     * Registered with the global EventHandler in onCreate and removed in onDestroy. Message codes
     * are grouped so each group drives one PlayerEventTracker action: 259/261 pause timing,
     * 260/274 start it, and 262/265/266 stop it.
     */
    private WeakHandler<NetworkPlayerActivity> playerHandler = new WeakHandler<NetworkPlayerActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 259:
                case 261:
                    playerEventTracker.pauseTiming();
                    break;
                case 260:
                case 274:
                    // videoInfo is only set for local files in onResume, so network playback never
                    // starts or stops timing here.
                    if (videoInfo != null) {
                        playerEventTracker.startTiming(videoInfo.id, true);
                    }
                    // Only code 274 posts 515 to itself, so the cover is removed 200 ms after that
                    // event rather than at once.
                    if (msg.what == 274) {
                        playerHandler.sendEmptyMessageDelayed(515, 200);
                    }
                    break;
                case 262:
                case 265:
                case 266:
                    if (videoInfo != null) {
                        playerEventTracker.stopTiming();
                    }
                    break;
                case 515:
                    showVideoCover(false, coverUrl, coverAverageColor, coverWidth, coverHeight);
                    break;
                default:
            }
        }
    };

    /**
     * Handed to every LocalVideoProxy; a proxy error posts 266 to uiHandler, the same code sent
     * when starting proxied playback throws.
     */
    private ProxyDownload.ProxyCallback playerCallback = new ProxyDownload.ProxyCallback() {
        @Override
        public void onError() {
            uiHandler.sendEmptyMessage(266);
        }
    };

    public String getVideoPath() {
        return strVideoPath;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    protected void initOsd() {
        // Rebuilds the control overlay from scratch, removing any views already in the container.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mediaCtrlView = (LinearLayout) findViewById(R.id.control_surface_view);
        mediaCtrlView.removeAllViews();

        View view = null;
        try {
            view = inflater.inflate(R.layout.player_network_osd, null);
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError one collection is requested and the inflate is tried a second
            // time.
            System.gc();
            view = inflater.inflate(R.layout.player_network_osd, null);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        // view stays null when inflate threw any other exception (already logged), so the activity
        // closes instead of running without controls.
        if (view == null) {
            finish();
            return;
        }
        mediaCtrlView.addView(view);
        mediaCtrl = new MediaController(this, mLib, mediaCtrlView);
        mediaCtrl.initView();
        mediaCtrl.setVideoPath(strVideoPath);
        // The container is cast, so control_surface_view must be a MediaCtrlLineLayouter in the
        // layout.
        MediaCtrlLineLayouter ctrlLayer = (MediaCtrlLineLayouter)mediaCtrlView;
        ctrlLayer.setMediaCtrl(mediaCtrl);

        String sportUrl = getIntent().getStringExtra("extra_sport_URL");
        long duration = getIntent().getLongExtra("extra_sport_duration", 0);
        // Defaults to true when the extra is absent, and true sets up the sport overlay, so only a
        // caller that passes false turns it off.
        boolean isNeedSport = getIntent().getBooleanExtra("extra_video_not_need_sport", true);
        boolean isTitleVisable = getIntent().getBooleanExtra("extra_video__title_visibi", true);
        VLog.v(TAG, "isNeedSport:" + isNeedSport + " sportUrl:" + sportUrl + " duration:" + duration);
        if(isNeedSport) {
            ((MediaController)mediaCtrl).setSportInfo(sportUrl, duration);
            ((MediaController)mediaCtrl).showSport = true;
            initSportView((MediaController)mediaCtrl);
        }
        mediaCtrl.setTitleVisible(isTitleVisable);
        playBtn.setVisibility(View.VISIBLE);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mediaCtrl.onPlayClick(view, null);
            }
        });
    }

    @Override
    protected void initMpLib() {
        strVideoPath = getIntent().getStringExtra("extra_video_URL");
        compressed = getIntent().getBooleanExtra("extra_video_is_compress", false);
        // The player renders into mSurfaceView and has hardware decoding and auto-play turned on
        // before any source is set.
        mLib = PlayerFactory.createPlayer(mSurfaceView, this, 4, false);
        mLib.init();
        mLib.setHardDecode(true);
        mLib.setAutoPlay(true);

        coverUrl = getIntent().getStringExtra("extra_video_cover_URL");
        coverAverageColor = getIntent().getStringExtra("extra_video_cover_ImageAve");
        // Without size extras the cover is treated as 1920x1080.
        coverWidth = getIntent().getIntExtra("extra_video_cover_coverW", 1920);
        coverHeight= getIntent().getIntExtra("extra_video_cover_coverH", 1080);
    }

    private void initSportView(final MediaController mediaController) {
        // The stub can be inflated only once, so this method must run at most once per activity.
        ViewStub stub = (ViewStub) findViewById(R.id.sport_view_lay_stub);
        stub.inflate();

        sportHandlerView = (SportHandlerView) findViewById(R.id.sport_view_lay);
        DisplayMetrics displayMetrics = ScreenUtils.getDisplayMetrics(this.getContext());
        // The sport view is sized to the full display pixels, not to the video surface.
        sportHandlerView.setViewWidthAndHight(displayMetrics.widthPixels, displayMetrics.heightPixels);
        sportHandlerView.setFixationView(true);
        mediaController.setSportHandler(new SportDataHandler(
            sportHandlerView,
                null, mLib
        ), strVideoPath);
    }

    private void playNetworkVideo(String url) {
        // A proxy from an earlier onResume is stopped first, so each call has at most one proxy
        // running.
        if (httpProxy != null) {
            httpProxy.stop();
            httpProxy = null;
        }

        // The cache file name is the MD5 hash of the URL under CACHE_DIR; when it exists, playback
        // uses its play path with mode 2 and no network check.
        File cacheFile = new File(PathUtils.CACHE_DIR + StringUtils
                .md5hash(url));
        if (cacheFile.exists()) {
            playUrl = CropFileInfo.getPlayPath(cacheFile.getAbsolutePath());
            mediaCtrl.play(playUrl, 2);
        } else {
            httpProxy = new LocalVideoProxy(url, playerCallback);
            // The Comparable is used as a callback: compareTo casts its argument to Boolean and
            // forwards it to onNetworkChecked.
            netMgr.checkWifi(new Comparable() {

                // Ensures this attempt starts playback at most once across the check, pre-connect
                // and connect-result callbacks; it is reset when starting throws, so a later
                // callback can try again.
                private boolean  started;
                // The proxy is captured when the callback is made, so a callback from an earlier
                // attempt sees its own proxy, stopped by the next playNetworkVideo or by
                // onDestroy, and does nothing.
                LocalVideoProxy httpProxy = NetworkPlayerActivity.this.httpProxy;

                public int onNetworkChecked(Boolean isConnected) {
                    if (isConnected) {
                        if (httpProxy == null || httpProxy.isStopped()) {
                            return 0;
                        }
                        if (started) {
                            return 0;
                        }
                        if (httpProxy == null || httpProxy.isStopped()) {
                            return 0;
                        }
                        try {
                            started = true;
                            playUrl = String.format("http://127.0.0.1:%s/%s", httpProxy.getPort(), url);
                            // Compressed sources get a 3000 ms start buffer, others 4000 ms.
                            int bufferMs = compressed ? 3000 : 4000;
                            mediaCtrl.playWithBuffer(playUrl, 3, bufferMs);
                        } catch (Exception e) {
                            started = false;
                            VLog.e(TAG, e);
                            uiHandler.sendEmptyMessage(266);
                        }
                    } else {
                        // Without a connection a connect is requested, and playback starts from
                        // whichever of onPreConn or onConnectResult first sees a connection.
                        netMgr.connect(new ConnectListener() {

                            @Override
                            public void onException(int type) {
                            }

                            @Override
                            public boolean onConnecting() {
                                // Returns true exactly when this attempt's proxy is gone or
                                // stopped.
                                if (httpProxy == null || httpProxy.isStopped()) {
                                    return true;
                                }
                                return false;
                            }

                            @Override
                            public boolean onPreConn(boolean isConnect, boolean isManual) {
                                if (httpProxy == null || httpProxy.isStopped()) {
                                    return true;
                                }
                                if (isConnect) {
                                    if (started) {
                                        return true;
                                    }
                                    if (httpProxy == null || httpProxy.isStopped()) {
                                        return true;
                                    }
                                    try {
                                        started = true;
                                        playUrl = String.format("http://127.0.0.1:%s/%s", httpProxy.getPort(), url);
                                        int bufferMs = compressed ? 3000 : 4000;
                                        mediaCtrl.playWithBuffer(playUrl, 3, bufferMs);
                                    } catch (Exception e) {
                                        started = false;
                                        VLog.e(TAG, e);
                                    }
                                } else {
                                    return false;
                                }
                                return true;
                            }

                            @Override
                            public void onConnectResult(boolean connected, boolean isNetOK) {
                                // Skips when onPreConn has already started playback for this
                                // attempt.
                                if (started) {
                                    return;
                                }
                                if (connected) {
                                    if (httpProxy == null || httpProxy.isStopped()) {
                                        return;
                                    }
                                    try {
                                        started = true;
                                        playUrl = String.format("http://127.0.0.1:%s/%s", httpProxy.getPort(), url);
                                        int bufferMs = compressed ? 3000 : 4000;
                                        mediaCtrl.playWithBuffer(playUrl, 3, bufferMs);
                                    } catch (Exception e) {
                                        started = false;
                                        VLog.e(TAG, e);
                                        uiHandler.sendEmptyMessage(266);
                                    }
                                }
                            }
                        });
                    }
                    return 0;
                }

                @Override
                public int compareTo(Object another) {
                    return onNetworkChecked((Boolean) another);
                }

            });
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cover is shown at once and stays until message 515 arrives after code 274.
        showVideoCover(true, coverUrl, coverAverageColor, coverWidth, coverHeight);
        playerEventTracker = PlayerEventTracker.getInstance();
        EventHandler.getInstance().addHandler(playerHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler is unregistered before release so no event reaches a released handler.
        EventHandler.getInstance().removeHandler(playerHandler);
        if (playerHandler != null) {
            playerHandler.release();
        }
        // Player release and proxy stop share one try, and any exception is ignored, so the
        // loading dialog is still dismissed.
        try {
            if (mLib != null) {
                mLib.release();
                mLib = null;
            }
            if (httpProxy != null) {
                httpProxy.stop();
                httpProxy = null;
            }
        } catch (Exception e) {
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a playing video has its position saved and is paused; otherwise savedPosition keeps
        // its last value.
        if(mLib.getStatus() == VideoPlayer.PlayerStatus.PLAYER_PLAYING) {
            savedPosition = mLib.getCurrentPosition();
            mLib.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (StringUtils.isNetworkUrl(strVideoPath)) {
                playNetworkVideo(strVideoPath);
            } else {
                if (strVideoPath != null && !strVideoPath.startsWith("file://")) {
                    strVideoPath = "file://" + strVideoPath;
                }
                mLib.setDataSource(strVideoPath, 2);
                // Looked up only for local files, which is what lets playerHandler start and stop
                // timing for them.
                videoInfo = ActivityTracker.getInstance().getVideoInfo(strVideoPath);
                playUrl = strVideoPath;
            }
            // Every resume calls the source-setting path again, then seeks to the position saved
            // by onPause, if there is one.
            if(-1 != savedPosition) {
                mLib.seekTo(savedPosition);
            }
        } catch (PlayerException e) {
            e.printStackTrace();
        }
        // sportHandlerView is non-null only after initSportView inflated it.
        if(((MediaController)mediaCtrl).showSport && sportHandlerView != null) {
            sportHandlerView.setVisibility(View.VISIBLE);
        }
    }
}
