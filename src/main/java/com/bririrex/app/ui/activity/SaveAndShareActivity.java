/*
 * Shows a finished video in a small preview player with a row of share targets, and hands the file
 * at zipVideoPath to another app when one of them is tapped. onCreate registers for message
 * 2162689, then builds the views, reads the intent extras, sets up the custom action bar and sizes
 * the player, in that order. readIntentExtras relabels a button that initViews looked up, and
 * setupPlayer needs the path, resolution, cover and duration that readIntentExtras stores. Each
 * direct share button points the one shared ShareInfo at a package and activity before calling
 * shareVideo. The album button sends 2162689, and msgArrival finishes this screen when that
 * message reaches it.
 */
package com.bririrex.app.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.media.VideoFrameUtils;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.ui.player.ActivityTracker;
import com.bririrex.app.ui.util.ActivityHelper;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.ShareHelper;
import com.bririrex.app.ui.util.statusbar.StatusBarUtil;
import com.bririrex.app.ui.widget.VVideoView;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;

public class SaveAndShareActivity extends AbsActionbarActivity implements View.OnClickListener {
    private VVideoView shareVideoView;
    /**
     * Share target buttons. When AppConfig.isOversea is set, initViews shows facebookButton
     * through youtubeButton and hides wechatButton through friendButton; onroadButton and
     * moreButton keep their layout visibility.
     */
    private ImageView onroadButton, wechatButton, weiboButton, qqButton, friendButton, facebookButton, twitterButton,
            instagramButton, youtubeButton, moreButton;
    private Button goAlbumButton;
    private boolean videoFiltered;
    private boolean isSportOpen;
    private String srcVideoPath;
    private String zipVideoPath;
    private String coverPath;
    private String resolution;
    private View customActionView;
    private ActionBar actionBar;
    /**
     * One ShareInfo is reused by every share button. Each branch in onClick overwrites packageName
     * and activityName before using it, so no target carries over from an earlier tap. It is
     * created in readIntentExtras, so onClick relies on onCreate having run first.
     */
    private ShareHelper.ShareInfo shareInfo;
    private Context context;

    private boolean videoFlag;
    /**
     * Read from the extras and 0 when the extra is absent. It is passed to initVideo and to
     * shareToOther.
     */
    private long videoDuration;
    private boolean fromPlayback = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_and_share);
        StatusBarUtil.setStatusBarColor(SaveAndShareActivity.this, getResources().getColor(R.color.color_black_1a1c1e));
        // Registering here lets msgArrival close this screen on 2162689; onDestroy removes the
        // listener.
        SdkManager.getInstance().msgMgr.registerListener(2162689, this);
        initViews();
        readIntentExtras();
        updateActionBarMenu();
        setupPlayer();
    }

    private void initViews() {
        actionBar = getSupportActionBar();
        shareVideoView = (VVideoView) findViewById(R.id.sv_share_view);

        //分享至
        onroadButton = (ImageView) findViewById(R.id.btn_share_onroad);
        wechatButton = (ImageView) findViewById(R.id.btn_share_wechat);
        weiboButton = (ImageView) findViewById(R.id.btn_share_weibo);
        qqButton = (ImageView) findViewById(R.id.btn_share_qq);
        friendButton = (ImageView) findViewById(R.id.btn_share_friend);
        facebookButton = (ImageView) findViewById(R.id.btn_share_facebook);
        twitterButton = (ImageView) findViewById(R.id.btn_share_twitter);
        instagramButton = (ImageView) findViewById(R.id.btn_share_instagram);
        youtubeButton = (ImageView) findViewById(R.id.btn_share_youTube);
        moreButton = (ImageView) findViewById(R.id.btn_share_more);
        goAlbumButton = (Button) findViewById(R.id.btn_go_album);

        onroadButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        weiboButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        friendButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        instagramButton.setOnClickListener(this);
        youtubeButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        goAlbumButton.setOnClickListener(this);

        shareVideoView.setSupportFullPlay(false);
        // Only overseas builds change visibility here; other builds keep the layout's defaults for
        // all ten share buttons.
        if (AppConfig.isOversea) {
            facebookButton.setVisibility(View.VISIBLE);
            twitterButton.setVisibility(View.VISIBLE);
            instagramButton.setVisibility(View.VISIBLE);
            youtubeButton.setVisibility(View.VISIBLE);
            wechatButton.setVisibility(View.GONE);
            weiboButton.setVisibility(View.GONE);
            qqButton.setVisibility(View.GONE);
            friendButton.setVisibility(View.GONE);
        }
    }

    @Override protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Frees the preview player that setupPlayer configured before the message listener is
        // dropped.
        shareVideoView.release();
        SdkManager.getInstance().msgMgr.unregisterListener((MessageListener) this);
    }

    @Override protected void onPause() {
        super.onPause();
        // onPause and onResume report to the same ActivityTracker that setupPlayer binds the video
        // view to.
        ActivityTracker.getInstance().onActivityPause(this);
    }

    @Override protected void onResume() {
        super.onResume();
        ActivityTracker.getInstance().onActivityResume(this);
    }

    /**
     * Every message first goes to the base class. Only 2162689, the message the album button
     * sends, closes the screen, and the method returns false in every case.
     */
    @Override public boolean msgArrival(int what, Object obj) {
        super.msgArrival(what, obj);
        if (what == 2162689) {
            finish();
        }
        return false;
    }

    /**
     * Dispatches by view id. share_video_back_ly belongs to the custom action bar view wired in
     * updateActionBarMenu. Most branches log a count statistic before acting; the facebook,
     * twitter, instagram and youtube branches log none.
     */
    @Override public void onClick(View v) {
        if (v.getId() == R.id.share_video_back_ly) {
            finish();
        } else if (v.getId() == R.id.btn_go_album) {
            SdkManager.getInstance().statisticMgr.addCountInfo(
                    new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_PHONE));
            // Does not call finish directly. The message is sent through the message manager, and
            // msgArrival finishes this activity when that message is delivered to it.
            SdkManager.getInstance().msgMgr.sendMessage(2162689, (Object) this);
        } else if (v.getId() == R.id.btn_share_more) {
            SdkManager.getInstance().statisticMgr.addCountInfo(
                    new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_OTHER));
            shareMore();
        } else if (v.getId() == R.id.btn_share_onroad) {
            SdkManager.getInstance().statisticMgr.addCountInfo(
                    new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_ONROAD));
            // This target gets only the activity, not the video path. Its callback runs
            // onShareFinished whatever the result flag is.
            ShareHelper.shareToOnroad(SaveAndShareActivity.this, new ActivityHelper.Callback2() {
                @Override public void onResult(boolean isActionCompleted) {
                    onShareFinished();
                }
            });
        } else if (v.getId() == R.id.btn_share_wechat) {
            SdkManager.getInstance().statisticMgr.addCountInfo(
                    new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_FRIEND));
            // Each direct share branch sets a fixed package and activity name on the shared
            // ShareInfo, then shareVideo sends zipVideoPath to that component.
            shareInfo.packageName = "com.tencent.mm";
            shareInfo.activityName = "com.tencent.mm.ui.tools.ShareImgUI";
            shareVideo(shareInfo);
        } else if (v.getId() == R.id.btn_share_weibo) {
            SdkManager.getInstance().statisticMgr.addCountInfo(
                    new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_WEIBO));
            shareInfo.packageName = "com.sina.weibo";
            shareInfo.activityName = "com.sina.weibo.composerinde.ComposerDispatchActivity";
            shareVideo(shareInfo);
        } else if (v.getId() == R.id.btn_share_qq) {
            SdkManager.getInstance().statisticMgr.addCountInfo(
                    new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_QQ));
            shareInfo.packageName = "com.tencent.mobileqq";
            shareInfo.activityName = "com.tencent.mobileqq.activity.JumpActivity";
            shareVideo(shareInfo);
        } else if (v.getId() == R.id.btn_share_friend) {
            SdkManager.getInstance().statisticMgr.addCountInfo(
                    new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_FRIEND_CIRCLE));
            shareInfo.packageName = "com.tencent.mm";
            shareInfo.activityName = "com.tencent.mm.ui.LauncherUI";
            // This branch does not share the file. If the app is installed, it shows a dialog
            // whose confirm button only launches that app; otherwise the tap does nothing beyond
            // the statistic.
            if (ShareHelper.getInstance().isAppInstalled(shareInfo)) {
                showWechatTip();
            }
        } else if (v.getId() == R.id.btn_share_facebook) {
            shareInfo.packageName = "com.facebook.katana";
            shareInfo.activityName = "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias";
            shareVideo(shareInfo);
        } else if (v.getId() == R.id.btn_share_twitter) {
            shareInfo.packageName = "com.twitter.android";
            shareInfo.activityName = "com.twitter.composer.ComposerShareActivity";
            shareVideo(shareInfo);
        } else if (v.getId() == R.id.btn_share_instagram) {
            shareInfo.packageName = "com.instagram.android";
            shareInfo.activityName = "com.instagram.share.common.ShareHandlerActivity";
            shareVideo(shareInfo);
        } else if (v.getId() == R.id.btn_share_youTube) {
            shareInfo.packageName = "com.google.android.youtube";
            shareInfo.activityName = "com.google.android.youtube.UploadIntentHandlingActivity";
            shareVideo(shareInfo);
        }
    }

    private void shareVideo(ShareHelper.ShareInfo shareInfo) {
        // Converts zipVideoPath into a URI through CropFileInfo.toUriString and passes both the
        // URI and the raw path to shareFile, together with the target in shareInfo and the static
        // ShareHelper.shareType.
        ShareHelper.getInstance().shareFile(shareInfo, ShareHelper.shareType,
                Uri.parse(CropFileInfo.toUriString(zipVideoPath)), zipVideoPath, "");
    }

    private void readIntentExtras() {
        // shareInfo and context are set here, not in initViews; onClick and showWechatTip both
        // depend on them.
        shareInfo = new ShareHelper.ShareInfo();
        context = this;
        Intent intent = getIntent();
        // Missing boolean extras default to false, missing strings to null, and a missing duration
        // to 0.
        videoFlag = intent.getBooleanExtra("extra_video_flag", false);
        coverPath = intent.getStringExtra("extra_video_cover");
        srcVideoPath = intent.getStringExtra("extra_src_video_path");
        zipVideoPath = intent.getStringExtra("extra_zip_video_path");
        resolution = intent.getStringExtra("extra_video_resolution");
        videoFiltered = intent.getBooleanExtra("extra_video_filtered", false);
        videoDuration = intent.getLongExtra("extra_video_duration", 0);
        isSportOpen = intent.getBooleanExtra("extra_video_isopen_sport", false);

        fromPlayback = intent.getBooleanExtra("extra_is_from_playback", false);
        // Coming from playback only changes the button label. Its click still sends 2162689.
        if (fromPlayback) {
            goAlbumButton.setText(getString(R.string.back_to_playback));
        }
    }

    private void setupPlayer() {
        DisplayMetrics dm = ScreenUtils.getDisplayMetrics(this);
        // Sizes the player from the shorter screen side at 16:9, so the size does not depend on
        // orientation. On a 1080 by 1920 screen, width is 1080 and height is 1080 * 9 / 16 = 607
        // after integer division.
        int width = Math.min(dm.widthPixels, dm.heightPixels);
        int height = width * 9 / 16;
        // camRes is whatever parseResolution returns for the resolution extra. It is passed on
        // unchanged to initVideo.
        int camRes = VideoFrameUtils.parseResolution(resolution);

        // The cast assumes that sv_share_view sits directly in a RelativeLayout in
        // activity_save_and_share.
        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) shareVideoView.getLayoutParams();
        rParams.width = width;
        rParams.height = height;
        shareVideoView.setLayoutParams(rParams);
        // The view is bound to this activity in ActivityTracker before initVideo sets up the
        // source, the cover and the computed size.
        ActivityTracker.getInstance().bindVideoView(this, shareVideoView);

        ActivityTracker.getInstance().initVideo(shareVideoView, "file://" + zipVideoPath, camRes, false, videoDuration,
                coverPath, null, width, height);

        ActivityTracker.getInstance().setPlayRange(shareVideoView, zipVideoPath, 0, -1);
        // Preview-only settings: pausing is allowed, but full-screen play, the seek bar and the
        // OSD are off.
        shareVideoView.setSupportPause(true);
        shareVideoView.setSupportFullPlay(false);
        shareVideoView.setSurfaceViewEnable(true);
        shareVideoView.setIsSupportSeekBar(false);
        shareVideoView.setSupportShowOsd(false);
    }

    private void showWechatTip() {
        // Uses the context stored in readIntentExtras, which is this activity.
        final ConfirmDialog dialog = DialogFactory.createConfirmDialog(context, getString(R.string.open_wechat_info_tip));
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The intent starts as ACTION_SEND, but setAction replaces it with ACTION_MAIN
                // plus the launcher category. The app therefore opens at its launcher screen and
                // receives no file.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        dialog.cancelOnTouchOutside = true;
        dialog.show();
    }

    private void shareMore() {
        // Hands the file URI and duration to ShareHelper's general share path. The true flag, the
        // empty string and the trailing 0 are passed as given.
        ShareHelper.getInstance().shareToOther(this, true, "", Uri.parse(CropFileInfo.toUriString(zipVideoPath)),
                videoDuration, ShareHelper.shareType, 0);
    }

    private void onShareFinished() {
    }

    /**
     * Replaces the action bar content with share_video_custom_layout, which holds a back label and
     * a title, stretched to the full bar and centred horizontally.
     */
    @Override public void updateActionBarMenu() {
        super.updateActionBarMenu();
        // setDisplayOptions with one flag clears every other display option, so the default title
        // and home affordance are not shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // The view is inflated without a parent, which is why explicit ActionBar.LayoutParams are
        // built below.
        customActionView = getLayoutInflater().inflate(R.layout.share_video_custom_layout, null);
        ((TextView) customActionView.findViewById(R.id.share_video_back_tv)).setText(R.string.comm_btn_back);
        ((TextView) customActionView.findViewById(R.id.edit_title)).setText(R.string.video_share_save);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        actionBar.setCustomView(customActionView, lp);

        // When the bar is a Toolbar, its content insets and padding are zeroed so the custom view
        // can span the full width. Any other parent is left unchanged.
        ViewParent v = customActionView.getParent();
        if (v instanceof Toolbar) {
            Toolbar parent = (Toolbar) v;
            parent.setContentInsetsAbsolute(0, 0);
            parent.setPadding(0, 0, 0, 0);
        }

        // These ids live in the custom view, so the activity can find them only after
        // setCustomView. The back area routes to onClick. The save area is INVISIBLE rather than
        // GONE, so it still keeps its space in the bar.
        View menu = findViewById(R.id.share_video_back_ly);
        menu.setOnClickListener(this);
        menu = findViewById(R.id.share_video_save_ly);
        menu.setVisibility(View.INVISIBLE);
    }

}
