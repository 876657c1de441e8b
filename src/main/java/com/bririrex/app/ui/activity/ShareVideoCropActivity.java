/*
 * Lets the user choose a time range of a local video, previews frames while the range handles are
 * dragged, crops the range when Next is pressed, and then opens ShareVideoFilterActivity with the
 * resulting paths and flags. onCreate reads the intent and builds the views, then waits for the
 * shared cropper service before prepareVideo extracts a cover, loads the player and fills the seek
 * bar with thumbnails. Dragging queues background frame-extraction tasks, and only the newest
 * waiting task is kept. A WeakHandler polls player progress into the seek bar while playback runs
 * and hides tips after 3 s. The crop range, cropped flag, crop and cover paths and the player size
 * are state shared between the UI callbacks and the background tasks.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.ImageFile;
import com.bririrex.app.sdk.bz.media.VideoFrameUtils;
import com.bririrex.app.sdk.bz.video.ViewCaptureOptions;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.handlerview.ddsport.SportDataHandler;
import com.bririrex.app.ui.handlerview.ddsport.SportVideoIndex;
import com.bririrex.app.ui.player.ActivityTracker;
import com.bririrex.app.ui.player.PlayStateListener;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.util.statusbar.StatusBarUtil;
import com.bririrex.app.ui.widget.VVideoView;
import com.bririrex.app.ui.widget.dialog.QualityTipsDialog;
import com.bririrex.app.ui.widget.seekbar.VideoCropSeekBar;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Video editing, operated by the implementation of the video interception
 * 
 */
public class ShareVideoCropActivity extends AbsActionbarActivity implements View.OnClickListener, MessageListener {
    private static final String TAG = "ShareVideoCropActivity";
    
    /**
     * Next button, which also acts as a busy gate: it is disabled while the cover, a frame preview
     * or a crop is being produced, and proceedToShare returns early while it is disabled.
     */
    View nextButton;
    /**
     * Shared frame and thumbnail service taken from SdkManager in initControls; its awaitReady
     * callbacks gate both the first video preparation and each crop.
     */
    private VideoFrameUtils cropper;
    private VideoCropSeekBar cropSeekBar;
    // 当前帧图像
    private ImageView frameImage;
    private String videoPath;
    /**
     * Output path of the last successful crop; stays null until cropVideo succeeds and is passed
     * to the filter screen as it is.
     */
    private String cropPath;
    /**
     * Cover image path; assigned inside the background tasks of prepareVideo and cropVideo, then
     * read on the UI thread when the player is loaded.
     */
    private String coverPath;
    private String resolution;
    /**
     * Length in ms of the current clip; starts as the first intent duration and is replaced by end
     * - start after a crop, so the Next check compares the range against whichever file is
     * current.
     */
    private long videoDuration;
    private TextView cropTipsText;
    private ActionBar actionBar;
    private View customActionView;
    /**
     * Player container size computed in initVideoPlayer; background tasks read its width and
     * height as the target size for extracted frames, so it must be set before any task runs.
     */
    ViewGroup.LayoutParams layoutParams;
    private QualityTipsDialog qualityDialog;
    VVideoView videoView;
    /**
     * When true, Next only shows a toast and does nothing else.
     */
    private boolean videoUnusual;
    private ImageFile videoInfo;
    //是否是运动回放界面进来的
    private boolean fromPlayback = false;
    // 视频分辨率等级
    private int resolutionValue = 0;
    // 裁剪开始时间
    long cropStart;
    // 裁剪结束时间
    long cropEnd;
    // 是否裁剪标识
    private boolean cropped = false;
    /**
     * Copied from isFinishing() in onPause; thumbnail callbacks check it so they stop touching
     * views once the activity is going away.
     */
    private boolean finishing;
    /**
     * Frame preview tasks: each drag change creates pendingTask, the queue holds tasks waiting to
     * run, and activeTask is the one started last. Only one runs at a time, and waiting tasks are
     * trimmed to the newest.
     */
    AsyncTask<Object, Boolean, Object> pendingTask;
    AsyncTask<Object, Boolean, Object> activeTask = null;
    Queue<AsyncTask<Object, Boolean, Object>> taskQueue = new LinkedList<AsyncTask<Object, Boolean, Object>>();
    /**
     * Checked before the video is prepared and reported through isCanceled to the cropper
     * callbacks; when true, prepareVideo skips cover extraction, the player load and thumbnail
     * loading.
     */
    private boolean cancelled;
    //是否是分享曝光界面进来的
    private boolean fromSharingExposure = false;
    // 是否保持原画质
    private boolean keepQuality;
    
    private View qualitySettingLayout;
    private ImageView qualityStatusIcon;
    private TextView qualityStatusText;
    // 时间更新间隔
    private long progressIntervalMs= 100;
    // 拖动后的播放起点
    long seekPosition = -1;
    /**
     * Set when playback completes and consumed by the next onPlayStarted, which then seeks back to
     * seekPosition.
     */
    private boolean resumeSeek = false;
    //是否支持卡片水印
    private boolean supportWatermark;
    //是否是查看视频分享的
    private boolean videoShare;
    
    private FrameLayout shareVideoLayout;
    
    /**
     * Handles three message codes: 65537 hides the tip text, 65538 opens the filter screen, and
     * 131074 copies the player's progress into the crop seek bar and reposts itself every
     * progressIntervalMs, forming a polling loop while playback is active.
     */
    private WeakHandler<ShareVideoCropActivity> handler = new WeakHandler<ShareVideoCropActivity>(this){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //隐藏提示信息
                case 65537:                
                    showTips(false, "");                
                    break;
                //打开水印滤镜页面
                case 65538:
                    openFilterActivity();
                    break;
                //更新截取seekbar显示进度
                case 131074:
                    if (ActivityTracker.getInstance().getCurrentPlayer() != null) {
                        long curPlayProgress = ActivityTracker.getInstance().getCurrentPlayer().getProgress();
                        VLog.v(TAG, "curPlayProgress " + curPlayProgress);
                        cropSeekBar.setProgress(curPlayProgress);
                    }
                    // Reposting keeps the loop alive even when no player is current; onPlayPaused
                    // and onPlayCompleted remove the message to stop it, and onPlayStarted removes
                    // it before sending one so that two loops never overlap.
                    handler.sendEmptyMessageDelayed(131074, progressIntervalMs);
                    break;

                default:
                    break;
            }
        }
        
    };

    /**
     * 质量相关控制
     */
    private void initQualityViews() {
        qualitySettingLayout = findViewById(R.id.quality_setting_ly);
        qualityStatusIcon = (ImageView) findViewById(R.id.quality_setting_status_iv);
        qualityStatusText = (TextView) findViewById(R.id.quality_setting_status_text);

        qualityStatusIcon.setOnClickListener(this);
        // Sharing-exposure clips have keepQuality forced on in readIntentArgs, so the toggle icon
        // is hidden and the text states the 20-second limit instead.
        if(fromSharingExposure){
            //曝光视频只裁剪，无画质选项
            qualityStatusIcon.setVisibility(View.GONE);
            qualityStatusText.setTextColor(getResources().getColor(R.color.gray_80));
            qualityStatusText.setText(MessageFormat.format(getResources().getString(R.string.share_video_report_crop_tips), Integer.valueOf(20)));
        }else{
            // INVISIBLE rather than GONE keeps the row's space; the option appears only when
            // resolutionValue, from VideoFrameUtils.getResolutionLevel, is at least 4.
            qualitySettingLayout.setVisibility(supportsKeepQuality() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * 开始裁剪
     * @param start
     * @param end
     * @param duration
     */
    private void startCrop(final long start, final long end, final long duration) {
        // Validates the range before touching any UI, so an out-of-range selection only shows a
        // tip and leaves every control enabled.
        if (!isDurationValid(start, end))
            return;
        
        cropTipsText.setVisibility(View.GONE);
        // Next and seeking stay disabled for the whole crop; cropVideo's onResult re-enables them
        // whatever the result code.
        nextButton.setEnabled(false);
        cropSeekBar.setSeekEnable(false);
        cropSeekBar.setWaiting(true);
        ActivityTracker.getInstance().stopPlay(videoView, false);
        // 等待截取服务就绪后再进行裁剪
        cropper.awaitReady(new ViewCaptureOptions(){
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onFinish(String url) {
                cropVideo(start, end, duration);
            }

            @Override
            public void onFailed(String url) {
                // 进行裁剪操作,并对裁剪后的视频进行加载
                cropVideo(start, end, duration);
            }

            @Override
            public void onCancel(String url) {
            }

            @Override
            public void onProgress(String url, int state, long totalTime, long averageTime,
                    Object obj) {

            }

            @Override
            public void onError(String url, String errorMsg, String tips) {
                
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            @Override
            public void onData(String url, int state, Object obj) {
                
            }
            
        });
    }

    /**
     * 视频裁剪线程
     */
    private void cropVideo(final long start, final long end, final long duration) {
        // Runs the crop as a background task through SystemUtils.asyncTaskExec. work builds the
        // output path from the current file and range, so cropping an already cropped clip again
        // cuts from that clip, not from the original.
        AsyncTask<Object, Boolean, Object> asyncTask = new AsyncTask<Object, Boolean, Object>() {
            String outputPath = "";
            
            @Override
            protected Object doInBackground(Object... params) {
                return work(params);
            }
            
            protected Integer work(Object... params) {
                outputPath = VideoFrameUtils.getCropOutputPath(getCurrentPath(), start, end);
                // 开始实际的裁剪操作
                int code = VideoFrameUtils.crop(start, end, duration, getCurrentPath(), outputPath, true);
                // 裁剪成功之后生成封面
                if (code == 0) {
                    coverPath = VideoFrameUtils.getCoverPath(outputPath);
                    // The cover extraction's code does not replace the crop's result code.
                    VideoFrameUtils.extractFrame(outputPath, coverPath, layoutParams.width, layoutParams.height, 0);
                    CropFileInfo cropInfo = new CropFileInfo(FileUtils.getFileName(outputPath),
                            FileUtils.getFileUrlNoName(outputPath) + "/");
                    // Records the requested length in ms; for example, a 10000–40000 selection
                    // stores 30000.
                    cropInfo.cropRequested = end - start;
                    //更新剪辑表
                    if(!fromSharingExposure && SportVideoIndex.indexOf(videoPath) >= 0){
                        SportDataHandler.addCropFile(videoPath, outputPath, cropInfo);
                    }
                }
                return code;
            }

            @Override
            protected void onPostExecute(Object result) {
                onResult((Integer) result);
            }

            // Runs on the UI thread and re-enables the controls for every result before it checks
            // the code.
            protected void onResult(Integer rett) {
                VLog.v(TAG, "VedioCrop end: newPath:" + outputPath);
                nextButton.setEnabled(true);
                cropSeekBar.setWaiting(false);
                cropSeekBar.setSeekEnable(true);
                if (rett == 0) {
                    cropped = true;
                    cropPath = outputPath;
                    // 变更当前视频时长
                    videoDuration = end - start;
                    // Reloads the player with the cropped file and the cover extracted from it.
                    ActivityTracker.getInstance().loadVideo(videoView, "file://" + cropPath, resolutionValue,
                            false, videoDuration, coverPath, null, layoutParams.width, layoutParams.height);
                    // 视频剪切完成，直接跳到下一个界面
                    nextButton.performClick();             
                } else {
                    ToastUtils.show(R.string.share_video_opt_faild);
                }
            }
        };

        SystemUtils.asyncTaskExec(asyncTask);
    }


    /**
     * A null bitmap hides the frame overlay so that the video view shows through; onSeekStop uses
     * this after a drag.
     */
    private void showFrameBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            frameImage.setVisibility(View.VISIBLE);
            frameImage.setImageBitmap(bitmap);
        } else {
            frameImage.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化要编辑的视频的数据
     * @param b
     */
    private void readIntentArgs(Bundle b) {
        // Only the first entry of each list is used; any further videos in the arrays are ignored.
        Bundle extras = getIntent().getExtras();
        String[] paths = null;
        long[] durations = null;
        String[] resolutions = null;
        if (extras != null) {
            paths = extras.getStringArray("all_res_list");
            durations = getIntent().getLongArrayExtra("all_duration_list");
            resolutions = getIntent().getStringArrayExtra("all_relution_list");
            fromSharingExposure = extras.getBoolean("is_from_SharingExposureSelectActivity", false);
            fromPlayback = extras.getBoolean("is_from_playback", false);
            videoShare = extras.getBoolean("extra_video_share", false);
        }
        // Without a path or a duration, the method returns before videoPath is set and before
        // keepQuality is forced for exposure clips.
        if (paths == null || paths.length <= 0 || durations == null || durations.length <= 0) {
            return;
        }
        
        videoPath = paths[0];
        videoDuration = durations[0];
        // The resolution comes from the intent list when present, otherwise from
        // VideoFrameUtils.getResolution with "1920x1080" as its default argument.
        resolution = (resolutions != null && resolutions.length > 0) ? resolutions[0] : VideoFrameUtils.getResolution(videoPath, "1920x1080");
        VLog.v(TAG, "resolution=" + resolution + ",cvideoDuration="
                + videoDuration);
        resolutionValue = VideoFrameUtils.getResolutionLevel(resolution);
        // Sets the crop range to the whole clip, 0 to videoDuration, so an untouched selection
        // makes Next skip cropping.
        refreshCrop();
        
        if (fromSharingExposure) {
            keepQuality = true;
        }
    }


    /**
     * 准备要播放的视频数据
     */
    private void prepareVideo(final String path) {
        // Extracts the cover in the background, then on the UI thread hands the video to the seek
        // bar and starts loading thumbnails; the player is loaded only when extraction returns 0.
        AsyncTask<Object, Boolean, Object> preVideoTask = new AsyncTask<Object, Boolean, Object>() {
            @Override
            protected Object doInBackground(Object[] params) {
                return work(params);
            }
            
            protected Integer work(Object[] params) {
                int code;
                if(cancelled){
                    // -5 marks a cancelled preparation; onResult then loads neither the player nor
                    // the thumbnails.
                    code = -5;
                }else{
                    coverPath = VideoFrameUtils.getCoverPath(path);
                    code = VideoFrameUtils.extractFrame(path, coverPath, layoutParams.width, layoutParams.height, 0);
                } 
                      
                return code;
            }

            @Override
            protected void onPostExecute(Object result) {
                onResult((Integer) result);
            }
            
            protected void onResult(Integer rett) {
                nextButton.setEnabled(true);
                // setVideo runs for every result, so the seek bar receives the clip even when
                // cover extraction failed.
                cropSeekBar.setVideo(path, videoDuration);
                //没有出错,直接播放
                if(rett == 0){
                    ActivityTracker.getInstance().loadVideo(videoView, "file://"+path, resolutionValue, false, videoDuration, coverPath, null, layoutParams.width, layoutParams.height);
                }
                switch (rett) {
                    //没有出错,直接播放
                    case 0:
                        break;

                    //提取视频封面有可能被cancel
                    case -5:
                        break;
                        
                    default:
                        break;
                }
                //没被cancel缓存路况图片
                if(!(rett == -5)){
                    loadThumbnails(path);
                }
            }
        };
        
        SystemUtils.asyncTaskExec(preVideoTask);
    }
    
    
    private void handleVideoEvent(String videoPath, String videoResolution){
    }
    
    
    /**
     * Passing false only hides the text; the tips argument is then ignored.
     */
    private void showTips(boolean show, String tips){
        if(!show){
            cropTipsText.setVisibility(View.GONE);
            return;
        }
        
        // Each tip hides itself 3000 ms later. Pending hide messages are removed first, so a
        // second tip shown within 3 s stays for its full time.
        handler.removeMessages(65537);
        handler.sendEmptyMessageDelayed(65537, 3000);
        cropTipsText.setVisibility(View.VISIBLE);
        cropTipsText.setText(tips);
    }

    private boolean supportsKeepQuality() {
        // The level comes from getResolutionLevel in readIntentArgs; the keep-quality option is
        // offered only from level 4 upward.
        return  resolutionValue >= 4;
    }
    
    /**
     * The dialog is created lazily by toggleKeepQuality, so the call from onCreate only sets the
     * icon and text colour; later toggles also show the dialog with the matching icon and message.
     */
    private void updateQualityUi(){
        if(keepQuality){
            qualityStatusIcon.setImageResource(R.drawable.content_icon_sel_picture);
            qualityStatusText.setTextColor(getResources().getColor(R.color.white_full));
            if (qualityDialog == null) {
                return;
            }
            qualityDialog.setIcon(R.drawable.content_icon_sel_picture);
            qualityDialog.setText(getString(R.string.share_video_filtered_onpen_quality_text));
            qualityDialog.showAt(1);
            
        }else{
            qualityStatusIcon.setImageResource(R.drawable.content_icon_nor_picture);
            qualityStatusText.setTextColor(getResources().getColor(R.color.gray_80));
            if (qualityDialog == null) {
                return;
            }
            qualityDialog.setIcon(R.drawable.content_icon_nor_picture_show);
            qualityDialog.setText(getString(R.string.share_video_filtered_close_quality_text));
            qualityDialog.showAt(1);
        }
    }
    /**
     * Checks the whole current clip and is used when Next is pressed with an unchanged range.
     * Exposure clips allow up to 20000 ms and others up to 90999 ms; for example, an uncropped
     * 120000 ms video shows the 90-second tip and returns true, as does any clip under 1000 ms.
     */
    private boolean isDurationOutOfRange() {
        final long time;
        if (fromSharingExposure) {
            time = 20 * 1000;
        } else {
            time = 90999;
        }
        if (videoDuration > time) {
            showTips(true, fromSharingExposure ? MessageFormat.format(getString(R.string.share_video_report_crop_tips), Integer.valueOf(20)): MessageFormat.format(getString(R.string.report_video_time_too_long), Integer.valueOf(90)));
            return true;
        }
        // 裁剪后的视频长度小于单位时间
        else if (videoDuration < 1000) {
            showTips(true, MessageFormat.format(getString(R.string.share_video_time_too_short2), Integer.valueOf(1)));
            return true;
        }
        return  false;
    }
    /**
     * Checks a selected range: exposure clips over 20000 ms fail first, then any range over 90999
     * ms, then any range under 1000 ms. For example, 10000–40000 gives 30000 and passes, while
     * 0–500 fails as too short.
     */
    private boolean isDurationValid(long start, long end){
        long time = end - start;
        //fromSharingExposure暂时表示事件标记视频裁剪,20S限制
        if ((time > 20 * 1000) && fromSharingExposure) {
            showTips(true, MessageFormat.format(getString(R.string.share_video_report_crop_tips), Integer.valueOf(20)));
            return false;
        }
        else if (time > 90999) {
            showTips(true, MessageFormat.format(getString(R.string.report_video_time_too_long), Integer.valueOf(90)));
            return false;
        }
        // 裁剪后的视频长度小于单位时间
        else if (time < 1000) {
            showTips(true, MessageFormat.format(getString(R.string.share_video_time_too_short2), Integer.valueOf(1)));
            return false;
        }
        return true;
    }

    final String getCurrentPath() {
        // Once a crop succeeds, later frame previews, play ranges and crops all work on the
        // cropped file rather than the original.
        return cropped ? cropPath : videoPath;
    }
    
    private void refreshCrop() {
        setCropStart(0);
        setCropEnd(videoDuration);
    }
    
    private void loadThumbnails(final String path) {
        // Passes the duration divided by 10000 as a float, for example 6.0 for a 60000 ms video.
        // onStart and onFinish post their view changes through runOnUiThread, and isCanceled
        // reports the cancelled flag.
        cropper.loadThumbnails(videoDuration/10000F, path, null, new ViewCaptureOptions(){
            @Override
            public void onStart(String url) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // onStart resets the seek bar, the crop range and the thumbnail strip, so
                        // a reload starts from an empty, full-length selection.
                        if (!finishing) {
                            cropSeekBar.reset();
                            refreshCrop();

                            cropSeekBar.getCropThumbnailView().removeAllViews();
                        }
                    }
                });
            }

            @Override
            public void onFinish(String url) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!finishing) {
                            cropSeekBar.setSeekEnable(true);
                            cropSeekBar.setWaiting(false);
                        }
                        // Exposure clips also re-enable Next when thumbnail loading finishes or
                        // fails.
                        if (fromSharingExposure) {
                            nextButton.setEnabled(true);
                        }
                    }
                });
            }

            @Override
            public void onFailed(String url) {
                if (!finishing) {
                    cropSeekBar.setWaiting(false);
                }
                if (fromSharingExposure) {
                    nextButton.setEnabled(true);
                }
            }

            @Override
            public void onCancel(String url) {
            }
            
            @Override
            public void onProgress(String url, int state, long totalTime, long averageTime,
                    Object obj) {
                
            }
            
            @Override
            public void onError(String url, String errorMsg, String tips) {
                
            }
            
            @Override
            public boolean isCanceled() {
                return cancelled;
            }
            
            @Override
            public void onData(String url, int state, Object obj) {
                // Accepts a thumbnail as a file path, a single Bitmap or a list of Bitmaps, and
                // appends each to the seek bar in arrival order; null data, and data arriving once
                // finishing is set, are dropped.
                if (finishing) {
                    return;
                }
                
                if(obj == null){
                    return;
                }
                
                if(obj instanceof String){
                    cropSeekBar.addThumbnail((String)obj);
                    return;
                }
                
                if (obj instanceof Bitmap) {
                    cropSeekBar.addThumbnail((Bitmap) obj);
                } else if (obj instanceof List) {
                    VLog.v(TAG, "get bitmap list");
                    @SuppressWarnings("unchecked")
                    ArrayList<Bitmap> bitmaps = (ArrayList<Bitmap>) obj;
                    for (Bitmap b : bitmaps) {
                        cropSeekBar.addThumbnail(b);
                    }
                }
            }
        });
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_video_crop_activity);
        StatusBarUtil.setColor(this,getResources().getColor(R.color.color_black_1a1c1e));
        readIntentArgs(savedInstanceState);
        // isNeedCreate is inherited; when it is false, only the layout, the status bar colour and
        // the intent data are set up.
        if (!isNeedCreate) {
            return;
        }
        SdkManager.getInstance().syncService.pause();
        // Order matters here. initControls needs videoPath from readIntentArgs for the cropper
        // source and fetches the action bar that updateActionBarMenu uses. initVideoPlayer sets
        // layoutParams before initCropListener can start prepareVideo, which reads it.
        initControls();
        updateActionBarMenu();
        initVideoPlayer();
        initSeekBar();
        initQualityViews();
        updateQualityUi();
        initCropListener();
        changeStatusBarColor(R.color.comm_bottom_menu_btn_bg_nor);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the quality dialog, then releases the handler and the video view.
        if (qualityDialog != null) {
            qualityDialog.dismiss();
            qualityDialog = null;
        }
        if(handler != null){
            handler.release();
        }
        if (videoView != null) {
            videoView.release();
        }
    }
    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();
        // Recorded here so that thumbnail callbacks arriving after this pause skip their view
        // updates once the activity is finishing.
        finishing = isFinishing();
        ActivityTracker.getInstance().onPause(this);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.getInstance().onResume(ShareVideoCropActivity.this);
    }
    
    /**
     * Keeps Next and seeking disabled until prepareVideo and the thumbnail load enable them, and
     * starts preparation only after the cropper reports ready or failed, unless cancelled is set.
     */
    private void initCropListener(){
        // disable next buttons
        nextButton.setEnabled(false);
        cropSeekBar.setSeekEnable(false);
        
        // configure video cropper
        // 截取服务就绪后准备视频
        cropper.awaitReady(new ViewCaptureOptions(){
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onFinish(String url) {
                if(!cancelled){
                    // 准备原视频
                    // !!: 此处必须调用videoPath，默认不裁剪，后续接口通过判断cropPath来加载裁剪视频
                    prepareVideo(videoPath);
                }
            }

            @Override
            public void onFailed(String url) {
                if(!cancelled){
                    // 准备原视频
                    prepareVideo(videoPath);
                }            
            }

            @Override
            public void onCancel(String url) {
            }
            
            @Override
            public void onProgress(String url, int state, long totalTime, long averageTime,
                    Object obj) {
                
            }
            
            @Override
            public void onError(String url, String errorMsg, String tips) {
                
            }
            
            @Override
            public boolean isCanceled() {
                return cancelled;
            }
            
            @Override
            public void onData(String url, int state, Object obj) {
                
            }
        });
    }
    
    private void toggleKeepQuality() {
        if(qualityDialog == null){
            // The dialog is created on the first toggle only, which is why the initial
            // updateQualityUi call shows no dialog.
            qualityDialog = new QualityTipsDialog(this);
        }
        keepQuality = !keepQuality;
        updateQualityUi();
    }
    
    private void initControls() {
        actionBar = getSupportActionBar();
        cropper = SdkManager.getInstance().videoFrameUtils;
        // Stops any play task still held by the local resource service before this screen drives
        // its own player.
        if(SdkManager.getInstance().localResService.playTask != null){
            SdkManager.getInstance().localResService.playTask.stop();
        }
        
        // Points the shared cropper at this video's source key; this needs videoPath, so
        // readIntentArgs must run first.
        cropper.setSource(VideoFrameUtils.getSourceKey(videoPath));
        
        nextButton = findViewById(R.id.share_video_next);
        nextButton.setOnClickListener(this);
        
        cropTipsText = (TextView) findViewById(R.id.share_video_crop_tips_text);
    }
    
    private void initSeekBar(){
        cropSeekBar = (VideoCropSeekBar) findViewById(R.id.videoCropSeekBar);
        cropSeekBar.setSeekListener(new VideoCropSeekBar.SeekListener() {
            //开始拖动滑块
            @Override
            public void onSeekStart(VideoCropSeekBar seekBar) {
                autoSeek = false;
            }

            // False from onSeekStart to onSeekStop, that is, while the user drags a handle; only
            // then is playback stopped on each change and the preview frame shown.
            boolean autoSeek = true;

            //搓动结束
            @Override
            public void onSeekStop(VideoCropSeekBar seekBar, long startSeek, long endSeek) {
                autoSeek = true;
                // cancel(true) means the task's onPostExecute, which would re-enable Next, does
                // not run, so Next is enabled here instead.
                if (activeTask != null) {
                    VLog.v(TAG, "cancle runTask");
                    activeTask.cancel(true);
                    nextButton.setEnabled(true);
                }
                // The new start becomes seekPosition, used to seek back after playback completes,
                // and the player is limited to cropStart..cropEnd of the current file.
                seekPosition = startSeek;
                setCropStart(startSeek);
                setCropEnd(endSeek);
                try {
                    ActivityTracker.getInstance().setPlayRange(videoView, getCurrentPath(), cropStart, cropEnd);
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
                
                showFrameBitmap(null);
            }

            //拖动中
            @Override
            public void onSeekChanged(VideoCropSeekBar seekBar, final long startSeek, final long endSeek, boolean isDrag) {
                if (!autoSeek) {
                    ActivityTracker.getInstance().stopPlay(videoView, true);
                }
                // Each change builds a preview task that takes the frame at startSeek when the
                // start handle moved, otherwise at endSeek. For example, with cropStart 5000, a
                // change to 5000–30000 previews the frame at 30000 ms.
                pendingTask = new AsyncTask<Object, Boolean, Object>() {
                    private String path;
                    
                    @Override
                    protected Object doInBackground(Object... params) {
                        // Direct-frame sources return a Bitmap; other sources write the frame to a
                        // file and return a result code, which onPostExecute turns into a bitmap
                        // when it is 0.
                        if(VideoFrameUtils.isFrameDirect(getCurrentPath())){
                            return VideoFrameUtils.getFrame(getCurrentPath(),
                                    (cropStart!=startSeek)?startSeek:endSeek);
                        }
                        
                        path = VideoFrameUtils.getFramePath(getCurrentPath());
                        return VideoFrameUtils.extractFrame(getCurrentPath(), path, layoutParams.width, layoutParams.height, (cropStart!=startSeek)?startSeek:endSeek);
                    }
                    
                    @Override
                    protected void onPostExecute(Object res) {
                        // 滚动后及时显示帧
                        if(!autoSeek && res != null){
                            //路况Frame返回int
                            if(res instanceof Integer && ((Integer) res)==0){
                                showFrameBitmap(ImgUtils.getImageThumbnail(path, layoutParams.width, layoutParams.height));
                            }
                            if (res instanceof Bitmap) {
                                showFrameBitmap((Bitmap)res);
                            }
                        }
                        
                        // The range is committed here as well as in onSeekStop, so cropStart holds
                        // the last previewed start when the next task checks which handle moved.
                        setCropStart(startSeek);
                        setCropEnd(endSeek);
                        nextButton.setEnabled(true);
                      
                        // Chains the next waiting task: all but the newest queued task are
                        // dropped, so a fast drag previews only its latest position.
                        if(taskQueue.size() > 0) {
                            while(taskQueue.size() > 1){
                                taskQueue.remove();
                            }
                             activeTask = taskQueue.poll();
                            SystemUtils.asyncTaskExec(activeTask);
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        nextButton.setEnabled(false);
                    };
                };
                taskQueue.offer(pendingTask);
                // Starts the newest task now unless one is still running, in which case the
                // running task's onPostExecute starts it later. For example, three changes during
                // one extraction leave only the third to run next.
                if(taskQueue.size() > 0 && (activeTask == null || activeTask.getStatus() != AsyncTask.Status.RUNNING)) {
                   while(taskQueue.size() > 1){
                        taskQueue.remove();
                    }
                    activeTask = taskQueue.poll();
                    SystemUtils.asyncTaskExec(activeTask);
                }
            }
        });
    }
    
    private void initVideoPlayer(){
        shareVideoLayout = (FrameLayout) findViewById(R.id.shareVideoLy);
        //动态改变视频显示及其大小, 改成16:9 
        layoutParams = shareVideoLayout.getLayoutParams();

        DisplayMetrics dm = ScreenUtils.getDisplayMetrics(this);
        // Uses the shorter screen side as the width so the box is the same in either orientation,
        // with height = width * 9 / 16 in integer arithmetic; for example, a 1080x1920 screen
        // gives 1080x607.
        layoutParams.width = Math.min(dm.widthPixels, dm.heightPixels);
        layoutParams.height = layoutParams.width * 9/16;

        shareVideoLayout.setLayoutParams(layoutParams);       
        
        frameImage = (ImageView) findViewById(R.id.real_video_frame_img);
        videoView = (VVideoView) findViewById(R.id.share_video_crop_view);
        
        videoView.setCoverImage(R.drawable.background_share_video);
        // 注册视图
        ActivityTracker.getInstance().registerVideoView(this, videoView);
        // At first creation coverPath has not been set yet; prepareVideo later reloads the player
        // with the extracted cover.
        ActivityTracker.getInstance().loadVideo(videoView, "file://" + getCurrentPath(), resolutionValue, false, videoDuration, coverPath, null, layoutParams.width, layoutParams.height);
        videoView.setSupportPause(true);
        videoView.setSupportFullPlay(false);
        videoView.setSurfaceViewEnable(true);
        videoView.setIsSupportSeekBar(false);
        videoView.setSupportSport(false);
        videoView.setSupportShowOsd(false);
        
        // Playback state drives the progress poll: a start restarts it, and a pause or completion
        // stops it.
        ActivityTracker.getInstance().setPlayStateListener(this, new PlayStateListener() {
            @Override
            public void onPlayStopped(Activity activity, VVideoView videoView, String videoUrl) { 
            }
            
            @Override
            public void onPlayPaused(Activity activity, VVideoView videoView, String videoUrl) {
               handler.removeMessages(131074);
            }
            
            @Override
            public void onPlayCompleted(Activity activity, VVideoView videoView, String videoUrl) {
               handler.removeMessages(131074);
               // Completion sets Integer.MAX_VALUE as the progress and arms resumeSeek, so the
               // next start can seek back to seekPosition.
               cropSeekBar.setProgress(2147483647L);
               resumeSeek = true;
            }

            @Override
            public void onPlayStarted(Activity activity, VVideoView videoView, String videoUrl, boolean lastPlayState) {
                //开启定时器
                handler.removeMessages(131074);
                handler.sendEmptyMessage(131074);
                
                // Seeks back only when the tracker reports lastPlayState, the clip had completed
                // and a drag stop has set seekPosition; resumeSeek is cleared on every start.
                if (lastPlayState && resumeSeek && seekPosition != -1) {
                    ActivityTracker.getInstance().getCurrentPlayer().seekTo(seekPosition);
                }
                resumeSeek = false;
            }
        });
    }
    
    private void initActionbarCustom() {
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // The custom view is laid out to fill the action bar and is centred horizontally; the back
        // and title texts are set on it before it is attached.
        customActionView = getLayoutInflater().inflate(R.layout.share_video_custom_layout, null);
        ((TextView)customActionView.findViewById(R.id.share_video_back_tv)).setText(R.string.comm_btn_back);
        ((TextView)customActionView.findViewById(R.id.edit_title)).setText(R.string.player_title_crop);
        //自定义actionbar布局
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        actionBar.setCustomView(customActionView, params);
        
        // 去除自定义布局两侧的留白
        ViewParent actionBarRoot = customActionView.getParent();
        if(actionBarRoot!=null && (actionBarRoot instanceof Toolbar)) {
            Toolbar toolBar = (Toolbar)actionBarRoot;
            toolBar.setPadding(0, 0, 0, 0);
            toolBar.setContentInsetsAbsolute(0, 0);
        }
    }
    

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.share_video_back_ly) {
            finish();
        }
        //下一步
        else if(v.getId() == R.id.share_video_next){
            VLog.v("ShareVideoCropActivity", "share_video_next onclick");
            if (videoUnusual) {
                ToastUtils.show(R.string.video_unusual_text);
                return;
            }
            // 裁剪操作
            if (cropEnd - cropStart != videoDuration) {
                startCrop(cropStart, cropEnd, videoDuration);
            }
            // 不符合分享要求
            else if (isDurationOutOfRange()) {
                return;
            } else {
                proceedToShare(); 
            }
            
        }
        //质量
        else if(v.getId() == R.id.quality_setting_status_iv){
            toggleKeepQuality();
        }
        
    }

    
    private void proceedToShare() {
        // Next is disabled while a preview or crop runs, so this returns without leaving mid-task;
        // the performClick from cropVideo passes because onResult enables Next first.
        if (!nextButton.isEnabled()) {
            return;
        }
        ActivityTracker.getInstance().stopPlay(videoView, false);
        if (fromSharingExposure) {
            // Exposure clips look up their file record by the original path and discard it when it
            // is missing or not valid; the resolution falls back to "1920x1080".
            videoInfo = SdkManager.getInstance().localResService.fileDao.findByPath(videoPath, true);
            if(videoInfo == null || !videoInfo.valid) {
                videoInfo = null;
            }
            String res = VideoFrameUtils.getResolution(videoPath, "1920x1080");
            if (res == null) {
                res = "1920x1080";
            }
            handleVideoEvent(getCurrentPath(), res);
        }else{
        //直接打开水印滤镜界面
          openFilterActivity();
        }
    }
    private void openFilterActivity(){
      cropSeekBar.setWaiting(false);
      // Clears any queued 65538 message, so a pending handler request does not open the filter
      // screen again.
      handler.removeMessages(65538);
      //判断视频是否已提取卡片视频
      supportWatermark = SportVideoIndex.indexOf(videoPath) >= 0;
      
      // Passes both the original path and the cropped path; cropPath is null unless a crop
      // succeeded, and extra_video_iscrop tells which applies. This screen finishes right after
      // starting the next one.
      Intent intent = new Intent(this, ShareVideoFilterActivity.class);
      intent.putExtra("extra_video_cover", coverPath);
      intent.putExtra("share_filter_videopath", videoPath);
      intent.putExtra("share_filter_crop_videopath", cropPath);
      intent.putExtra("extra_video_duration", videoDuration);
      intent.putExtra("extra_video_resolution", resolution);
      intent.putExtra("extra_video_iskeepquality", keepQuality);
      intent.putExtra("extra_video_support_watermark", supportWatermark);
      intent.putExtra("extra_video_iscrop", cropped);
      intent.putExtra("extra_video_share", videoShare);
      intent.putExtra("extra_is_from_playback", fromPlayback);
      startActivity(intent);
      finish();
  }
    
    /** {@inheritDoc} */
    @Override
    public void updateActionBarMenu() {
        super.updateActionBarMenu();
        initActionbarCustom();
        // The custom layout's back item is wired to onClick, and its save item is hidden with
        // INVISIBLE.
        findViewById(R.id.share_video_back_ly).setOnClickListener(this);
        findViewById(R.id.share_video_save_ly).setVisibility(View.INVISIBLE);
    }
    
    public void setCropStart(long cropStart) {
        this.cropStart = cropStart;
    }

    public void setCropEnd(long cropEnd) {
        this.cropEnd = cropEnd;
    }

    /** {@inheritDoc} */
    @Override
    public void finish() {
        super.finish();
        // Every way of finishing, whether the back item, the home item or openFilterActivity, also
        // releases VideoFrameUtils here.
        VideoFrameUtils.release();
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        // Returns false for every message and handles none.
        return false;
    }  
    /** {@inheritDoc} */
    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }
}
