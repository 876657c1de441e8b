/*
 * Player overlay that shows a GPS status icon, a location-mode button, a "more" button with a
 * one-time tip popup, and a horizontal strip of users the current camera is shared with. init must
 * run first: it binds the child views, reads the first-use flag from PrefsStore, builds the
 * share-user adapter and switches to half_bottom mode. updateGpsStatus sets gpsEnabled, which
 * decides through handler message 66 whether the more button is shown and also gates the tip.
 * Making the view visible tries the tip after 2 seconds; once shown, a timer sends message 2 after
 * 5 seconds to dismiss it. release cancels the timer, every pending handler message or runnable,
 * and any open popup.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.playback.model.DeviceStatus;
import com.bririrex.app.sdk.bz.gps.model.GpsPoint;
import com.bririrex.app.sdk.bz.playback.model.PlaybackInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.prefs.PrefsStore;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.PopupBuilder;
import com.bririrex.app.ui.widget.VHorizontalListView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class FrameMapView extends AbsFrameView<View> {

    private PlaybackInfo listener;
    private AbsActionbarActivity activity;
    private MediaControl mediaCtrl;

    //定位模式
    private ImageView locationModeButton;
    //GPS状态
    private ImageView gpsStatusView;
    //更多按钮
    private ImageView moreButton;
    private FrameLayout fragmentArea;
    private boolean detailOpened = false;
    /**
     * Overwritten in init from the stored preference; set to false and saved the first time the
     * tip is shown.
     */
    private boolean firstUse = true;

    /**
     * Starts true and is replaced on every updateGpsStatus call; read both when showing the more
     * button and when deciding whether the tip may appear.
     */
    private boolean gpsEnabled = true;


    //弹窗
    private PopupWindow tipPopup;
    /**
     * At most one timer exists at a time, because startTipTimer cancels any previous one before
     * creating a new one.
     */
    private VTimer tipTimer;

    private boolean tipPending = false;
    private Context hostContext;

    private boolean clicked = false;


    public FrameMapView(Context context) {
        super(context, -1);
    }

    public FrameMapView(Context context, AttributeSet attrs) {
        super(context, attrs, -1);

    }

    public FrameMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, -1);
    }

    private void setupViews() {


    }

    //第一次使用详细信息提示框

    private void startTipTimer() {
        // Cancelling first means a repeated call cannot leave an older timer that would send a
        // second dismiss message.
        cancelTipTimer();
        tipTimer = new VTimer("more_tip_timer");
        tipTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer's thread, so it only sends message 2 and leaves the
                // popup dismissal to moreButtonHandler.
                moreButtonHandler.sendEmptyMessage(2);
            }
        }, 5000);
    }

    private void cancelTipTimer() {
        if (tipTimer != null) {
            tipTimer.cancel();
            tipTimer.purge();
            tipTimer = null;
        }
    }

    private void showFirstUseTip() {
        // The tip is shown only once, only while the host is a showing, non-finishing
        // AbsActionbarActivity, and only when the more button is visible and GPS is enabled.
        if (hostContext == null
                || !(hostContext instanceof AbsActionbarActivity)
                || ((AbsActionbarActivity) hostContext).isFinishing()
                || !((AbsActionbarActivity) hostContext).isActivityShow()
                || !firstUse
                || moreButton.getVisibility() != VISIBLE
                || !gpsEnabled) {
            return;
        }
        firstUse = false;
        // The stored flag is written before the popup is built, so it is already false from this
        // point on.
        PrefsStore.putParam("app_first_use_player_detail_view_tagboolean", firstUse);
        View v = View.inflate(hostContext, R.layout.sport_player_detail_view_tip, null);
        tipPopup = new PopupBuilder().showPopup(hostContext, moreButton, v, 0);
        startTipTimer();
    }


    private void updateMoreButton() {
        // The visibility change goes through the handler as message 66 rather than touching
        // moreButton directly.
        moreButtonHandler.sendEmptyMessage(66);
    }


    WeakHandler<FrameMapView> moreButtonHandler = new WeakHandler<FrameMapView>(this) {

        @Override
        public void handleMessage(Message msg) {
            // Message 2 closes the tip; any exception from the popup is logged and not rethrown.
            if (msg.what == 2) {
                try {
                    if (tipPopup.isShowing()) {
                        tipPopup.dismiss();
                    }
                } catch (Exception e) {
                    VLog.e("FrameMapView", e);
                }
            } else if (msg.what == 66) {
                // Message 66 makes the more button visible when gpsEnabled is true and GONE when
                // it is false.
                if (gpsEnabled) {
                    moreButton.setVisibility(View.VISIBLE);
                } else {
                    moreButton.setVisibility(View.GONE);
                }
            }

        }
    };

    private void setListeners() {

        locationModeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clicked = true;
                clicked = false;
            }


        });

        moreButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean opened = detailOpened;
            }


        });


    }

    @Override
    public void onContentModeChanged() {
        // Posted on moreButtonHandler, so release's removeCallbacksAndMessages also cancels a tip
        // attempt that has not run yet.
        moreButtonHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFirstUseTip();
            }
        }, 2000);
    }


    public void init(Context context, Bundle extras) {
        hostContext = context;
        // The inflated content must already contain these ids. Every later method that uses these
        // fields depends on init having run first.
        locationModeButton = (ImageView) findViewById(R.id.location_mode_btn);
        gpsStatusView = (ImageView) findViewById(R.id.gps_status_iv);
        moreButton = (ImageView) findViewById(R.id.iv_sport_more);
        fragmentArea = (FrameLayout) findViewById(R.id.fragment_area_rl);

        // When nothing is stored yet, the value defaults to true, so the tip is still pending.
        firstUse = (Boolean) PrefsStore.getParam("app_first_use_player_detail_view_tagboolean", true);
        userInfoLayout = findViewById(R.id.dinbo_user_info_layout);
        userStatisticsText = findViewById(R.id.user_statistics_num);
        shareUserList = findViewById(R.id.horizontal_list_share_user);
        shareUserList.listView.setVerticalScrollBarEnabled(false);
        shareUserList.listView.setHorizontalScrollBarEnabled(false);
        shareUserAdapter = new ShareUserAdapter();
        shareUserList.setAdapter(shareUserAdapter);

        setupViews();
        // Runs after userStatisticsText is bound above, because updateUserCount writes to it.
        updateUserCount();
        setContentMode(ContentMode.half_bottom);


        //地图模式设置
        // 车头朝上
        locationModeButton.setImageResource(R.drawable.mapmode_sel_compass);
        // Listeners are attached last because they need locationModeButton and moreButton to be
        // bound.
        setListeners();
    }


    public void restoreState(Bundle savedInstanceState) {
    }


    public void onStatusChanged(GpsPoint gpsPoint) {
    }

    public void updateGpsStatus(DeviceStatus gpsStatus) {
        // A null status or state 0 or 3 hides the icon and clears gpsEnabled. State 1 shows the
        // disabled icon, and any other state (for example 2) shows the normal icon; both of these
        // keep gpsEnabled true.
        if (gpsStatus != null
                && gpsStatus.state != 0
                && gpsStatus.state != 3) {

            if (gpsStatus.state == 1) {
                gpsStatusView.setVisibility(View.VISIBLE);
                gpsStatusView.setImageResource(R.drawable.gps_status_disable);
            } else {
                gpsStatusView.setVisibility(View.VISIBLE);
                gpsStatusView.setImageResource(R.drawable.gps_status_nor);
            }
            gpsEnabled = true;
        } else {
            gpsStatusView.setVisibility(View.GONE);
            gpsEnabled = false;
        }
        // The more button is re-synced on every call, whichever branch ran.
        updateMoreButton();
    }

    public void setListener(PlaybackInfo l) {
        listener = l;


    }

    /** The day's tracks; this view has no map to draw them on, so it only keeps them. */
    public void setTrackList(List<?> tracks) {
        trackList = tracks;
    }

    private List<?> trackList;


    @Override
    public void onLayoutChanged() {

    }


    @Override
    public void release() {
        cancelTipTimer();
        // Clears pending messages 2 and 66 and the delayed tip runnable, so none of them fires
        // after release.
        moreButtonHandler.removeCallbacksAndMessages(null);
        if (tipPopup != null && tipPopup.isShowing()) {
            try {
                tipPopup.dismiss();
            } catch (Exception e) {
                VLog.e("FrameMapView", e);
            }
        }
        super.release();
    }

    public void onPause() {

    }


    /*分享头像展示栏代码*/
    private VHorizontalListView shareUserList;
    private ShareUserAdapter shareUserAdapter;
    private TextView userStatisticsText;//统计人数
    private RelativeLayout userInfoLayout;

    static class ShareUserHolder {
        CircleNetworkImageView cover;
        TextView nameText;
    }

    /**
     * 刷新分享用户列表
     */
    public void refreshShareUsers() {
        // The count is updated first, then the adapter's list is reloaded, and only then are the
        // rows redrawn.
        updateUserCount();
        shareUserAdapter.reloadData();
        shareUserAdapter.notifyDataSetChanged();
    }

    public void updateUserCount() {
        CameraDevice cameraDevice = SdkManager.getInstance().deviceMgr.getCurrentDevice();
        if (cameraDevice != null && cameraDevice.shareState.isSharing()) {
            int size = cameraDevice.shareState.shareInfo.getShareUserList().size();
            // Three shared users show as "3/10". With no current device, or when it is not
            // sharing, the text keeps its previous value.
            userStatisticsText.setText(size + "/10");
        }
    }

    class ShareUserAdapter extends VHorizontalListView.Adapter implements OnClickListener {

        private List<User> shareUsers = new ArrayList<User>();

        /**
         * The list is taken from the current device only when it is sharing; otherwise the empty
         * ArrayList stays, so getCount returns 0.
         */
        public ShareUserAdapter() {
            CameraDevice cameraDevice = SdkManager.getInstance().deviceMgr.getCurrentDevice();
            if (cameraDevice != null && cameraDevice.shareState.isSharing()) {
                shareUsers = cameraDevice.shareState.shareInfo.getShareUserList();
            }
        }

        @Override
        public View getItemView(int position, View coverView) {
            ShareUserHolder holder;
            // Row recycling: a new row is inflated with the application context and its holder is
            // stored as the tag, while a reused row gets its holder back from the tag.
            if (coverView == null) {
                holder = new ShareUserHolder();
                coverView = View.inflate(VApplication.getContext(), R.layout.device_share_user_list_item, null);
                holder.cover = coverView.findViewById(R.id.share_user_cover);
                holder.nameText = (TextView) coverView.findViewById(R.id.share_user_name);
                coverView.setTag(holder);
            } else {
                holder = (ShareUserHolder) coverView.getTag();
            }
            User user = (User) getItem(position);
            // The avatar is loaded from the user's local cover path, parsed as a URI.
            holder.cover.setImageURI(Uri.parse(user.localCoverPath));
            holder.nameText.setText(user.nickName);
            return coverView;
        }


        @Override
        public void onClick(View v) {

        }

        /**
         * With no device, the current list is kept. When the device is not sharing, the previous
         * list is also kept rather than cleared. The new list is read through getRealDevice(),
         * unlike the constructor and updateUserCount.
         */
        public void reloadData() {
            CameraDevice cameraDevice = SdkManager.getInstance().deviceMgr.getCurrentDevice();
            if (cameraDevice == null) {
                return;
            }
            if (cameraDevice.shareState.isSharing()) {
                shareUsers = cameraDevice.getRealDevice().shareState.shareInfo.getShareUserList();
            }
        }

        @Override
        public int getCount() {
            return shareUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return shareUsers.get(position);
        }
    }

    /*分享头像展示栏代码结束*/

    @Override
    public void setContentMode(ContentMode cm) {
        super.setContentMode(cm);
    }


    public void setMediaCtrl(MediaControl mediaCtrl) {
        this.mediaCtrl = mediaCtrl;
    }

    public void setPlayTime(long playTime) {
    }

    public void setShareUserListVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so the strip takes no layout space while hidden.
        userInfoLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setVisibility(int visibility) {
        // Becoming visible schedules the first-use tip attempt; any other visibility calls
        // onLayoutChanged. Both happen before the framework visibility is applied.
        if (visibility == VISIBLE) {
            onContentModeChanged();
            visible = true;
        } else {
            onLayoutChanged();
        }
        super.setVisibility(visibility);
    }

    private boolean visible = false;

    public void setmActivity(AbsActionbarActivity activity) {
        this.activity = activity;

    }
}
