/*
 * Shows a live stream from a connected dashcam in a LibVLC player and drives the camera's
 * snapshot, emergency lock, recording, camera switch, file and settings screens through
 * PreviewPresenter. On resume it passes the privacy and permission checks, reads the phone's Wi-Fi
 * address to pick DEVICETYPE and the stream URL, then starts a device-specific heartbeat and
 * status sequence. The presenter reports back through the PreviewView callbacks, which chain
 * further requests and finally call createPlayer. Most button handlers branch on the static
 * DEVICETYPE, so it and mPreviewURL must be set before the player or any command runs. A
 * once-a-second subscription redraws the recording indicator and timer from mIsRecording,
 * mLYisRecording and mArcProgressInterval, which the callbacks keep current.
 */
package com.melvira.hdcardvr.viewpresenter.preview;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvira.hdcardvr.ApplicationComponentContext;
import com.melvira.hdcardvr.CameraHost;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.viewpresenter.ChangeActivityExecutor;
import com.melvira.hdcardvr.viewpresenter.MstarCameraActivity;
import com.melvira.hdcardvr.viewpresenter.album.AlbumActivity;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceSetActivity;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FileActivity;
import com.melvira.support.view.waitprogressbar.CustomProgress;
import com.trello.rxlifecycle.components.support.RxFragment;
import com.bririrex.app.ui.util.DDPaiSDK;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

import static com.melvira.hdcardvr.viewpresenter.preview.PreviewFragment.CarCameraType.CAR_CAMERA_TYPE_INVALID;
import static com.melvira.hdcardvr.viewpresenter.preview.PreviewFragment.CarCameraType.CAR_CAMERA_TYPE_LIANYONG;
import static com.melvira.hdcardvr.viewpresenter.preview.PreviewFragment.CarCameraType.CAR_CAMERA_TYPE_MSTAR;
import static com.melvira.hdcardvr.viewpresenter.preview.PreviewFragment.CarCameraType.CAR_CAMERA_TYPE_MSTAR2;

/**
 * A simple {@link RxFragment} subclass.
 * Use the {@link PreviewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PreviewFragment extends RxFragment implements PreviewView, IVLCVout.Callback
        , IVLCVout.OnNewVideoLayoutListener {
    private final static String TAG = "PreviewFragment";

    //other constants
    private final static int PLAYER_REPLAY = 0;
    /**
     * Stream URLs per device type. MSTARRTSP is the default and is also chosen by
     * checkLocalAddress, MSTAR2RTSP is chosen in tryGetResponds, and the two LY ones are chosen by
     * getRtspType from the camera's answer; LYDOUBLERTSP is an HTTP stream with a port rather than
     * an RTSP path.
     */
    private final static String MSTARRTSP = "rtsp://" + CameraHost.of("192.72.1.1") + "/liveRTSP/av4";
    private final static String MSTAR2RTSP = "rtsp://" + CameraHost.of("192.168.1.1") + "/liveRTSP/av4";
    private final static String LYDOUBLERTSP = "http://" + CameraHost.hostOf("192.168.1.254") + ":8192";
    private final static String LYSINGLERTSP = "rtsp://" + CameraHost.of("192.168.1.254") + "/xxxx.mov";
    /**
     * Static, so the front/rear value survives a new fragment instance; getVideoType and
     * setVideoType move it between 0 and 1.
     */
    private static int mCameraId = 0;
    private Subscription mLockVideoSub;

    //RTSP URL
    private static String mPreviewURL;
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Created lazily by createPlayer and nulled in onPause. PlayerListener schedules a replay only
     * while this is non-null, so pausing ends the retry loop.
     */
    private volatile PlayerReplayHandler mPlayerReplayHandler = null;
    /**
     * Zeroed by destroyPlayer; setPreviewSurfaceSize stops before resizing the surface while width
     * times height is not positive.
     */
    private volatile int mVideoWidth = 0;
    private volatile int mVideoHeight = 0;
    private volatile int mVisibleVideoWidth = 0;
    private volatile int mVisibleVideoHeight = 0;
    private volatile int mVideoSarNum = 0;
    private volatile int mVideoSarDen = 0;
    /**
     * Bound to the thread that constructs the fragment. It defers surface resizing to a posted
     * runnable instead of resizing inside the layout callback.
     */
    private Handler mResizeHandler = new Handler();
    private boolean mSetTime = false;
    /**
     * Set when the local album opens, so that on return the LIANYONG branch of deviceGetStatus
     * only restarts the player instead of switching the device mode again.
     */
    private boolean mGoToLocalAlbum = false;

    //animators
    private Animation mShowAnim = null;
    private Animation mHideAnim = null;
    private Subscription mVideoStateLayoutSubscription = null;
    /**
     * Alternates every second between the show and hide animations, so the recording indicator
     * blinks.
     */
    private boolean mVideoStateSign = false;

    //other signs
    private boolean mStopRtsp = false;
    /**
     * Set by the Playing event and cleared by Stopped and EndReached; the RTSP tag click restarts
     * the stream only while it is false.
     */
    private boolean mIsRtspPlay = false;
    private boolean mIsFullScreen = false;
    private boolean mMuteOn = true;
    private boolean mLockVideo = false;

    private boolean mRemoteFileState = false;
    private boolean mSetProgress = false;
    private boolean mIsRecording = false;

    //rec time arc progress
    private boolean mIsReadyRunArc = false;
    private boolean mFirstSetRecordTime = false;
    /**
     * Elapsed seconds of the current clip, shown as mm:ss and as a progress percentage. It wraps
     * back to 1 after mVideoClipTime minutes.
     */
    private int mArcProgressInterval = 1;
    /**
     * Clip length in minutes. Every assignment in this class writes 1, 3 or 5, which keeps the
     * progress divisor in recordStateLayoutRun above zero.
     */
    private int mVideoClipTime = 1;

    //record time subscription
    private Subscription mTimeSubscription;
    private Subscription mHeartBeatSubscription;
    private Subscription mHeartBeatSubscription2;
    private Subscription mLYHeartBeatSubscription;

    private boolean mLYSetTime = false;
    private boolean mLYisRecording = false;
    /**
     * Value sent by the camera-switch button for LIANYONG; setLYVideoType moves it between 0 and 3
     * after each successful switch.
     */
    private int mLYVideoType=0;

    //presenter
    private PreviewPresenter mPresenter;
    private ChangeActivityExecutor mChangeActivityExecutor;
    private CustomProgress mWaitProgress;

    public static PreviewFragment newInstance() {
        PreviewFragment fragment = new PreviewFragment();

        return fragment;
    }

    /**
     * Static accessor for other screens. It returns null until checkLocalAddress or tryGetResponds
     * has assigned a type.
     */
    public static CarCameraType getDeviceType() {
        return DEVICETYPE;
    }

    //定义了车机类型
    public enum CarCameraType {CAR_CAMERA_TYPE_MSTAR, CAR_CAMERA_TYPE_LIANYONG, CAR_CAMERA_TYPE_MSTAR2,CAR_CAMERA_TYPE_INVALID}

    /**
     * Shared by every instance and read elsewhere through getDeviceType. It is first set from the
     * Wi-Fi address and is overwritten with MSTAR2 when the camera answers that way.
     */
    public static CarCameraType DEVICETYPE;//车机类型

    public PreviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview_new, container, false);
        // Binding must run before setPreviewSurfaceResizeCallback and before every listener below,
        // because they all dereference the bound views.
        ButterKnife.bind(this, view);

        setPreviewSurfaceResizeCallback();

        //初始化动画
        mShowAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_show);
        mHideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_hide);

        //注入依赖
        ((ApplicationComponentContext) (getActivity().getApplication()))
                .getComponent()
                .inject(this);

        //初始化presenter
        mPresenter = new PreviewPresenter();
        ((ApplicationComponentContext) (getActivity().getApplication()))
                .getComponent()
                .inject(mPresenter);

        //绑定View
        mPresenter.attachView(this);
        // The holder is kept for createPlayer and setPreviewSurfaceSize, which set its buffer
        // size. The URL defaults to the MSTAR stream until the device type is known.
        mPreviewSurfaceHolder = mPreviewSurface.getHolder();
        mPreviewURL = MSTARRTSP;

        //截图
        mSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For MSTAR and MSTAR2 the camera takes the picture while the stream keeps
                // playing. For LIANYONG while not recording, destroyPlayer stops the stream before
                // the capture request is sent.
                setWaiting();
                if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR) {
                    mPresenter.snapShot();
                }else if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR2){
                    mPresenter.setValue2("Video","capture");
                }else {
                    if(mLYisRecording){
                        mPresenter.setLYSnap();
                    }else{
                        destroyPlayer();
                        mPresenter.setLYCapture();
                    }
                }
            }
        });

        //紧急录像
        mVideoLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock is refused unless one of the two recording flags is set. The LIANYONG
                // request starts with code 3049, and setLYEmer follows up with 3021.
                if (!mIsRecording&&!mLYisRecording) {
                    Toast.makeText(getContext(),getString(R.string.fragment_emer_failed), Toast.LENGTH_SHORT).show();
                } else {
                    setWaiting();
                    if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR) {
                        mPresenter.setEmer();
                    }else if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR2){
                        mPresenter.setValue2("Video","rec_emer");
                    }else {
                        mPresenter.setLYEmer(3049);
                    }
                }
            }
        });

        //到达本地相册
        mLocalFileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read in deviceGetStatus when the preview comes back from the album.
                mGoToLocalAlbum = true;
                Intent album = new Intent();
                album.putExtra("SHOW_BACK",true);
                mChangeActivityExecutor.changeActivity(AlbumActivity.class, album);
            }
        });

        //到达远程相册
        mRemoteFileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWaiting();
                // For MSTAR while recording, navigation waits: stopRecord is sent with the tag
                // "remote", and the view's stopRecord callback opens FileActivity. MSTAR2 sends
                // its record toggle and navigates at once. LIANYONG while recording passes option
                // 2 to setLYRecord, whose callback calls goRemoteMode.
                if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR) {
                    //先关录像在跳转
                    if (mIsRecording) {
                        mPresenter.stopRecord(true, "remote");
                    } else {
                        stopWait();
                        Intent rem = new Intent();
                        rem.putExtra("REMOTE_FILE","mstar");
                        rem.putExtra("SHOW_BACK",true);
                        mChangeActivityExecutor.changeActivity(FileActivity.class, rem);
                    }
                }else if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR2){
                    if(mIsRecording) {
                        mPresenter.setValue2("Video", "record");
                    }
                    stopWait();
                    Intent rem = new Intent();
                    rem.putExtra("REMOTE_FILE","mstar2");
                    rem.putExtra("SHOW_BACK",true);
                    mChangeActivityExecutor.changeActivity(FileActivity.class, rem);
                }else{
                    if(mLYisRecording){
                        mPresenter.setLYRecord(0,false,2);
                    }else{
                        stopWait();
                        goRemoteMode();
                    }
                }
            }
        });

        //启动rtsp
        mRtspTagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts only when a player object exists and no stream is playing. mStopRtsp is
                // cleared first so that later Stopped events can schedule replays again.
                if (mMediaPlayer != null && !mIsRtspPlay) {
                    mStopRtsp = false;
                    createPlayer();
                    mRtspTagView.setVisibility(View.GONE);
                }
            }
        });

        //到达设置
        mDeviceSetImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the remote-file handler: MSTAR stops recording with the tag "device_set"
                // and waits for the stopRecord callback, MSTAR2 toggles and navigates at once, and
                // LIANYONG passes option 1 so that setLYRecord opens the settings afterwards.
                setWaiting();
                if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR) {

                    if (mIsRecording) {
                        mPresenter.stopRecord(true, "device_set");
                    } else {
                        stopWait();
                        Intent set = new Intent();
                        set.putExtra("DEVICE_SET","mstar");
                        set.putExtra("SHOW_BACK",true);
                        mChangeActivityExecutor.changeActivity(DeviceSetActivity.class, set);

                    }
                }else if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR2){
                    if(mIsRecording){
                        mPresenter.setValue2("Video","record");
                    }
                    stopWait();
                    Intent set = new Intent();
                    set.putExtra("DEVICE_SET","mstar2");
                    set.putExtra("SHOW_BACK",true);
                    mChangeActivityExecutor.changeActivity(DeviceSetActivity.class, set);
                } else{
                    if(mLYisRecording){
                        mPresenter.setLYRecord(0,false,1);
                    }else{
                        stopWait();
                        Intent set = new Intent();
                        set.putExtra("DEVICE_SET","lianyong");
                        set.putExtra("SHOW_BACK",true);
                        mChangeActivityExecutor.changeActivity(DeviceSetActivity.class, set);
                    }
                }



            }
        });

        //实时切换前后视频
        mVideoModeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MSTAR first asks for the current camera, and getVideoType then requests the
                // other one. MSTAR2 has no switch here and reports failure at once.
                setWaiting();
                if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR) {
                    mPresenter.getVideoType();
                }else if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR2){
                    setFailed();
                    stopWait();
                }else{
                    mPresenter.setLYVideoType(mLYVideoType);
                }
            }
        });

        //开始/结束录像
        mRecordStateImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For LIANYONG the stream is torn down before the toggle, and setLYRecord's
                // callback with option 0 recreates it. The pair 0,false is sent while
                // mLYisRecording is set and 1,true while it is not.
                setWaiting();
                if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR) {
                    mPresenter.setRecordState(true);
                }else if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR2){
                    mPresenter.setValue2("Video","record");
                }else{

                    destroyPlayer();
                    if(mLYisRecording) {
                        mPresenter.setLYRecord(0,false,0);
                    }else{
                        mPresenter.setLYRecord(1,true,0);
                    }
                }
                Toast.makeText(getContext(),getString(R.string.fragment_waiting_set), Toast.LENGTH_SHORT).show();
            }
        });

        //切换全屏，横屏使得toolbar、底部layout不可见
        mFullScreenImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must be a MstarCameraActivity, or this cast throws.
                if (mIsFullScreen) {
                    ((MstarCameraActivity) getActivity()).toggleFullScreen();
                }

                else {
                    ((MstarCameraActivity) getActivity()).toggleFullScreen();
                }
            }
        });

        //截取屏幕
        mFullScreenSnapImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same device branching as the snapshot button. This copy is shown in landscape,
                // where setPreviewSurfaceSize makes it visible.
                setWaiting();
                if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR) {
                    mPresenter.snapShot();
                }else if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR2){
                    mPresenter.setValue2("Video","capture");
                }else {
                    if(mLYisRecording){
                        mPresenter.setLYSnap();
                    }else{
                        destroyPlayer();
                        mPresenter.setLYCapture();
                    }
                }
            }
        });

        //获取手机权限
        mPlistener=new PermissionListener() {
            @Override
            public void onSucceed(int requestCode) {
                // Code 100 matches the request sent by checkPermission. A grant only refreshes the
                // device type here; the rest of the startup in onResume is not run from this
                // callback.
                if (requestCode == 100){
                    checkLocalAddress();
                }
            }

            @Override
            public void onFailed(int requestCode) {

            }
        };

        //开始更新预览记录状态
        dealRecordStateShow();

        return view;
    }

    /**
     * WifiInfo.getIpAddress packs the first dotted field into the lowest byte, so the bytes are
     * read from least to most significant. Each shift is masked with 0xFF, so sign extension from
     * >> never reaches the output.
     */
    private String intToIp(int i) {

        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    private WifiManager mWifiManager;
    private String mLocalIp;
    private PermissionListener mPlistener;

    /**
     * Classifies the camera by the prefix of the phone's own Wi-Fi address. One prefix means MSTAR
     * and selects its stream. A second, broader prefix is assumed to be LIANYONG, and
     * tryGetResponds may later change it to MSTAR2. Anything else is INVALID. This runs on every
     * resume and again after a permission grant.
     */
    private void checkLocalAddress(){

        mWifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(getContext().WIFI_SERVICE);

        WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
        mLocalIp = intToIp(wifiinfo.getIpAddress());

        //获取车机IP
        Log.d(TAG, "onCreate:ip = " + mLocalIp);
        if (mLocalIp.startsWith("192.72")) {
            DEVICETYPE = CAR_CAMERA_TYPE_MSTAR;
            mPreviewURL = MSTARRTSP;
        } else if(mLocalIp.startsWith("192.168")){
            DEVICETYPE = CAR_CAMERA_TYPE_LIANYONG;
        } else {
            DEVICETYPE = CAR_CAMERA_TYPE_INVALID;
        }
        Log.d(TAG, "checkLocalAddress: DeviceType = "+DEVICETYPE);

    }

    /**
     * Once true it stays true; checkPermission sets it only when every listed permission is
     * already held.
     */
    private boolean mPermission = false;

    //获取权限，当在6.0以上需要获取权限才能获取IP地址
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system result to AndPermission, which calls mPlistener's onSucceed or onFailed
        // with the request code.
        AndPermission.onRequestPermissionsResult(this,requestCode,permissions,grantResults, mPlistener);
    }

    /**
     * Returns true only when all five permissions are already granted. Otherwise it starts an
     * asynchronous request with code 100 and returns the previous mPermission, which is still
     * false unless an earlier call succeeded.
     */
    private boolean checkPermission(){

        if (AndPermission.checkPermission(this, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mPermission = true;
            return mPermission;
        } else {
            AndPermission.with(this)
                    .requestCode(100)
                    .permission(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .send();
        }

        return mPermission;
    }

    /**
     * Each repeating subscription below touches the fragment's views, so each is unsubscribed and
     * nulled. Nulling lets dealRecordStateShow and the heartbeat starters subscribe again when the
     * view is recreated, because they only subscribe while their field is null.
     */
    @Override public void onDestroyView() {
        // Cancel the subscription.
        if (mTimeSubscription != null) {
            mTimeSubscription.unsubscribe();
            mTimeSubscription = null;
        }
        if(mVideoStateLayoutSubscription!=null){
            mVideoStateLayoutSubscription.unsubscribe();
            mVideoStateLayoutSubscription = null;
        }
        if (mHeartBeatSubscription != null) {
            mHeartBeatSubscription.unsubscribe();
            mHeartBeatSubscription = null;
        }
        if (mHeartBeatSubscription2 != null) {
            mHeartBeatSubscription2.unsubscribe();
            mHeartBeatSubscription2 = null;
        }
        if (mLYHeartBeatSubscription != null) {
            mLYHeartBeatSubscription.unsubscribe();
            mLYHeartBeatSubscription = null;
        }
        stopWait();
        super.onDestroyView();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ChangeActivityExecutor; every navigation in this class
        // goes through it.
        if (context instanceof ChangeActivityExecutor) {
            mChangeActivityExecutor = (ChangeActivityExecutor) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ChangeActivityExecutor");
        }
    }

    @Override
    public void onDetach() {
        // destroyPlayer stops the stream and frees LibVLC but keeps the MediaPlayer object, so
        // that object is released separately here.
        mChangeActivityExecutor = null;
        destroyPlayer();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDetach();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Pending replay messages are dropped and the handler is nulled before destroyPlayer. A
        // Stopped event raised by the stop therefore finds no handler and schedules nothing.
        if (mPlayerReplayHandler != null) {
            mPlayerReplayHandler.removeCallbacksAndMessages(null);
        }
        mPlayerReplayHandler = null;
        destroyPlayer();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();

        // After the agree button, mUserAgree skips the stored check. On first run
        // userPrivacyPolicy shows the dialog and returns false, which ends this pass.
        if(!mUserAgree&&!userPrivacyPolicy()){

            Log.i(TAG, "onResume: ------------------------------000.");

            return;
        }


        // Without the permissions, the Wi-Fi address read in checkLocalAddress is not attempted;
        // the request sent by checkPermission is answered in onRequestPermissionsResult.
        if (!checkPermission()){
            return;
        }


        // checkLocalAddress sets mLocalIp, which every branch below reads.
        checkLocalAddress();

        //本地存储设备类型
        SharedPreferences userDevice=getActivity().getSharedPreferences("user_device",getContext().MODE_PRIVATE);
        // Type remembered from an earlier connection. It only matters in the last branch, when the
        // current address matches none of the known prefixes.
        String deviceType=userDevice.getString("device_type","invalid");

        // One prefix hands the app over to an external camera module started on the application,
        // then closes this activity. "ddp" is stored so that a later resume without a recognised
        // address does the same.
        if(mLocalIp.startsWith("193.168")){
            SharedPreferences.Editor editor=userDevice.edit();
            editor.putString("device_type","ddp");
            editor.apply();
            DDPaiSDK.startCameraMoudule(getActivity().getApplication());
            getActivity().finish();
        }else if (mLocalIp.startsWith("192.72")){

            // MSTAR: the record-status heartbeat starts first, then deviceGetStatus plays the
            // stream and queries the camera.
            startHeartBeat();//启动心跳检测
            SharedPreferences.Editor editor=userDevice.edit();
            editor.putString("device_type","mstar");
            editor.apply();
            deviceGetStatus();

        }else if(mLocalIp.startsWith("192.168")){

            // The shared prefix cannot tell LIANYONG from MSTAR2, so the presenter probes the
            // camera and tryGetResponds continues with its answer.
            setWaiting();
            mPresenter.tryGetResponds();

        }else {
            if(deviceType.equals("ddp")){
                DDPaiSDK.startCameraMoudule(getActivity().getApplication());
                getActivity().finish();
            }
        }

        Log.i(TAG, "onResume: start connect and start preview");

    }


    //获取设备状态
    private void deviceGetStatus(){

        // The waiting dialog raised here is closed by stopWait in whichever callback answers
        // first, or by its own three-second timer. Each branch leads to createPlayer, either
        // directly or through a chain of callbacks.
        setWaiting();

        if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR) {

            createPlayer();

            //同步时间
            if (!mSetTime) {
                // mSetTime turns true only in the setTime callback, so the clock is pushed on each
                // call until the camera confirms. The $-separated pattern is the format this class
                // passes to setTime.
                Calendar c = Calendar.getInstance();
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss$", Locale.CHINA);
                String time = sDateFormat.format(c.getTime());
                mPresenter.setTime(time);
            }

            //获取录像状态和时间
            Observable.zip(Observable.from(new String[]{"Camera.Preview.MJPEG.status.record", "Camera.Menu.VideoClipTime", "Camera.Menu.CameraRecTime"}), Observable.interval(200, 300, TimeUnit.MILLISECONDS), new Func2<String, Long, String>() {
                        // zip pairs each of the three keys with an interval tick, so the queries
                        // go out 200, 500 and 800 ms after subscribing, one per tick. The stream
                        // ends after the third key. getSetting handles replies for these same
                        // three keys.
                        @Override
                        public String call(String s, Long aLong) {
                            return s;
                        }
                    }).observeOn(Schedulers.newThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            mPresenter.getValue(s);
                        }
                    });
        }else if(DEVICETYPE==CAR_CAMERA_TYPE_LIANYONG){

            // Coming back from the local album only restarts the stream. Otherwise
            // setDeviceMode(1,0) starts the chain: the setDeviceMode callback, then getRtspType or
            // setLYDate, then createPlayer.
            if(mGoToLocalAlbum){
                createPlayer();
                mGoToLocalAlbum = false;
                stopWait();
            }else {
                Toast.makeText(getContext(),getString(R.string.fragment_waiting_set), Toast.LENGTH_LONG).show();
                mPresenter.setDeviceMode(1,0);
            }
        }else if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR2){

            createPlayer();

            if (!mSetTime) {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss$", Locale.CHINA);
                String time = sDateFormat.format(c.getTime());
                mPresenter.setValue2("TimeSettings",time);
            }

            // MSTAR2 uses a single wildcard status query tagged "normal" in place of the three-key
            // MSTAR sequence. Its time is sent as a TimeSettings value in the same format.
            mPresenter.getValue2("Camera.Preview.MJPEG.status.*","normal");

        }

    }

    private boolean mUserAgree = false;

    /**
     * Returns true only when "agree" is stored. Otherwise it shows a modal dialog and returns
     * mUserAgree, which is still false because the dialog has not been answered yet.
     */
    private boolean userPrivacyPolicy() {

        final SharedPreferences sp=getActivity().getSharedPreferences("user_privacy_policy",getContext().MODE_PRIVATE);

        String result = sp.getString("user_key","disagree");
        boolean agreed = result.equals("agree");

        if(agreed) return true;

        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_user_protocol, null);
        TextView title = (TextView) view.findViewById(R.id.title_text);
        TextView content = (TextView) view.findViewById(R.id.content_text);
        title.setText(getString(R.string.user_protocol_and_privacy_policy));
        content.setText(getString(R.string.privacy_policy_text));

        AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        dialog.setView(view);
        dialog.setTitle(getString(R.string.user_protocol_and_privacy_policy));
        // Declining finishes the activity and ends the process, so the preview never continues
        // without stored consent.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.disagree_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mUserAgree = false;
                getActivity().finish();
                System.exit(0);

            }
        });

        // Consent is saved before onResume is called directly, so that pass sees mUserAgree as
        // true and goes on to the permission and device checks.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.agree_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUserAgree = true;
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("user_key","agree");
                editor.apply();
                onResume();

            }
        });

        dialog.setCancelable(false);
        dialog.show();

        // AlertDialog creates its buttons during show, so the buttons are looked up and styled
        // after that call.
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negative.setTextSize(18);
        negative.setTextColor(getResources().getColor(R.color.blacknine));
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setTextSize(18);
        positive.setTextColor(getResources().getColor(R.color.blacknine));
        return mUserAgree;
    }


    @Override
    public void getThumbExit() {
        Log.i(TAG, "getThumbExit: ");
    }

    @Override
    public void tryGetResponds(String device) {

        stopWait();

        Log.d(TAG, "tryGetResponds: ************");

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user_device", getContext().MODE_PRIVATE);

        // Only "lianyong" and "mstar2" lead to playback. Any other answer falls back to the
        // external module if "ddp" was stored, and otherwise nothing further happens. LIANYONG
        // keeps the DEVICETYPE set by checkLocalAddress, while MSTAR2 overwrites both it and the
        // URL before deviceGetStatus reads them.
        if(device.equals("lianyong")){

            lyHeartBeat();
            SharedPreferences.Editor editor=sharedPreferences.edit();
            editor.putString("device_type","lianyong");
            editor.apply();
            deviceGetStatus();

        }else if(device.equals("mstar2")){

            startHeartBeat2();
            SharedPreferences.Editor editor=sharedPreferences.edit();
            editor.putString("device_type","mstar2");
            editor.apply();
            DEVICETYPE = CAR_CAMERA_TYPE_MSTAR2;
            mPreviewURL = MSTAR2RTSP;
            deviceGetStatus();

        } else if(sharedPreferences.getString("device_type","invalid").equals("ddp")){

            DDPaiSDK.startCameraMoudule(getActivity().getApplication());
            getActivity().finish();

        }

    }

    //每秒刷新时间显示
    public void synchronizeTime() {
        // The null guard keeps a single ticker across repeated calls. Ticks are observed on the
        // main thread because they write to a TextView, and onDestroyView cancels the ticker.
        if (mTimeSubscription == null) {
            mTimeSubscription = Observable.interval(1000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                                   @Override
                                   public void call(Long aLong) {
                                       Calendar c = Calendar.getInstance();
                                       SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA);
                                       String time = sDateFormat.format(c.getTime());
                                       mTimeTextView.setText(time);

                                   }
                               }

                    );

        }
    }

    //动画显示情况
    public void dealRecordStateShow() {
        // Ticks every second on the main thread. While either recording flag is set, the indicator
        // alternates its animations and the progress line draws. Otherwise the indicator hides and
        // the counter resets to 0. Each tick then calls recordStateLayoutRun, which advances the
        // counter.
        if (mVideoStateLayoutSubscription == null) {
            mVideoStateLayoutSubscription = Observable.interval(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {

                    if (mIsRecording||mLYisRecording) {
                        mVideoStateLayout.setVisibility(View.VISIBLE);
                        if (!mVideoStateSign) {
                            mVideoStateLayout.startAnimation(mShowAnim);
                            mVideoStateSign = true;
                        } else {
                            mVideoStateLayout.startAnimation(mHideAnim);
                            mVideoStateSign = false;
                        }
                        mPreviewLineImg.setIsDraw(true);
                    } else {
                        mVideoStateLayout.setVisibility(View.GONE);
                        // Because of this reset, the first tick after recording starts shows 00:00
                        // unless a callback has already loaded the camera's elapsed time.
                        mArcProgressInterval = 0;
                        mPreviewLineImg.setIsDraw(false);

                    }
                    recordStateLayoutRun();
                }
            });
        }
    }

    //录像同步
    public void recordStateLayoutRun() {
        if (!mIsRecording&&!mLYisRecording) {
            mRecordStateImg.setImageResource(R.drawable.ic_record_state_off);
            String time = String.format(Locale.getDefault(), "%02d:%02d", 0, 0);
            mRecordTimeText.setText(time);
        } else {
            mRecordStateImg.setImageResource(R.drawable.ic_record_state_on);
            // With mVideoClipTime 3 and mArcProgressInterval 90, the text is 01:30 and the
            // progress is 90*100/180 = 50. Once the counter passes 180 it restarts at 1, in step
            // with a new clip.
            int minute = mArcProgressInterval / 60;
            int second = mArcProgressInterval % 60;
            String time = String.format(Locale.getDefault(), "%02d:%02d", minute, second);
            mRecordTimeText.setText(time);
            mPreviewLineImg.setProgress(mArcProgressInterval*100 / (mVideoClipTime * 60));
            mArcProgressInterval++;

            if (mArcProgressInterval > mVideoClipTime * 60) {
                mArcProgressInterval = 1;
            }
        }
    }

    public void startHeartBeat() {
        if (mHeartBeatSubscription == null) {
            // The first poll fires 500 ms after subscribing and then every 3.5 s, with ticks
            // delivered on a new thread. The view's getRecordStatus callback maps "Standby" and
            // "Recording" onto mIsRecording.
            mHeartBeatSubscription = Observable.interval(500, 3500, TimeUnit.MILLISECONDS).
                    observeOn(Schedulers.newThread()).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    mPresenter.getRecordStatus();
                }
            });
        }
    }

    public void startHeartBeat2(){
        if (mHeartBeatSubscription2 == null) {
            // Same cadence as the MSTAR heartbeat, using the wildcard status query tagged
            // "heartBeat".
            mHeartBeatSubscription2 = Observable.interval(500, 3500, TimeUnit.MILLISECONDS).
                    observeOn(Schedulers.newThread()).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    mPresenter.getValue2("Camera.Preview.MJPEG.status.*","heartBeat");
                }
            });
        }
    }

    public void lyHeartBeat(){
        if (mLYHeartBeatSubscription == null) {
            // The first beat fires after 3 s and then every 10 s. The sendHeartBeat callback
            // decides from each result whether deviceGetStatus runs again.
            mLYHeartBeatSubscription = Observable.interval(3, 10, TimeUnit.SECONDS).
                    observeOn(Schedulers.newThread()).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    mPresenter.sendHeartBeat();
                }
            });
        }
    }


    @Override
    public void getCustomId(boolean b) {
        // A false result shows a toast and ends the process three seconds later. True runs the
        // same playback, clock and status sequence as the MSTAR branch of deviceGetStatus.
        if(!b){
            Log.i(TAG, "getCustomId: id is wrong");
            Toast.makeText(getContext(), getString(R.string.check_custom_id), Toast.LENGTH_SHORT).show();
            Observable.timer(3000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    getActivity().finish();
                    System.exit(0);
                }
            });
        }else{
            createPlayer();

            //同步时间
            if (!mSetTime) {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss$", Locale.CHINA);
                String time = sDateFormat.format(c.getTime());
                mPresenter.setTime(time);
            }

            //获取录像状态和时间
            Observable.zip(Observable.from(new String[]{"Camera.Preview.MJPEG.status.record", "Camera.Menu.VideoClipTime", "Camera.Menu.CameraRecTime"}), Observable.interval(200, 300, TimeUnit.MILLISECONDS), new Func2<String, Long, String>() {
                @Override
                public String call(String s, Long aLong) {
                    return s;
                }
            }).observeOn(Schedulers.newThread()).subscribe(new Action1<String>() {
                @Override
                public void call(String s) {
                    mPresenter.getValue(s);
                }
            });
        }
    }

    @Override
    public void getEncryption(String s) {
        // "error" ends the process after three seconds. Only the exact identity string below moves
        // on, to setDeviceMode(1,0) as in the LIANYONG startup; any other value is ignored.
        if(s.equals("error")) {
            Log.d(TAG, "getEncryption: not this device ");
            Toast.makeText(getContext(), getString(R.string.check_custom_id), Toast.LENGTH_SHORT).show();
            Observable.timer(3000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    getActivity().finish();
                    System.exit(0);
                }
            });
        }else if(s.equals("NT;NT96655;WANH613;WANH613;801613;00;1.0;1.0;")){
            Toast.makeText(getContext(), getString(R.string.fragment_waiting_set), Toast.LENGTH_LONG).show();
            mPresenter.setDeviceMode(1,0);
        }
    }

    @Override
    public void snapShot(boolean success) {
        // The player is recreated on either outcome. createPlayer returns at once while LibVLC
        // still exists, so a stream that kept playing is not restarted.
        stopWait();
        if (success) {
            Toast.makeText(getContext(), getString(R.string.fragment_snapshot_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.fragment_snapshot_failed), Toast.LENGTH_SHORT).show();
        }
        createPlayer();
    }

    @Override
    public void setRecordState(boolean b) {
        stopWait();
        // Flips mIsRecording from its own current value rather than from a reported state, so each
        // call stands for one toggle. b only decides whether the stop toast is shown, and stopping
        // also clears the lock flag.
        if (mIsRecording) {
            if (b) {
                Toast.makeText(getContext(),getString(R.string.fragment_stop_record), Toast.LENGTH_SHORT).show();
            }
            mIsRecording = false;
            mLockVideo = false;
            mIsReadyRunArc = false;
        } else {
            Toast.makeText(getContext(),getString(R.string.fragment_start_record), Toast.LENGTH_SHORT).show();
            mIsRecording = true;
            mIsReadyRunArc = true;
        }

    }

    @Override
    public void stopRecord(String my) {
        // The tag sent to the presenter's stopRecord by the button handlers picks the destination.
        // Any other tag only clears the recording flag and the wait dialog.
        mIsRecording = false;
        stopWait();
        if(my.equals("remote")){
            Intent intent = new Intent();
            intent.putExtra("REMOTE_FILE","mstar");
            intent.putExtra("SHOW_BACK",true);
            mChangeActivityExecutor.changeActivity(FileActivity.class, intent);
        }else if(my.equals("device_set")){
            Intent intent = new Intent();
            intent.putExtra("DEVICE_SET","mstar");
            intent.putExtra("SHOW_BACK",true);
            mChangeActivityExecutor.changeActivity(DeviceSetActivity.class, intent);
        }
    }

    @Override
    public void getRecordStatus(String status) {
        // Any other status string leaves mIsRecording unchanged.
        if(status.equals("Standby")){
            mIsRecording = false;
        }else if(status.equals("Recording")){
            mIsRecording = true;
        }
    }

    @Override
    public void setEmer(boolean success) {
        // The same request both locks and unlocks through setLockState, so on failure the toast
        // wording follows whether a lock was active.
        stopWait();
        if (success) {
            setLockState();
        } else {
            if (!mLockVideo) {
                Toast.makeText(getContext(),getString(R.string.fragment_emer_failed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(),getString(R.string.fragment_unemer_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void setTime() {
        mSetTime = true;
        Toast.makeText(getContext(),getString(R.string.fragment_synchronize_time), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setFailed() {
        Toast.makeText(getContext(),getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void getVideoClipTime(String s) {
        Log.i(TAG, "getVideoClipTime: " + s);
        // Unrecognised strings keep the previous clip length, which starts at 1. The method then
        // chains to the camera's elapsed record time.
        switch (s) {
            case "1MIN":
                mVideoClipTime = 1;
                break;
            case "3MIN":
                mVideoClipTime = 3;
                break;
            case "5MIN":
                mVideoClipTime = 5;
                break;
        }

        mPresenter.getCameraRecTime();

    }

    @Override
    public void getCameraRecTime(String s) {
        Log.i(TAG, "getCameraRecTime: " + s);
        // Rounds milliseconds to the nearest second: "61700" gives (61700+500)/1000 = 62. A
        // non-numeric string throws NumberFormatException.
        int time = Integer.valueOf(s) + 500;
        mArcProgressInterval = time / 1000;
        mIsReadyRunArc = true;
    }


    /**
     * The first success sets mLockVideo and arms a 60-second timer that clears it again. A second
     * success before then clears the flag and cancels the timer. The null check allows at most one
     * timer at a time.
     */
    public void setLockState() {
        if (!mLockVideo) {
            mLockVideo = true;

            Toast.makeText(getContext(),getString(R.string.fragment_emer_success), Toast.LENGTH_SHORT).show();
            if (mLockVideoSub == null) {
                mLockVideoSub = Observable.timer(60, TimeUnit.SECONDS).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        mLockVideo = false;
                        if (mLockVideoSub != null && !mLockVideoSub.isUnsubscribed()) {
                            mLockVideoSub.unsubscribe();
                            mLockVideoSub = null;
                        }
                    }
                });
            }
        } else {
            Toast.makeText(getContext(),getString(R.string.fragment_unemer_success), Toast.LENGTH_SHORT).show();
            mLockVideo = false;
            if (mLockVideoSub != null && !mLockVideoSub.isUnsubscribed()) {
                mLockVideoSub.unsubscribe();
                mLockVideoSub = null;
            }
        }
    }

    @Override
    public void getVideoType(String s) {
        if (s != null) {
            // The reply names the current camera: mCameraId is set to match it and the opposite
            // camera is requested, then setVideoType flips mCameraId on success. A null reply
            // sends nothing and leaves the wait dialog to its timeout.
            if (s.equals("front")) {
                mCameraId = 0;
                mPresenter.setVideoType("rear");
            } else {
                mCameraId = 1;
                mPresenter.setVideoType("front");
            }
        }
    }

    @Override
    public void setVideoType(boolean success) {
        stopWait();
        if (success) {
            if (mCameraId == 0) {
                mCameraId = 1;
            } else {
                mCameraId = 0;
            }
            Toast.makeText(getContext(),getString(R.string.set_video_type_success), Toast.LENGTH_SHORT).show();
            // The stream is torn down and the wait overlay covers the view until a Playing event
            // hides it. If the stopped player reports Stopped, PlayerListener schedules a replay
            // one second later.
            mWaitLayout.setVisibility(View.VISIBLE);
            destroyPlayer();
        }else {
            Toast.makeText(getContext(),getString(R.string.set_video_type_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Little helper class that will prevent leaks
     */
    private static class PlayerReplayHandler extends Handler {
        /**
         * The reference is weak so that a queued replay message does not keep a detached fragment
         * alive; once the fragment has been collected, the message is dropped.
         */
        private final WeakReference<PreviewFragment> mPreviewFragmentWeakReference;

        public PlayerReplayHandler(PreviewFragment fragment) {
            mPreviewFragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // PLAYER_REPLAY is the only message handled; it recreates the player, which does
            // nothing if one already exists.
            if (msg.what == PLAYER_REPLAY) {
                PreviewFragment fragment = mPreviewFragmentWeakReference.get();
                if (fragment != null) {
                    fragment.createPlayer();
                }
            }
        }
    }

    /**
     * Handles player events and schedules a replay when the stream stops
     */
    private class PlayerListener implements MediaPlayer.EventListener {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                // Playing marks the stream as live and clears both the restart tag and the wait
                // overlay.
                case MediaPlayer.Event.Playing:
                    Log.i(TAG, "playing on receive message: " + event.type);
                    mIsRtspPlay = true;
                    mRtspTagView.setVisibility(View.GONE);
                    if (mWaitLayout.getVisibility()==View.VISIBLE)
                        mWaitLayout.setVisibility(View.GONE);
                    break;
                case MediaPlayer.Event.Paused:
                    Log.i(TAG, "pause on receive message: " + event.type);
                    break;
                // Stopped tears the player down and retries after one second, unless onPause has
                // nulled the handler or mStopRtsp is set. The tag stays visible so the user can
                // also restart by hand.
                case MediaPlayer.Event.Stopped:
                    Log.i(TAG, "stop on receive message: " + event.type);
                    mIsRtspPlay = false;
                    destroyPlayer();
                    if (mPlayerReplayHandler != null && !mStopRtsp) {
                        mPlayerReplayHandler.sendMessageDelayed(mPlayerReplayHandler.obtainMessage(PLAYER_REPLAY), 1000);
                    }
                    mRtspTagView.setVisibility(View.VISIBLE);
                    break;
                // EndReached only clears the flag; no replay is scheduled from it.
                case MediaPlayer.Event.EndReached:
                    Log.i(TAG, "end on receive message: " + event.type);
                    mIsRtspPlay = false;
                    break;
            }
        }
    }


    public void createPlayer() {
        Log.i(TAG, "createPlayer: ------");

        // mLibVLC doubles as the "player set up" flag: while it is non-null, the many callbacks
        // that call this method do nothing.
        if (mLibVLC != null) {
            return;
        }
        try {
            if (mPlayerReplayHandler == null) {
                mPlayerReplayHandler = new PlayerReplayHandler(this);
            }
            ArrayList<String> options = new ArrayList<>();
            options.add("--vout=android-display");
            mLibVLC = new LibVLC(getContext(), options);
            // The buffer size is chosen per device before playback. setPreviewSurfaceSize later
            // replaces it with the reported video size once that size is non-zero.
            if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR) {
                mPreviewSurfaceHolder.setFixedSize(640, 360);
            }else if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR2){
                mPreviewSurfaceHolder.setFixedSize(1280, 720);
            }else {
                mPreviewSurfaceHolder.setFixedSize(320, 240);
            }
            // The previous MediaPlayer is kept by destroyPlayer and released only at this point.
            mPreviewSurfaceHolder.setKeepScreenOn(true);
            // Create media player. The one destroyPlayer stopped is released only now, after its
            // Stopped event has scheduled this replay.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = new MediaPlayer(mLibVLC);
            mMediaPlayer.setEventListener(new PlayerListener());
            // Set up video output
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            // The surface is attached before play so that the first frames render into it. This
            // fragment is registered for the surface and video layout callbacks.
            vout.setVideoView(mPreviewSurface);
            vout.addCallback(this);
            vout.attachViews(this);
            Media m = new Media(mLibVLC, Uri.parse(mPreviewURL));
            // Hardware decoding is turned off, and 500 ms of caching is set for both file and
            // network input.
            m.setHWDecoderEnabled(false, false);
            m.addOption(":file-caching=500");
            m.addOption(":network-caching=500");
            mMediaPlayer.setMedia(m);
            m.release();
            mMediaPlayer.play();
            if (mPreviewSurface.getVisibility() != View.VISIBLE) {
                mPreviewSurface.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error with createPlayer");
            e.printStackTrace();
        }
    }

    public void destroyPlayer() {
        // Does nothing when no LibVLC instance exists. It stops playback, detaches the views and
        // releases LibVLC, leaves mMediaPlayer for createPlayer or onDetach to release, and zeroes
        // the video size fields.
        if (mLibVLC == null) {
            return;
        }

        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        final IVLCVout vout = mMediaPlayer.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();
        mLibVLC.release();
        mLibVLC = null;
        mPreviewSurfaceHolder.setKeepScreenOn(false);

        mVideoWidth = 0;
        mVideoHeight = 0;
        mVisibleVideoWidth = 0;
        mVisibleVideoHeight = 0;
        mVideoSarNum = 0;
        mVideoSarDen = 0;
    }

    /**
     * Landscape hides the control bars and both toolbars and sets the window to full screen;
     * portrait reverses each step. The host must be a MstarCameraActivity.
     */
    private void adaptOrientationView(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mOperationLayout.setVisibility(View.GONE);
            mSetAndModeLayout.setVisibility(View.GONE);
            mToolbar.setVisibility(View.GONE);
            Toolbar toolbar =  ((MstarCameraActivity) getActivity()).getToolbar();
            if (toolbar != null)
                toolbar.setVisibility(View.GONE);
            final Window window = getActivity().getWindow();
            if (window == null) {
                return;
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            mOperationLayout.setVisibility(View.VISIBLE);
            mSetAndModeLayout.setVisibility(View.VISIBLE);
            mToolbar.setVisibility(View.VISIBLE);
            Toolbar toolbar =  ((MstarCameraActivity) getActivity()).getToolbar();
            if (toolbar != null)
                toolbar.setVisibility(View.VISIBLE);
            final Window window = getActivity().getWindow();
            if (window == null) {
                return;
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Registered through addCallback and attachViews in createPlayer; these callbacks are left
     * empty.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {

    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

    }

    /**
     * Each layout change removes the pending resize and posts a fresh one, so a burst of changes
     * leads to a single resize that runs after the current layout pass.
     */
    private void setPreviewSurfaceResizeCallback() {
        mPreviewSurfaceLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private final Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    setPreviewSurfaceSize();
                }
            };

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mResizeHandler.removeCallbacks(mRunnable);
                mResizeHandler.post(mRunnable);
            }
        });
    }

    /**
     * Orientation first sets the chrome, background, icons and container height. Resizing the
     * surface then needs an attached activity, a non-zero video size and a measured container, and
     * the method returns early if any is missing.
     */
    private void setPreviewSurfaceSize() {
        boolean isFullScreen = false;
        adaptOrientationView(getResources().getConfiguration().orientation);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isFullScreen = true;
        }
        if (isFullScreen) {
            mPreviewFrameLayout.setBackgroundColor(getResources().getColor(R.color.black));
            final ViewGroup.LayoutParams layoutParams = mPreviewSurfaceLayout.getLayoutParams();
            if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mPreviewSurfaceLayout.setLayoutParams(layoutParams);
                mPreviewSurfaceLayout.invalidate();
            }
            mFullScreenImg.setImageResource(R.drawable.ic_zoom_w);
            mFullScreenSnapImg.setVisibility(View.VISIBLE);
        } else {
            mPreviewFrameLayout.setBackgroundColor(getResources().getColor(R.color.white));
            final ViewGroup.LayoutParams layoutParams = mPreviewSurfaceLayout.getLayoutParams();
            if (layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mPreviewSurfaceLayout.setLayoutParams(layoutParams);
                mPreviewSurfaceLayout.invalidate();
            }
            mFullScreenImg.setImageResource(R.drawable.ic_screen_full);
            mFullScreenSnapImg.setVisibility(View.GONE);
        }

        if (getActivity() == null) {
            return;
        }
        // Zero whenever destroyPlayer has run, so no resize happens between players.
        if (mVideoWidth * mVideoHeight <= 0) {
            return;
        }
        if (mPreviewSurface == null || mPreviewSurfaceHolder == null) {
            return;
        }
        // get screen size
        double w = 0;
        double h = 0;
        if (isFullScreen) {
            final Window window = getActivity().getWindow();
            if (window == null) {
                return;
            }
            final View decorView = window.getDecorView();
            if (decorView == null) {
                return;
            }
            decorView.invalidate();
            w = decorView.getWidth();
            h = decorView.getHeight();

            // sanity check
            if (w < h) {
                // In landscape the decor view is expected to be wider than tall; if it is not, the
                // sides are swapped so the 16:9 fit below stays landscape.
                Log.i(TAG, "exchange surface_width and surface_height, why this happen in LANDSCAPE?");
                double temp = w;
                w = h;
                h = temp;
            }
        } else {
            final View view = mPreviewSurfaceLayout;
            if (view == null) {
                return;
            }
            w = view.getWidth();
            h = view.getHeight();
        }

        if (w * h <= 0.0) {
            return;
        }
        // fit the surface to a 16:9 aspect ratio
        final double HARD_PAR = 1.7777777777777777;
        // Fits the largest 16:9 box inside w by h. For 1080 by 720, w/h = 1.5 is below 16/9, so h
        // becomes 1080/1.777… ≈ 607.5 and is set as 607. For 2000 by 1000 the ratio is 2.0, so w
        // becomes 1777.
        double dar = w / h;
        if (dar < HARD_PAR) {
            h = (w / HARD_PAR);
        } else {
            w = (h * HARD_PAR);
        }

        mPreviewSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        final ViewGroup.LayoutParams layoutParams = mPreviewSurface.getLayoutParams();
        layoutParams.width = (int) w;
        layoutParams.height = (int) h;
        mPreviewSurface.setLayoutParams(layoutParams);
        mPreviewSurface.invalidate();

    }

    @Override
    public void getSetting(String item,String set) {
        // Handles the replies to the three keys queried in deviceGetStatus and getCustomId;
        // "Camera.Menu.SoundRecord" and any other key are ignored.
        stopWait();
        switch (item){
            case ("Camera.Preview.MJPEG.status.record"):
                Log.i(TAG, "getSetting: record = " + set);
                if (set.equals("Recording")) {
                    mIsRecording = true;
                } else if (set.equals("Standby")) {
                    mIsRecording = false;
                }

                // If the camera is idle, recording is started after two seconds, on a new thread,
                // through the device's own command. LIANYONG is not handled here.
                if(!mIsRecording) {
                    Toast.makeText(getContext(), getString(R.string.fragment_preview_device_start_recording), Toast.LENGTH_SHORT).show();
                    Observable.timer(2000,TimeUnit.MILLISECONDS).observeOn(Schedulers.newThread()).subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR) {
                                mPresenter.setRecordState(true);
                            }else if(DEVICETYPE==CAR_CAMERA_TYPE_MSTAR2){
                                mPresenter.setValue2("Video","record");
                            }
                        }
                    });
                }
                break;
            case ("Camera.Menu.SoundRecord"):
                break;
            case ("Camera.Menu.VideoClipTime"):
                Log.i(TAG, "getSetting: clip_time = " + set);
                switch (set) {
                    case "1MIN":
                        mVideoClipTime = 1;
                        break;
                    case "3MIN":
                        mVideoClipTime = 3;
                        break;
                    case "5MIN":
                        mVideoClipTime = 5;
                        break;
                }
                break;
            case ("Camera.Menu.CameraRecTime"):
                Log.i(TAG, "getSetting: rec_time = " + set);
                // Same rounding as getCameraRecTime: milliseconds plus 500, divided by 1000.
                int time = Integer.valueOf(set) + 500;
                mArcProgressInterval = time/1000;
                Log.i(TAG, "getSetting: mArcInterval = " + mArcProgressInterval);
                mIsReadyRunArc = true;
                break;
        }

    }

    @Override
    public void sendHeartBeat(boolean success) {
        // Until the LIANYONG clock sync is done, each successful beat reruns deviceGetStatus. A
        // failed beat clears mLYSetTime, so the next success repeats the full setup.
        if(success) {
            if (!mLYSetTime) {
                deviceGetStatus();
            }
        }else{
            mLYSetTime = false;
        }
    }

    /**
     * First step of the LIANYONG clock sync: the date is sent as yyyy-MM-dd, and the setLYDate
     * callback then sends the time. Once synced, it goes straight to getDeviceStatus.
     */
    public void setLYDate(){
        if (!mLYSetTime) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String time = sDateFormat.format(c.getTime());
            mPresenter.setLYDate(time);
        }else{
            mPresenter.getDeviceStatus();
        }
    }

    /**
     * Sends HH:mm:ss only while the sync is pending; the seLYTime callback marks it done.
     */
    public void setLYTime(){
        if (!mLYSetTime) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
            String time = sDateFormat.format(c.getTime());
            mPresenter.setLYTime(time);
        }
    }

    /**
     * Sends setDeviceMode(2,2) and opens the file screen at once, without waiting for the reply.
     */
    public void goRemoteMode(){
        mPresenter.setDeviceMode(2,2);
        Intent intent = new Intent();
        intent.putExtra("REMOTE_FILE","lianyong");
        intent.putExtra("SHOW_BACK",true);
        mChangeActivityExecutor.changeActivity(FileActivity.class, intent);
    }

    @Override
    public void getRtspType(String s) {
        // Only "1" selects the HTTP stream; "0", null and any other answer select the
        // single-stream RTSP URL. The player starts before the clock sync continues.
        if(s!=null){
            if(s.equals("0")){
                mPreviewURL = LYSINGLERTSP;
            }else if(s.equals("1")){
                mPreviewURL = LYDOUBLERTSP;
            }else {
                mPreviewURL = LYSINGLERTSP;
            }
        }else {
            mPreviewURL = LYSINGLERTSP;
        }

        Log.d(TAG, "getRtspType: ---------------------------");

        createPlayer();

        setLYDate();

    }

    @Override
    public void setLYDate(boolean b) {
        // The result is ignored and the sync goes on to the time step.
        setLYTime();
    }

    @Override
    public void seLYTime(boolean b) {
        // Marks the sync as done, which stops sendHeartBeat from rerunning the setup, then
        // requests the device status.
        mLYSetTime = true;
        Toast.makeText(getContext(),getString(R.string.fragment_synchronize_time), Toast.LENGTH_SHORT).show();
        mPresenter.getDeviceStatus();
    }

    @Override
    public void getDeviceStatus(int code) {
        // Codes 1, 2 and 3 map to 1-, 3- and 5-minute clips; any other code keeps the current
        // length. The next step reads the current recording duration.
        switch (code){
            case 1:
                mVideoClipTime = 1;
                break;
            case 2:
                mVideoClipTime = 3;
                break;
            case 3:
                mVideoClipTime = 5;
                break;
        }
        mPresenter.getLYDuration();
    }

    @Override
    public void setDeviceMode(int result,int now) {
        // now 0 continues the startup: if the single-stream URL is already chosen, it syncs the
        // clock and plays, otherwise it asks which stream type to use. A result of 1 with any
        // other now toggles recording.
        if(now==0) {
            if(mPreviewURL.equals(LYSINGLERTSP)){
                setLYDate();
                createPlayer();
            }else {
                mPresenter.getRtspType();
            }
        }else if(result==1){
            if(mLYisRecording){
                mPresenter.setLYRecord(0,false,0);
            }else{
                mPresenter.setLYRecord(1,true,0);
            }
        }
    }

    @Override
    public void setLYRecord(boolean result,int option) {
        // The reply's result becomes the recording flag. option picks the follow-up: 1 opens the
        // settings, 2 opens the remote files, and anything else restarts the stream that the
        // record button tore down.
        stopWait();
        this.mLYisRecording = result;
        if(this.mLYisRecording){
            Toast.makeText(getContext(), getString(R.string.fragment_start_record), Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getContext(), getString(R.string.fragment_stop_record), Toast.LENGTH_SHORT).show();
        }
        if(option==1){
            Intent intent = new Intent();
            intent.putExtra("DEVICE_SET","lianyong");
            intent.putExtra("SHOW_BACK",true);
            mChangeActivityExecutor.changeActivity(DeviceSetActivity.class, intent);
        }else if(option==2){
            goRemoteMode();
        }else{
            createPlayer();
        }
    }

    @Override
    public void getLYDuration(int result) {
        // A duration of 0 is taken as not recording, and recording is then started, which returns
        // through setLYRecord with option 0 and createPlayer. Any other value is used as elapsed
        // seconds for the timer, and playback starts.
        Log.d(TAG, "getLYDuration: "+result);
        mArcProgressInterval = result;
        if(mArcProgressInterval==0){
            mLYisRecording = false;
        }else {
            mLYisRecording = true;
        }

        if(!mLYisRecording){
            mPresenter.setLYRecord(1,true,0);
        }else{
            stopWait();
            createPlayer();
        }
    }

    @Override
    public void setLYEmer(int result) {
        // A two-step exchange: the reply to 3049 triggers a request with 3021, and only the reply
        // to that closes the wait dialog and reports success. Other codes leave the dialog to its
        // timeout.
        if(result==3049) {
            mPresenter.setLYEmer(3021);
        }else if(result==3021){
            stopWait();
            Toast.makeText(getContext(),getString(R.string.fragment_emer_success), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setLYVideoType(String result) {
        // Only "success" tears down the stream and moves mLYVideoType between 0 and 3, so the next
        // press requests the other value. "invalid" and any other reply only show a toast.
        stopWait();
        if(result.equals("success")){
            Toast.makeText(getContext(),getString(R.string.set_video_type_success), Toast.LENGTH_SHORT).show();
            mWaitLayout.setVisibility(View.VISIBLE);
            destroyPlayer();
            if(mLYVideoType==0){
                mLYVideoType = 3;
            }else{
                mLYVideoType = 0;
            }
        }else if(result.equals("invalid")){
            Toast.makeText(getContext(),getString(R.string.set_video_type_invalid), Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getContext(),getString(R.string.set_video_type_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Names and types must match PreviewFragment$$ViewBinder, which assigns and clears these
     * fields; package-private access is what lets it write them.
     */
    @BindView(R.id.preview_frame_layout)
    FrameLayout mPreviewFrameLayout;
    @BindView(R.id.preview_surface)
    SurfaceView mPreviewSurface;
    @BindView(R.id.remoteFile_ImageView)
    LinearLayout mRemoteFileView;
    @BindView(R.id.snap_ImageView)
    LinearLayout mSnapshot;
    @BindView(R.id.lock_ImageView)
    LinearLayout mVideoLock;
    @BindView(R.id.localFile_ImageView)
    LinearLayout mLocalFileView;
    @BindView(R.id.video_state_layout)
    LinearLayout mVideoStateLayout;
    @BindView(R.id.time_textView)
    TextView mTimeTextView;

    @BindView(R.id.preview_surface_layout)
    RelativeLayout mPreviewSurfaceLayout;
    @BindView(R.id.operation_layout)
    RelativeLayout mOperationLayout;
    @BindView(R.id.video_mode_img)
    LinearLayout mVideoModeImg;
    @BindView(R.id.device_set_img)
    LinearLayout mDeviceSetImg;
    @BindView(R.id.set_and_mode_layout)
    LinearLayout mSetAndModeLayout;
    @BindView(R.id.record_time_text)
    TextView mRecordTimeText;
    @BindView(R.id.record_state_img)
    ImageView mRecordStateImg;
    @BindView(R.id.full_screen_img)
    ImageView mFullScreenImg;
    @BindView(R.id.full_screen_snap_img)
    ImageView mFullScreenSnapImg;

    @BindView(R.id.preview_imageView)
    ImageView mRtspTagView;
    @BindView(R.id.wait_layout)
    LinearLayout mWaitLayout;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.preview_line_img)
    PreviewLineView mPreviewLineImg;

    /**
     * Taken from mPreviewSurface in onCreateView. createPlayer and setPreviewSurfaceSize set its
     * buffer size, and createPlayer and destroyPlayer toggle keep-screen-on through it.
     */
    private SurfaceHolder mPreviewSurfaceHolder;

    @Override
    public void getMute(String s) {

    }

    @Override
    public void setMute() {

    }

    /**
     * Closes any open dialog, shows a new one and schedules a dismissal on the main thread after
     * three seconds. The timer closes whichever dialog is stored when it fires, and stopWait in a
     * reply callback usually closes it sooner.
     */
    public void setWaiting(){
        stopWait();
        Observable.timer(3,TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                if (mWaitProgress != null) {
                    mWaitProgress.dismiss();
                    mWaitProgress = null;
                }
            }
        });
        mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);
    }

    /**
     * Safe to call repeatedly; the null check makes later calls do nothing.
     */
    public void stopWait(){
        if(mWaitProgress != null) {
            mWaitProgress.dismiss();
            mWaitProgress = null;
        }
    }

    public static boolean isSingleRecord() {
        return false;
    }
}
