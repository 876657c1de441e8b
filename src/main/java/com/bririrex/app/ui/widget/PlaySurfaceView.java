/*
 * Wraps a VideoPlayer in an inflated layout with a surface, a play/loading image, a buffering
 * spinner, a pause button and a cover image, and plays a URL or local path in it. playVideo
 * registers the view's handler with the libvlc EventHandler singleton, then passes the source
 * either straight to the player or through startPlay. startPlay first tries an md5-named file in
 * the video cache directory and otherwise streams through a LocalVideoProxy on 127.0.0.1. Player
 * events then reach the handler, which sizes the surface, hides the cover and toggles the spinner
 * and play image. stop, destroy and stopDownFile each drop the proxy; destroy also unregisters the
 * handler.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.PlayerFactory;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.sdk.player.VideoPlayer.PlayerStatus;
import com.bririrex.app.sdk.player.proxy.ProxyDownload;
import com.bririrex.app.sdk.player.proxy.ProxyDownload.ProxyCallback;
import com.bririrex.app.sdk.player.proxy.ProxyDownload.ProxyDownListener;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.proxy.LocalVideoProxy;

import java.io.File;

import org.videolan.libvlc.EventHandler;

/**
 * 播放surfaceview
 */
public class PlaySurfaceView extends FrameLayout implements View.OnClickListener{
    private static final String TAG = "PlaySurfaceView";
    private Context context;
    public LinearLayout surfaceParentLayout;
    public  SurfaceView surfaceView;
    public  ImageView loadingImage;
    public  ProgressBar waitProgress;
    private EventHandler   eventHandler;
    /**
     * Cleared by the first 259 event, so that event applies the surface size only once per view
     * instance.
     */
    private boolean firstPlay = true;
    public VideoPlayer         mediaPlayer;
    private String             playingUrl;
    private ProxyDownListener  proxyDownListener;
    private LocalVideoProxy proxyServer;
    /**
     * Only setPlayVideoParameters changes this; the two-argument playVideo and the play-image
     * click replay from it.
     */
    private long seekPosition;
    /**
     * Set by a pause click and cleared by the next click on the play image; while set, that click
     * replays without a download listener.
     */
    private boolean pausedByUser;
    /**
     * Zero until applySurfaceSize copies the view's size; once both are non-zero they are reused,
     * so later layout changes do not reach the player through that method.
     */
    private int              surfaceWidth;
    private int              surfaceHeight;
    protected View pauseButton;//暂停按钮
    private boolean supportPause = true;
    private VNetworkImageView coverImage;
    private View cacheBtnLayout;
    private PlayClickListener playClickListener;
    /**
     * Read only by playUrl for local files; http sources and proxy streams always get looping
     * turned off.
     */
    private boolean playLoop = true;

    /**
     * Besides the EventHandler events it receives once bindHandler has registered it, this handler
     * also gets the delayed 515 it posts to itself.
     */
    protected WeakHandler<PlaySurfaceView> handler = new WeakHandler<PlaySurfaceView>(this) {
        @Override
        public void handleMessage(Message msg) {
            VLog.v(TAG, "handleMessage:" + msg.what + "----"+mediaPlayer.getPlayerStatus()+" "+msg);
            switch (msg.what) {
                case 260:
                case 261:
                case 265:
                    // These events only re-sync the play image with the player status through
                    // updateLoadingState.
                    updateLoadingState();
                    break;
                case 274:
                    // The cover stays visible until this event; then the surface is sized and the
                    // cover hidden.
                    applySurfaceSize();
                    coverImage.setVisibility(GONE);
                    break;
                case 259:
                    // The one-time sizing runs before the bundle check, so it happens even when
                    // the event carries no bundle.
                    if (firstPlay) {
                        firstPlay = false;
                        applySurfaceSize();
                    }
                    if (msg.obj == null) {
                        return;
                    }
                    Bundle bundle = (Bundle) msg.obj;
                    // A cache_value below 100 shows the spinner at once, while reaching 100 hides
                    // it only after 1500 ms, through message 515.
                    if (bundle.getInt("cache_value") < 100) {
                        if (waitProgress.getVisibility() != VISIBLE) {
                            waitProgress.setVisibility(VISIBLE);
                        }
                    } else if (waitProgress.getVisibility() == VISIBLE) {
                        //延迟隐藏刷新圈
                        handler.sendEmptyMessageDelayed(515, 1500);
                    }
                    break;
                case 515:
                    //隐藏刷新圈
                    if (waitProgress.getVisibility() != VISIBLE) {
                        return;
                    }
                    waitProgress.setVisibility(GONE);
                    break;
                default:
                    break;
            }
        }
    };

    public PlaySurfaceView(Context context) {
        super(context);
        initView(context);
    }

    public PlaySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PlaySurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // Inflating with this as root attaches the layout's children to this view, which is why
        // findViewById works on both view and this.
        View view = inflate(context, R.layout.play_surface_video_view_layout, this);
        surfaceParentLayout = (LinearLayout) view.findViewById (R.id.surface_parent_layout);
        surfaceView = (SurfaceView) view.findViewById(R.id.surface_view);
        loadingImage = (ImageView)view.findViewById(R.id.paly_load_view);
        waitProgress = (ProgressBar)view.findViewById(R.id.wait_progress);
        pauseButton = this.findViewById(R.id.play_pause);
        coverImage  = (VNetworkImageView)view.findViewById(R.id.iv_playback_cover);
        cacheBtnLayout = findViewById(R.id.play_cache_btn_layout);
        surfaceParentLayout.setOnClickListener(this);
        loadingImage.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        // The player is created during construction, so setters such as setHwDecodeMode can use it
        // straight away.
        initMediaPlayer();
    }

    private synchronized void playUrl(String url) {
        // 1: 网络地址, 2: 本地文件
        int type = 1;
        // Looping is off for network URLs; only local files take the playLoop setting.
        boolean loop = false;
        // Anything not starting with http is treated as a local file of type 2. It must exist, or
        // the call only logs and returns, and its path is converted by CropFileInfo.toPlayPath. An
        // http URL goes through unchanged as type 1. Player exceptions are logged, not thrown.
        if (!url.startsWith("http")) {
            type = 2;
            File file = new File(url);
            if (!file.exists()) {
                VLog.v(TAG, "localFile don't exist:" + url);
                return;
            }
            url = CropFileInfo.toPlayPath(file.getAbsolutePath());
            loop = playLoop;
        }
        try {
            mediaPlayer.stop();
            mediaPlayer.setDataSource(url, type);
            mediaPlayer.setLoop(loop);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    private synchronized void startPlay(String url, ProxyDownListener callBack, boolean isJustPlay) {
        if (proxyServer != null) {
            proxyServer.stop();
            proxyServer = null;
        }
        if (!url.startsWith("http")) {
            playUrl(url);
            // onFileReady fires only for an existing file, with the path given as both source and
            // local path.
            if(callBack!=null && new File(url).exists())callBack.onFileReady(url, url, true);
            return;
        }
        //获取默认缓存路径
        String filePath = PathUtils.VIDEO_CACHE_DIR + StringUtils.md5hash(url);
        //检测视频是否已经下载
        File localFile = new File(filePath);
        if (localFile.exists()) {
            //回调获取本地视频完毕
            playUrl(localFile.getAbsolutePath());
            if(callBack!=null)callBack.onFileReady(url, localFile.getAbsolutePath(), true);
            return;
        }
        // The old source is stopped before the proxy is created and the proxied source is set.
        mediaPlayer.stop();
        proxyServer = new LocalVideoProxy(url, downloadListener);
        proxyServer.setDownListener(callBack);
        try {
            mediaPlayer.setLoop(false);
            mediaPlayer.setDataSource(
                    String.format("http://127.0.0.1:%s/%s", proxyServer.getPort(), url),
                    3);
            // With isJustPlay false, as the two-argument playVideo passes, the player is stopped
            // again right after the source is set, and only the proxy keeps running.
            if (!isJustPlay) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    /**
     * Posts message 266 to the handler when the proxy reports that its download has ended.
     */
    private ProxyCallback downloadListener = new ProxyCallback() {
        @Override
        public void onDownloadEnd() {
            Message message = Message.obtain();
            message.what = 266;
            handler.sendMessage(message);
        }
    };

    /**
     * A pause click is ignored while this returns true.
     */
    private boolean isLoading() {
        return loadingImage.getVisibility() == View.VISIBLE || waitProgress.getVisibility() == View.VISIBLE;
    }

    private void initMediaPlayer(){
        // Only the first call creates the player, bound to surfaceView and the application
        // context; later calls return at once.
        if(mediaPlayer!=null)return;
        mediaPlayer = PlayerFactory.createPlayer(surfaceView, VApplication.getApplication().getContext(), 4, false);
        //使用硬件解码
        mediaPlayer.setHwDecode(true);
        //设置缓存时间
        mediaPlayer.setCacheTime(5);
        //设置波动大小
        mediaPlayer.setJitterSize(3000);
        mediaPlayer.setBufferingEnabled(true);
        VLog.v(TAG, " mediaPlayer.getPercent2Start() : " + mediaPlayer.getPercent2Start());
    }
    /**
     * 调整surfaceview大小
     */
    private void applySurfaceSize(){
        // Uses screen mode 2 with fit-to-surface, then pushes the stored size to the player.
        mediaPlayer.setScreenMode(2);
        mediaPlayer.setFitSurface(true);
        // If no size has been captured yet, the view's current size is taken; before the first
        // layout getWidth and getHeight are themselves 0.
        if (surfaceWidth == 0 || surfaceHeight == 0) {
            surfaceWidth = getWidth();
            surfaceHeight = getHeight();
        }
        mediaPlayer.setSurfaceWidth(surfaceWidth);
        mediaPlayer.setSurfaceHeight(surfaceHeight);
        mediaPlayer.applySurfaceLayout();
        VLog.v(TAG, "sufaceLayout width=" + mediaPlayer.getSurfaceWidth() + " height="
                + mediaPlayer.getSurfaceHeight());
    }

    private void bindHandler() {
        // eventHandler doubles as the registered flag, so the handler is added at most once;
        // unbindHandler clears it, and a later playVideo registers again.
        if (eventHandler == null) {
            eventHandler = EventHandler.getInstance();
            eventHandler.addHandler(handler);
        }
    }

    private void unbindHandler() {
        if (eventHandler != null) {
            eventHandler.removeHandler(handler);
            eventHandler = null;
        }
    }
    public void destroy() {
        VLog.v(TAG, "destory");
        unbindHandler();
        loadingImage.setVisibility(GONE);
        // The surface is detached only after the player has been destroyed.
        if (mediaPlayer != null) {
            mediaPlayer.destroy();
            mediaPlayer.setSurfaceView((SurfaceView)null);
        }
        proxyDownListener=null;
        if (proxyServer != null) {
            proxyServer.stop();
            proxyServer = null;
        }
    }

    /**
     * 停止下载
     */
    public void stopDownFile(long offset) {
        // Passes offset to the proxy's stopDownload and drops the reference without calling stop()
        // on it.
        if (proxyServer != null) {
            VLog.v(TAG, "stopDownFile:" + offset);
            proxyServer.stopDownload(offset);
            proxyServer = null;
        }
    }

    /**
     * 下载播放视频
     */
    public void playVideo(String videoUrl, long seekpos, ProxyDownListener callBack) {
        // Starts a new source only if the URL differs from playingUrl or the player is not
        // playing; the same URL while playing only seeks. With a callback the source goes through
        // startPlay, either the cache file or the proxy; without one it goes straight to the
        // player. A negative seekpos skips the seek, while 0 still calls seekTo(0).
        VLog.v(TAG, "playVideo--videoUrl:" + videoUrl + ",seekTo:" + seekpos
                + ",listener:" + callBack);
        if (StringUtils.isEmpty(videoUrl))
            return;
        this.proxyDownListener=callBack;
        initMediaPlayer();
        bindHandler();
        if (!videoUrl.equals(playingUrl) || !mediaPlayer.isPlaying()) {
            playingUrl = videoUrl;
            String playUrl = playingUrl;
            if (callBack != null) {
                startPlay(playUrl, callBack, true);
            }else {//没回调直接播放
                playUrl(playUrl);
            }
        }
        if (seekpos >= 0) {
            mediaPlayer.seekTo(seekpos);
        }
    }

    public void playVideo(String videoUrl,  ProxyDownListener callBack) {
        // Same flow as the three-argument form, but the seek target is the stored seekPosition and
        // startPlay gets isJustPlay false.
        VLog.v(TAG, "playVideo--videoUrl:" + videoUrl + ",seekTo:"
                + seekPosition + ",listener:" + callBack);
        if (StringUtils.isEmpty(videoUrl))
            return;
        this.proxyDownListener=callBack;
        initMediaPlayer();
        bindHandler();
        if (!videoUrl.equals(playingUrl) || !mediaPlayer.isPlaying()) {
            playingUrl = videoUrl;
            String playUrl = playingUrl;
            if (callBack != null) {
                startPlay(playUrl, callBack, false);
            }else {//没回调直接播放
                playUrl(playUrl);
            }
        }
        if (seekPosition >= 0) {
            mediaPlayer.seekTo(seekPosition);
        }
    }

    public void stop(){
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        // Copying proxyServer into a local first makes the null check and the stop call use the
        // same instance.
        LocalVideoProxy proxy = proxyServer;
        if (proxy != null) {
            proxy.stop();
            proxyServer= null;
        }
        waitProgress.setVisibility(GONE);
    }

    public void updateLoadingState() {
        // Shows the play image for idle, paused, ended, error and playback-ended states and hides
        // it for prepared and playing. Each branch only switches GONE to VISIBLE or VISIBLE to
        // GONE, so an INVISIBLE image is left alone.
        PlayerStatus curPlayerState = mediaPlayer.getPlayerStatus();
        if (curPlayerState == PlayerStatus.PLAYER_IDLE) {
            if(loadingImage.getVisibility() != GONE) return;
            loadingImage.setVisibility(VISIBLE);
        } else if (curPlayerState == PlayerStatus.PLAYER_PREPARED) {
            if(loadingImage.getVisibility() != VISIBLE) return;
            loadingImage.setVisibility(GONE);
        } else if (curPlayerState == PlayerStatus.PLAYER_PLAYING) {
            if(loadingImage.getVisibility() != VISIBLE) return;
            loadingImage.setVisibility(GONE);
        } else if (curPlayerState == PlayerStatus.PLAYER_PAUSE) {
            if(loadingImage.getVisibility() != GONE) return;
            loadingImage.setVisibility(VISIBLE);
        } else if (curPlayerState == PlayerStatus.PLAYER_END) {
            if(loadingImage.getVisibility() != GONE) return;
            loadingImage.setVisibility(VISIBLE);
        } else if (curPlayerState == PlayerStatus.PLAYER_ERR) {
            if(loadingImage.getVisibility() != GONE) return;
            loadingImage.setVisibility(VISIBLE);
        } if (curPlayerState == PlayerStatus.PLAYER_PLAYBACK_END) {
            if(loadingImage.getVisibility() != GONE) return;
            loadingImage.setVisibility(VISIBLE);
        }
    }

    public VideoPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public String getPlayingUrl() {
        return playingUrl;
    }

    public ProxyDownload getProxy() {
        // Returns the LocalVideoProxy as a ProxyDownload. It is null when the source was local or
        // the cache file, and after stop, destroy or stopDownFile.
        return proxyServer;
    }

    public ProxyDownListener getProxyDownListener() {
        return proxyDownListener;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.paly_load_view) {//点击loaing开始播放
            // A paused player resumes where it was; anything else restarts playingUrl at
            // seekPosition through the three-argument playVideo.
            if (mediaPlayer != null && mediaPlayer.getPlayerStatus() == PlayerStatus.PLAYER_PAUSE) {
                mediaPlayer.play();
            } else {
                // Each pair of branches in the first two ternaries is identical; only the listener
                // depends on pausedByUser. A null listener makes playVideo skip startPlay and its
                // proxy.
                playVideo(pausedByUser?playingUrl:playingUrl, pausedByUser?seekPosition:seekPosition, pausedByUser?null:proxyDownListener);
            }
            pausedByUser = false;
            loadingImage.setVisibility(View.GONE);
            if(playClickListener !=null)playClickListener.onLoadClick(view,this);
        } else if (view.getId() == R.id.surface_parent_layout) {//点击surfaceview本身
            if(playClickListener !=null)playClickListener.onSurfaceClick(view,this);
        } else if (view.getId() == R.id.play_pause) {//点击暂停
            // Nothing happens while pausing is turned off or while the play image or spinner is
            // showing.
            if(!supportPause)return;
            if(isLoading()) return;
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
            pausedByUser = true;
            loadingImage.setVisibility(View.VISIBLE);
            if(playClickListener !=null)playClickListener.onPauseClick(view,this);
        }
    }

    public void setCacheWaitLayout(boolean show){
        cacheBtnLayout.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * 是否使用硬解码
     */
    public void setHwDecodeMode(boolean hwDecode) {
        mediaPlayer.setHwDecode(hwDecode);
    }

    public void setOnPlayClickListener(PlayClickListener listener){
        this.playClickListener =listener;
    }

    public void setPlayCacheBtnBackground(int id){
        loadingImage.setBackgroundResource(id);
    }

    public void setPlayLoop(boolean playLoop) {
        this.playLoop = playLoop;
    }

    public void setPlayVideoParameters(String videoUrl, long seekTo, ProxyDownListener callBack) {
        // Stores a source to play later without starting it; the play-image click and the
        // two-argument playVideo read these values.
        this.proxyDownListener = callBack;
        playingUrl = videoUrl;
        seekPosition = seekTo;
    }

    /**
     * 设置回放封面
     */
    public void setPlaybackCover(String url, boolean isShow) {
        // Glide loads the image with automatic disk caching, and only when the cover is to be
        // shown. The 274 player event hides the cover again.
        if (isShow) {
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
            Glide.with(context)
                    .load(url)
                    .apply(requestOptions)
                    .into(coverImage);
        }
        coverImage.setVisibility(isShow ? VISIBLE : GONE);
    }

    public void setSupportPause(boolean support){
        supportPause = support;
        pauseButton.setVisibility(support?VISIBLE:GONE);
    }

    /**
     * 设置新的尺寸
     */
    public void setSurfaceViewSize(int w, int h){
        // Sizes the player's surface directly. Unlike applySurfaceSize it does not store w and h,
        // so a later 274 event reapplies the stored or view size.
        mediaPlayer.setScreenMode(2);
        mediaPlayer.setFitSurface(true);
        mediaPlayer.setSurfaceWidth(w);
        mediaPlayer.setSurfaceHeight(h);
        mediaPlayer.applySurfaceLayout();
    }

    /**
     * Each callback gets the clicked view and this PlaySurfaceView; onLoadClick and onPauseClick
     * fire after the view has already handled the click.
     */
    public interface PlayClickListener{
        void onPauseClick(View view,PlaySurfaceView surfaceView);
        void onLoadClick(View view,PlaySurfaceView surfaceView);
        void onSurfaceClick(View view,PlaySurfaceView surfaceView);
    }
}
