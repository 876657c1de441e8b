/*
 * Plays a crop preview with a play-button overlay and a cache wait spinner. playVideo creates the
 * player lazily and adds the handler to the libvlc EventHandler. It then plays the source directly
 * or, when given a download listener, through playThroughProxy, which uses a cached copy if one
 * exists or else streams through a local proxy. The WeakHandler sizes the surface, toggles the
 * spinner and the HandlerView's crop button from cache values, and chains to the next file.
 * playNext needs setcurrentDev and setCropVideoDownHanler called first.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.playback.model.PlaybackFile;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.PlayerFactory;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.sdk.player.VideoPlayer.PlayerStatus;
import com.bririrex.app.sdk.player.proxy.ProxyDownload;
import com.bririrex.app.sdk.player.proxy.ProxyDownload.ProxyCallback;
import com.bririrex.app.sdk.player.proxy.ProxyDownload.ProxyDownListener;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.handlerview.HandlerView;
import com.bririrex.app.ui.proxy.LocalVideoProxy;

import java.io.File;
import java.util.List;

import org.videolan.libvlc.EventHandler;

/**
 * 裁剪文件预览播放
 */
public class CropVideoView extends FrameLayout implements View.OnClickListener {
    private final static String TAG = "CropVideoView";
    private Context context;

    public SurfaceView surfaceView;
    private View cacheButtonLayout;
    public ProgressBar waitProgress;
    public LinearLayout surfaceParentLayout;
    public ImageView playLoadView;

    /**当前设备*/
    private CameraDevice currentDev;
    private String playingUrl;
    public VideoPlayer player;
    private boolean surfaceClicked;
    private LocalVideoProxy proxy;

    private EventHandler eventHandler;
    private boolean firstPlay = true;

    /**
     * Set when caching reaches 100 while the spinner shows; while it is true, a later drop below
     * 100 shows the spinner without disabling the crop button. stop clears it.
     */
    public boolean cacheReady = false;
    private HandlerView downHandler;

    private ProxyDownListener proxyDownListener;

    public CropVideoView(Context context) {
        super(context);
        initView(context);
    }

    public CropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CropVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        View view = inflate(context, R.layout.crop_video_view_layout, this);
        surfaceParentLayout = (LinearLayout) view.findViewById(R.id.surface_parent_layout);
        surfaceView = (SurfaceView) view.findViewById(R.id.surface_view);
        cacheButtonLayout = view.findViewById(R.id.play_cache_btn_layout);
        //停止播放弹出显示视图
        playLoadView =  view.findViewById(R.id.paly_load_view);
        //缓存等待进度条
        waitProgress = view.findViewById(R.id.wait_progress);

        surfaceParentLayout.setOnClickListener(this);
        playLoadView.setOnClickListener(this);
    }

    //=============播放逻辑=============================
    private synchronized void playThroughProxy(final String videoUrl, final ProxyDownListener l) {

        // Any earlier proxy is released first, so at most one proxy is held at a time.
        if (proxy != null) {
            proxy.release();
            proxy = null;
        }
        // Non-http sources play directly, and the listener is told at once that the file is ready,
        // when it exists.
        if (!videoUrl.startsWith("http")) {
            playSource(videoUrl);
            if (l != null && new File(videoUrl).exists()) {
                l.onFileReady(videoUrl, videoUrl, true);
            }
            return;
        }
        // Cached downloads are named by the MD5 hash of the remote URL; a hit plays the file and
        // reports it ready at once, without a proxy.
        File favoriteFile = new File(PathUtils.VIDEO_CACHE_PATH + StringUtils.md5hash(videoUrl));
        if (favoriteFile.exists()) {
            playSource(favoriteFile.getAbsolutePath());
            if (l != null) {
                l.onFileReady(videoUrl, favoriteFile.getAbsolutePath(), true);
            }
            return;
        }
        player.stop();

        proxy = new LocalVideoProxy(videoUrl, proxyCallback);
        proxy.setDownListener(l);
        // Start failures are only logged, and the proxy stays set, so a later stop or release
        // still frees it.
        try {
            player.setLocalSource(false);
            String url = String.format("http://127.0.0.1:%s/%s", proxy.getPort(), videoUrl);


            // 媒体类型 3：经本地代理播放
            player.play(url, 3);

        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }
    private synchronized void playSource(String videoUrl) {
        // 媒体类型 2：本地文件，1：网络地址
        int mediaType = 2;
        boolean isLocal = true;

        // 如果播放的是本地文件，直接使用文件播放
        if (!videoUrl.startsWith("http")) {
            File fileUrl = new File(videoUrl);
            // 视频文件状态
            if (fileUrl.exists()) {
                videoUrl = CropFileInfo.getPlayPath(fileUrl.getAbsolutePath());
            } else {
                VLog.v(TAG, "localFile don't exist:" + videoUrl);
                return;
            }
        }else {
            isLocal = false;
            mediaType = 1;
        }

        // Player errors are logged and not rethrown, so callers get no sign of a failed start.
        try {
            player.stop();
            player.play(videoUrl, mediaType);
            player.setLocalSource(isLocal);

        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }
    private void initPlayer(){
        if(player==null){
            // The player is bound to this view's surface and kept until release nulls it; after
            // that, the next playVideo builds a new one.
            player = PlayerFactory.createPlayer(surfaceView, VApplication.getContext(),4,false);
        }
    }
    /**
     * Sizes the surface to this view's current size. It runs on the first 259 message and on every
     * 274 message. After release there is no player, and a message still queued does nothing.
     */
    private void setupSurface() {
        if (player == null) return;
        player.setSurfaceSize(2);
        player.setFitLayout(true);

        player.setSurfaceWidth(CropVideoView.this.getWidth());
        player.setSurfaceHeight(CropVideoView.this.getHeight());
        VLog.v(TAG, "sufaceLayout width3="+player.getSurfaceWidth()+" height="+player.getSurfaceHeight());
    }


    private void registerEventHandler() {
        // The null check makes repeated playVideo calls add the handler only once; unregistering
        // clears it so it can be added again.
        if(eventHandler == null){
            eventHandler = EventHandler.getInstance();
            eventHandler.addHandler(handler);
        }
    }
    private void unregisterEventHandler() {
        if(eventHandler != null){
            eventHandler.removeHandler(handler);
            eventHandler = null;
        }
    }

    public PlaybackFile playNext(String filePath) {
        List<PlaybackFile> listPlayBackFiles = SdkManager.getInstance().playbackManager.getPlaybackFiles(currentDev.getDevice());
        PlaybackFile playNextFile = null;
        int i = 0;
        for (; i < listPlayBackFiles.size(); i++) {
            // Example: for files A, B, C and filePath b, the match at index 1 picks C; when
            // filePath is C or unknown, nothing is picked and null is returned.
            if (listPlayBackFiles.get(i).filePath.equalsIgnoreCase(filePath) && i + 1 < listPlayBackFiles.size()) {
                playNextFile = listPlayBackFiles.get(i + 1);
                break;
            }
        }
        if (playNextFile != null) {
            try {
                String videoUrl = currentDev.getDevice().getPlaybackUrl(playNextFile.filePath);
                // Seek 0 and no listener, so the next file plays directly rather than through the
                // proxy.
                playVideo(videoUrl, 0, null);
                downHandler.setPlayingFile(videoUrl, playNextFile.fileSize);
                return playNextFile;
            } catch (Exception e) {
                VLog.e(TAG, e);
            }
        }

        return null;
    }

    public void release() {
        VLog.v(TAG, "destory");
        // After release, playingUrl is kept, so the play button can restart the same URL on a
        // newly created player.
        unregisterEventHandler();
        playLoadView.setVisibility(View.GONE);
        if(player != null){
            player.destroy();
            player.setSurfaceView(null);
            player = null;
        }
        proxyDownListener = null;
        if(proxy != null){
            proxy.release();
            proxy = null;
        }
    }
    public void stopDownload(long serverPort) {
        if (proxy != null) {
            VLog.v(TAG, "stopDownFile:" + serverPort);
            // The reference is dropped without calling release; the proxy only stops the download
            // on the given port.
            proxy.stopDownFile(serverPort);
            proxy = null;
        }
    }
    public void onPlayerStatusChanged(PlayerStatus playerStatus) {
        Log.v(TAG, "playerStatus:"+ playerStatus);
        // When the HandlerView disallows playing, the play button is hidden whatever the status.
        if(downHandler != null && !downHandler.isPlayEnabled()){
            playLoadView.setVisibility(GONE);
            return;
        }
        if (playerStatus == null) {
            return;
        }
        // Idle, paused, ended and failed states show the play button; prepared and playing hide
        // it; other states leave it unchanged.
        switch (playerStatus) {
            case PLAYER_IDLE:
            case PLAYER_PAUSE:
            case PLAYER_END:
            case PLAYER_ERR:
                playLoadView.setVisibility(VISIBLE);
                break;
            case PLAYER_PREPARED:
            case PLAYER_PLAYING:
                playLoadView.setVisibility(GONE);
                break;
            default:
                break;
        }
    }

    public void playVideo(final String videoUrl, final long seekTime, final ProxyDownListener l) {
        VLog.v(TAG, "playVideo--videoUrl:" + videoUrl + ",seekTo:" + seekTime + ",listener:" + l);
        if (StringUtils.isEmpty(videoUrl)) {
            VLog.w(TAG, "playVideo url is empty");
            return;
        }

        // The listener is stored even when playback is not restarted, so getProxyDownListener
        // returns the latest one.
        proxyDownListener = l;

        initPlayer();
        registerEventHandler();
        // The same URL is restarted only when it is not playing, so a repeated call for a playing
        // URL only applies the seek; a negative seekTime skips seeking.
        if (!videoUrl.equals(playingUrl) || !player.isPlaying()) {
            playingUrl = videoUrl;
            final String url = playingUrl;
            if (l != null) {
                playThroughProxy(url, l);
            } else {
                playSource(url);
            }
        }

        if (seekTime >= 0) {
            player.seekTo(seekTime);
        }
    }
    /**
     * Unlike release, the player and the handler registration stay, so playVideo can restart
     * without rebuilding them.
     */
    public void stop() {
        if(player != null){
            player.stop();
        }
        if(proxy != null){
            proxy.release();
            proxy = null;
        }
        waitProgress.setVisibility(GONE);
        cacheReady = false;
    }
    public boolean isSurfaceClicked() {
        return surfaceClicked;
    }
    public String getPlayingUrl() {
        return playingUrl;
    }
    public ProxyDownload getProxy() {
        return proxy;
    }
    public ProxyDownListener getProxyDownListener() {
        return proxyDownListener;
    }

    //==============================================================================================
    //播放逻辑处理
    //===============================================================================================
    private ProxyCallback proxyCallback = new ProxyCallback() {
        @Override
        public void onSubsectionCached() {
            Message msg = Message.obtain();
            msg.what = 266;
            handler.sendMessage(msg);
        }
    };

    /**
     * Receives messages from the proxy callback, from the EventHandler it is added to, and from
     * itself; the message codes are matched as they stand.
     */
    protected WeakHandler<CropVideoView> handler = new WeakHandler<CropVideoView>(this) {

        @Override
        public void handleMessage(Message msg) {
            VLog.v(TAG, "handleMessage msg="+msg.arg1+" "+msg.arg2+" "+msg.toString());
            switch (msg.what) {
                case 515:
                    // Sent 1500 ms after caching reaches 100; it does nothing if stop has already
                    // hidden the spinner.
                    if(waitProgress.getVisibility() == View.VISIBLE){
                        waitProgress.setVisibility(View.GONE);
                        downHandler.cropButton.setEnabled(true);
                    }
                    break;
                case 265:
                    if (msg.obj != null) {
                        Bundle bundle = (Bundle) msg.obj;
                        // The url value is passed to playNext as the path of the file to follow.
                        String remoteUrl = bundle.getString("url");
                        if (remoteUrl != null) {
                            playNext(bundle.getString("url"));
                        }
                    }
                    break;
                case 259:
                    if (firstPlay) {
                        firstPlay = false;
                        setupSurface();
                    }
                    if(msg.obj != null){
                        Bundle b=(Bundle) msg.obj;
                        int cacheValue = b.getInt("cache_value");
                        // At 100 or more with the spinner showing, 515 is scheduled instead of
                        // hiding it at once. Below 100, the spinner appears only while the
                        // HandlerView reports caching, and the crop button is disabled unless the
                        // cache was already ready.
                        if(cacheValue >= 100){
                            if(waitProgress.getVisibility() == View.VISIBLE){
                                if(downHandler.isCaching())
                                    cacheReady = true;
                                CropVideoView.this.handler.sendEmptyMessageDelayed(515, 1500);
                            }
                        }else{
                            if(waitProgress.getVisibility() != View.VISIBLE){
                                if(downHandler.isCaching()){
                                    waitProgress.setVisibility(View.VISIBLE);
                                    if(!cacheReady)
                                        downHandler.cropButton.setEnabled(false);
                                }
                            }
                        }
                    }
                    break;
                case 260:
                    // Rendering start is forwarded only when a HandlerView is set and allows
                    // playing.
                    if (downHandler != null && downHandler.isPlayEnabled()) {
                        downHandler.onRenderingStarted();
                    }
                    break;
                case 274:
                    setupSurface();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.paly_load_view) {// startbutn
            surfaceClicked = false;
            if(downHandler != null){
                if (!downHandler.isPlayEnabled()) {
                    return;
                }
            }

            // A paused player resumes in place; otherwise the last URL restarts from 0 without the
            // proxy, which also covers a player that was released.
            if (player != null && player.getStatus() == PlayerStatus.PLAYER_PAUSE) {
                player.resume();
            } else {
                playVideo(playingUrl, 0, null);
            }

        } else if (v.getId() == R.id.surface_parent_layout) {
            // Tapping the video pauses it, shows the play button and sets surfaceClicked, which
            // the play button clears again.
            if(downHandler != null){
                if (!downHandler.isPlayEnabled()) {
                    return;
                }
            }
            if (player!= null) {
               player.pause();
            }

            surfaceClicked = true;

            playLoadView.setVisibility(View.VISIBLE);
        }
    }

    public void setCropVideoDownHanler(HandlerView downHandler){
        this.downHandler = downHandler;
    }

    public void setcurrentDev(CameraDevice currentDev){
        this.currentDev = currentDev;
    }
}
