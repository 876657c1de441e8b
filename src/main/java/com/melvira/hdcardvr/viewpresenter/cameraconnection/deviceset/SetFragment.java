/*
 * Settings screen for a connected camera: each setting is a row that opens a dialog or flips a
 * switch, and the chosen value goes to the camera through a DeviceSetPresenter. onCreateView binds
 * the rows, attaches the presenter, shows the app version and the Wi-Fi name, and wires up the
 * listeners. onResume then asks the presenter for a fixed list of menu keys. The DeviceSetView
 * callbacks update cached fields such as mResolution, mDuration, mVolume, mExposurePos and the mIs
 * flags, and those caches decide which item a dialog preselects and which command a switch sends.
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
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvira.hdcardvr.ApplicationComponentContext;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.domain.device.camera.DeviceMenu;
import com.melvira.hdcardvr.viewpresenter.ChangeActivityExecutor;
import com.melvira.support.view.toolbar.ToolbarViewGroupFragmentHelper;
import com.melvira.support.view.toolbar.ToolbarViewGroupProvider;
import com.melvira.support.view.waitprogressbar.CustomProgress;
import com.trello.rxlifecycle.components.support.RxFragment;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * The host activity must implement ChangeActivityExecutor, or onAttach throws.
 * ToolbarViewGroupProvider is optional for the host.
 */
public class SetFragment extends RxFragment implements DeviceSetView {
    private final static String TAG = "SetFragment";

    /**
     * Set in onAttach only when the host implements the interface. It is passed to the toolbar
     * helper in onCreateView, so the helper may receive null.
     */
    private ToolbarViewGroupProvider mViewGroupProvider;
    private ToolbarViewGroupFragmentHelper mToolbarViewGroupFragmentHelper;
    /**
     * Starts the Wi-Fi, offline map, user protocol and privacy policy activities. It is cleared in
     * onDetach.
     */
    private ChangeActivityExecutor mChangeActivityExecutor;

    /**
     * Assigned near the end of onCreateView, after checkPermission has already sent its request.
     * onRequestPermissionsResult passes it to AndPermission, so it must exist before that callback
     * arrives.
     */
    private PermissionListener mPlistener;

    //车机显示值,用以比较
    private String mResolution;
    /**
     * mDuration and mCollisionSensitivity hold the Chinese label under a zh locale and the raw
     * device value otherwise, matching the list their dialogs show.
     */
    private String mDuration;
    private String mTakePhoto;
    private String mCollisionSensitivity;
    private String mFCW;
    private String mLDW;
    private String mSAG;
    private String mCarWaterMark;
    /**
     * The plate prefix last picked in the spinner. It changes as soon as a prefix is selected,
     * even if the dialog is later cancelled. It is converted with License2Num before sending.
     */
    private String mLicense;
    private String mExposure;
    /**
     * Raw device value for the parking recording time. ssly_warning converts it with SSLY2Chinese
     * before comparing it with the list.
     */
    private String mSSLYValue;

    /**
     * Guards onResume so the menu queries go out once per fragment instance. getDeviceMenu and
     * getDeviceSet also set it, and nothing sets it back to false.
     */
    private boolean mLoadDeviceSet = false;
    private boolean mCheckChange = false;
    /**
     * Loading dialog shown at the end of onCreateView. A 3.5 s timer dismisses it, not the arrival
     * of the settings.
     */
    private CustomProgress mWaitProgress;

    /**
     * Menus reported by the camera. getDeviceMenu copies entries 0, 1, 2 and 9 into the pair lists
     * below.
     */
    private List<DeviceMenu> mListMenu;
    /**
     * Filled by getDeviceMenu with one id and value pair per menu item, appended on each call.
     */
    private List<Pair<String, String>> mDeviceResolution = new ArrayList<>();
    private List<Pair<String, String>> mDeviceImageRes = new ArrayList<>();
    private List<Pair<String, String>> mDeviceDuration = new ArrayList<>();
    private List<Pair<String, String>> mDeviceGsensor = new ArrayList<>();

    /**
     * Stored as a string and parsed with Integer.valueOf wherever it is shown. The scale runs from
     * 0 to 9.
     */
    private String mVolume = "0";   //车机显示音量值
    /**
     * Ranges from 0 to 12, the seek bar maximum. The percent shown is pos * 100 / 12 in integer
     * math, so position 6 shows 50%.
     */
    private int mExposurePos = 0;   //曝光值列表中车机显示的曝光值的位置
    /**
     * Switch states as last reported by the camera, or as flipped by a successful set callback.
     * The switch listeners send the opposite of these values.
     */
    private boolean mIsCaptureVolume = false;
    private boolean mIsBeep = false;
    private boolean mIsTakePhoto = false;
    private boolean mIsLDW = false;
    private boolean mISFCW = false;
    private boolean mIsSSLY = false;

    /**
     * Created and attached in onCreateView. The setting listeners and onResume call it, so they
     * rely on onCreateView having run.
     */
    private DeviceSetPresenter mPresenter;

    /**
     * ButterKnife.bind fills these rows in onCreateView. They are package-visible so that the
     * generated binder can write them.
     */
    @BindView(R.id.setting_resolution)
    DeviceSetItemView mSettingResolution;

    @BindView(R.id.setting_duration)
    DeviceSetItemView mSettingDuration;

    @BindView(R.id.setting_takePhoto)
    DeviceSetItemView mSettingTakePhoto;

    @BindView(R.id.setting_SAG)
    DeviceSetItemView mSettingSAG;

    @BindView(R.id.setting_collision_sensitivity)
    DeviceSetItemView mSettingCollisionSensitivity;

    @BindView(R.id.setting_FCW)
    DeviceSetItemView mSettingFCW;

    @BindView(R.id.setting_LDW)
    DeviceSetItemView mSettingLDW;

    @BindView(R.id.setting_WIFI)
    DeviceSetItemView mSettingWIFI;

    @BindView(R.id.setting_version)
    DeviceSetItemView mSettingVersion;

    @BindView(R.id.app_version)
    DeviceSetItemView mAppSettingVersion;

    @BindView(R.id.setting_storage)
    DeviceSetItemView mSettingStorage;

    @BindView(R.id.setting_default)
    DeviceSetItemView mSettingDefault;

    @BindView(R.id.btn_offline_map_download)
    DeviceSetItemView mOfflineMapDownload;

    @BindView(R.id.setting_beep)
    DeviceSetItemView mSettingBeep;

    @BindView(R.id.setting_volume)
    DeviceSetItemView mSettingVolume;

    @BindView(R.id.setting_capture_volume)
    DeviceSetItemView mSettingCaptureVolume;

    @BindView(R.id.setting_SSLY)
    DeviceSetItemView mSettingSSLY;

    @BindView(R.id.setting_exposure)
    DeviceSetItemView mSettingExposure;

    @BindView(R.id.setting_car_watermark)
    DeviceSetItemView mSettingCarWatermark;

    @BindView(R.id.user_protocol)
    DeviceSetItemView mSettingUserProtocol;

    @BindView(R.id.privacy_policy)
    DeviceSetItemView mSettingPrivacyPolicy;


    public SetFragment() {
    }

    /**
     * Plain factory; no arguments bundle is set, and the fragment reads all its state from the
     * camera afterwards.
     */
    public static SetFragment newInstance() {
        return new SetFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_set, container, false);
        // Must run before any row field is used below, since the fields stay null until they are
        // bound.
        ButterKnife.bind(this, view);

        // Inflated with no parent because it is handed to the toolbar helper as a title instead of
        // being added to this layout.
        TextView toolbarTitle = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_toolbar_text, null);
        toolbarTitle.setText(R.string.preview_set);

        mToolbarViewGroupFragmentHelper = new ToolbarViewGroupFragmentHelper(mViewGroupProvider, toolbarTitle);
        // Starts the helper with the current visibility hint. Later changes arrive through
        // setUserVisibleHint, which checks the helper for null because it can be called before
        // this point.
        mToolbarViewGroupFragmentHelper.onFragmentCreateView(getUserVisibleHint());

        ((ApplicationComponentContext) getActivity().getApplication()).getComponent().inject(this);

        // A new presenter is made each time the view is created. It is injected from the
        // application component before attachView.
        mPresenter = new DeviceSetPresenter();
        ((ApplicationComponentContext) getActivity().getApplication()).getComponent().inject(mPresenter);
        mPresenter.attachView(this);

        //get app version
        PackageManager packageManager = getActivity().getPackageManager();
        // If the package lookup fails, the error is only logged and the app version row stays
        // empty.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = packageInfo.versionName;
            int code = packageInfo.versionCode;
            mAppSettingVersion.setShowItem(versionName);
            Log.i(TAG, "code: " + code);
        } catch (Exception x) {
            Log.i(TAG, ".......error");
        }

        //检测访问wifi的权限
        checkPermission();

        //get wifi name
        String currentWifiSSID;
        // Reads the SSID even while the permission request above may still be pending. The
        // permission listener repeats this read once request code 100 succeeds.
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getSSID wraps a UTF-8 network name in double quotes, so a raw value of "DVR" with its
        // quotes is shown as DVR.
        currentWifiSSID = wifiInfo.getSSID().replace("\"", "");
        mSettingWIFI.setShowItem(currentWifiSSID);


        // Switch rows start by showing ic_off_g and dialog rows get setRightImage. The real on or
        // off state is applied later by getSetting, getDeviceSet or the set callbacks.
        mSettingResolution.setSettingName(R.string.device_set_resolution);
        mSettingResolution.setIcon(R.drawable.ic_deviceset_resolution);
        mSettingResolution.setRightImage();

        mSettingDuration.setSettingName(R.string.device_set_duration);
        mSettingDuration.setIcon(R.drawable.ic_deviceset_duration);
        mSettingDuration.setRightImage();

        mSettingTakePhoto.setSettingName(R.string.device_set_take_photo);
        mSettingTakePhoto.setIcon(R.drawable.ic_deviceset_wave_cam);
        mSettingTakePhoto.setSwitchImage(R.drawable.ic_off_g);

        mSettingBeep.setSettingName(R.string.device_set_beep);
        mSettingBeep.setIcon(R.drawable.ic_deviceset_beep);
        mSettingBeep.setSwitchImage(R.drawable.ic_off_g);

        mSettingVolume.setSettingName(R.string.device_set_volume);
        mSettingVolume.setIcon(R.drawable.ic_deviceset_volume);
        mSettingVolume.setRightImage();

        mSettingCaptureVolume.setSettingName(R.string.device_set_capture_volume);
        mSettingCaptureVolume.setIcon(R.drawable.ic_deviceset_soundrecord);
        mSettingCaptureVolume.setSwitchImage(R.drawable.ic_off_g);

        mSettingCarWatermark.setSettingName(R.string.device_set_car_watermark);
        mSettingCarWatermark.setRightImage();

        mSettingSAG.setSettingName(R.string.device_set_sag);
        mSettingSAG.setSwitchImage(R.drawable.ic_off_g);
        mSettingSAG.setIcon(R.drawable.ic_deviceset_fcmd);

        mSettingSSLY.setSettingName(R.string.device_set_ssly);
        mSettingSSLY.setRightImage();
        mSettingSSLY.setIcon(R.drawable.ic_deviceset_parking_time);

        mSettingCollisionSensitivity.setSettingName(R.string.device_set_collision_sensitivity);
        mSettingCollisionSensitivity.setIcon(R.drawable.ic_deviceset_gsensor);
        mSettingCollisionSensitivity.setRightImage();

        mSettingExposure.setSettingName(R.string.device_set_exposure);
        mSettingExposure.setIcon(R.drawable.ic_deviceset_exposure);
        mSettingExposure.setRightImage();

        mSettingFCW.setSettingName(R.string.device_set_fcw);
        mSettingFCW.setIcon(R.drawable.ic_deviceset_fcw);
        mSettingFCW.setSwitchImage(R.drawable.ic_off_g);

        mSettingLDW.setSettingName(R.string.device_set_ldw);
        mSettingLDW.setIcon(R.drawable.ic_deviceset_ldws);
        mSettingLDW.setSwitchImage(R.drawable.ic_off_g);

        mSettingStorage.setSettingName(R.string.device_set_storage);
        mSettingStorage.setRightImage();

        mSettingWIFI.setSettingName(R.string.device_set_wifi);
        mSettingWIFI.setIcon(R.drawable.ic_deviceset_wifi);
        mSettingWIFI.setRightImage();

        mSettingDefault.setSettingName(R.string.device_set_default);
        mSettingDefault.setRightImage();

        mOfflineMapDownload.setSettingName(R.string.offline_map_download);
        mOfflineMapDownload.setRightImage();

        // The firmware version row gets no right image and no click listener. getSetting or
        // getDeviceSet fills in its text.
        mSettingVersion.setSettingName(R.string.device_set_version);
        mSettingVersion.setIcon(R.drawable.ic_deviceset_version);


        mAppSettingVersion.setSettingName(R.string.app_version_name);
        mAppSettingVersion.setIcon(R.drawable.ic_deviceset_app_version);

        mSettingUserProtocol.setSettingName(R.string.user_protocol);
        mSettingUserProtocol.setRightImage();
        mSettingPrivacyPolicy.setSettingName(R.string.privacy_policy);
        mSettingPrivacyPolicy.setRightImage();


        // Resolution labels are used as sent and are not localized, unlike duration and collision
        // sensitivity.
        mSettingResolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finds the index of the cached value. If mResolution is null or not in the list,
                // pos stays at s_list.length, one past the last item, so no wrong item is marked.
                final String[] s_list = DeviceTransform.RESOLUTION_VAL;
                int i = 0;
                int pos = s_list.length;
                for (String s : s_list) {
                    if (s.equals(mResolution)) {
                        pos = i;
                        break;
                    }
                    i++;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.device_set_resolution))
                        .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setSingleChoiceItems(s_list, pos, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getContext(), s_list[which], Toast.LENGTH_SHORT).show();
                                // The toast and the row show the picked label at once, before the
                                // camera has accepted it. Only mResolution waits for the
                                // setResolution callback.
                                mSettingResolution.setShowItem(s_list[which]);
                                mPresenter.setVideoResolution(s_list[which]);
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                // Tapping outside closes the dialog like Cancel does, and nothing is sent.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        mSettingDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChinese = false;
                String[] s_list;
                // Uses the Chinese label list when the default locale string contains "zh", for
                // example zh_CN. mDuration is stored in the same form, so the match below works in
                // both locales.
                if (Locale.getDefault().toString().contains("zh")) {
                    s_list = DeviceTransform.DURATION_VAL_CH;
                    isChinese = true;
                } else {
                    s_list = DeviceTransform.DURATION_VAL;
                    isChinese = false;
                }
                int i = 0;
                int pos = s_list.length;
                for (String s : s_list) {
                    if (s.equals(mDuration)) {
                        pos = i;
                        break;
                    }
                    i++;
                }
                // These final copies exist because the anonymous listener can only capture final
                // locals, and s_list and isChinese are assigned inside branches.
                final String[] finalS_list = s_list;
                final boolean finalIsChinese = isChinese;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.device_set_duration))
                        .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setSingleChoiceItems(s_list, pos, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getContext(), finalS_list[which], Toast.LENGTH_SHORT).show();
                                mSettingDuration.setShowItem(finalS_list[which]);
                                String val = finalS_list[which];
                                // A Chinese label is mapped back to the device value before
                                // sending, while the row keeps showing the label.
                                if (finalIsChinese) {
                                    val = DeviceTransform.Chinese2Duration(val);
                                }
                                mPresenter.setDuration(val);
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        mSettingCollisionSensitivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChinese = false;
                String[] s_list;
                // Same locale choice as duration, using the G-sensor label tables.
                // mCollisionSensitivity is kept in matching form by setGsensor, getDeviceSet and
                // getSetting.
                if (Locale.getDefault().toString().contains("zh")) {
                    s_list = DeviceTransform.GSENSOR_VAL_CH;
                    isChinese = true;
                } else {
                    s_list = DeviceTransform.GSENSOR_VAL;
                    isChinese = false;
                }
                int i = 0;
                int pos = s_list.length;
                for (String s : s_list) {
                    if (s.equals(mCollisionSensitivity)) {
                        pos = i;
                        break;
                    }
                    i++;
                }
                final String[] finalS_list = s_list;
                final boolean finalIsChinese = isChinese;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.device_set_collision_sensitivity))
                        .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setSingleChoiceItems(s_list, pos, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getContext(), finalS_list[which], Toast.LENGTH_SHORT).show();
                                mSettingCollisionSensitivity.setShowItem(finalS_list[which]);
                                String val = finalS_list[which];
                                // Maps the label back with Chinese2GSensor, the reverse of the
                                // conversion applied when a value is cached.
                                if (finalIsChinese) {
                                    val = DeviceTransform.Chinese2GSensor(val);
                                }
                                mPresenter.setCollision(val);
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        mSettingExposure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // A new seek bar layout is inflated on each tap, so a drag that was never
                // confirmed is forgotten. The next open starts from mExposurePos again.
                View view = LayoutInflater.from(getContext()).inflate(R.layout.view_item_seekbar, null);
                builder.setView(view);
                final SeekBar seekBar = (SeekBar) view.findViewById(R.id.view_seekBar);
                final TextView textView = (TextView) view.findViewById(R.id.percent_text);
                TextView title_textView = (TextView) view.findViewById(R.id.title_text);
                title_textView.setText(getString(R.string.device_set_exposure));
                // Thirteen positions, 0 to 12, and each one is an index into
                // DeviceTransform.EV_val. The label is progress * 100 / 12, so position 3 shows
                // 25% and position 5 shows 41%.
                seekBar.setMax(12);
                seekBar.setProgress(mExposurePos);
                int percent = mExposurePos * 100 / 12;
                textView.setText(percent + "%");

                // Only the percent label follows the drag. Nothing is sent until the positive
                // button is pressed.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        Log.i(TAG, "onProgressChanged: " + progress);
                        int percent = progress * 100 / 12;
                        textView.setText(percent + "%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });


                builder.setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.chose_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the EV_val entry for the slider position. mExposurePos and the row
                        // change only when setExposure reports back.
                        int pos = seekBar.getProgress();
                        mPresenter.setExposure(DeviceTransform.EV_val[pos]);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });


        //车牌号信息设置
        mSettingCarWatermark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plate dialog has a spinner for the prefix from License_VAL, an edit box for
                // the rest, and a text view that previews both together.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View view = LayoutInflater.from(getContext()).inflate(R.layout.view_license_item, null);
                builder.setView(view);
                builder.setTitle(R.string.device_set_car_watermark);
                Spinner spinner = (Spinner) view.findViewById(R.id.license_spinner);
                final EditText editText = (EditText) view.findViewById(R.id.license_edit_text);
                final TextView textView = (TextView) view.findViewById(R.id.license_text_view);
                final String s_list[] = DeviceTransform.License_VAL;
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, s_list);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                // Picking a prefix overwrites mLicense and resets the preview to the prefix alone.
                // The typed part reappears at the next edit.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        mLicense = s_list[position];
                        textView.setText(mLicense);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The preview is rebuilt from mLicense plus the current text on every
                        // edit.
                        textView.setText(mLicense + s.toString());
                    }
                });


                builder.setPositiveButton(getString(R.string.chose_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            // Reaches the mShowing field of the dialog's superclass by reflection.
                            // Setting it to false before returning makes the automatic dismiss
                            // after the button click do nothing, so the dialog stays open for
                            // another try.
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // Exactly six typed characters are required; the prefix is not
                            // counted. For example, five characters show the toast and keep the
                            // dialog open.
                            if (editText.getText().toString().length() != 6) {
                                Toast.makeText(getContext(), "车牌号不符合,请重新输入!", Toast.LENGTH_SHORT).show();
                                field.set(dialog, false);
                                return;
                            }
                            // mShowing is restored to true first, because an earlier rejected
                            // attempt may have left it false, and then dismiss would not close the
                            // dialog.
                            field.set(dialog, true);
                            // The camera receives the numeric code for the prefix followed by the
                            // six typed characters, while the row shows the readable preview text.
                            String license = DeviceTransform.License2Num(mLicense) + editText.getText().toString();
                            Log.i(TAG, "onClick: " + license);
                            mPresenter.setLicense(license);
                            mSettingCarWatermark.setShowItem(textView.getText().toString());
                            dialog.dismiss();
                        } catch (Exception e) {

                        }

                    }
                });

                builder.setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Cancel also restores mShowing, since after a rejected plate it is
                            // still false and dismiss would leave the dialog open.
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                            dialog.dismiss();
                        } catch (Exception e) {

                        }

                    }
                });
                builder.setNeutralButton(getString(R.string.clear_license), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing sends the fixed string of seven zeros and blanks the row with a
                        // single space, without waiting for setLicense.
                        mPresenter.setLicense("0000000");
                        mSettingCarWatermark.setShowItem(" ");
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                            dialog.dismiss();
                        } catch (Exception e) {

                        }
                    }
                });
                AlertDialog dialog = builder.create();
                // Outside taps do not close this dialog, unlike every other dialog in this class.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });

        mSettingVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Uses the same seek bar layout as exposure, with a range of 0 to 9.
                View view = LayoutInflater.from(getContext()).inflate(R.layout.view_item_seekbar, null);
                builder.setView(view);
                final SeekBar seekBar = (SeekBar) view.findViewById(R.id.view_seekBar);
                final TextView textView = (TextView) view.findViewById(R.id.percent_text);
                TextView title_textView = (TextView) view.findViewById(R.id.title_text);
                title_textView.setText(getString(R.string.device_set_volume));
                // Ten steps, 0 to 9, and the step number is what gets sent. The label is step *
                // 100 / 9, so step 4 shows 44% and step 9 shows 100%.
                seekBar.setMax(9);
                // Integer.valueOf throws NumberFormatException if mVolume is not a plain integer
                // string, so the cached value must stay numeric.
                seekBar.setProgress(Integer.valueOf(mVolume));
                int percent = Integer.valueOf(mVolume) * 100 / 9;
                textView.setText(percent + "%");
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        Log.i(TAG, "onProgressChanged: " + progress);
                        int percent = progress * 100 / 9;
                        textView.setText(percent + "%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                builder.setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.chose_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int pos = seekBar.getProgress();
                        // mVolume and the row percent change only in the setVolume callback.
                        mPresenter.setVolume(String.valueOf(pos));
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        // Listens on the switch image only, not the whole row. It sends the opposite of
        // mIsTakePhoto and leaves the flag and the image to setGesture, so a failed reply leaves
        // both unchanged.
        mSettingTakePhoto.mSwitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsTakePhoto) {
                    mPresenter.setGesture("GESTURE_OFF");
                } else {
                    mPresenter.setGesture("GESTURE_ON");
                }
            }
        });

        // Same pattern with ON and OFF commands. setBeep flips mIsBeep and the image on success.
        mSettingBeep.mSwitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsBeep) {
                    mPresenter.setBeep("OFF");
                } else {
                    mPresenter.setBeep("ON");
                }
            }
        });

        // Same toggle pattern. setCaptureVolume flips mIsCaptureVolume on success.
        mSettingCaptureVolume.mSwitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsCaptureVolume) {
                    mPresenter.setCaptureVolume("OFF");
                } else {
                    mPresenter.setCaptureVolume("ON");
                }
            }
        });

        // Same toggle pattern for FCWS, driven by mISFCW and flipped in setFCWS.
        mSettingFCW.mSwitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mISFCW) {
                    mPresenter.setFCWS("OFF");
                } else {
                    mPresenter.setFCWS("ON");
                }
            }
        });

        // Same toggle pattern for LDWS, driven by mIsLDW and flipped in setLDWS.
        mSettingLDW.mSwitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsLDW) {
                    mPresenter.setLDWS("OFF");
                } else {
                    mPresenter.setLDWS("ON");
                }
            }
        });

        // A warning dialog comes first. The value list opens through ssly_warning only after the
        // positive button.
        mSettingSSLY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.device_set_parking_warning))
                        .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.chose_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ssly_warning();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });


        // Asks for confirmation before the presenter's storage action. Cancel or an outside tap
        // sends nothing.
        mSettingStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.device_set_storage))
                        .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.chose_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPresenter.setStorage();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        // Every activity started from this screen gets the same SHOW_BACK extra set to true.
        mSettingWIFI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("SHOW_BACK", true);
                mChangeActivityExecutor.changeActivity(DeviceWifiSetActivity.class, intent);
            }
        });

        // Asks for confirmation before the presenter resets the camera to defaults. The rows are
        // not refreshed here afterwards.
        mSettingDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.device_set_default))
                        .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.chose_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPresenter.setDefault();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        mOfflineMapDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.offline_map_download_desc));
                // The dialog has only a neutral button. It dismisses itself before asking the host
                // to start the offline map activity.
                builder.setNeutralButton(getString(R.string.offline_map_download_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.putExtra("SHOW_BACK", true);
                        mChangeActivityExecutor.changeActivity(OfflineMapActivity.class, intent);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        mSettingUserProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("SHOW_BACK", true);
                mChangeActivityExecutor.changeActivity(UserProtocolActivity.class, intent);
            }
        });

        mSettingPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("SHOW_BACK", true);
                mChangeActivityExecutor.changeActivity(PrivacyPolicyActivity.class, intent);
            }
        });

        // The loading dialog closes after a fixed 3500 ms on the main thread, whether or not any
        // setting has arrived by then.
        mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);
        Observable.timer(3500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        mWaitProgress.dismiss();
                    }
                });

        // 创建监听权限的接口对象
        mPlistener = new PermissionListener() {
            @Override
            public void onSucceed(int requestCode) {
                // Only request code 100, the code checkPermission uses, refreshes the Wi-Fi row.
                // Other codes are ignored.
                switch (requestCode) {
                    case 100:
                        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        String currentWifiSSID = wifiInfo.getSSID().replace("\"", "");
                        mSettingWIFI.setShowItem(currentWifiSSID);
                        break;
                }
            }

            @Override
            public void onFailed(int requestCode) {
            }
        };

        return view;
    }

    /**
     * 回调方法处理权限检测结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the raw grant results to AndPermission, which reports them to mPlistener as
        // success or failure for the request code.
        AndPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults, mPlistener);
    }

    private boolean mPermission = false;

    /**
     * Returns true only when all four Wi-Fi and location permissions are already granted.
     * Otherwise it sends a request with code 100 and returns mPermission, which is false unless an
     * earlier call found the permissions granted.
     */
    private boolean checkPermission() {
        // 检查权限

        if (AndPermission.checkPermission(this, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            mPermission = true;
        } else {
            //未授权时请求权限
            AndPermission.with(this)
                    .requestCode(100)
                    .permission(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                    .send();
        }
        return mPermission;
    }

    /**
     * Always shows the Chinese labels from SSLY_VAL_CH, whatever the locale. The cached raw value
     * is converted to its label to find the preselected item.
     */
    public void ssly_warning() {
        int i = 0;
        final String[] finalS_list = DeviceTransform.SSLY_VAL_CH;
        int pos = finalS_list.length;

        for (String s : finalS_list) {
            // The conversion runs again on each pass of the loop. If nothing matches, pos stays
            // one past the last item.
            if (s.equals(DeviceTransform.SSLY2Chinese(mSSLYValue))) {
                pos = i;
                break;
            }
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.device_set_ssly))
                .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setSingleChoiceItems(finalS_list, pos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getContext(), finalS_list[which], Toast.LENGTH_SHORT).show();
                        mSettingSSLY.setShowItem(finalS_list[which]);
                        // The label is mapped back with Chinese2SSLY before sending. mSSLYValue
                        // itself waits for setSSLY.
                        mPresenter.setSSLY(DeviceTransform.Chinese2SSLY(finalS_list[which]));
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    @Override
    public void onResume() {
        super.onResume();
        // True only before the first resume of this instance, unless a device menu or settings
        // reply arrived first.
        if (mLoadDeviceSet == false) {
            // Thirteen keys are sent. getSetting has cases for twelve of them, and UserSetMerge
            // has no case there.
            String menu[] = {"Camera.Menu.VideoRes", "Camera.Menu.volume",
                    "Camera.Menu.LoopingVideo", "Camera.Menu.Gesture",
                    "Camera.Menu.SoundIndicator", "Camera.Menu.SoundRecord",
                    "Camera.Menu.Parking", "Camera.Menu.EV",
                    "Camera.Menu.LDWS", "Camera.Menu.FCWS",
                    "Camera.Menu.FWversion",
                    "Camera.Menu.VideoTimeLapse",
                    "UserSetMerge"};
            // zip pairs each key with one interval tick, so the first key goes out at 300 ms and
            // each next key 200 ms later; the thirteenth goes at 300 + 12 * 200 = 2700 ms. zip
            // completes when the keys run out, which stops the interval. getValue runs on a new
            // thread, not the main thread.
            Observable.zip(Observable.from(menu), Observable.interval(300, 200, TimeUnit.MILLISECONDS), new Func2<String, Long, String>() {
                @Override
                public String call(String s, Long aLong) {
                    return s;
                }
            }).subscribeOn(Schedulers.io()).observeOn(Schedulers.newThread()).subscribe(new Action1<String>() {
                @Override
                public void call(String s) {
                    mPresenter.getValue(s);
                }
            });
            // Set right after subscribing and before any answer arrives, so a quick pause and
            // resume does not queue the keys twice.
            mLoadDeviceSet = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The toolbar helper is notified before the base class tears down the view. The presenter
        // stays attached.
        mToolbarViewGroupFragmentHelper.onFragmentDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        // Runs before onCreateView, so both host interfaces are set by the time the view is built.
        // A host without ChangeActivityExecutor makes the fragment fail at once.
        super.onAttach(context);
        if (context instanceof ToolbarViewGroupProvider) {
            mViewGroupProvider = (ToolbarViewGroupProvider) context;
        }
        if (context instanceof ChangeActivityExecutor) {
            mChangeActivityExecutor = (ChangeActivityExecutor) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ChangeActivityExecutor");
        }
    }

    @Override
    public void onDetach() {
        // Drops the host references so the fragment no longer holds the activity after detaching.
        mViewGroupProvider = null;
        mChangeActivityExecutor = null;
        super.onDetach();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Can be called before onCreateView, when the helper does not exist yet.
        if (mToolbarViewGroupFragmentHelper != null) {
            mToolbarViewGroupFragmentHelper.onFragmentSetUserVisibleHint(isVisibleToUser);
        }
    }


    @Override
    public void getDeviceMenu(List<DeviceMenu> list) {
        // The menu is stored and mLoadDeviceSet is set first. The copying below needs at least ten
        // menus when the list is not null; fewer make get throw IndexOutOfBoundsException.
        mListMenu = list;
        mLoadDeviceSet = true;
        if (mListMenu != null) {    //防止出错
            // Each menu item becomes an id and value pair. Pairs are appended, so a second call
            // adds duplicates to the same lists.
            for (DeviceMenu.MenuItem item : mListMenu.get(0).getItem()) {
                String id = item.getId();
                String value = item.getValue();
                Pair<String, String> pair = new Pair<String, String>(id, value);
                mDeviceResolution.add(pair);
            }

            for (DeviceMenu.MenuItem item : mListMenu.get(1).getItem()) {
                String id = item.getId();
                String value = item.getValue();
                Pair<String, String> pair = new Pair<String, String>(id, value);
                mDeviceImageRes.add(pair);
            }

            for (DeviceMenu.MenuItem item : mListMenu.get(2).getItem()) {
                String id = item.getId();
                String value = item.getValue();
                Pair<String, String> pair = new Pair<String, String>(id, value);
                mDeviceDuration.add(pair);
            }

            // Entry 9 fills the G-sensor list, and entries 3 to 8 are not copied.
            for (DeviceMenu.MenuItem item : mListMenu.get(9).getItem()) {
                String id = item.getId();
                String value = item.getValue();
                Pair<String, String> pair = new Pair<String, String>(id, value);
                mDeviceGsensor.add(pair);
            }
        }
        // Runs even when the list is null, so the request for current settings still goes out.
        mPresenter.getDeviceSet();
    }

    @Override
    public void getDeviceSet(String[] sets) {
        mLoadDeviceSet = true;
        mCheckChange = true;
        boolean isChinese = false;
        // The locale is checked once for the whole batch.
        if (Locale.getDefault().toString().contains("zh")) {
            isChinese = true;
        }
        for (String item : sets) {
            // The bare status entries 0 and OK carry no setting and are skipped.
            if (item.equals("0") || item.equals("OK")) {
                continue;
            }
            // Splits on every '=', so the value is only the text between the first and second '=';
            // for example, A=B=C gives B. An item such as Key= also splits into one element and is
            // skipped below.
            String[] args = item.split("=");
            String result;
            if (args.length < 2) {
                continue;
            }
            String value = item.split("=")[1];
            // Each item is matched by substring, case-sensitively, and the first test whose name
            // appears in the item wins.
            if (item.contains("VideoRes")) {
                Log.i(TAG, "getDeviceSet: " + value);

                {

                    result = value;
                    mResolution = result;
                    mSettingResolution.setShowItem(result);
                }
            } else if (item.contains("VideoClipTime")) {
                Log.i(TAG, "getDeviceSet: " + value);
                if (isChinese) {
                    value = DeviceTransform.Duration2Chinese(value);
                }
                mDuration = value;
                mSettingDuration.setShowItem(value);
            } else if (item.contains("GSensor")) {
                Log.i(TAG, "getDeviceSet: " + value);
                if (isChinese) {
                    value = DeviceTransform.GSensor2Chinese(value);
                }
                mCollisionSensitivity = value;
                mSettingCollisionSensitivity.setShowItem(value);
            } else if (item.contains("FWversion")) {
                Log.i(TAG, "getDeviceSet: " + value);
                mSettingVersion.setShowItem(value);
            } else if (item.contains("Ldws")) {
                Log.i(TAG, "getDeviceSet: " + value);
                // The flag, the checked state and the image are all set from the reply, so the
                // next tap sends the opposite of this value.
                mIsLDW = value.equals("ON");
                if (value.equals("ON")) {
                    mSettingLDW.mSwitch.setChecked(true);
                    mSettingLDW.setSwitchImage(R.drawable.ic_on_b);
                } else {
                    mSettingLDW.mSwitch.setChecked(false);
                    mSettingLDW.setSwitchImage(R.drawable.ic_off_g);
                }
            } else if (item.contains("Fcws")) {
                Log.i(TAG, "getDeviceSet: " + value);
                mISFCW = value.equals("ON");
                if (value.equals("ON")) {
                    mSettingFCW.mSwitch.setChecked(true);
                    mSettingFCW.setSwitchImage(R.drawable.ic_on_b);
                } else {
                    mSettingFCW.mSwitch.setChecked(false);
                    mSettingFCW.setSwitchImage(R.drawable.ic_off_g);
                }
            } else if (item.contains("Sag")) {
                // Only the checked state is set. There is no SAG flag, and the image is not
                // changed.
                Log.i(TAG, "getDeviceSet: " + value);
                if (value.equals("ON")) {
                    mSettingSAG.mSwitch.setChecked(true);
                } else {
                    mSettingSAG.mSwitch.setChecked(false);
                }
            } else if (item.contains("CameraGesture")) {
                Log.i(TAG, "getDeviceSet: " + value);
                mIsTakePhoto = value.equals("ON");
                if (value.equals("ON")) {
                    mSettingTakePhoto.mSwitch.setChecked(true);
                    mSettingTakePhoto.setSwitchImage(R.drawable.ic_on_b);
                } else {
                    mSettingTakePhoto.mSwitch.setChecked(false);
                    mSettingTakePhoto.setSwitchImage(R.drawable.ic_off_g);
                }
            }
        }
        mCheckChange = false;

    }

    //返回是否设置,以及设置的值
    @Override
    public void setResolution(boolean set, String v) {
        // On success only the cache is updated; the row text is not changed here.
        if (set) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
            mResolution = v;
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setDuration(boolean set, String v) {
        if (set) {
            // v arrives as the raw device value and is stored in label form under a Chinese
            // locale, matching what getDeviceSet stores.
            mDuration = v;
            if (Locale.getDefault().toString().contains("zh")) {
                mDuration = DeviceTransform.Duration2Chinese(mDuration);
            }
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setBeep(boolean set) {
        // Success flips mIsBeep and the image instead of reading a new value, so it counts on the
        // reply following a tap that asked for the opposite state.
        if (set) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
            if (mIsBeep) {
                mIsBeep = false;
                mSettingBeep.setSwitchImage(R.drawable.ic_off_g);
            } else {
                mIsBeep = true;
                mSettingBeep.setSwitchImage(R.drawable.ic_on_b);
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setVolume(String v) {
        // A single space in v means failure. Any other value must be an integer string; for
        // example, 6 shows 66%.
        if (!v.equals(" ")) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
            mVolume = v;
            int percent = Integer.valueOf(mVolume) * 100 / 9;
            mSettingVolume.setShowItem(percent + "%");
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setCaptureVolume(boolean set) {
        if (set) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
            if (mIsCaptureVolume) {
                mIsCaptureVolume = false;
                mSettingCaptureVolume.setSwitchImage(R.drawable.ic_off_g);
            } else {
                mIsCaptureVolume = true;
                mSettingCaptureVolume.setSwitchImage(R.drawable.ic_on_b);
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setGesture(boolean set) {
        // Same flip-on-success rule as setBeep, applied to mIsTakePhoto.
        if (set) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
            if (mIsTakePhoto) {
                mIsTakePhoto = false;
                mSettingTakePhoto.setSwitchImage(R.drawable.ic_off_g);
            } else {
                mIsTakePhoto = true;
                mSettingTakePhoto.setSwitchImage(R.drawable.ic_on_b);
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setGsensor(boolean set, String v) {
        // Same conversion as setDuration, using the G-sensor label table.
        if (set) {
            mCollisionSensitivity = v;
            if (Locale.getDefault().toString().contains("zh")) {
                mCollisionSensitivity = DeviceTransform.GSensor2Chinese(mCollisionSensitivity);
            }
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setLDWS(boolean set) {
        // Same flip-on-success rule, applied to mIsLDW.
        if (set) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
            if (mIsLDW) {
                mIsLDW = false;
                mSettingLDW.setSwitchImage(R.drawable.ic_off_g);
            } else {
                mIsLDW = true;
                mSettingLDW.setSwitchImage(R.drawable.ic_on_b);
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setFCWS(boolean set) {
        // Same flip-on-success rule, applied to mISFCW.
        if (set) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
            if (mISFCW) {
                mISFCW = false;
                mSettingFCW.setSwitchImage(R.drawable.ic_off_g);
            } else {
                mISFCW = true;
                mSettingFCW.setSwitchImage(R.drawable.ic_on_b);
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setSAG(boolean set) {
        // The SAG, time sync, storage, default and license results only show a toast, and no
        // cached state changes.
        if (set) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setsynTime(boolean set) {
        if (set) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setStorageSD(boolean set) {
        if (set) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setDefault(boolean set) {
        if (set) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setSSLY(boolean set, String v) {
        // Keeps the raw value so ssly_warning can preselect it. The row text is not changed here.
        if (set) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
            mSSLYValue = v;
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setExposure(String v) {
        // A single space means failure. Otherwise the position of v in EV_val sets both
        // mExposurePos and the percent; for example, index 9 shows 75%.
        if (!v.equals(" ")) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
            mExposure = v;
            mExposurePos = DeviceTransform.getIndexof(DeviceTransform.EV_val, mExposure);
            int percent = mExposurePos * 100 / 12;
            mSettingExposure.setShowItem(percent + "%");
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setLicense(boolean set) {
        if (set) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void getLicense(String v) {
        // Shows the plate text as received, with no conversion.
        mSettingCarWatermark.setShowItem(v);
    }

    @Override
    public void getSetting(String key, String value) {
        // Handles one key and value, keyed by the same strings onResume sends. Keys without a
        // case, such as UserSetMerge, have no effect.
        switch (key) {
            case "Camera.Menu.VideoRes": {
                // The raw value is kept so the resolution dialog can preselect it.
                mResolution = value;
                mSettingResolution.setShowItem(value);
                break;
            }
            case "Camera.Menu.LoopingVideo": {
                // Converted to label form under a Chinese locale, as setDuration does.
                mDuration = Locale.getDefault().toString().contains("zh") ? DeviceTransform.Duration2Chinese(value) : value;
                mSettingDuration.setShowItem(mDuration);
                break;
            }
            case "Camera.Menu.Gesture": {
                // Gesture, LDWS and FCWS count as off when the value contains "OF" in any letter
                // case. SoundIndicator and SoundRecord count as off when it contains "OF". Anything
                // else counts as on.
                if (value.toUpperCase(Locale.US).contains("OF")) {
                    mSettingTakePhoto.setSwitchImage(R.drawable.ic_off_g);
                    mIsTakePhoto = false;
                } else {
                    mSettingTakePhoto.setSwitchImage(R.drawable.ic_on_b);
                    mIsTakePhoto = true;
                }
                break;
            }
            case "Camera.Menu.volume": {
                // Parsed the same way as in setVolume, so a non-integer value throws here.
                mVolume = value;
                int percent = Integer.valueOf(mVolume) * 100 / 9;
                mSettingVolume.setShowItem(percent + "%");
                break;
            }
            case "Camera.Menu.SoundIndicator": {
                if (value.contains("OF")) {
                    mSettingBeep.setSwitchImage(R.drawable.ic_off_g);
                    mIsBeep = false;
                } else {
                    mSettingBeep.setSwitchImage(R.drawable.ic_on_b);
                    mIsBeep = true;
                }
                break;
            }
            case "Camera.Menu.SoundRecord": {
                if (value.contains("OF")) {
                    mSettingCaptureVolume.setSwitchImage(R.drawable.ic_off_g);
                    mIsCaptureVolume = false;
                } else {
                    mSettingCaptureVolume.setSwitchImage(R.drawable.ic_on_b);
                    mIsCaptureVolume = true;
                }
                break;
            }
            case "Camera.Menu.Parking": {
                // The Parking key fills the collision sensitivity row and is converted like the
                // G-sensor values under a Chinese locale.
                mCollisionSensitivity = Locale.getDefault().toString().contains("zh") ? DeviceTransform.GSensor2Chinese(value) : value;
                mSettingCollisionSensitivity.setShowItem(mCollisionSensitivity);
                break;
            }
            case "Camera.Menu.EV": {
                mExposure = value;
                // getIndexof maps the device value back to a seek bar position, and the percent
                // math matches setExposure; for example, index 12 shows 100%.
                mExposurePos = DeviceTransform.getIndexof(DeviceTransform.EV_val, mExposure);
                Log.d(TAG, "getSetting: pos = " + mExposurePos);
                int percent = mExposurePos * 100 / 12;
                mSettingExposure.setShowItem(percent + "%");
                break;
            }
            case "Camera.Menu.LDWS": {
                if (value.toUpperCase(Locale.US).contains("OF")) {
                    mSettingLDW.setSwitchImage(R.drawable.ic_off_g);
                    mIsLDW = false;
                } else {
                    mSettingLDW.setSwitchImage(R.drawable.ic_on_b);
                    mIsLDW = true;
                }
                break;
            }
            case "Camera.Menu.FCWS": {
                if (value.toUpperCase(Locale.US).contains("OF")) {
                    mSettingFCW.setSwitchImage(R.drawable.ic_off_g);
                    mISFCW = false;
                } else {
                    mSettingFCW.setSwitchImage(R.drawable.ic_on_b);
                    mISFCW = true;
                }
                break;
            }
            case "Camera.Menu.FWversion": {
                // Shown as received.
                mSettingVersion.setShowItem(value);
                break;
            }
            case "Camera.Menu.VideoTimeLapse": {
                // Keeps the raw value for ssly_warning but shows its Chinese label in every
                // locale.
                mSSLYValue = value;
                mSettingSSLY.setShowItem(DeviceTransform.SSLY2Chinese(value));
                break;
            }
        }

    }

    @Override
    public void setFailed() {
        // A generic failure toast with no change to any state.
        Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
    }
}
