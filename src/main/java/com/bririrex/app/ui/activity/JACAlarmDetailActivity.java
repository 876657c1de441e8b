/*
 * Shows the details of one alarm: an event label, two times, a thumbnail image and a video entry.
 * onCreate builds the views first, then initData fills them. The data comes from a JSON string in
 * the "message" extra or, when that string is missing or empty, from a serialized alarm in the
 * "jac_alarm_detail" extra. showJacAlarm shows a locally cached thumbnail if one exists, otherwise
 * the remote URL, and caches the remote thumbnail to the same local path that openImagePreview
 * later requires. The jacAlarm field is shared by the click handlers, the menu-driven delete and
 * the outgoing intents.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.alarm.model.JacAlarm;
import com.bririrex.app.sdk.bz.device.model.CloudDevice;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.bean.OperateBean;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * JAC报警详情
 */

public class JACAlarmDetailActivity extends AbsActionbarActivity {
    private static final String TAG = "JACAlarmDetailActivity";

    private JacAlarm        jacAlarm;
    private TextView        eventTypeView;
    private TextView        serverTimeView;
    private TextView        timeView;
    private ImageView       imageView;
    private ImageView       videoImageView;
    private RelativeLayout  videoLayout;
    private String thumbPath;
    private OperateBean player;

    /**
     * Maps the numeric event type to a fixed display label. Codes 9, 22 and 23 each have their own
     * label, and every other value falls to the default label, including 0 from a missing JSON
     * key.
     */
    private String getEventTypeName(int type){
        String name;
        switch (type){
            case 9:
                name = "停车碰撞";
                break;
            case 22:
                name = "记录仪抓拍";
                break;
            case 23:
                name = "停车拍照";
                break;
            default:
                name = "行车碰撞";
                break;
        }
        return name;
    }

    private void showJacAlarm(JacAlarm jacAlarm) {
        VLog.v(TAG, "jacAlarmFromJac:" + jacAlarm);
        eventTypeView.setText(getEventTypeName(jacAlarm.getEventType()));
        serverTimeView.setText(TimeUtils.format(this.jacAlarm.getServerTime(), "MM/dd  HH:mm",true));
        timeView.setText(TimeUtils.getTimePlayBackSeekBar(jacAlarm.getTime(), true));

        // The cache path is built under the directory of the first device the SDK returns, with
        // the HD file's name appended. So the thumbnail path depends on the HD URL, even though
        // the image itself comes from the thumbnail URL.
        CloudDevice cloudDevice = (CloudDevice) SdkManager.getInstance().deviceService.getDevices().get(0);
        String localUrl = PathUtils.getDeviceFileDir(cloudDevice, 0);
        localUrl += FileUtils.getFileName(this.jacAlarm.getHdUrl());

        // The thumbnail name is the HD file name passed through getFileNameNoEx, with "_thumb.JPG"
        // appended, placed in the thumb directory derived from localUrl.
        thumbPath = PathUtils.getThumbDir(localUrl) +FileUtils.getFileNameNoEx(FileUtils.getFileName(localUrl)) + "_thumb.JPG";
        VLog.v(TAG, "localUrl:"+localUrl+" thumbLocalUrl:" + thumbPath);
        File file = new File(thumbPath);
        // On a first visit the cached file is absent, so the remote thumbnail URL is shown
        // instead.
        String path = file.exists()?thumbPath:jacAlarm.getThumbnailUrl();
        showThumbnail(path);

        // An empty or null HD or video URL hides the matching view together with its info label,
        // so the page only offers what the alarm carries.
        if(TextUtils.isEmpty(this.jacAlarm.getHdUrl())){
            imageView.setVisibility(View.GONE);
            findViewById(R.id.image_info).setVisibility(View.GONE);
        }
        if(TextUtils.isEmpty(this.jacAlarm.getVideoUrl())){
            videoLayout.setVisibility(View.GONE);
            findViewById(R.id.video_info).setVisibility(View.GONE);
        }

        // Fetches the remote thumbnail a second time as a bitmap and writes it to thumbPath. A
        // failed write is only printed. Later visits to this screen and taps on the image depend
        // on this file.
        Glide.with(VApplication.getContext())
                .asBitmap()
                .load(jacAlarm.getThumbnailUrl())
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        try {
                            //保存缩略图
                            ImgUtils.saveBitmapToFile(resource,thumbPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Loads the same source into both the image and the video cover, then resizes both views.
     */
    private void showThumbnail(String url) {
        Glide.with(VApplication.getContext())
                .load(url)
                .into(imageView);
        Glide.with(VApplication.getContext())
                .load(url)
                .into(videoImageView);
        adjustImageSize();
    }

    /**
     * Returns null only for an empty string; otherwise it always returns an alarm. Top-level
     * fields use opt getters and default to 0 when missing. The detail fields use strict getters,
     * so a missing detail object or key throws, is logged, and leaves the alarm with only the
     * top-level values set.
     */
    private JacAlarm parseJacAlarm(String msgErr) {
        if (StringUtils.isEmpty(msgErr)) {
            return null;
        }
        JacAlarm jacAlarm = new JacAlarm();
        try {
            JSONObject msg = new JSONObject(msgErr);
            long time = msg.optLong("time");
            long serverTime = msg.optLong("serverTime");
            int eventType = msg.optInt("eventType");
            jacAlarm.setTime(time);
            jacAlarm.setServerTime(serverTime);
            jacAlarm.setEventType(eventType);

            JSONObject detail = msg.optJSONObject("detail");
            int status = detail.getInt("status");
            String thumbnailurl = detail.getString("thumbnailurl");
            String hdurl = detail.getString("hdurl");
            String videourl = detail.getString("videourl");

            jacAlarm.setStatus(status);
            jacAlarm.setThumbnailUrl(thumbnailurl);
            jacAlarm.setHdUrl(hdurl);
            jacAlarm.setVideoUrl(videourl);

        } catch (Exception e) {
            VLog.v(TAG, e.toString());
        }
        return jacAlarm;
    }

    /**
     * Must run before initData, since showJacAlarm writes into these views and reads their ids.
     */
    private void initViews(){
        setContentView(R.layout.activity_jac_alarm_detail);
        eventTypeView = (TextView) findViewById(R.id.tv_jac_alarm_detail_event_type);
        serverTimeView = (TextView) findViewById(R.id.tv_jac_alarm_detail_server_time);
        timeView = (TextView) findViewById(R.id.tv_jac_alarm_detail_time);
        imageView = (ImageView) findViewById(R.id.iv_jac_alarm_detail);
        videoImageView = (ImageView) findViewById(R.id.iv_jac_alarm_detail_video);
        videoLayout = (RelativeLayout) findViewById(R.id.rl_jac_alarm_detail_video);
        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo();
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePreview();
            }
        });
    }

    /**
     * Both views get the screen width minus a margin on each side and a 16:9 height. For example,
     * a width of 1080 px with a 24 px margin gives a width of 1032 and a height of 1032*9/16 = 580
     * after integer division.
     */
    private void adjustImageSize(){
        DisplayMetrics metrics = ScreenUtils.getDisplayMetrics(this);
        int imgMarin = this.getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        int width = metrics.widthPixels - imgMarin*2;
        int height = width*9/16;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,height);
        params.leftMargin = imgMarin;
        params.rightMargin = imgMarin;
        imageView.setLayoutParams(params);

        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(width,height);
        videoParams.leftMargin = imgMarin;
        videoParams.rightMargin = imgMarin;
        videoImageView.setLayoutParams(videoParams);
    }

    /**
     * Previews only the locally cached thumbnail, so a tap does nothing until the background save
     * has written it. The alarm is passed along under the same extra key that initData reads.
     */
    private void openImagePreview(){
        File file = new File(thumbPath);
        if(!file.exists()){
            return;
        }
        String imgUrls[] = {thumbPath};

        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("imgs_extr", imgUrls);
        intent.putExtra("img_pos", 0);
        intent.putExtra("hide_ctrlmenu", false);
        intent.putExtra("hide_title", true);
        intent.putExtra("jac_alarm_detail",jacAlarm);
        startActivity(intent);
    }

    /**
     * Hands the video and thumbnail URLs to the OperateBean created at the end of initData, then
     * starts playback with null arguments.
     */
    private void playVideo(){
        player.videoUrl = jacAlarm.getVideoUrl();
        player.thumbUrl = jacAlarm.getThumbnailUrl();
        player.play(null,null);
    }

    private void initData() {
        getSupportActionBar().setTitle(R.string.jac_title_msg_detail);
        setTitleCenter(getSupportActionBar(), getString(R.string.jac_title_msg_detail));

        // The "message" extra takes priority. The serialized alarm is read only when that string
        // is missing or empty, and nothing is displayed if both are absent.
        String msgErr = getIntent().getStringExtra("message");
        jacAlarm = parseJacAlarm(msgErr);
        if (jacAlarm == null) {
            jacAlarm = (JacAlarm) getIntent().getSerializableExtra("jac_alarm_detail");
            if (jacAlarm != null) {
                showJacAlarm(jacAlarm);
            }
        }else{
            showJacAlarm(jacAlarm);
        }
        // Created after the alarm is shown; it is only used later, when the video layout is
        // tapped.
        player = new OperateBean(this);
    }

    // 删除告警信息
    private void deleteAlarm(){
        // doBackground deletes the current alarm through the SDK and collapses any nonzero code to
        // -1. On 0, doPost returns the deleted alarm to the caller with result code 0 and closes
        // the screen; otherwise it shows a failure toast.
        new VTask<Void, Integer>() {

            @Override
            protected Integer doBackground(Void param) {
                List<Long> ids = new ArrayList<>();
                ids.add(jacAlarm.getId());
                int code = SdkManager.getInstance().alarmService.deleteAlarms(ids);
                if (code != 0){
                    return -1;
                }else {
                    return 0;
                }
            }

            @Override
            protected void doPost(Integer msg) {
                if (msg == 0){
                    Intent intent = new Intent(JACAlarmDetailActivity.this, JACAlarmActivity.class);
                    intent.putExtra("delete_jac_alam", jacAlarm);
                    setResult(0, intent);
                    finish();
                }else {
                    ToastUtils.showToast("删除消息失败!");
                }
            }
        };
    }

    /**
     * The delete starts only from the confirm button, after the dialog is dismissed; the dialog
     * itself is cancelable.
     */
    public void confirmDelete() {
        final ConfirmDialog dialog = DialogFactory.createConfirmDialog(this, "确认删除该条消息？");
        dialog.cancelable = true;
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteAlarm();
            }
        });
        dialog.show();
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi () {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete action is added only when the app type is the custom one, so in other
        // configurations the menu never reaches confirmDelete.
        if(AppConfig.appType == AppConfig.DeviceType.Custom_jac_app){
            getMenuInflater().inflate(R.menu.menu_delete, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_menu) {
            confirmDelete();
            return true;
        }
        // The home button closes the screen but still passes the item on to the superclass.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
