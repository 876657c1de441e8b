/*
 * Plays one recorded clip from a camera's playback list full screen and lets the user step to
 * neighbouring clips, download the clip, take snapshots, and share, crop or delete a downloaded
 * copy. onCreate wires the views and listeners, reads the device and clip name from the intent,
 * then plays either a copy already in the device's download folder or the camera's remote path, as
 * chosen by resolvePlaybackPath. That method's results (downloadPath, isLocalFile, localFilePath,
 * fileDuration) later drive the menu, download and delete actions. Downloads go through the shared
 * download manager, whose callbacks feed a progress dialog and, on finish, replay the clip from
 * the local copy. While the screen is open applySuperDownload reconfigures the device's downloads,
 * and onDestroy reverses this through restoreDownloadState.
 */
package com.bririrex.app.ui.activity;

import com.bririrex.app.sdk.config.Hosts;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.DeviceListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.devicemanager.DeviceEventListener;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.bz.devicemanager.event.DeviceEvent;
import com.bririrex.app.sdk.bz.download.DownloadCallback;
import com.bririrex.app.sdk.bz.download.manager.DeviceDownloader;
import com.bririrex.app.sdk.bz.download.manager.DownloadManager;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.DownloadTask;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;
import com.bririrex.app.sdk.bz.playback.model.PlaybackFile;
import com.bririrex.app.sdk.bz.playback.cropfile.CropFileListener;
import com.bririrex.app.sdk.bz.playback.cropfile.CropVideoHelper;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.ShareHelper;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.PlaySurfaceView;
import com.bririrex.app.ui.widget.VVideoView;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.OperateDialog;
import com.bririrex.app.ui.widget.viewflow.SimpleMediaCtrl;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;

/**
 * 播放/下载一段视频
 */

public class PlaybackDownOneFileActivity extends AbsActionbarActivity implements View
        .OnClickListener, DeviceListener {
    private static final String TAG = PlaybackDownOneFileActivity.class.getSimpleName();

    // 测试开关
    private boolean statsEnabled = false;
    private PlaySurfaceView    playSurfaceView;
    // 播放媒体控制布局
    private MediaCtrlLineLayouter mediaCtrlLayout;
    // 播放控制条
    private SimpleMediaCtrl simpleMediaCtrl;
    private View controllerView;
    // 更多菜单
    private PopupWindow morePopupWindow;

    private ImageView snapshotImageView;

    /**
     * Only created when statsEnabled is true; onDestroy cancels it and sets it back to null.
     */
    private VTimer frameCheckTimer;
    /**
     * Shared VLC event dispatcher; uiHandler is added to it in initListeners and removed again in
     * releaseListeners.
     */
    private EventHandler vlcEventHandler;

    /**
     * Receives the VLC events routed through vlcEventHandler and the delayed hide message posted
     * by showSnapshot. The weak reference keeps a pending message from pinning the activity after
     * it closes.
     */
    private WeakHandler<PlaybackDownOneFileActivity> uiHandler = new WeakHandler<PlaybackDownOneFileActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 265 switches the controls to the paused state, which shows the play
                // icon.
                case 265: {
                    setPauseState(true);
                } break;

                // Message 200 is the one showSnapshot posts 5 seconds after showing a thumbnail.
                // It clears the bitmap and hides the view, and it is skipped when the view is
                // null.
                case 200: {
                    if (snapshotImageView != null) {
                        snapshotImageView.setImageBitmap(null);
                        snapshotImageView.setVisibility(View.GONE);
                    }
                } break;
            }
        }
    };

    /**
     * Set by resolvePlaybackPath: true when the clip already exists in the device's download
     * folder. updateControllerState uses it to choose between the local menu and the download
     * button.
     */
    private boolean  isLocalFile;
    /**
     * Holds the last path returned by resolvePlaybackPath, either a local file or the camera's
     * remote path. downloadCurrentFile and cancelDownload take the clip's file name from it.
     */
    private String   downloadPath;
    // 播放的本地文件路径
    private String   localFilePath;
    /**
     * Copied from the download store record when a local file is resolved. If no record is found
     * it keeps its previous value, which is passed on to sharing and cropping.
     */
    private long     fileDuration;
    private PlaybackFile currentPlaybackFile;
    private CameraDevice currentDevice;
    /**
     * Refreshed from the download manager on every findPlaybackFile call, so neighbours are always
     * looked up in the current list.
     */
    private List<PlaybackFile> playbackFileList;
    /**
     * Mirrors the paused state shown by simpleMediaCtrl; setPauseState changes both together.
     */
    private boolean isPaused;
    //是否是最新推送的回放文件
    private boolean isNewestPlaybackFile;
    private DeviceEventListener cameraWifiListener;
    /**
     * Set in onStop when the screen is hidden but not finishing; onResume clears it and resumes
     * playback once.
     */
    private boolean needResumePlay;
    /**
     * Player position captured in onStop and used by continuePlayVideo to seek back to where
     * playback stopped.
     */
    private long savedPlayTime;

    /**
     * Guards takeSnapshot so only one snapshot task runs at a time; onPostExecute resets it.
     */
    private boolean snapshotInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_playback_down_onefile);
        getSupportActionBar().hide();

        // Order matters: views must exist before listeners are attached, and initListeners looks
        // up currentDevice before initIntentData uses it. finish() inside initIntentData only
        // schedules closing, so the calls below still run.
        initViews();
        initListeners();
        initIntentData();
        updateControllerState();
        // Passing a null listener and false leaves the crop helpers running and clears the main
        // downloader's listener. The result is ignored here.
        applySuperDownload(null, false);

        // With the stats switch on, the decode and output frame rates are logged every second,
        // starting after one second, for as long as the screen lives.
        if (statsEnabled) {
            frameCheckTimer = new VTimer("check_frame");
            frameCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (playSurfaceView != null && playSurfaceView.getMediaPlayer() != null) {
                        float dec = playSurfaceView.getMediaPlayer().getOutputFps();
                        float dis = playSurfaceView.getMediaPlayer().getDecodeFps();
                        VLog.i(TAG, "statistics: fpsDecode=" + dis + " fpsOutput=" + dec);
                    }
                }
            }, 1000, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are dropped before super.onDestroy so that no callback reaches this screen
        // while it is being torn down.
        releaseListeners();
        super.onDestroy();
        if (frameCheckTimer != null) {
            frameCheckTimer.cancel();
            frameCheckTimer = null;
            VLog.v(TAG, "cancel check timer.");
        }
        // Runs last so that the device's normal download state returns once this screen no longer
        // needs the link.
        restoreDownloadState();

    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        // Only true when a device was resolved and its connectType equals 1; a null device gives
        // false.
        return currentDevice != null && currentDevice.connectType == 1;
    }

    @Override
    public void onClick(View v) {
        // 更多菜单
        if (v.getId() == R.id.more_menu_filter_layout) {
           dismissMoreMenu();
           openVideoCrop();
        } else if (v.getId() == R.id.more_menu_report_layout) {
            dismissMoreMenu();
            reportPlayback();
        }
        //删除
        else if (v.getId() == R.id.more_menu_delete_layout) {
            dismissMoreMenu();
            deleteCurrentFile();
        } else if (v.getId() == R.id.root) {
            dismissMoreMenu();
        }
        //进入图片浏览界面
        else if(v.getId() == R.id.sanpshot_img_show) {
            // The tag is the snapshot file path that showSnapshot stored on the thumbnail, so the
            // viewer opens that one image at position 0.
            String imagViewTag = (String) v.getTag();
            Intent imgintent = new Intent(this, ImagePagerActivity.class);
            imgintent.putExtra("imgs_extr", new String[]{imagViewTag});
            imgintent.putExtra("img_pos", 0);
            startActivity(imgintent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only after a stop that was not caused by finishing, so the first onResume after
        // onCreate does not restart playback.
        if (needResumePlay) {
            needResumePlay = false;
            continuePlayVideo();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A finishing screen releases everything now. Otherwise the current position is saved so
        // onResume can continue from it.
        if (isFinishing()) {
            releaseListeners();
        } else {
            needResumePlay = true;
            savedPlayTime = simpleMediaCtrl.getCurrentPosition();
            VLog.v(TAG, "on Stop save current play time = " + savedPlayTime);
        }
    }
    //查找回放列表中指定文件，类型 2：当前文件，4：上一个文件，8：下一个文件
    private PlaybackFile findPlaybackFile(String playbackFileName, int playbackFileType) {
        //取得当前设备所有文件
        this.playbackFileList = SdkManager.getInstance().deviceDownloadMgr.getPlaybackFiles(currentDevice);
        // Re-reads the device's list on each call, and a null list yields null. For types 4 and 8
        // a match at the list's edge does not return; the loop keeps looking and ends with null.
        if (playbackFileList == null)
            return null;

        if (!playbackFileList.isEmpty()) {
            // Example: list [a, b, c] with name b returns b for type 2, a for type 4 and c for
            // type 8. With name a, type 4 finds no index -1 and returns null. With duplicate
            // names, the first match that has a neighbour wins.
            for (int i = 0; i < playbackFileList.size(); i++) {
                String fileName = playbackFileList.get(i).fileName;
                if (playbackFileType == 2) {
                    if (fileName.equals(playbackFileName)) {
                        VLog.v(TAG, "playback file name = " + fileName);
                        return playbackFileList.get(i);
                    }
                } else if (playbackFileType == 4) {
                    if (fileName.equals(playbackFileName)) {
                        int prevFileIndex = i - 1;
                        if (prevFileIndex >= 0) {
                            VLog.v(TAG, "playback file name = " + fileName);
                            return playbackFileList.get(prevFileIndex);
                        }
                    }
                } else if (playbackFileType == 8) {
                    if (fileName.equals(playbackFileName)) {
                        int nextFileIndex = i + 1;
                        if (nextFileIndex < playbackFileList.size()) {
                            VLog.v(TAG, "playback file name = " + fileName);
                            return playbackFileList.get(nextFileIndex);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 更新下载进度条
     */
    private void showDownloadProgress(final int percent) {
        // 更新下载进度条
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the global UI handler so the dialog is touched on that handler's
                // thread. Updates are dropped once the dialog is gone or closed, and the percent
                // is inserted into the string resource by MessageFormat.
                if (operateProgressDialog != null && operateProgressDialog.isShowing()) {
                    operateProgressDialog.setProgress(percent, MessageFormat.format(
                            getString(R.string
                                    .operate_file_percent), percent));
                }
            }
        });
    }

    /**
     * 下载完成
     */
    private void onDownloadFinished(DownloadTask task) {
        // The store record is found by the task's path. Status 4 is written, plus the watermark
        // flag for watermark models, before the UI reacts. With no record nothing is stored, but
        // playback still switches over.
        CropFileInfo fileInfo = SdkManager.getInstance().deviceManager
                .downloadStore.getByPath(task.path);
        if (fileInfo != null) {
            fileInfo.status = 4;
            //下载完成后判断是否是有水印模式
            if(currentDevice != null && DeviceUtils.isWatermarkModel(currentDevice.model)) {
                fileInfo.watermark = true;
            }
            SdkManager.getInstance().deviceManager.downloadStore
                    .update(fileInfo);
        }
        // By now the file sits in the download folder, so resolvePlaybackPath below resolves it as
        // local and updateControllerState shows the local menu instead of the download button.
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                VLog.v(TAG, "finishDownload");
                // While the progress dialog is visible it is marked finished, and playback waits
                // until the user dismisses it. With no dialog showing, the local file plays at
                // once.
                if (operateProgressDialog != null && operateProgressDialog.isShowing()) {
                    operateProgressDialog.setFinishMessage(getString(R.string
                            .dialog_download_finish_des));
                    //下载完成
                    operateProgressDialog.markFinished();
                    operateProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // The screen's own onDestroy dismisses it too: nothing to play then.
                            if (isDestroy()) return;
                            playFile(resolvePlaybackPath(FileUtils.getFileName(task.path)));
                            updateControllerState();
                            setPauseState(false);
                            operateProgressDialog = null;
                        }
                    });
                } else {
                    playFile(resolvePlaybackPath(FileUtils.getFileName(task.path)));
                    updateControllerState();
                    setPauseState(false);
                }
            }
        });
    }

    /**
     * 下载进度对话框
     */
    private OperateDialog operateProgressDialog;


    /**
     * Builds the playback surface and controller. The controller layout is inflated into the OSD
     * container, and SimpleMediaCtrl is bound to the surface's player and starts hidden.
     */
    private void initViews() {
        playSurfaceView = (PlaySurfaceView) this.findViewById(R.id.play_surface_view);
        mediaCtrlLayout = (MediaCtrlLineLayouter) this.findViewById(R.id
                .osd_control_view);
        snapshotImageView = (ImageView) findViewById(R.id.sanpshot_img_show);
        //播放控制条布局
        controllerView = View.inflate(this, R.layout.playback_onefile_down_controller_layout,
                null);
        // The controller view is kept in controllerView because showMoreMenu anchors its popup to
        // the more icon inside it.
        mediaCtrlLayout.addView(controllerView);

        //回放控制条
        simpleMediaCtrl = new SimpleMediaCtrl(this, playSurfaceView.getMediaPlayer
                (), mediaCtrlLayout);
        mediaCtrlLayout.setSimpleMediaCtrl(simpleMediaCtrl);
        simpleMediaCtrl.hide();

        ScreenUtils.updateStatusBar(this, true);
    }

    /**
     * Only acts when show is true and a clip is selected; passing false does nothing. The cover
     * image is fetched over HTTP from the camera host, named after the clip's file name without
     * its extension plus the suffix _T and .jpg.
     */
    private void showPlaybackCover(boolean show) {
        if (show && currentPlaybackFile != null) {
            String snapshortPath = "http://" + Hosts.camera(currentDevice.ip) + "/" + FileUtils
                    .getFileNameNoEx(currentPlaybackFile.fileName) + "_T" + ".jpg";
            playSurfaceView.setPlaybackCover(snapshortPath, show);
            VLog.v(TAG, "cover path = " + snapshortPath);
        }
    }

    /**
     * Always starts at position 0 with no extra options, then requests the camera-side cover for
     * the current clip.
     */
    private void playFile(String filePath) {
        playSurfaceView.playVideo(filePath, 0,null);
        showPlaybackCover(true);
    }

    /**
     * Reads the device keys, clip name and newest flag from the intent. The screen closes if the
     * device is unknown, its playback list is null or empty, or the named clip is not in that
     * list.
     */
    private void initIntentData() {
        String cameraUuidName = getIntent().getStringExtra("extra_uuid");
        String cameraBssidName = getIntent().getStringExtra("extra_bssid");
        String playbackFileName = getIntent().getStringExtra("key_playback_name");
        isNewestPlaybackFile = getIntent().getBooleanExtra("key_newest_playback_file", false);
        currentDevice = SdkManager.getInstance().cameraManager.getDevice
                (cameraUuidName, cameraBssidName);

        VLog.v(TAG, "device uuid = " + cameraUuidName + ", bssid = " + cameraBssidName);
        if (currentDevice == null) {
            VLog.v(TAG, "device is null");
            finish();
            return;
        }
        //取得当前设备所有回放文件
        this.playbackFileList = SdkManager.getInstance().deviceDownloadMgr.getPlaybackFiles
                (currentDevice);
        if (playbackFileList == null || playbackFileList.isEmpty()) {
            VLog.v(TAG, "device playback file is empty");
            finish();
            return;
        }
        //当前要回放的一段文件的信息如名字，大小等
        currentPlaybackFile = findPlaybackFile(playbackFileName, 2);
        // Reached when the clip named in the intent is not in the list, for example when the extra
        // is missing. The user is told the video is empty before the screen closes.
        if (currentPlaybackFile == null) {
            ToastUtils.show(getString(R.string.playback_video_empty));
            VLog.v(TAG, "playback file is null");
            finish();
            return;
        }
        // Player setup happens before the first playFile: hardware decoding, pause support and no
        // looping.
        playSurfaceView.setPlayCacheBtnBackground(R.drawable.device_sel_play_btn);
        playSurfaceView.setHwDecodeMode(true);
        playSurfaceView.setSupportPause(true);
        playSurfaceView.setPlayLoop(false);
        //开始播放视频
        playFile(resolvePlaybackPath(currentPlaybackFile.fileName));
    }

    /**
     * Taps on the playback surface and its load and pause buttons; each keeps the controller's
     * play or pause icon in line with the player.
     */
    private PlaySurfaceView.PlayClickListener playClickListener = new PlaySurfaceView
            .PlayClickListener() {
        @Override
        public void onSurfaceClick(View v, PlaySurfaceView playSurfaceView) {
            // A tap toggles the controller's visibility and always closes the more menu.
            if (simpleMediaCtrl.isShowing()) {
                simpleMediaCtrl.hide();
            } else {
                simpleMediaCtrl.show();
            }

            dismissMoreMenu();
        }

        @Override
        public void onLoadClick(View v, PlaySurfaceView playSurfaceView) {
            VideoPlayer player = PlaybackDownOneFileActivity.this.playSurfaceView.getMediaPlayer();
            if (player != null) {
                // A paused player still shows the pause icon here, because the paused flag is
                // cleared just below and playback counts as resumed.
                if (player.isPlaying() || isPaused) {
                    simpleMediaCtrl.setPlayPauseIcon(R.drawable.player_sel_slide_pause);
                } else {
                    simpleMediaCtrl.setPlayPauseIcon(R.drawable.player_sel_slide_play);
                }
            }
            // Loading new content ends any pause, so the flag and the controller view are reset
            // together.
            if (isPaused) {
                isPaused = false;
                simpleMediaCtrl.setPaused(false);
                simpleMediaCtrl.updateView();
            }
        }

        @Override
        public void onPauseClick(View v, PlaySurfaceView playSurfaceView) {
            // Does nothing without a player; otherwise the icon reflects whether the player is
            // currently playing.
            VideoPlayer player = PlaybackDownOneFileActivity.this.playSurfaceView.getMediaPlayer();
            if (player == null)
                return;
            if (player.isPlaying()) {
                simpleMediaCtrl.setPlayPauseIcon(R.drawable.player_sel_slide_pause);
            } else {
                simpleMediaCtrl.setPlayPauseIcon(R.drawable.player_sel_slide_play);
            }
        }
    };

    /**
     * Keeps isPaused and the controller's paused flag in step. The icon shows the action on offer:
     * play while paused, pause while running.
     */
    private void setPauseState(boolean pause) {
        if (pause) {
            isPaused = true;
            simpleMediaCtrl.setPaused(true);
            simpleMediaCtrl.setPlayPauseIcon(R.drawable.player_sel_slide_play);
        } else {
            isPaused = false;
            simpleMediaCtrl.setPaused(false);
            simpleMediaCtrl.setPlayPauseIcon(R.drawable.player_sel_slide_pause);
        }
    }

    /**
     * Controller actions: close, play or pause, and stepping to the previous or next clip in the
     * device's list.
     */
    private SimpleMediaCtrl.ControlListener playbackControlListener = new SimpleMediaCtrl
            .ControlListener() {
        @Override
        public void onCloseClick(View v, VVideoView videoView) {
            finish();
        }

        @Override
        public void onPlayPauseClick(View v, VVideoView videoView) {
            // Toggles the player directly, then clears any paused flag whichever direction was
            // taken.
            VideoPlayer player = playSurfaceView.getMediaPlayer();
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                    simpleMediaCtrl.setPlayPauseIcon(R.drawable.player_sel_slide_play);
                } else {
                    player.resume();
                    simpleMediaCtrl.setPlayPauseIcon(R.drawable.player_sel_slide_pause);
                }
            }
            if (isPaused) {
                setPauseState(false);
            }
        }

        @Override
        public void onPrevClick(View v, VVideoView videoView) {
            if (currentPlaybackFile == null) {
                VLog.v(TAG, "current playback file is null");
                return;
            }

            // Type 4 returns the entry before the current one. At the head of the list it returns
            // null, the user sees a toast and the current clip keeps playing.
            PlaybackFile prevFile = findPlaybackFile(currentPlaybackFile.fileName, 4);
            if (prevFile == null) {
                ToastUtils.show(getString(R.string.playback_video_empty));
                return;
            }
            currentPlaybackFile = prevFile;
            playFile(resolvePlaybackPath(currentPlaybackFile.fileName));
            updateControllerState();
            setPauseState(false);
        }

        @Override
        public void onNextClick(View v, VVideoView videoView) {
            if (currentPlaybackFile == null) {
                VLog.v(TAG, "current playback file is null");
                return;
            }
            PlaybackFile nextFile = findPlaybackFile(currentPlaybackFile.fileName, 8);
            if (nextFile == null) {
                ToastUtils.show(getString(R.string.playback_video_empty));
                return;
            }
            // The first step forward away from a clip opened as the newest one posts event 197892
            // for the device once, and the flag is then cleared.
            if (isNewestPlaybackFile) {
                isNewestPlaybackFile = false;
                SdkManager.getInstance().deviceManager.notifyEvent(197892, currentDevice);
            }
            // The current clip is replaced only after a neighbour is found; the path is resolved
            // again because the next clip may be local or remote.
            currentPlaybackFile = nextFile;
            playFile(resolvePlaybackPath(currentPlaybackFile.fileName));
            updateControllerState();
            setPauseState(false);
        }
    };

    /**
     * Chooses between a downloaded copy and the camera's remote path for the given file name, and
     * records the choice in downloadPath, isLocalFile, localFilePath and fileDuration for later
     * actions. Example: with the file present in the download folder (getDirPath type 1), that
     * folder path is returned; otherwise currentDevice.getRemotePath(fileName) is.
     */
    private String resolvePlaybackPath(String fileName) {
        //取得该文件下载的目录
       downloadPath= PathUtils.getDirPath(currentDevice, 1) + fileName;
        //如果文件存在
        if(new File(downloadPath).exists()) {
            isLocalFile = true;
            localFilePath = downloadPath;
            // The duration comes from the download store record. With no record, fileDuration
            // keeps whatever an earlier clip left there.
            CropFileInfo fileInfo = SdkManager.getInstance().deviceManager.downloadStore.getByPath(localFilePath);
            if(fileInfo != null) {
                fileDuration = fileInfo.duration;
            }
        } else {
            // localFilePath is not cleared on the remote branch, so it still names the last local
            // clip resolved.
            isLocalFile = false;
            //下载远程URL
            downloadPath =currentDevice.getRemotePath(fileName);
        }
        return downloadPath;
    }

    private DownloadCallback downloadListener;
    private DownloadManager downloadManager;
    /**
     * Attaches every listener this screen needs. releaseListeners undoes each registration, so
     * anything added here must also be removed there.
     */
    private void initListeners() {
        downloadManager = SdkManager.getInstance().deviceManager.downloadMgr;
        playSurfaceView.setOnPlayClickListener(playClickListener);

        simpleMediaCtrl.setControlListener(playbackControlListener);
        simpleMediaCtrl.setActionListener(downloadSnapListener);
        simpleMediaCtrl.setMenuListener(moreMenuListener);

        //VLC事件处理器
        vlcEventHandler = EventHandler.getInstance();
        // From here on VLC events reach uiHandler, including the pause message handled there.
        vlcEventHandler.addHandler(uiHandler);

        //设备连接监听
        SdkManager.getInstance().cameraManager.addListener(this);
        snapshotImageView.setOnClickListener(this);
        //无线监听
        cameraWifiListener = new DeviceEventListener() {
            @Override
            public void onWifiConnected(CameraDevice dev) {
                // When the camera's Wi-Fi comes back, playback restarts from savedPlayTime unless
                // the screen is closing.
                if (!isFinishing()) {
                    VLog.v(TAG, "onCameraWifiConnected initData");
                    continuePlayVideo();
                }
            }

            @Override
            public void onWifiStateChanged(boolean wifiConnected) {}

            @Override
            public void onDeviceEvent(DeviceEvent event) {}
        };

        // Registered on the shared event center; releaseListeners removes the same instance.
        SdkManager.getInstance().eventCenter.deviceEvents.addListener(cameraWifiListener);
        //注册状态监听
        // initIntentData runs after this, so the device is looked up here from the same extras.
        currentDevice = SdkManager.getInstance().cameraManager.getDevice
                (getIntent().getStringExtra("extra_uuid"), getIntent().getStringExtra("extra_bssid"));
        if (currentDevice != null) {
            // Event 0 from the crop listener posts event 197892 for the device. The listener is
            // keyed by the device's uuid and is unregistered by uuid.
            CropFileListener cropFileListener = new CropFileListener() {
                @Override
                public void onNotify(int event, Object extra) {
                    if (event == 0) {
                        VLog.v(TAG, "notify playback list refresh");
                        SdkManager.getInstance().deviceManager
                                .notifyEvent(197892, currentDevice);
                    }
                }
            };

            SdkManager.getInstance().deviceDownloadMgr.registerListener
                    (currentDevice.uuid, cropFileListener);
        }
        //视频下载监听
        downloadListener = new DownloadCallback() {
            @Override
            public void onAdd(DownloadTask task) {

            }

            @Override
            public void onFinish(DownloadTask task) {
                // Hidden tasks are ignored in every callback, so only tasks without the hidden
                // flag affect this screen's dialog and toasts.
                if(task.isHidden())
                    return;
                onDownloadFinished(task);
            }

            @Override
            public void onComplete(DownloadTask task) {
                if(task.isHidden())
                    return;
                // onComplete reports progress, not completion: it forwards the task's current
                // percent to the progress dialog.
                showDownloadProgress(task.getProgress());
            }

            @Override
            public void onError(DownloadTask task) {
                if(task.isHidden())
                    return;

                // A failed download closes the progress dialog and names the failed file in an
                // error toast.
                dismissDownloadDialog();
                ToastUtils.showError(MessageFormat.format(getString(R.string.download_msg_fiel_down_error), FileUtils.getFileName(task.path)));
            }

            @Override
            public void onCancel(DownloadTask task) {
                if(task.isHidden())
                    return;

                // Cancelling only shows a toast. The dialog is already closed by cancelDownload,
                // which starts the cancel.
                ToastUtils.showError(MessageFormat.format(getString(R.string.download_msg_cancel_down_success), FileUtils.getFileName(task.path)));
            }
        };
        // Added to the shared download manager; releaseListeners removes it with the same
        // reference.
        downloadManager.addCallback(downloadListener);
    }

    /**
     * Reverses initListeners and also destroys the player surface and controller. It can run from
     * both onStop, when finishing, and onDestroy.
     */
    private void releaseListeners() {
        SdkManager.getInstance().cameraManager.removeListener((DeviceListener) this);
        SdkManager.getInstance().eventCenter.deviceEvents.removeListener(cameraWifiListener);
        //VLC事件处理器
        if (vlcEventHandler != null) {
            vlcEventHandler.removeHandler(uiHandler);
            vlcEventHandler = null;
        }
        //消息头
        if (uiHandler != null) {
            // Removing all callbacks and messages drops a pending thumbnail hide so it cannot fire
            // after release.
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (playSurfaceView != null) {
            playSurfaceView.destroy();
        }
        if (simpleMediaCtrl != null) {
            simpleMediaCtrl.release();
        }
        if (currentDevice != null) {
            SdkManager.getInstance().deviceDownloadMgr.unregisterListener(currentDevice.uuid);
        }
        //当前界面关闭的时候取消监听
        downloadManager.removeCallback(downloadListener);
        // Closes the more menu so its popup is not left attached to a finishing window.
        dismissMoreMenu();
    }

    /**
     * Controls are enabled in every case. Local clips get the local menu (share, crop, delete) and
     * hide the download button, and remote clips get the reverse.
     */
    private void updateControllerState() {
        simpleMediaCtrl.setControlsEnabled(true);
        //判断是否是下载的本地文件
        simpleMediaCtrl.setLocalMenuVisibility(isLocalFile ? View.VISIBLE : View.GONE);
        simpleMediaCtrl.setDownloadVisibility(isLocalFile ? View.GONE : View.VISIBLE);
        simpleMediaCtrl.updateView();
    }

    private SimpleMediaCtrl.MenuListener moreMenuListener = new SimpleMediaCtrl.MenuListener() {
        @Override
        public void onMoreClick(View view) {
            // The more button toggles: a visible popup is closed, otherwise a new one is built.
            if (morePopupWindow != null && morePopupWindow.isShowing()) {
                dismissMoreMenu();
            } else {
                showMoreMenu();
            }
        }

        @Override
        public void onFilterClick(View view) {
            // Shares the local copy as a video using localFilePath and fileDuration, so it only
            // makes sense once a local file has been resolved.
            ShareHelper.getInstance().share(PlaybackDownOneFileActivity.this, false, "",
                    Uri.parse(CropFileInfo.toFileUri(localFilePath)), fileDuration,
                    ShareHelper.TYPE_VIDEO);
        }
    };

    private SimpleMediaCtrl.PlaybackActionListener downloadSnapListener = new SimpleMediaCtrl.PlaybackActionListener() {
        @Override
        public void onDownloadClick() {
            VLog.v(TAG, "onPlaybackDownload");
            //隐藏控制按钮
            simpleMediaCtrl.hide();
            // Controls are hidden first so the download dialog is not covered.
            downloadCurrentFile();
        }

        @Override
        public void onSnapClick() {
            VLog.v(TAG, "onPlaybackSnap");
            //隐藏控制按钮
            simpleMediaCtrl.hide();
            // The controller is hidden before the frame is captured.
            takeSnapshot();
        }
    };

    /**
     * A new popup is inflated on each call; clicks on its entries go to this activity's onClick,
     * which closes it before acting.
     */
    private void showMoreMenu() {
        View moreMenuLayout = View.inflate(this, R.layout.player_local_more_menu_layout, null);
        // Measuring with unspecified sizes gives the layout's natural width, used as the popup
        // width; the height fills the parent.
        moreMenuLayout.measure(0, 0);
        morePopupWindow = new PopupWindow(
                moreMenuLayout, moreMenuLayout.getMeasuredWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
        // Anchored below the more icon inside the controller layout.
        morePopupWindow.showAsDropDown(controllerView.findViewById(R.id.iv_more_menu));
        moreMenuLayout.setBackgroundColor(ContextCompat
                .getColor(this, R.color.comm_transparent_00));
        // 裁剪
        moreMenuLayout.findViewById(R.id.more_menu_filter_layout).setOnClickListener(this);
        // 上报
        moreMenuLayout.findViewById(R.id.more_menu_report_layout).setOnClickListener(this);
        // 删除
        moreMenuLayout.findViewById(R.id.more_menu_delete_layout).setOnClickListener(this);
        // 点击空白处让popwindow消失
        moreMenuLayout.findViewById(R.id.root).setOnClickListener(this);
        //暂时隐藏上报功能
        moreMenuLayout.findViewById(R.id.more_menu_report_layout).setVisibility(View.GONE);

        // For this custom device type the crop entry is hidden too, leaving only delete visible.
        if (AppConfig.deviceType == AppConfig.DeviceType.Custom_suning_app){
            //该定制版本去除裁剪功能
            moreMenuLayout.findViewById(R.id.more_menu_filter_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Sets the reference to null after dismissing, so the next onMoreClick builds a fresh popup.
     */
    private void dismissMoreMenu() {
        if (morePopupWindow != null && morePopupWindow.isShowing()) {
            morePopupWindow.dismiss();
            morePopupWindow = null;
        }
    }

    // 打开视频裁剪
    private void openVideoCrop() {
        // Sends the single local clip and its duration as one-element arrays, marked as coming
        // from playback.
        Intent intent = new Intent(this, ShareVideoCropActivity.class);
        intent.putExtra("all_res_list", new String[]{localFilePath});
        intent.putExtra("all_duration_list", new long[]{fileDuration});
        intent.putExtra("is_from_playback", true);
        startActivity(intent);
    }

    private void reportPlayback() {
    }

    // 删除下载文件
    private void deleteCurrentFile(){
        final String fileName =localFilePath.replace("file://","");
        String delete_message  = getString(R.string.delete_video_confirm);
         final ConfirmDialog dialog = DialogFactory.createConfirmDialog(this, delete_message);
        dialog.cancelable = true;
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (SdkManager.getInstance().deviceManager.deleteFile(fileName)) {
                    ToastUtils.showError(R.string.album_msg_all_file_deleted);
                    SdkManager.getInstance().deviceManager.notifyEvent(197892, currentDevice);
                    finish();
                } else {
                    ToastUtils.showError(R.string.comm_file_del_failed);
                }
            }

        });
        dialog.show();
    }

    /**
     * 开启快速下载模式
     */
    private boolean applySuperDownload(DeviceDownloader.DownloadListener listener, boolean stopCropHelpers) {
        // Returns false when there is no device or no super download device. Otherwise super
        // download is enabled on a background thread, other downloads may be paused, and the
        // listener is moved onto the main device's downloader.
        if (currentDevice == null || currentDevice.getSuperDownloadDevice() == null)
            return false;

        // The enable call runs on a named background thread and is started even if the method
        // later returns false because no downloader is found.
        new VRunnable("setSuperDownloadEnable") {
            @Override
            public void vrun() {
                SdkManager.getInstance().cameraManager.setSuperDownloadEnable(currentDevice.getSuperDownloadDevice(), true);
            }
        }.start();

        // Optionally stops the crop helpers of the super download device and, when linked, of the
        // linked side.
        if (stopCropHelpers) {
            CropVideoHelper cropHelper = SdkManager.getInstance().deviceDownloadMgr.getCropHelper(currentDevice.getSuperDownloadDevice());
            if (cropHelper != null) {
                cropHelper.stop();
            }
            if (currentDevice.hasLinkedDevice()) {
                // With a linked pair the other side is the current device itself when the main
                // device is in AP mode, otherwise the linked device. The same choice is used for
                // downloaders below and in restoreDownloadState.
                CropVideoHelper linkCropHelper = currentDevice.getMainDevice().isApMode() ?
                        SdkManager.getInstance().deviceDownloadMgr.getCropHelper(currentDevice) :
                        SdkManager.getInstance().deviceDownloadMgr.getCropHelper(currentDevice.getLinkedDevice());
                if (linkCropHelper != null) {
                    linkCropHelper.stop();
                }
            }
        }
        // Unless the device supports multiple downloads, pauseDevice is called with a null device.
        if (!currentDevice.isMultiDownload()) {
            SdkManager.getInstance().deviceManager.downloadMgr.pauseDevice((CameraDevice) null);
        }
        // Only the main device's downloader gets the listener; the linked downloader's listener is
        // set to null.
        DeviceDownloader downloader = SdkManager.getInstance().deviceManager.downloadMgr.getDeviceTask(currentDevice.getMainDevice());
        if (downloader == null)
            return false;
        downloader.setDownloadListener(listener);
        if (currentDevice.hasLinkedDevice()) {
            DeviceDownloader linkDownloader = currentDevice.getMainDevice().isApMode() ?
                    SdkManager.getInstance().deviceManager.downloadMgr.getDeviceTask(currentDevice) :
                    SdkManager.getInstance().deviceManager.downloadMgr.getDeviceTask(currentDevice.getLinkedDevice());
            if (linkDownloader != null) {
                linkDownloader.setDownloadListener((DeviceDownloader.DownloadListener) null);
            }
        }
        // True means the listener change was applied to the main downloader.
        return true;
    }

    /**
     * 挂起快速下载模式
     */
    private void restoreDownloadState() {
        // Needs a main device that is still connected; otherwise the download state is left as it
        // is.
        if (currentDevice == null || currentDevice.getMainDevice() == null)
            return;
        if(!currentDevice.getMainDevice().connected){
            VLog.v(TAG, "!dev.isConnected return.");
            return;
        }

        // Super download is switched off for the main device on a background thread.
        new VRunnable("setSuperDownloadEnable:" + TAG) {
            @Override
            public void vrun() {
                SdkManager.getInstance().cameraManager.setSuperDownloadEnable(currentDevice.getMainDevice(), false);
            }
        }.start();

        // The main downloader is paused first. It is resumed only when the main device's
        // restartDownload flag is set.
        DeviceDownloader downloadTask = SdkManager.getInstance().deviceManager.downloadMgr.getDeviceTask(currentDevice.getMainDevice());
        if(downloadTask != null)
            downloadTask.pause();
        //如果恢复延迟则将另外一路继续下载
        if (currentDevice.getMainDevice().restartDownload && downloadTask != null){
            downloadTask.resume();
            // Linked pairs resume the other side's downloader. Without a linked device,
            // restartDevice is called with a null device and any exception is logged instead of
            // thrown.
            if (currentDevice.hasLinkedDevice()) {
                DeviceDownloader linkDownloadTask = currentDevice.getMainDevice().isApMode() ? SdkManager.getInstance().deviceManager.downloadMgr.getDeviceTask(currentDevice) :
                        SdkManager.getInstance().deviceManager.downloadMgr.getDeviceTask(currentDevice.getLinkedDevice());
                if ( linkDownloadTask != null){
                    linkDownloadTask.resume();
                }
            } else {
                VLog.i(TAG, "deviceDownloadMgr==null restart all");
                try {
                    SdkManager.getInstance().deviceManager.downloadMgr.restartDevice((CameraDevice) null);
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
            }
        }
        CropVideoHelper mDownCropHelper;
        // The crop helpers of the main device and, when linked, the other side are refreshed with
        // their own devices, using the same AP mode choice as above.
        mDownCropHelper = SdkManager.getInstance().deviceDownloadMgr.getCropHelper(currentDevice.getMainDevice());
        if (mDownCropHelper != null) {
            mDownCropHelper.refresh( currentDevice.getMainDevice());
        }
        if (currentDevice.hasLinkedDevice()) {
            mDownCropHelper = currentDevice.getMainDevice().isApMode() ?
                    SdkManager.getInstance().deviceDownloadMgr.getCropHelper(currentDevice) : SdkManager.getInstance().deviceDownloadMgr.getCropHelper(currentDevice.getLinkedDevice());
            if (mDownCropHelper != null) {
                mDownCropHelper.refresh(currentDevice.getMainDevice().isApMode() ? currentDevice : currentDevice.getLinkedDevice());
            }
        }
    }
    /**
     * Resumes playback of the URL the surface last played at savedPlayTime, after a 200 ms pause
     * taken in the background step.
     */
    private void continuePlayVideo() {
        new VTask<Object, Object>() {
            @Override
            protected Object doBackground(Object param) {
                VThreadUtil.sleep(200);
                return null;
            }

            @Override
            protected void doPost(Object result) {
                VLog.v(TAG, "continuePlayVideo play time = " + savedPlayTime);
                String url = playSurfaceView.getPlayingUrl();
                VideoPlayer player = playSurfaceView.getMediaPlayer();
                // The player is restarted only when it exists and a URL was playing. The cover and
                // the surface's playVideo then run with the same URL and position.
                if (player != null && !StringUtils.isEmpty(url)) {
                    player.play(url, 2, savedPlayTime);
                }
                showPlaybackCover(true);
                playSurfaceView.playVideo(url, savedPlayTime, null);
            }
        };
    }

    //下载当前视频文件
    private void downloadCurrentFile(){
        // Downloads the clip named by the last resolved downloadPath. Playback is stopped, the
        // progress dialog opens, and one task is queued; progress and the result come back through
        // downloadListener.
        VLog.v(TAG, "download:" + downloadPath);
        // 停止当前播放的视频
        VideoPlayer player = playSurfaceView.getMediaPlayer();
        if (player != null) {
            player.stop();
            simpleMediaCtrl.setPlayPauseIcon(R.drawable.player_sel_slide_play);
        }
        // Clearing the paused state keeps the controller consistent after the player has been
        // stopped.
        if (isPaused) {
            setPauseState(false);
        }
        showDownloadDialog();

        // 添加到下载列表
        List<MediaFile> fileList = new ArrayList<MediaFile>(1);
        // The task is built from the file name only and this device; it is marked temporary, with
        // status 3 and autoStart, so it begins without further calls.
        CropFileInfo video = new CropFileInfo(FileUtils.getFileName(downloadPath), currentDevice);
        video.temporary = true;
        video.status = 3;
        video.autoStart = true;
        VLog.v(TAG, "video = " + video);
        fileList.add(video);
        downloadManager.addTasks(fileList);
    }

    @Override
    public void onDeviceDisconnect(CameraDevice device) {
        // Ignored while closing. Otherwise the screen closes only when the disconnected device's
        // bssid matches the current one, compared without regard to case.
        if(isFinishing())
            return;
        if(currentDevice!=null && device.bssid.equalsIgnoreCase(currentDevice.bssid)) {
            ToastUtils.show(MessageFormat.format(getString(R.string.device_msg_disconncet), device.getDeviceName()));
            finish();
        }
    }

    @Override
    public void onDeviceUpdate(CameraDevice device) {

    }

    /**
     * Creates a new dialog each time, with a 0 to 100 range starting at 0 percent. The cancel
     * button and the back key both call cancelDownload.
     */
    private void showDownloadDialog() {
        operateProgressDialog = new OperateDialog(this);
        operateProgressDialog.setProgressVisible(true);
        operateProgressDialog.setMaxProgress(100);
        operateProgressDialog.setProgressText(MessageFormat.format(getString(R.string.operate_file_percent), 0));
        operateProgressDialog.setDescription(MessageFormat.format(getString(R.string.dialog_operate_file_des), getString(R.string.dialog_operate_file_download)));

        operateProgressDialog.setCancelCallback(new VCallBack() {
            @Override
            public Object callBack(Object arg) {
                cancelDownload();
                return null;
            }
        });

        operateProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelDownload();
                }
                // Returning false lets the dialog's normal back key handling continue after the
                // cancel has been started.
                return false;
            }
        });
        operateProgressDialog.show();
    }

    private void dismissDownloadDialog() {
        // Posted to the global UI handler because it is called from download callbacks; the
        // reference is cleared only when the dialog was showing.
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                if(operateProgressDialog != null && operateProgressDialog.isShowing()){
                    operateProgressDialog.dismiss();
                    operateProgressDialog = null;
                }
            }
        });
    }

    //取消下载
    private void cancelDownload(){
        // Builds a descriptor with the same file name, device and temporary flag as
        // downloadCurrentFile and asks the manager to cancel it.
        List<MediaFile> fileList = new ArrayList<MediaFile>(1);
        CropFileInfo video = new CropFileInfo(FileUtils.getFileName(downloadPath), currentDevice);
        video.temporary = true;
        fileList.add(video);
        downloadManager.cancelTasks(fileList);
        // The dialog is dismissed here but its reference is kept.
        if(operateProgressDialog != null && operateProgressDialog.isShowing()) {
            operateProgressDialog.dismiss();
        }
    }

    /**
     * Shows a square thumbnail of the saved image, both sides capture_thumb_width pixels, and
     * keeps the full path in the view's tag for onClick to open.
     */
    public void showSnapshot(String snapshotPath) {
        snapshotImageView.setVisibility(View.VISIBLE);
        snapshotImageView.setTag(snapshotPath);
        snapshotImageView.setImageBitmap(ImgUtils.getImageThumbnail(snapshotPath, getResources().getDimensionPixelSize(R.dimen.capture_thumb_width), getResources()
                .getDimensionPixelSize(R.dimen.capture_thumb_width)));
        if (uiHandler != null) {
            // Message 200 hides the thumbnail after 5000 ms; a newer snapshot posts another
            // message without removing the earlier one.
            uiHandler.sendEmptyMessageDelayed(200, 5 * 1000);
        }
    }

    /**
     * 截图，保存到本地并根据camera分组
     */
    private void takeSnapshot() {
        // A second request while one is running only shows a toast.
        if (snapshotInProgress) {
            ToastUtils.show("截图中，请稍后...");
            return;
        }
        snapshotInProgress = true;
        AsyncTask snapTask = new AsyncTask() {
            String path = "";
            // In AP mode the image is stored under the current device with prefix B_; otherwise it
            // goes under the main device with prefix A_.
            CameraDevice device = currentDevice.getMainDevice().isApMode()? currentDevice : currentDevice.getMainDevice();
            String prefix = currentDevice.getMainDevice().isApMode()? "B_" : "A_";

            @Override
            protected void onPreExecute() {
                // The path is built on the UI thread before the background work: the device's
                // folder for type 0, the prefix and a 14-digit yyyyMMddHHmmss timestamp, then
                // .jpg.
                String dirPath = PathUtils.getDirPath(device, 0);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                String fileName = prefix + formatter.format(new Date()) + ".jpg";
                path = dirPath + fileName;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // The player writes the frame to path. Success needs both a true result and an
                // existing file, and only then is the image saved for the device.
                boolean rst = playSurfaceView.getMediaPlayer().snapshot(path);
                File downedFile = new File(path);
                VLog.v(TAG, "snapshot:rst=" + rst + "," + path + ",downedFile.exists()"
                        + downedFile.exists());
                if (!rst || !downedFile.exists()) {
                    return -1;
                } else {
                    SdkManager.getInstance().deviceManager.saveSnapshot(downedFile, false,device);
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Object result) {
                // The flag is reset before the result is checked, so a failure still allows the
                // next snapshot. A result of -1 shows the failure toast and 0 shows the thumbnail.
                snapshotInProgress = false;
                if((Integer)result != 0) {
                    ToastUtils.show(R.string.snap_plabck_fail);
                }
                else {
                    showSnapshot(path);
                }
            }
        };

        // Started through SystemUtils rather than calling execute on the task directly.
        SystemUtils.asyncTaskExec(snapTask);
    }

}
