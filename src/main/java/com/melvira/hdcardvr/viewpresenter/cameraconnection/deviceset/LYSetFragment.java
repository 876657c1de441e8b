/*
 * Runs a settings screen for a connected camera: it shows the camera's current values in
 * DeviceSetItemView rows and lets the user change them through dialogs and switches. Changes to
 * the device go out as LYSetPresenter calls. A row changes only when the presenter calls back
 * through the LYSetView methods at the bottom, which store the value in a state field and redraw
 * that row. onCreateView binds the views, injects dependencies, attaches the presenter and wires
 * the listeners. onResume asks for the device status, the status callback asks for the version,
 * and the version callback asks for the menu option lists.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvira.hdcardvr.ApplicationComponentContext;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.domain.device.command.LYItem;
import com.melvira.hdcardvr.viewpresenter.ChangeActivityExecutor;
import com.melvira.support.view.toolbar.ToolbarViewGroupFragmentHelper;
import com.melvira.support.view.toolbar.ToolbarViewGroupProvider;
import com.trello.rxlifecycle.components.support.RxFragment;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.util.List;
import java.util.Locale;

/**
 * The host activity must implement ChangeActivityExecutor, which onAttach enforces, and the
 * application must implement ApplicationComponentContext for the injection in onCreateView.
 */
public class LYSetFragment extends RxFragment implements LYSetView {

    //逻辑变量
    private boolean                  mPermission = false;
    private static final String      TAG = "LYSetFragment";
    private String                   mVersion;
    //状态变量
    private int                      mRecordStatus;
    /**
     * This is an index into mResolutionOptionList, used both as the preselected dialog item and to
     * pick the row text.
     */
    private int                      mResolution;
    /**
     * The value is 1-based: 1, 2 and 3 show the 1, 3 and 5 minute strings, and the duration dialog
     * shifts it by one to and from the list index.
     */
    private int                      mDuration;
    /**
     * The row shows this value as (6 - mExposure) * 100 / 6 percent, so 0 shows 100%, 3 shows 50%
     * and 6 shows 0%.
     */
    private int                      mExposure;
    /**
     * Holds the value shown on the collision sensitivity row: 1, 2 and 3 give the low, middle and
     * high labels, and 0 or anything else gives off. The value is also used as the checked index
     * in that row's dialog.
     */
    private int                      mParking;
    private int                      mBeep;
    private int                      mParkingTime;
    private int                      mParkingDuration;
    /**
     * Receives the outcome of the permission request that checkPermission starts. It is assigned
     * late in onCreateView but is only read when onRequestPermissionsResult runs.
     */
    private PermissionListener       mPlistener;
    /**
     * This list and the two below stay null until the presenter delivers options. While a list is
     * null its dialog does not open and its row text is not set.
     */
    private List<LYItem.option>      mResolutionOptionList;
    private List<LYItem.option>      mParkingTimeOptionList;
    private List<LYItem.option>      mParkingDurationOptionList;
    //ui

    @BindView(R.id.setting_resolution)
    DeviceSetItemView                mSettingResolution;

    @BindView(R.id.setting_duration)
    DeviceSetItemView                mSettingDuration;

    @BindView(R.id.setting_collision_sensitivity)
    DeviceSetItemView                mSettingCollisionSensitivity;

    @BindView(R.id.setting_WIFI)
    DeviceSetItemView                mSettingWIFI;

    @BindView(R.id.setting_version)
    DeviceSetItemView                mSettingVersion;

    @BindView(R.id.app_version)
    DeviceSetItemView                mAppSettingVersion;

    @BindView(R.id.setting_storage)
    DeviceSetItemView                mSettingStorage;

    @BindView(R.id.setting_default)
    DeviceSetItemView                mSettingDefault;

    @BindView(R.id.setting_beep)
    DeviceSetItemView                mSettingBeep;

    @BindView(R.id.setting_capture_volume)
    DeviceSetItemView                mSettingCaptureVolume;

    @BindView(R.id.setting_exposure)
    DeviceSetItemView                mSettingExposure;

    @BindView(R.id.setting_parking_time)
    DeviceSetItemView                mSettingParkingTime;

    @BindView(R.id.setting_parking_duration)
    DeviceSetItemView                mSettingParkingDuration;

    @BindView(R.id.user_protocol)
    DeviceSetItemView                mSettingUserProtocol;

    @BindView(R.id.privacy_policy)
    DeviceSetItemView                mSettingPrivacyPolicy;

    //other items
    private ToolbarViewGroupProvider    mViewGroupProvider;
    private ToolbarViewGroupFragmentHelper  mToolbarViewGroupFragmentHelper;
    private ChangeActivityExecutor          mChangeActivityExecutor;
    private LYSetPresenter                  mPresenter;

    public static LYSetFragment newInstance(){
        return new LYSetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_set_ly,container,false);
        // Binding must come first, because every m* row field used below is null until it runs.
        ButterKnife.bind(this,view);

        //toolbar
        TextView textView = (TextView)LayoutInflater.from(getContext()).inflate(R.layout.view_toolbar_text,null);
        textView.setText(R.string.preview_set);
        mToolbarViewGroupFragmentHelper = new
                ToolbarViewGroupFragmentHelper(
                mViewGroupProvider,
                textView
        );
        // The helper receives the visibility hint as it stands now; later changes reach it through
        // setUserVisibleHint.
        mToolbarViewGroupFragmentHelper.onFragmentCreateView(getUserVisibleHint());

        //获取依赖
        ApplicationComponentContext appCompContext =
                (ApplicationComponentContext)
                        getActivity()
                                .getApplication();
        appCompContext.getComponent().inject(this);

        //MVP,设置监听
        mPresenter = new LYSetPresenter();
        appCompContext.getComponent().inject(mPresenter);
        mPresenter.attachView(this);

        //ui初始化
        PackageManager pm = getActivity().getPackageManager();
        // The app's own version name goes on the app version row. If getPackageInfo throws, the
        // failure is only logged and that row keeps no version text.
        try {
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = pi.versionName;
            int versionCode = pi.versionCode;
            mAppSettingVersion.setShowItem(versionName);
            Log.i(TAG, "code: "+versionCode);
        } catch (Exception e) {
            Log.i(TAG, ".......error");
        }

        // The result is not awaited: the SSID is read right after either way. If a request was
        // sent and is later granted, mPlistener reads the SSID again.
        checkPermission();
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getSSID returns the network name wrapped in double quotes, so they are stripped before
        // display.
        String wifiName = wifiInfo.getSSID().replace("\"","");
        mSettingWIFI.setShowItem(wifiName);
        mSettingResolution.setSettingName(R.string.device_set_resolution);
        mSettingResolution.setIcon(R.drawable.ic_deviceset_resolution);
        // Rows opened with a dialog or another screen get the right arrow image; switch rows get a
        // switch image instead.
        mSettingResolution.setRightImage();

        mSettingDuration.setSettingName(R.string.device_set_duration);
        mSettingDuration.setIcon(R.drawable.ic_deviceset_duration);
        mSettingDuration.setRightImage();

        mSettingParkingTime.setSettingName(R.string.device_set_parking_time);
        mSettingParkingTime.setIcon(R.drawable.ic_deviceset_parking_time);
        mSettingParkingTime.setRightImage();

        mSettingParkingDuration.setSettingName(R.string.device_set_parking_duration);
        mSettingParkingDuration.setIcon(R.drawable.ic_deviceset_parking_duration);
        mSettingParkingDuration.setRightImage();

        mSettingBeep.setSettingName(R.string.device_set_beep);
        mSettingBeep.setIcon(R.drawable.ic_deviceset_beep);
        // Both switch rows start showing "off" until getDeviceStatus reports the real state
        // through setRecordImage and setBeepImage.
        mSettingBeep.setSwitchImage(R.drawable.ic_off_g);

        mSettingCaptureVolume.setSettingName(R.string.device_set_capture_volume);
        mSettingCaptureVolume.setIcon(R.drawable.ic_deviceset_soundrecord);
        mSettingCaptureVolume.setSwitchImage(R.drawable.ic_off_g);

        mSettingCollisionSensitivity.setSettingName(R.string.device_set_collision_sensitivity);
        mSettingCollisionSensitivity.setIcon(R.drawable.ic_deviceset_gsensor);
        mSettingCollisionSensitivity.setRightImage();

        mSettingExposure.setSettingName(R.string.device_set_exposure);
        mSettingExposure.setIcon(R.drawable.ic_deviceset_exposure);
        mSettingExposure.setRightImage();

        mSettingStorage.setSettingName(R.string.device_set_storage);
        mSettingStorage.setRightImage();

        mSettingWIFI.setSettingName(R.string.device_set_wifi);
        mSettingWIFI.setIcon(R.drawable.ic_deviceset_wifi);
        mSettingWIFI.setRightImage();

        mSettingDefault.setSettingName(R.string.device_set_default);
        mSettingDefault.setRightImage();

        mSettingVersion.setSettingName(R.string.device_set_version);
        mSettingVersion.setIcon(R.drawable.ic_deviceset_version);
        mAppSettingVersion.setSettingName(R.string.app_version_name);
        mAppSettingVersion.setIcon(R.drawable.ic_deviceset_app_version);

        mSettingUserProtocol.setSettingName(R.string.user_protocol);
        mSettingUserProtocol.setRightImage();
        mSettingPrivacyPolicy.setSettingName(R.string.privacy_policy);
        mSettingPrivacyPolicy.setRightImage();

        //listener
        View.OnClickListener mListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.setting_resolution:
                        setResolution();
                        break;
                    case R.id.setting_duration:
                        setDuration();
                        break;
                    case R.id.setting_parking_time:
                        // Parking time first shows a warning dialog; its OK button is what opens
                        // the option list.
                        parkingWarning();
                        break;
                    case R.id.setting_parking_duration:
                        setParkingDuration();
                        break;
                    case R.id.setting_WIFI:
                        setWifi();
                        break;
                    case R.id.setting_exposure:
                        setExposure();
                        break;
                    case R.id.setting_collision_sensitivity:
                        setCollsion();
                        break;
                    case R.id.setting_default:
                        setDefault();
                        break;
                    case R.id.setting_storage:
                        setFormat();
                        break;
                }

            }
        };

        mSettingCollisionSensitivity.setOnClickListener(mListener);
        mSettingResolution.setOnClickListener(mListener);
        mSettingDuration.setOnClickListener(mListener);
        mSettingExposure.setOnClickListener(mListener);
        mSettingWIFI.setOnClickListener(mListener);
        mSettingStorage.setOnClickListener(mListener);
        mSettingDefault.setOnClickListener(mListener);
        mSettingParkingTime.setOnClickListener(mListener);
        mSettingParkingDuration.setOnClickListener(mListener);

        // Only the switch image reacts, not the whole row. The click sends the opposite of the
        // stored state (1 sends 0, anything else sends 1) and does not change mRecordStatus
        // itself. The image flips only when the presenter calls setRecording.
        mSettingCaptureVolume.mSwitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecordStatus == 1){
                    mPresenter.setRecording(0);
                }else {
                    mPresenter.setRecording(1);
                }
            }
        });

        // This follows the same toggle rule as the recording switch, using mBeep and the setBeep
        // callback.
        mSettingBeep.mSwitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBeep == 1){
                    mPresenter.setBeep(0);
                }else {
                    mPresenter.setBeep(1);
                }
            }
        });

        mSettingUserProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The SHOW_BACK extra is passed to the started screen, the same way setWifi does
                // it.
                intent.putExtra("SHOW_BACK", true);
                mChangeActivityExecutor.changeActivity(UserProtocolActivity.class,intent);
            }
        });

        mSettingPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("SHOW_BACK", true);
                mChangeActivityExecutor.changeActivity(PrivacyPolicyActivity.class,intent);
            }
        });

        // Request code 100 matches the code used in checkPermission. On a grant the SSID is read
        // again, because the first read in onCreateView may have happened before access was
        // allowed. A failed request leaves the row as it was.
        mPlistener = new PermissionListener() {
            @Override
            public void onSucceed(int requestCode) {
                if (requestCode == 100){
                    WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String wifiName = wifiInfo.getSSID().replace("\"","");
                    mSettingWIFI.setShowItem(wifiName);
                }
            }
            @Override
            public void onFailed(int requestCode) {

            }
        };

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The system delivers permission results to the fragment, and they are forwarded so
        // AndPermission can call mPlistener.
        AndPermission.onRequestPermissionsResult(this,requestCode, permissions, grantResults, mPlistener);
    }

    /**
     * Checks WiFi state and location permissions together. If any is missing it sends an
     * asynchronous request with code 100 and returns false, since mPermission was not set here.
     */
    private boolean checkPermission(){
        if (AndPermission.checkPermission(this, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            mPermission = true;
        } else {
            AndPermission.with(this)
                    .requestCode(100)
                    .permission(Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.CHANGE_WIFI_STATE,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION)
                    .send();
        }
        return mPermission;
    }

    @Override
    public void onDestroyView() {
        // The toolbar helper is released before the view hierarchy is torn down.
        mToolbarViewGroupFragmentHelper.onFragmentDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The toolbar provider is optional, while the activity executor below is required.
        if (context instanceof ToolbarViewGroupProvider) {
            mViewGroupProvider = (ToolbarViewGroupProvider)context;
        }
        if (context instanceof ChangeActivityExecutor) {
            mChangeActivityExecutor = (ChangeActivityExecutor)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ChangeActivityExecutor");
        }
    }

    @Override
    public void onDetach() {
        // References to the host are dropped so the detached activity is not kept reachable
        // through this fragment.
        mViewGroupProvider = null;
        mChangeActivityExecutor = null;
        super.onDetach();
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before onCreateView has created the helper, hence the null check.
        if (mToolbarViewGroupFragmentHelper != null) {
            mToolbarViewGroupFragmentHelper.
                    onFragmentSetUserVisibleHint(isVisibleToUser);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Status is requested again on every resume, so values changed on another screen, such as
        // WiFi settings, are picked up when the user returns.
        mPresenter.getDeviceStatus();
    }

    /**
     * Opens a slider dialog for exposure. The slider runs 0 to 12 and is inverted against the
     * stored value: progress = 12 - mExposure. For example, mExposure 3 gives progress 9, and both
     * text formulas show 50%.
     */
    private void setExposure(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_item_seekbar, null);
        builder.setView(view);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.view_seekBar);
        final TextView textView = (TextView) view.findViewById(R.id.percent_text);
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        titleText.setText(getString(R.string.device_set_exposure));
        seekBar.setMax(12);
        seekBar.setProgress(12-mExposure);
        // Integer division truncates, so mExposure 1 shows 83% rather than 83.3%.
        textView.setText(((6 - mExposure) * 100)/6+"%");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(TAG, "onProgressChanged: "+progress);
                // (progress - 6) * 100 / 6 gives the same text as the row formula for the matching
                // stored value. Progress 0 shows -100% and progress 12 shows 100%.
                textView.setText(((progress - 6) * 100)/6+"%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        builder.setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick (DialogInterface di,int id){
                    di.dismiss();
                }
                }).setPositiveButton(getString(R.string.chose_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog,int which){
                    int i = seekBar.getProgress();
                    // The progress is inverted back before sending, so progress 9 sends 3. The row
                    // updates only when the presenter calls setExposure(int).
                    mPresenter.setExposure(12 - i);
                }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void setResolution(){
        // Before the presenter has delivered options, a tap on the row does nothing.
        if (mResolutionOptionList == null){
            return;
        }
        // Dialog labels are the option ids, in list order, so the chosen position lines up with
        // the list index.
        final String[] s_list = new String[mResolutionOptionList.size()];
        int i = 0;
        for(LYItem.option option : mResolutionOptionList){
            s_list[i] = option.getId();
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle(getString(R.string.device_set_resolution))
                .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick (DialogInterface di,int id){
                                      di.dismiss();
                                  }
                })
                .setSingleChoiceItems(s_list, mResolution, new DialogInterface.OnClickListener(){
                                                   @Override
                                                   public void onClick (DialogInterface di,int which){
                                                   Toast.makeText(getContext(), s_list[which], Toast.LENGTH_SHORT).show();;
                                                   mPresenter.setResolution(which);
                                                   di.dismiss();
                                               }
                                               });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void setDuration(){
        final String[] s_list;
        // Any default locale whose string contains "zh" gets the second label array, and every
        // other locale gets the first.
        if(Locale.getDefault().toString().contains("zh")){
            s_list = DeviceTransform.DURATION_VAL_CH;
        }else {
            s_list = DeviceTransform.DURATION_VAL;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle(getString(R.string.device_set_duration))
                .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick (DialogInterface di,int id){
                                      di.dismiss();
                                  }
                })
                .setSingleChoiceItems(s_list, mDuration - 1, new DialogInterface.OnClickListener(){
                                               @Override
                                               public void onClick (DialogInterface di,int which){
                                                   Toast.makeText(getContext(), s_list[which], Toast.LENGTH_SHORT).show();;
                                                   // The position is shifted back to 1-based, so
                                                   // tapping the first item sends 1.
                                                   mPresenter.setDuration(which+1);
                                                   di.dismiss();
                                               }
                                           });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Shown before the parking time list; cancel or a tap outside closes it without opening the
     * list.
     */
    private void parkingWarning(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle(getString(R.string.device_set_parking_warning))
                .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface di,int id){
                        di.dismiss();
                    }
                })
                        .setPositiveButton(getString(R.string.chose_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface di,int id){
                                setParkingTime();
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Same pattern as setResolution, using the parking time options and mParkingTime as the
     * preselected index. The tapped position is sent as is.
     */
    private void setParkingTime(){
        if (mParkingTimeOptionList == null){
            return;
        }
        final String[] s_list = new String[mParkingTimeOptionList.size()];
        int i = 0;
        for(LYItem.option option : mParkingTimeOptionList){
            s_list[i] = option.getId();
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle(getString(R.string.device_set_parking_time))
                .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                                                           @Override
                                                           public void onClick (DialogInterface di,int id){
                                                               di.dismiss();
                                                           }
                })
                .setSingleChoiceItems(s_list, mParkingTime, new DialogInterface.OnClickListener(){
                                                   @Override
                                                   public void onClick (DialogInterface di,int which){
                                                       Toast.makeText(getContext(), s_list[which], Toast.LENGTH_SHORT).show();;
                                                       mPresenter.setParkingTime(which);
                                                       di.dismiss();
                                                   }
                                               });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Same pattern again for parking duration, preselecting mParkingDuration.
     */
    private void setParkingDuration(){
        if (mParkingDurationOptionList == null){
            return;
        }
        final String[] s_list = new String[mParkingDurationOptionList.size()];
        int i = 0;
        for(LYItem.option option : mParkingDurationOptionList){
            s_list[i] = option.getId();
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle(getString(R.string.device_set_parking_duration))
                .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {

                                                           @Override
                                                           public void onClick (DialogInterface di,int id){
                                                               di.dismiss();
                                                           }
                })
                .setSingleChoiceItems(s_list, mParkingDuration, new DialogInterface.OnClickListener(){
                                                   @Override
                                                   public void onClick (DialogInterface di,int which){
                                                       Toast.makeText(getContext(), s_list[which], Toast.LENGTH_SHORT).show();
                                                       mPresenter.setParkingDuration(which);
                                                       di.dismiss();
                                                   }
                                               });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * The labels come from fixed arrays chosen by locale. The stored value is used directly as the
     * checked index, so levels 0 to 3 map to positions 0 to 3.
     */
    private void setCollsion(){
        final String[] s_list;
        if(Locale.getDefault().toString().contains("zh")){
            s_list = DeviceTransform.GSENSOR_VAL_CH;
        }else {
            s_list = DeviceTransform.GSENSOR_VAL;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle(getString(R.string.device_set_collision_sensitivity))
                .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick (DialogInterface di,int id){
                                      di.dismiss();
                                  }
                })
                .setSingleChoiceItems(s_list, mParking, new DialogInterface.OnClickListener(){
                                               @Override
                                               public void onClick (DialogInterface di,int which){
                                               Toast.makeText(getContext(), s_list[which], Toast.LENGTH_SHORT).show();
                                               // The position is sent as the new level, and
                                               // setParkingText redraws the row once the presenter
                                               // answers through setParking.
                                               mPresenter.setParking(which);
                                               di.dismiss();
                                           }
                                           });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void setWifi(){
        Intent intent = new Intent();
        intent.putExtra("SHOW_BACK", true);
        // Opens the WiFi settings screen through the host. The new SSID is not pushed back here,
        // but onCreateView reads it again whenever the view is recreated.
        mChangeActivityExecutor.changeActivity(DeviceWifiSetActivity.class,intent);
    }

    /**
     * Asks for confirmation, then sends 1 to the presenter. The outcome is only shown as a toast
     * through setFormatToast.
     */
    private void setFormat(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.device_set_storage))
                .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick (DialogInterface di,int id){
                    di.dismiss();
                }
                })
                .setPositiveButton(getString(R.string.chose_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog,int which){
                    mPresenter.setFormat(1);
                }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Asks for confirmation before calling setDefault. The outcome comes back through
     * setDefaultToast, and row values refresh only on a later status request.
     */
    private void setDefault(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.device_set_default))
                .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick (DialogInterface di,int id){
                    di.dismiss();
                }
                })
                .setPositiveButton(getString(R.string.chose_sure), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick (DialogInterface dialog,int which){
                                                        mPresenter.setDefault();
                                                    }
                                                    });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Stores all eight reported values and redraws the exposure, duration, collision, recording
     * and beep rows. The resolution and parking rows wait for their option lists. The call ends
     * the status step by requesting the version, which is the next link in the loading chain.
     */
    @Override
    //初始化数据
    public void getDeviceStatus(int mRecord, int mParking, int mBeep, int mResolution,
                                int mDuration, int mExposure, int mParkingTime, int mParkingDuration) {
        this.mRecordStatus = mRecord;
        this.mParking = mParking;
        this.mBeep = mBeep;
        this.mResolution = mResolution;
        this.mDuration = mDuration;
        this.mExposure = mExposure;
        this.mParkingTime = mParkingTime;
        this.mParkingDuration = mParkingDuration;
        setExposureText();
        setDurationText(mDuration);
        setParkingText(mParking);
        setRecordImage();
        setBeepImage();
        mPresenter.getVersion();
    }

    private void setExposureText(){
        // For example, mExposure 6 shows 0% and 12 shows -100%.
        mSettingExposure.setShowItem(((6 - mExposure) * 100)/6+"%");
    }

    /**
     * 0 shows the off image and any other value shows on, which matches the switch listener
     * sending 0 only when the value is 1.
     */
    private void setRecordImage(){
        if (mRecordStatus == 0){
            mSettingCaptureVolume.setSwitchImage(R.drawable.ic_off_g);
        }else {
            mSettingCaptureVolume.setSwitchImage(R.drawable.ic_on_b);
        }
    }

    private void setBeepImage(){
        if (mBeep == 0){
            mSettingBeep.setSwitchImage(R.drawable.ic_off_g);
        }else {
            mSettingBeep.setSwitchImage(R.drawable.ic_on_b);
        }
    }

    /**
     * Expects a held list and an id inside its range. The row shows the option's id string, the
     * same text as the dialog labels.
     */
    private void setResolutionText(int id){
        mSettingResolution.setShowItem(mResolutionOptionList.get(id).getId());
    }

    private void setParkingTimeText(int id){
        mSettingParkingTime.setShowItem(mParkingTimeOptionList.get(id).getId());
    }

    private void setParkingDurationText(int id){
        mSettingParkingDuration.setShowItem(mParkingDurationOptionList.get(id).getId());
    }

    /**
     * Any value outside 1 to 3, including the initial 0, shows the error string.
     */
    private void setDurationText(int mDuration){
        switch(mDuration){
            case 1:
                mSettingDuration.setShowItem(getString(R.string.set_1min));
                break;
            case 2:
                mSettingDuration.setShowItem(getString(R.string.set_3min));
                break;
            case 3:
                mSettingDuration.setShowItem(getString(R.string.set_5min));
                break;
            default:
                mSettingDuration.setShowItem(getString(R.string.set_error));
        }
    }

    /**
     * Case 0 and the default both show off, so any unknown level reads as off.
     */
    private void setParkingText(int mParking){
        switch(mParking){
            case 1:
                mSettingCollisionSensitivity.setShowItem(getString(R.string.label_Low));
                break;
            case 2:
                mSettingCollisionSensitivity.setShowItem(getString(R.string.label_Middle));
                break;
            case 3:
                mSettingCollisionSensitivity.setShowItem(getString(R.string.label_High));
                break;
            case 0:
                mSettingCollisionSensitivity.setShowItem(getString(R.string.label_Off));
                break;
            default:
                mSettingCollisionSensitivity.setShowItem(getString(R.string.label_Off));
        }
    }

    @Override
    public void getVersion(String version) {
        mVersion = version;
        mSettingVersion.setShowItem(mVersion);
        // Getting the version triggers the request for menu options, so the lists can only arrive
        // after a status and version round trip.
        mPresenter.getMenuList();
    }

    @Override
    public void getResolutionOptions(List<LYItem.option> options) {
        // A null argument keeps the list already held, and the row text is still refreshed from
        // that list, when one is held, using the stored index.
        if (options != null){
            mResolutionOptionList = options;
        }
        if (mResolutionOptionList != null){
            setResolutionText(mResolution);
        }
    }

    /**
     * Applies the same null rule as getResolutionOptions, redrawing from mParkingTime.
     */
    @Override
    public void getParkingTimeOptions(List<LYItem.option> options){
        if (options != null){
            mParkingTimeOptionList = options;
        }
        if (mParkingTimeOptionList != null){
            setParkingTimeText(mParkingTime);
        }
    }

    /**
     * Applies the same null rule, redrawing from mParkingDuration.
     */
    @Override
    public void getParkingDurationOptions(List<LYItem.option> options){
        if (options != null){
            mParkingDurationOptionList = options;
        }
        if (mParkingDurationOptionList != null){
            setParkingDurationText(mParkingDuration);
        }
    }

    /**
     * This callback and the ones below report the value the device now holds. Each one stores the
     * value first and then redraws, so later clicks toggle from the new state.
     */
    @Override
    public void setRecording(int sign) {
        mRecordStatus = sign;
        setRecordImage();
    }

    @Override
    public void setBeep(int sign) {
        mBeep = sign;
        setBeepImage();
    }

    /**
     * This is the presenter callback, unrelated to the private no-argument setExposure that opens
     * the dialog.
     */
    @Override
    public void setExposure(int per) {
        mExposure = per;
        setExposureText();
    }

    @Override
    public void setResolution(int id) {
        // Redrawing reads mResolutionOptionList, so this needs the list to have been delivered
        // already.
        mResolution = id;
        setResolutionText(mResolution);
    }

    @Override
    public void setDuration(int per) {
        mDuration = per;
        setDurationText(mDuration);
    }

    @Override
    public void setParking(int per) {
        mParking = per;
        setParkingText(mParking);
    }

    /**
     * The flag picks between the success and failure strings.
     */
    @Override
    public void setFormatToast(boolean flag) {
        if (flag){
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setDefaultToast(boolean flag) {
        if (flag){
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the chosen parking time index and shows that option's id.
     */
    @Override
    public void setParkingTime(int id) {
        mParkingTime = id;
        setParkingTimeText(mParkingTime);
    }

    @Override
    public void setParkingDuration(int id) {
        // Stores the chosen parking duration index and shows that option's id.
        mParkingDuration = id;
        setParkingDurationText(mParkingDuration);
    }
}
