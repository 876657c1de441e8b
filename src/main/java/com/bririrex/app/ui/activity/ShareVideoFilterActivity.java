/*
 * Lets the user pick background music, mute, a sport-data overlay and a watermark for a recorded
 * clip, previews the result in a VVideoView, then re-encodes the clip and either saves a copy
 * beside the source or hands it to sharing. onCreate reads the intent extras and sizes the player.
 * Each onResume builds a new SportDataHandler, which decides whether the overlay switch is
 * offered. A save or publish click runs prepareZipPath and startZipShare. The handler then calls
 * zipCallBack, which stops the video manager and starts zipVideo with zipListener receiving the
 * callbacks. The UI, handler messages and background callbacks share flags such as mute,
 * addOverlay, musicPath, isZipping and isHomePressed.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.ddsport.model.WatermarkModel;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.bz.ddsport.util.DdsPortUtils;
import com.bririrex.app.sdk.bz.ddsport.service.WatermarkManager;
import com.bririrex.app.sdk.bz.media.VideoFrameUtils;
import com.bririrex.app.sdk.bz.video.ViewCaptureOptions;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.video.mc.VideoResampler;
import com.bririrex.app.ui.player.ActivityListener;
import com.bririrex.app.ui.player.ActivityTracker;
import com.bririrex.app.ui.bean.OperateBean;
import com.bririrex.app.ui.handlerview.ddsport.SportDataHandler;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.util.MemoryHelper;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.ShareHelper;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.util.statusbar.StatusBarUtil;
import com.bririrex.app.ui.widget.LinearLayoutForListView.BaseListAdapter;
import com.bririrex.app.ui.widget.LinearLayoutForListView.LinearLayoutForListView;
import com.bririrex.app.ui.widget.VVideoView;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.ProgressDialog;
import com.bririrex.app.ui.widget.dialog.TipDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as click listener for the buttons wired in initViews and updateActionBarMenu, and as
 * MessageListener for the video-manager message registered in onCreate.
 */
public class ShareVideoFilterActivity extends AbsActionbarActivity implements View.OnClickListener, MessageListener {
    private static final String TAG = "ShareVideoFilterActivity";

    private ActionBar actionBar;
    /**
     * Package-private, like watermarkAdapter, watermarkModels and watermarkManager, because
     * WatermarkLoadTask in the same package fills the model list and sets the adapter on this
     * view.
     */
    LinearLayoutForListView watermarkList;
    private LinearLayoutForListView musicList;
    private BaseListAdapter<MusicItem> musicAdapter;
    BaseListAdapter<WatermarkModel> watermarkAdapter;
    private ImageView muteIcon;
    private VVideoView videoView;
    /**
     * videoPath supplies the directory, name prefix check and extension in buildOutputPath;
     * cropVideoPath replaces it as the playback and encode input when isCrop is set (see
     * getInputPath).
     */
    private String videoPath, cropVideoPath;
    /**
     * Taken from the intent, 0 when the extra is absent; passed to the player source, the
     * sport-data loader, zipVideo and the share call.
     */
    private long videoDuration;
    private Button publishButton; // 分享
    private Button saveButton; // 保存
    private String videoResolution; // 输入分辨率
    private int videoWidth, videoHeight; // 输出分辨率
    private int landscapeWidth, landscapeHeight; // 横屏分辨率
    private boolean mute; // 是否静音
    private boolean muteChanged; // 是否修改了静音设置
    /**
     * In both lists index 0 means none: selectedMusic 0 leaves musicPath null, and
     * selectedWatermark 0 turns off the preview progress polling.
     */
    private int selectedMusic = 0, selectedWatermark = 0;
    private boolean supportWatermark; // 是否支持水印
    /**
     * Absolute path of the chosen track (MUSIC_DIR plus the item's relative path), null when entry
     * 0 is chosen; a non-null value also triggers the music statistic after encoding.
     */
    private String musicPath;
    /**
     * Set by VideoFrameUtils.buildZipOutputPath in prepareZipPath and possibly renamed after
     * encoding; openPreview shares whatever path it holds then.
     */
    private String zipOutputPath; // 输出文件
    private ProgressDialog progressDialog = null;
    private boolean isMusicTab; // 是否显示配乐
    private List<MusicItem> musicItems = new ArrayList<MusicItem>();
    List<WatermarkModel> watermarkModels = new ArrayList<WatermarkModel>();
    private TextView watermarkText, musicText;
    private ImageView watermarkIcon, musicIcon;
    private FrameLayout shareVideoLayout;
    private ViewGroup.LayoutParams videoLayoutParams;
    private View watermarkLayout, musicLayout;
    private View watermarkTitle, musicTitle, titleLine;
    private View watermarkTitleSelectLine, musicTitleSelectLine;
    WatermarkManager watermarkManager;
    private boolean keepQuality;
    /**
     * addOverlay is written by the SR toggle, by watermark selection and by the sport-data
     * callback, and cleared by the Home receiver; it is passed to zipVideo and chooses the
     * f_sport_ prefix in buildOutputPath.
     */
    private boolean addOverlay, cancelled;
    private boolean saveToAlbum;
    private boolean watermarkChanged;
    private boolean fromPlayback = false;
    private boolean isCrop;
    private boolean isShare;
    /**
     * Rows currently highlighted, kept so the next selection can remove their highlight.
     */
    private View selectedWatermarkView, selectedMusicView;
    private VideoFrameUtils videoMgr;
    /**
     * Delay in milliseconds between polls of message 131074 while a watermark is selected.
     */
    private long progressInterval = 50;
    /**
     * Count of whole 1000/timeScale ms intervals played so far; the poll only raises it, other
     * code resets it to 0.
     */
    private int playProgress;
    /**
     * True between the first and second delivery of message 65538.
     */
    private boolean isPreviewing;
    private RelativeLayout watermarkContainer;
    private TipDialog loadingDialog;
    private int timeScale = 1; // timeScale为每秒帧数
    private boolean srEnabled = false;// 是否打开SR
    private ImageView sportSwitchIcon;
    private SportHandlerView sportView, sportWaterView;
    private SportDataHandler sportController;
    private String coverPath;
    private boolean isHomePressed;// 是否按了home键
    /**
     * Set when no OperateBean existed at the moment musicPath or mute changed; onVideoResumed
     * applies the queued value once a bean is available.
     */
    private boolean audioPathPending = false, mutePending = false;
    private boolean hasSourceTag;// 怀疑跳帧时，是否有源标识
    private boolean hasWindowFocus;
    /**
     * Guards save and publish against a second click while encoding; cleared by the finish, error
     * and interrupt callbacks and in onResume.
     */
    private boolean isZipping = false;
    boolean isPlaying = false;

    // 上次保存时的设置
    private boolean hasSavedState = false;
    /**
     * Snapshot of the settings at the last successful save; onClick compares against it to reopen
     * the previous output instead of encoding again.
     */
    private boolean savedMute = true;
    private boolean savedSrEnabled = true;
    private int savedMusicIndex = 0;

    /**
     * Weak handler around the activity for three message codes: 4353 starts playback from 0, 65538
     * toggles the watermark preview and 131074 polls playback progress. onDestroy releases it.
     */
    private WeakHandler<ShareVideoFilterActivity> handler = new WeakHandler<ShareVideoFilterActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4353:
                    // 加载视频
                    ActivityTracker.getInstance().play(videoView, getInputPath(), 0, -1);
                    break;
                case 65538: {
                    // 切换 水印预览
                    if (!isPreviewing) {
                        refreshWatermarkItem();
                    }
                    // The first delivery enters preview and re-posts itself after 100 ms. The
                    // second leaves preview, drops any queued copy, resets progress, clears the
                    // overlay container and restarts playback from the start. Since
                    // onWatermarkSelected posts the first one, a non-zero pick shows the preview
                    // for roughly 100 ms before playback restarts.
                    if (!isPreviewing) {
                        isPreviewing = true;
                        handler.sendEmptyMessageDelayed(65538, 100);
                    } else {
                        isPreviewing = false;
                        handler.removeMessages(65538);
                        playProgress = 0;
                        watermarkContainer.removeAllViews();
                        ActivityTracker.getInstance().play(videoView, getInputPath(), 0, -1);
                    }
                    break;
                }
                case 131074:
                    // 预览播放进度
                    if (ActivityTracker.getInstance().getPlayer() != null) {
                        long curPlayProgress = ActivityTracker.getInstance().getPlayer().getCurrentPosition();
                        VLog.v(TAG, "curPlayProgress:" + curPlayProgress);
                        // Converts the position in ms into elapsed intervals of 1000/timeScale ms
                        // with integer division; with timeScale 1, a position of 2500 gives 2500 /
                        // 1000 = 2. A backward seek never lowers playProgress here.
                        int act = (int) (curPlayProgress / (1000 / timeScale));
                        if (act > playProgress) {
                            playProgress = act;
                            VLog.v(TAG, "curPlayProgress:" + playProgress + " " + timeScale);
                            onPlayProgressChanged();
                        }
                    }
                    // Re-posts even when there is no player, so polling continues until
                    // stopProgressUpdate or a switch to watermark 0 removes message 131074.
                    handler.sendEmptyMessageDelayed(131074, progressInterval);
                    break;
            }
        }
    };
    // 压缩视频的回调
    private VCallBack zipCallBack = new VCallBack() {
        // Passed to sportController.startZip and run off the UI thread through an AsyncTask. It
        // first asks videoMgr to stop and starts zipVideo only from the stop callbacks, so
        // encoding begins after stop reports onFinish or onError.
        @Override
        public Object callBack(Object result) {
            SystemUtils.asyncTaskExec(new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return zipInBackground(params);
                }

                @SuppressWarnings("unchecked")
                protected Integer zipInBackground(Object[] params) {
                    videoMgr = SdkManager.getInstance().videoMgr;
                    VideoFrameUtils.resetState();
                    videoMgr.stop(new ViewCaptureOptions() {

                        @Override
                        public void onStart(String optfile) {
                            VLog.v(TAG, "videoMgr.stop(new VideoOperateListener() onStart");
                        }

                        @Override
                        public boolean isStopRequested() {
                            return false;
                        }

                        @Override
                        public void onFinish(String optfile) {
                            VLog.v(TAG, "videoMgr.stop(new VideoOperateListener() onFinish");
                            videoMgr.setOperateType(zipOutputPath, 1);
                            // On a clean stop, keepQuality is forced to true before encoding,
                            // overriding the intent extra; the onError path below encodes with the
                            // current value.
                            keepQuality = true;
                            VLog.v(TAG, "start to zipVideo:mute=" + mute + ",isKeepQuality=" + keepQuality + ",curSeltMusicPos=" + selectedMusic + "zipVideo=" + getInputPath() + " zipOutputFile=" + zipOutputPath);
                            videoMgr.setOperateListener(zipOutputPath, zipListener);
                            videoMgr.zipVideo(getInputPath(), zipOutputPath, keepQuality, addOverlay, mute, musicPath, videoDuration, videoResolution, zipListener);
                        }

                        @Override
                        public void onError(String optfile) {
                            // A failed stop still goes on to encode, with the same arguments
                            // except that keepQuality is left as it stands.
                            VLog.v(TAG, "videoMgr.stop(new VideoOperateListener() onError");
                            videoMgr.setOperateType(zipOutputPath, 1);
                            VLog.v(TAG, "start to zipVideo:mute=" + mute + ",isKeepQuality=" + keepQuality + ",curSeltMusicPos=" + selectedMusic + "zipVideo=" + getInputPath() + " zipOutputFile=" + zipOutputPath);
                            videoMgr.setOperateListener(zipOutputPath, zipListener);
                            videoMgr.zipVideo(getInputPath(), zipOutputPath, keepQuality, addOverlay, mute, musicPath, videoDuration, videoResolution, zipListener);
                        }

                        @Override
                        public void onInterrupt(String optfile) {

                        }

                        @Override
                        public void onZipProgress(String zipFile, int progress, long curSize, long totalSize, Object extra) {
                        }

                        @Override
                        public void onSourceTag(String optfile, String sour, String tag) {
                        }

                        @Override
                        public void onOverlayProgress(String optFile, int progress, Object zipH) {
                        }
                    });
                    return 0;
                }
            });
            return null;
        }
    };
    /**
     * Receives the callbacks of the encode started by zipCallBack. Most of them return early once
     * isHomePressed is set, so the UI is left alone after the user leaves with Home. onStart hands
     * the current videoMgr to sportController.
     */
    private ViewCaptureOptions zipListener = new ViewCaptureOptions() {
        @Override
        public void onStart(String optfile) {
            sportController.bindVideoMgr(videoMgr);
        }

        @Override
        public boolean isStopRequested() {
            return false;
        }

        @Override
        public void onFinish(String optfile) {
            // isZipping is cleared before the Home check, so the buttons work again after the user
            // comes back.
            isZipping = false;
            if (isHomePressed) {
                return;
            }
            VLog.d(TAG, "------onFinish-------targetFile:" + optfile + " isHomeOnclick:" + isHomePressed);
            if (musicPath != null) {// 选择了配乐时做配乐统计
                countMusicOverlay();
            }
            if (addOverlay) {
                countDataOverlay();
            }
            if (saveToAlbum) {
                // Copies the encoded file to a timestamped name beside videoPath. copyFile is
                // retried up to three more times 200 ms apart, four tries in all. If every try
                // fails the method returns here and skips the database update, the renames, the
                // dialog dismissal and the success statistic below.
                String saveName = buildOutputPath();
                File tmpFile = new File(saveName);
                boolean isCopyOK = FileUtils.copyFile(optfile, saveName);
                for (int i = 0; !isCopyOK && i < 3; i++) {// 复制
                    VThreadUtil.sleep(200);
                    isCopyOK = FileUtils.copyFile(optfile, saveName);
                }
                VLog.v(TAG, "saveName = " + saveName + " isCopyOK=" + isCopyOK);
                if (!isCopyOK) {
                    return;
                }
                CropFileInfo cropFileInfo = new CropFileInfo(tmpFile);
                cropFileInfo.videoInfo = VideoFrameUtils.getVideoInfo(saveName);
                cropFileInfo.isEdited = true;
                // Upserts the album record keyed by localPath: insert when no row exists for that
                // path, otherwise update, then notify listeners of that path.
                if (SdkManager.getInstance().fileMgr.fileDao.queryByPath(cropFileInfo.localPath) == null) {
                    SdkManager.getInstance().fileMgr.fileDao.insert(cropFileInfo);
                } else {
                    SdkManager.getInstance().fileMgr.fileDao.update(cropFileInfo);
                }
                SdkManager.getInstance().fileMgr.fileDao.notifyChanged(new String[]{cropFileInfo.localPath});

                // The thumbnail path is derived after the record is stored and the cover image is
                // copied to it, then fileMgr message 197892 is sent.
                cropFileInfo.thumbPath = cropFileInfo.buildThumbPath(true);
                FileUtils.copyFile(coverPath, cropFileInfo.thumbPath);
                SdkManager.getInstance().fileMgr.notifyMessage(197892, null);
            }
            // The rest runs 200 ms later on the global UI handler because it touches dialogs. The
            // renames act on zipOutputPath, the encode output, not on the album copy made above.
            VApplication.getApplication().globalUiHanlder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With no source tag reported, an input that counts as a double-skip file and
                    // an output that doesn't, the output is renamed to the untagged name in the
                    // same directory. zipOutputPath changes only when the file exists and renameTo
                    // succeeds.
                    if (!hasSourceTag && DdsPortUtils.isDoubleSkipFile(getInputPath()) && !DdsPortUtils.isDoubleSkipFile(zipOutputPath)) {
                        // 没有源标签时，重命名输出文件
                        String reNameTo = FileUtils.getFileUrlNoName(zipOutputPath) + "/" + DdsPortUtils.getUntaggedName(FileUtils.getFileName(zipOutputPath));
                        if (FileUtils.isFileExist(zipOutputPath) && new File(zipOutputPath).renameTo(new File(reNameTo))) {
                            zipOutputPath = reNameTo;
                        }
                        VLog.v(TAG, "!isEncodeEX getOptFile = " + getInputPath() + ", zipOutputFile = " + zipOutputPath);
                    }
                    // 有源标签时，重命名输出文件
                    if (hasSourceTag && DdsPortUtils.isDoubleSkipFile(zipOutputPath)) {
                        String reNameTo = FileUtils.getFileUrlNoName(zipOutputPath) + "/" + DdsPortUtils.getTaggedName(FileUtils.getFileName(zipOutputPath));
                        if (FileUtils.isFileExist(zipOutputPath) && new File(zipOutputPath).renameTo(new File(reNameTo))) {
                            zipOutputPath = reNameTo;
                        }
                    }

                    if (progressDialog != null)
                        progressDialog.dismiss();

                    SdkManager.getInstance().statisticMgr.addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_VIDEO_SUCCESS));
                    // Records what was just saved; onClick compares against this to skip
                    // re-encoding when no reachable setting changed.
                    if (saveToAlbum) {
                        savedSrEnabled = srEnabled;
                        savedMute = mute;
                        savedMusicIndex = selectedMusic;
                        hasSavedState = true;

                        ensureLoadingDialog();
                        loadingDialog.setIcon(R.drawable.share_video_filtered_save_img);
                        loadingDialog.setText(getString(R.string.share_video_filtered_text));
                        loadingDialog.showTip(1);
                        // In save mode the filter temp folder is emptied, keeping its .nomedia
                        // file, and the share preview opens on zipOutputPath.
                        if (!isShare) {
                            FileUtils.DeleteFolder(PathUtils.FILTER_TEMP_DIR, new String[]{".nomedia"});
                            openPreview();
                        }
                    } else {
                        onZipDone();
                    }
                }
            }, 200);

        }

        @Override
        public void onZipProgress(String zipFile, final int progress, long curSize, long totalSize, Object extra) {
            if (isHomePressed) {
                return;
            }
            // sportController receives the raw byte counts on the callback thread; only the dialog
            // text is posted to the UI thread, with values above 100 shown as 100, so 104 displays
            // as 100%.
            VLog.v(TAG, "curZipProgress " + curSize + " progress=" + progress + " max=16843062");
            sportController.updateZipProgress(curSize, totalSize);
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {

                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setMessage(String.format(getString(R.string.share_video_compressing), (progress > 100 ? 100 : progress) + "%"));
                    }
                }
            });
        }

        @Override
        public void onError(String optfile) {
            // Error and interrupt both clear isZipping, dismiss the progress dialog and show the
            // same unsupported-video toast, unless Home was pressed.
            isZipping = false;
            if (isHomePressed) {
                return;
            }
            VLog.i(TAG, "video overlay onError() isHomeOnclick:" + isHomePressed);
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    ToastUtils.show(R.string.share_video_filter_unsupport);// 提示不支持视频保存
                }
            });
        }

        @Override
        public void onInterrupt(String optfile) {
            isZipping = false;
            VLog.i(TAG, "video overlay onInterrupt() isHomeOnclick:" + isHomePressed + " isAddOverlay:" + addOverlay);
            if (isHomePressed) {
                return;
            }
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    ToastUtils.show(R.string.share_video_filter_unsupport);// 提示不支持视频保存
                }
            });
        }

        @Override
        public void onSourceTag(String optfile, String sour, String tag) {
            // hasSourceTag becomes true on the first non-empty tag and nothing in this class
            // resets it; it steers the renames after encoding and the _H suffix in
            // buildOutputPath.
            if (!StringUtils.isEmpty(tag)) {
                VLog.v(TAG, "sour:" + sour + " ,tag:" + tag + " ,targetFile:" + optfile);
                hasSourceTag = true;
            }
        }

        @Override
        public void onOverlayProgress(final String optFile, final int progress, final Object zipH) {
            if (isHomePressed) {
                return;
            }
            VLog.v(TAG, "setAddOverlayBitmap progress " + progress);
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {

                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setMessage(String.format(getString(R.string.share_video_compressing), (progress > 100 ? 100 : progress) + "%"));
                    }
                }
            });

        }
    };

    /**
     * Detects the Home key through the close-system-dialogs broadcast whose reason extra is
     * homekey; other reasons and a missing reason are ignored. Registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason == null || !reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY))
                    return;
                VLog.v(TAG, "homeReceiver on down ok");
                // isHomePressed silences the zip callbacks until onResume clears it. Only when
                // addOverlay is set and a video manager exists are the progress dialog, the
                // overlay encode and the sport controller stopped, and addOverlay is cleared.
                isHomePressed = true;
                if (SdkManager.getInstance().videoMgr != null && addOverlay) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    addOverlay = false;
                    SdkManager.getInstance().videoMgr.cancelOverlay();
                    if (sportController != null)
                        sportController.stop();
                }
            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus doesn't clear the flag, so it only proves the window was focused at least
        // once before save or publish act.
        if (hasFocus) {
            hasWindowFocus = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_video_filter_activity);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.color_black_1a1c1e));

        initViews();
        initArgs();
        initPlayer();
        onLoadExtras();
        initMusicList();
        updateActionBarMenu();
        // Message 2162689 from videoMgr closes this screen through msgArrival; onDestroy removes
        // the listener.
        SdkManager.getInstance().videoMgr.addMessageListener(2162689, this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeReceiver, filter);
        videoView.coverImage.setVisibility(View.GONE);
        handler.sendEmptyMessageDelayed(4353, 200);
    }

    private void initViews() {
        actionBar = getSupportActionBar();
        videoView = (VVideoView) findViewById(R.id.share_video_crop_view);
        videoView.setSupportSport(false);
        videoView.setCoverImage(R.drawable.background_share_video);
        publishButton = (Button) findViewById(R.id.share_video_publish_bt);
        saveButton = (Button) findViewById(R.id.share_video_save_bt);
        publishButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        shareVideoLayout = (FrameLayout) findViewById(R.id.shareVideoLy);
        videoLayoutParams = videoView.getLayoutParams();
        muteIcon = (ImageView) findViewById(R.id.share_video_mute_iv);
        muteIcon.setOnClickListener(this);
        watermarkList = (LinearLayoutForListView) findViewById(R.id.share_video_watermark_List);
        musicList = (LinearLayoutForListView) findViewById(R.id.share_video_music_List);

        watermarkLayout = findViewById(R.id.share_video_watermark_layout);
        musicLayout = findViewById(R.id.share_video_music_layout);

        watermarkTitle = findViewById(R.id.share_video_watermark_title);
        musicTitle = findViewById(R.id.share_video_music_title);
        titleLine = findViewById(R.id.share_video_tilte_line);
        watermarkTitleSelectLine = findViewById(R.id.share_video_watermark_title_select_line);
        musicTitleSelectLine = findViewById(R.id.share_video_music_title_select_line);

        watermarkIcon = (ImageView) findViewById(R.id.share_video_watermark_img);
        watermarkText = (TextView) findViewById(R.id.share_video_watermark_text);

        musicIcon = (ImageView) findViewById(R.id.share_video_music_img);
        musicText = (TextView) findViewById(R.id.share_video_music_text);

        watermarkContainer = (RelativeLayout) findViewById(R.id.share_video_file_watermark_layout);

        watermarkTitle.setOnClickListener(this);
        musicTitle.setOnClickListener(this);

        sportSwitchIcon = (ImageView) findViewById(R.id.share_video_sportview_iv);
        sportView = (SportHandlerView) findViewById(R.id.sport_view_lay);
        sportWaterView = (SportHandlerView) findViewById(R.id.sport_view_lay_water);
        sportSwitchIcon.setOnClickListener(this);
    }

    /**
     * Missing boolean extras default to false and the duration to 0; isShare shows either the
     * publish or the save button, never both.
     */
    private void initArgs() {
        watermarkManager = SdkManager.getInstance().watermarkMgr;
        videoPath = getIntent().getStringExtra("share_filter_videopath");
        cropVideoPath = getIntent().getStringExtra("share_filter_crop_videopath");
        videoDuration = getIntent().getLongExtra("extra_video_duration", 0);
        videoResolution = getIntent().getStringExtra("extra_video_resolution");
        coverPath = getIntent().getStringExtra("extra_video_cover");
        supportWatermark = getIntent().getBooleanExtra("extra_video_support_watermark", false);
        keepQuality = getIntent().getBooleanExtra("extra_video_iskeepquality", false);
        isCrop = getIntent().getBooleanExtra("extra_video_iscrop", false);
        isShare = getIntent().getBooleanExtra("extra_video_share", false);
        fromPlayback = getIntent().getBooleanExtra("extra_is_from_playback", false);

        publishButton.setVisibility(isShare ? View.VISIBLE : View.GONE);
        saveButton.setVisibility(isShare ? View.GONE : View.VISIBLE);

        videoMgr = SdkManager.getInstance().videoMgr;
        // checkWatermarkSupport can only lower the supportWatermark extra. initWatermarkTitles
        // then forces the music tab, which updateTabState draws.
        checkWatermarkSupport();
        initWatermarkTitles();
        updateTabState();
    }

    private void initPlayer() {
        int videoLanWidth, videoLanHeight;
        int videoType = VideoFrameUtils.getVideoType(videoResolution);
        DisplayMetrics dm = ScreenUtils.getDisplayMetrics(this);
        // Sizes come from the screen's sides: on a 1080x1920 display landscapeWidth is 1920,
        // landscapeHeight and videoWidth are 1080, and videoHeight is 1080*9/16 = 607 after
        // integer division.
        landscapeWidth = videoLanWidth = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        landscapeHeight = videoLanHeight = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;

        VLog.v(TAG, "videoLanWidth:" + videoLanWidth + " videoLanHeight:" + videoLanHeight);
        videoWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        videoHeight = videoWidth * 9 / 16;
        videoLayoutParams.width = videoWidth;
        videoLayoutParams.height = videoHeight;
        videoView.setLayoutParams(videoLayoutParams);

        // With keepQuality and video type 6, the frame and the overlay layer get a 16:10 height
        // (675 px in the example above), and the overlay title area gets the 68 px difference.
        boolean needCrop = keepQuality && videoType == 6;

        ViewGroup.LayoutParams shareVideoParams = shareVideoLayout.getLayoutParams();
        shareVideoParams.width = videoWidth;
        shareVideoParams.height = needCrop ? videoWidth * 10 / 16 : videoHeight;
        shareVideoLayout.setLayoutParams(shareVideoParams);

        sportView.setViewWidthAndHight(videoWidth, videoHeight);
        ViewGroup.LayoutParams shareVideoWaterParams = sportWaterView.getLayoutParams();
        shareVideoWaterParams.width = shareVideoParams.width;
        shareVideoWaterParams.height = shareVideoParams.height;
        sportWaterView.setLayoutParams(shareVideoWaterParams);
        if (needCrop)
            sportWaterView.setTitleLayout(shareVideoParams.height - videoHeight);

        // 监听播放器
        ActivityTracker.getInstance().bindVideoView(this, videoView);
        ActivityTracker.getInstance().setVideoSource(videoView, "file://" + getInputPath(), videoType, false, videoDuration, coverPath, null, videoLayoutParams.width, videoLayoutParams.height);

        videoView.setSupportPause(true);
        videoView.setSupportFullPlay(false);
        videoView.setSurfaceViewEnable(true);
        videoView.setIsSupportSeekBar(false);
        videoView.setSupportShowOsd(false);

        // 设置预览画布
        ViewGroup.LayoutParams watermarkContainerParams = watermarkContainer.getLayoutParams();
        // The watermark canvas always matches the 16:9 video area, even when needCrop makes the
        // frame taller.
        watermarkContainerParams.width = videoWidth;
        watermarkContainerParams.height = videoHeight;
        watermarkContainer.setLayoutParams(watermarkContainerParams);
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The watermark list is cached under obj_watermark_list so a later WatermarkLoadTask can
        // read it when the manager's list is empty.
        if (watermarkManager.watermarkResList != null) {
            VLog.v(TAG, "save watermarkResList cacheObject");
            MemoryHelper.cache.putObject("obj_watermark_list", watermarkManager.watermarkResList);
        }
        SdkManager.getInstance().videoMgr.removeMessageListener(this);
        if (handler != null)
            handler.release();
        if (sportController != null)
            sportController.stop();
        videoView.release();
        unregisterReceiver(homeReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityTracker.getInstance().unbind(this);
        if (sportController != null) {
            sportController.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initWaterView();
        isHomePressed = false;
        isZipping = false;
    }

    /**
     * In share mode srEnabled is reset first. The callback turns on the overlay switch, srEnabled
     * and addOverlay only when the loader reports true and supportWatermark holds. Because
     * checkWatermarkSupport clears supportWatermark for shares, a share never turns them on here.
     * The callback returns the resulting srEnabled.
     */
    private void initWaterView() {
        if (isShare)
            srEnabled = false;
        sportController = new SportDataHandler(sportView, sportWaterView, ActivityTracker.getInstance().getPlayer());
        sportController.loadSportData(getInputPath(), null, videoDuration, new VCallBack() {

            @Override
            public Object callBack(Object isNewSr) {
                if ((boolean) isNewSr && supportWatermark) {
                    sportSwitchIcon.setVisibility(View.VISIBLE);
                    srEnabled = true;
                    addOverlay = srEnabled;
                }
                VLog.v(TAG, "initNewWaterView:" + srEnabled);
                return srEnabled;
            }
        });
    }

    private void onLoadExtras() {
    }

    /**
     * The loop runs over the eight icons, so music_names and music_paths must each hold at least
     * eight entries in the same order.
     */
    private void initMusicList() {
        int[] musicIcons = new int[]{R.drawable.music_pic_0, R.drawable.music_pic_1,
                R.drawable.music_pic_2, R.drawable.music_pic_3, R.drawable.music_pic_4,R.drawable.music_pic_5,R.drawable.music_pic_6,R.drawable.music_pic_7};
        String[] musicNames = getResources().getStringArray(R.array.music_names);
        String[] musicPaths = getResources().getStringArray(R.array.music_paths);
        for (int i = 0; i < musicIcons.length; i++) {
            musicItems.add(new MusicItem(musicNames[i], musicIcons[i], musicPaths[i]));
        }
        musicAdapter = new MusicAdapter(this, musicItems);
        musicList.setAdapter(musicAdapter);
        musicList.setOnItemClickListener(new LinearLayoutForListView.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Object item, int position) {
                // For inputs where needMuteForMusic holds, picking a track while sound is on mutes
                // it, because toggleMute flips mute. Picking entry 0 while muted unmutes, unless
                // the user muted by hand, which muteChanged records.
                if (VideoFrameUtils.needMuteForMusic(getInputPath())) {
                    if (position > 0 && !mute)
                        toggleMute(false);
                    // 选择第一首音乐时，如果上一首音乐为静音，则手动关闭静音
                    if (position == 0 && mute && !muteChanged)
                        toggleMute(false);
                }
                onMusicSelected(v, position);
            }
        });
        // onVideoResumed resets the progress count, sends message 4068 to the tracker's handler
        // and restarts polling. When needPlay is false it also applies the music and mute settings
        // queued while no OperateBean existed.
        ActivityTracker.getInstance().addVideoListener(this, new ActivityListener() {

            @Override
            public void onVideoStopped(Activity context, VVideoView videoView, String id) {
                isPlaying = true;
                stopProgressUpdate();
            }

            @Override
            public void onVideoResumed(Activity context, VVideoView videoView, String id, boolean needPlay) {
                isPlaying = false;
                playProgress = 0;
                ActivityTracker.getInstance().getHandler().sendEmptyMessage(4068);
                startProgressUpdate();

                if (needPlay) {
                    return;
                }
                if (audioPathPending) {
                    OperateBean operateBean = ActivityTracker.getInstance().getOperateBean();
                    if (operateBean != null) {
                        audioPathPending = false;
                        operateBean.setAudioPath(musicPath);
                    }
                }
                if (mutePending) {
                    OperateBean operateBean = ActivityTracker.getInstance().getOperateBean();
                    if (operateBean != null) {
                        mutePending = false;
                        operateBean.setMute(mute);
                    }
                }

                // 恢复运动数据视图的显示
                if (sportSwitchIcon.getVisibility() == View.VISIBLE) {
                    // Shows the sport view again after a resume when the switch is offered and SR
                    // is on.
                    if (srEnabled && sportView.getVisibility() == View.GONE) {
                        sportView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onVideoReleased(Activity context, VVideoView videoView, String id) {
            }

            @Override
            public void onVideoPaused(Activity context, VVideoView videoView, String id) {
                isPlaying = true;
                stopProgressUpdate();
            }
        });
    }

    private void updateTabState() {
        if (isMusicTab) {
            musicText.setTextColor(getResources().getColor(R.color.white));
            musicIcon.setImageResource(R.drawable.share_video_filter_music_pre);

            watermarkText.setTextColor(getResources().getColor(R.color.black));
            watermarkIcon.setImageResource(R.drawable.share_video_filter_watermark_nor);

            watermarkTitleSelectLine.setVisibility(View.GONE);
            musicTitleSelectLine.setVisibility(View.VISIBLE);

            watermarkLayout.setVisibility(View.GONE);
            musicLayout.setVisibility(View.VISIBLE);
        } else {
            musicText.setTextColor(getResources().getColor(R.color.black));
            musicIcon.setImageResource(R.drawable.share_video_filter_music_nor);

            watermarkText.setTextColor(getResources().getColor(R.color.white));
            watermarkIcon.setImageResource(R.drawable.share_video_filter_watermark_pre);

            watermarkLayout.setVisibility(View.VISIBLE);
            musicLayout.setVisibility(View.GONE);

            watermarkTitleSelectLine.setVisibility(View.VISIBLE);
            musicTitleSelectLine.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Flips mute and applies it to the current OperateBean, or queues it for onVideoResumed when
     * none exists. The icon always updates; the confirmation tip appears only when isTipShow is
     * true.
     */
    private void toggleMute(boolean isTipShow) {
        mute = !mute;
        OperateBean operateBean = ActivityTracker.getInstance().getOperateBean();
        if (operateBean != null) {
            mutePending = false;
            operateBean.setMute(mute);
        } else {
            mutePending = true;
            VLog.i(TAG, "set mute faild:" + musicPath);
        }
        if (mute) {
            muteIcon.setImageResource(R.drawable.content_icon_sel_voice);
            if (!isTipShow)
                return;
            ensureLoadingDialog();
            loadingDialog.setIcon(R.drawable.share_video_voice_close);
            loadingDialog.setText(getString(R.string.share_video_music_close_succeed));
            loadingDialog.showTip(1);
        } else {
            muteIcon.setImageResource(R.drawable.content_icon_nor_voice);
            if (!isTipShow)
                return;
            ensureLoadingDialog();
            loadingDialog.setIcon(R.drawable.share_video_voice_open);
            loadingDialog.setText(getString(R.string.share_video_music_open_succeed));
            loadingDialog.showTip(1);
        }
    }

    /**
     * srEnabled and addOverlay change together here, so turning SR off also drops an overlay set
     * by a watermark pick. The tip dialog is prepared in both cases but shown only when isTipShow
     * is true.
     */
    private void toggleSr(boolean isTipShow) {
        if (srEnabled) {
            // 关闭
            addOverlay = false;
            sportView.setVisibility(View.GONE);
            sportSwitchIcon.setImageResource(R.drawable.btn_sr_share_close);
            ensureLoadingDialog();
            loadingDialog.setIcon(R.drawable.share_sr_video_close);
            loadingDialog.setText(getString(R.string.share_video_sr_close_succeed));
            if (isTipShow) {
                loadingDialog.showTip(1);
            }
            srEnabled = false;
        } else {
            // 打开
            sportView.setVisibility(View.VISIBLE);
            sportSwitchIcon.setImageResource(R.drawable.btn_sr_share_open);

            ensureLoadingDialog();
            loadingDialog.setIcon(R.drawable.share_sr_video_open);
            loadingDialog.setText(getString(R.string.share_video_sr_open_succeed));
            if (isTipShow) {
                loadingDialog.showTip(1);
            }
            srEnabled = true;
            addOverlay = true;
        }
    }

    /**
     * Picking the index already selected does nothing. Index 0 clears musicPath; any other index
     * resolves to MUSIC_DIR plus the item's path, applied at once or queued through
     * audioPathPending.
     */
    private void onMusicSelected(View v, int position) {
        if (selectedMusic == position)
            return;
        selectedMusic = position;
        watermarkChanged = false;
        if (selectedMusic == 0)
            musicPath = null;
        else
            musicPath = PathUtils.MUSIC_DIR + ((MusicItem) musicAdapter.getItem(position)).path;
        OperateBean operateBean = ActivityTracker.getInstance().getOperateBean();
        if (operateBean != null) {
            audioPathPending = false;
            operateBean.setAudioPath(musicPath);
        } else {
            audioPathPending = true;
            VLog.i(TAG, "set audiopath faild:" + musicPath);
        }
        // Clearing the foreground image removes the highlight and leaves MusicAdapter's background
        // icon. v is null when the mute button falls back to entry 0, so no new row is highlighted
        // then.
        if (selectedMusicView != null) {
            TextView musicName = (TextView) selectedMusicView.findViewById(R.id.txt_music_item);
            musicName.setTextColor(getResources().getColor(R.color.gray_80));
            ImageView iconView = (ImageView) selectedMusicView.findViewById(R.id.img_music_item);
            iconView.setImageBitmap(null);
        }
        if (v != null) {
            TextView musicName = (TextView) v.findViewById(R.id.txt_music_item);
            musicName.setTextColor(getResources().getColor(R.color.white_full));

            ImageView iconView = (ImageView) v.findViewById(R.id.img_music_item);
            iconView.setImageResource(R.drawable.music_pic_pre);

            selectedMusicView = v;
        }
        if (selectedWatermark != 0) {
            playProgress = 0;
            onPlayProgressChanged();
        }
        // Restarts playback from the beginning so the new audio choice is heard from the start.
        ActivityTracker.getInstance().play(videoView, getInputPath(), 0, -1);
    }

    /**
     * Ignored while a preview runs. addOverlay is updated before the same-position check, so
     * tapping the current item still sets it. Position 0 stops polling and resumes playback; any
     * other position pauses, refreshes the cache view and posts message 65538 to start the preview
     * toggle.
     */
    final void onWatermarkSelected(View v, int position) {
        if (isPreviewing) {
            return;
        }
        addOverlay = position != 0;//无水印不处理
        if (selectedWatermark == position)
            return;
        if (selectedWatermarkView != null) {
            ImageView iconView = (ImageView) selectedWatermarkView.findViewById(R.id.img_watermark_item_select);
            iconView.setImageResource(0);
        }
        if (v != null) {
            ImageView iconView = (ImageView) v.findViewById(R.id.img_watermark_item_select);
            iconView.setImageResource(R.drawable.share_video_filter_water_select);
            selectedWatermarkView = v;
        }
        selectedWatermark = position;
        watermarkChanged = false;
        watermarkContainer.removeAllViews();

        if (selectedWatermark == 0) {
            handler.removeMessages(131074);
            ActivityTracker.getInstance().play(videoView, getInputPath(), 0, -1);
        } else {
            ActivityTracker.getInstance().pause(videoView, false);
            videoView.updatePlayCacheView(true, 1);
            handler.sendEmptyMessageDelayed(65538, 100);
        }
    }

    /**
     * Can only clear supportWatermark: API levels below 16 and the share flow both turn it off.
     */
    private boolean checkWatermarkSupport() {
        if (android.os.Build.VERSION.SDK_INT < 16) {
            supportWatermark = false;
        }
        if (isShare) {
            // 分享视频页面不能添加水印
            supportWatermark = false;
        }
        return supportWatermark;
    }

    /**
     * Starts on the music tab and hides the watermark tab header and its lines, so the watermark
     * tab can't be tapped.
     */
    private void initWatermarkTitles() {
        isMusicTab = true;
        watermarkTitle.setVisibility(View.GONE);
        titleLine.setVisibility(View.GONE);
        watermarkTitleSelectLine.setVisibility(View.GONE);
        WatermarkManager.Store watermarkStore = SdkManager.getInstance().watermarkMgr.store;
    }

    /**
     * Package-private so WatermarkLoadTask can fall back to the template at
     * WATERMARK_DIR/watermarkJSON.txt; the true flag is passed on to loadWatermark.
     */
    final WatermarkModel loadDefaultWatermark() {
        String defaultWaterPath = PathUtils.WATERMARK_DIR + "watermarkJSON.txt";
        VLog.v(TAG, "defaultWaterPath:" + defaultWaterPath);
        return watermarkManager.loadWatermark(defaultWaterPath, true);
    }

    /**
     * prepareZipPath runs first: it pauses playback, may force mute and fixes zipOutputPath from
     * addOverlay. Encoding starts only through sportController.startZip, which later calls
     * zipCallBack.
     */
    private void startZipShare() {
        VLog.v(TAG, "doCopyAndZipShare");
        prepareZipPath();
        progressDialog = ProgressDialog.create(ShareVideoFilterActivity.this, String.format(getString(R.string.share_video_compressing), ""));
        progressDialog.setTimeout(600);
        if (sportController != null) {
            // isForceEncoderH264 is static, so once set here it stays set for later encodes as
            // well.
            VideoResampler.isForceEncoderH264 = true;//强制用h264编码
            sportController.setKeepQuality(keepQuality);
            sportController.setSrEnabled(srEnabled);
            sportController.startZip(zipCallBack);
        }
    }

    private void prepareZipPath() {
        ActivityTracker.getInstance().pause(videoView, false);
        // Only keepQuality with a track selected and sound on forces mute. For example,
        // keepQuality true, selectedMusic 3 and mute false reach the third branch and mute becomes
        // true. Every other combination leaves mute unchanged.
        if (keepQuality && !mute && selectedMusic == 0) {
        } else if (keepQuality && selectedMusic != 0 && mute || !keepQuality && selectedMusic != 0 && !mute) {
        } else if (keepQuality && selectedMusic != 0 && !mute) {// 仅此情况强制静音
            mute = true;
            VLog.i(TAG, "force mute!");
        }
        // The output name depends on addOverlay, so the overlay choice must be final before this
        // call.
        zipOutputPath = VideoFrameUtils.buildZipOutputPath(getInputPath(), addOverlay);
    }

    @Override
    public void updateActionBarMenu() {
        super.updateActionBarMenu();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View customLayout = getLayoutInflater().inflate(R.layout.share_video_custom_layout, null);
        ((TextView) customLayout.findViewById(R.id.share_video_back_tv)).setText(R.string.album_fragment_select_file_back);
        ((TextView) customLayout.findViewById(R.id.edit_title)).setText(R.string.share_video_cut);
        ((ImageView) customLayout.findViewById(R.id.share_video_back_iv)).setImageResource(R.drawable.web_browser_exit_btn_nor);
        ((TextView) customLayout.findViewById(R.id.share_video_save_text)).setText(R.string.share_travels_cover_title);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        actionBar.setCustomView(customLayout, params);
        // Zeroing the Toolbar padding and content insets lets the custom view span the full width.
        ViewParent parent = customLayout.getParent();
        if (parent instanceof Toolbar) {
            Toolbar bar = (Toolbar) parent;
            bar.setPadding(0, 0, 0, 0);
            bar.setContentInsetsAbsolute(0, 0);
        }
        findViewById(R.id.share_video_back_ly).setOnClickListener(this);
        findViewById(R.id.share_video_save_ly).setOnClickListener(this);
        // Outside share mode the action-bar save entry stays in the layout but is invisible.
        if (!isShare) {
            findViewById(R.id.share_video_save_ly).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        super.msgArrival(what, obj);
        // Message 2162689 closes the screen and 18874385 calls onLoadExtras; other codes are
        // ignored.
        switch (what) {
            case 2162689:
                finish();
                break;
            case 18874385:
                onLoadExtras();
                break;
        }
        return false;
    }

    /**
     * One TipDialog is created lazily and reused by the mute, SR and save tips.
     */
    private void ensureLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new TipDialog(this);
        }
    }

    /**
     * The prefix is f_sport_ when addOverlay is set or the source name already contains f_sport_,
     * otherwise f_video_. A 14-digit timestamp follows, then _H when the input is a double-skip
     * file with no source tag. With /a/b/x.mp4, no overlay and no _H, the result is /a/b/f_video_
     * plus the timestamp plus .mp4.
     */
    private String buildOutputPath() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String out = addOverlay ? "f_sport_" : "f_video_";
        String outputFileName = FileUtils.getFileName(videoPath).contains("f_sport_") ? "f_sport_" : out;
        outputFileName += df.format(System.currentTimeMillis());
        if (DdsPortUtils.isDoubleSkipFile(FileUtils.getFileName(getInputPath())) && !hasSourceTag) {
            outputFileName += "_" + "H";
        }
        outputFileName += "." + FileUtils.getFileExtension(videoPath);
        return FileUtils.getFileUrlNoName(videoPath) + "/" + outputFileName;
    }

    private void countDataOverlay() {
        SdkManager.getInstance().statisticMgr.addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DATA_OVERLAY));
    }

    private void countMusicOverlay() {
        SdkManager.getInstance().statisticMgr.addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_MUSIC_OVERLAY));
    }

    /**
     * On confirm, the encode is cancelled, the temp file for videoPath is deleted, pending file
     * tasks and the frame cache are cleared, the overlay is cancelled when a sport controller
     * exists, and the screen closes.
     */
    private void confirmCancel() {
        final ConfirmDialog dialog = DialogFactory.createConfirmDialog(this, getString(R.string.share_video_filter_cancel));
        dialog.setConfirmClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelled = true;
                dialog.dismiss();
                videoMgr.cancelZip();
                videoMgr.deleteFile(VideoFrameUtils.getTempPath(videoPath));

                SdkManager.getInstance().fileMgr.cancelTasks();
                VideoFrameUtils.clearCache();
                if (sportController != null) {
                    videoMgr.cancelOverlay();
                }
                finish();
            }
        });
        dialog.isCancelOutside = true;
        dialog.show();
    }

    /**
     * Back always asks for confirmation instead of closing at once.
     */
    @Override
    public void onBackPressed() {
        confirmCancel();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.share_video_sportview_iv) {// SR
            toggleSr(true);
        } else if (v.getId() == R.id.share_video_back_ly) {
            confirmCancel();
        } else if (v.getId() == R.id.share_video_save_ly || v.getId() == R.id.share_video_save_bt) {
            // Save and publish both need the window to have had focus and no encode in flight;
            // isZipping is set before the remaining checks run.
            if (!hasWindowFocus)
                return;
            if (isZipping)
                return;
            isZipping = true;
            saveToAlbum = true;

            if (watermarkChanged && isShare) {
                ToastUtils.show(R.string.share_video_filtered_text);
                return;
            }

            // After an earlier save, each setting is compared only if its control is reachable: SR
            // when the switch is shown, mute when its icon is shown, music when the music tab is
            // active. When nothing differs, the previous output is shared again and no encode
            // runs.
            if (hasSavedState) {
                boolean hasChange = false;
                if (sportSwitchIcon.getVisibility() == View.VISIBLE && savedSrEnabled != srEnabled)
                    hasChange = true;
                if (muteIcon.getVisibility() == View.VISIBLE && savedMute != mute)
                    hasChange = true;
                if (isMusicTab && selectedMusic != savedMusicIndex)
                    hasChange = true;
                if (!hasChange) {
                    openPreview();
                    return;// 这里返回，不执行合成
                }
            }
            startZipShare();
        } else if (v.getId() == R.id.share_video_mute_iv) {
            // muteChanged records a manual mute. Unmuting a clip that needs mute for music while a
            // track is selected falls back to no music, entry 0 with no row view.
            toggleMute(true);
            muteChanged = mute;
            if (!muteChanged)
                if (VideoFrameUtils.needMuteForMusic(getInputPath())
                        && musicPath != null) {
                    onMusicSelected(null, 0);
                }
        } else if (v.getId() == R.id.share_video_watermark_title) {
            isMusicTab = false;
            updateTabState();
        } else if (v.getId() == R.id.share_video_music_title) {
            if (!supportWatermark) // 只有在支持水印时音乐面板才是可选的
                return;
            isMusicTab = true;
            updateTabState();
        } else if (v.getId() == R.id.share_video_publish_bt) {
            if (!hasWindowFocus)
                return;
            if (isZipping)
                return;
            isZipping = true;
            // Publish encodes without the album copy, so onFinish skips the album steps and the
            // saved-state snapshot.
            saveToAlbum = false;
            if (watermarkChanged) {
                onZipDone();
            } else {
                startZipShare();
            }
        }
    }

    /**
     * Shares zipOutputPath as a URI built by CropFileInfo, along with the clip duration.
     */
    private void openPreview() {
        ShareHelper.getInstance().openShare(this, false, "", Uri.parse(CropFileInfo.toUriString(zipOutputPath)), videoDuration, ShareHelper.SHARE_VIDEO);
    }

    private void onZipDone() {
    }

    private void onPlayProgressChanged() {
    }

    /**
     * Removing before sending keeps a single polling chain after repeated resumes; nothing starts
     * while no watermark is selected.
     */
    private void startProgressUpdate() {
        if (selectedWatermark == 0)
            return;
        handler.removeMessages(131074);
        handler.sendEmptyMessage(131074);
    }

    private void stopProgressUpdate() {
        if (selectedWatermark != 0)
            handler.removeMessages(131074);
    }

    private void refreshWatermarkItem() {
        WatermarkModel watermarkModel = watermarkModels.get(selectedWatermark);
    }

    /**
     * Playback, sport-data loading and encoding read the input through this method, while
     * buildOutputPath and the temp-file cleanup use videoPath directly.
     */
    private String getInputPath() {
        return isCrop ? cropVideoPath : videoPath;
    }

    /**
     * path is relative to PathUtils.MUSIC_DIR; iconRes is drawn as the row background.
     */
    static class MusicItem {
        private int iconRes;
        private String name;
        private String path;

        public MusicItem(String name, int iconRes, String path) {
            this.iconRes = iconRes;
            this.name = name;
            this.path = path;
        }
    }

    /**
     * Static and package-private so WatermarkLoadTask can create it. Position 0 shows the
     * no-watermark icon. Other positions decode the item's icon file, and the image stays empty
     * when the path or the decoded bitmap is null. Each call inflates a new row and decodes again.
     */
    static class WatermarkAdapter extends BaseListAdapter<WatermarkModel> {
        public WatermarkAdapter(Context context, List<WatermarkModel> items) {
            super(context, items);
        }

        @Override
        public View getView(int position) {
            View pView = getInflater().inflate(R.layout.item_watermark_template_layout, null);
            ImageView mImageView = (ImageView) pView.findViewById(R.id.img_watermark_item);
            WatermarkModel item = (WatermarkModel) getItem(position);
            Bitmap bitmap = null;
            if (position == 0) {
                mImageView.setImageResource(R.drawable.share_video_filter_water_none);
            } else {
                if (item.getFilePath(item.iconName) != null)
                    bitmap = BitmapFactory.decodeFile(item.getFilePath(item.iconName));
                if (bitmap != null) {
                    mImageView.setImageBitmap(bitmap);
                }
            }
            return pView;
        }
    }

    /**
     * Sets the icon as a background so onMusicSelected can put or clear a highlight image in the
     * foreground of the same ImageView.
     */
    private static class MusicAdapter extends BaseListAdapter<MusicItem> {
        public MusicAdapter(Context context, List<MusicItem> musicItems) {
            super(context, musicItems);
        }

        @Override
        public View getView(int position) {
            View pView = getInflater().inflate(R.layout.item_music_layout, null);
            ImageView mImageView = (ImageView) pView.findViewById(R.id.img_music_item);
            TextView mTextView = (TextView) pView.findViewById(R.id.txt_music_item);
            MusicItem item = (MusicItem) getItem(position);
            mImageView.setBackgroundResource(item.iconRes);
            mTextView.setText(item.name);
            return pView;
        }
    }
}
