/*
 * Builds a device settings screen: each row shows a value read from the connected camera, and
 * tapping it opens a dialog, toggles a switch or starts another screen. onCreateView binds the
 * rows, wires the presenter and every click handler, and shows a wait spinner. onResume then asks
 * the presenter once for all "Camera.Menu.*" values, and the replies arrive through getDeviceMenu,
 * getDeviceSet and getSetting, which fill cached fields such as mResolution and mIsBeep and update
 * the rows. Click handlers read those caches to preselect a dialog entry or to pick the opposite
 * switch state, then send the change through the presenter. The set* callbacks update the caches
 * and switch images once the camera reports success or failure.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import butterknife.ButterKnife;

import com.melvira.hdcardvr.ApplicationComponentContext;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.domain.device.camera.DeviceMenu;
import com.melvira.hdcardvr.viewpresenter.ChangeActivityExecutor;
import com.melvira.support.view.toolbar.ToolbarViewGroupFragmentHelper;
import com.melvira.support.view.toolbar.ToolbarViewGroupProvider;
import com.melvira.support.view.waitprogressbar.CustomProgress;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Receives the presenter's view callbacks after attachView. The rows those callbacks update must
 * already be bound by onCreateView.
 */
public class SetSecondFragment extends RxFragment implements DeviceSetView {
    private static final java.lang.String TAG = "SetSecondFragment";
    /**
     * Assigned by the generated view binder during ButterKnife.bind, so these rows are null until
     * onCreateView has bound the layout.
     */
    DeviceSetItemView mSettingResolution;
    DeviceSetItemView mSettingDuration;
    DeviceSetItemView mSettingTakePhoto;
    DeviceSetItemView mSettingSAG;
    DeviceSetItemView mSettingCollisionSensitivity;
    DeviceSetItemView mSettingFCW;
    DeviceSetItemView mSettingLDW;
    DeviceSetItemView mSettingWIFI;
    DeviceSetItemView mSettingVersion;
    DeviceSetItemView mAppSettingVersion;
    DeviceSetItemView mSettingStorage;
    DeviceSetItemView mSettingDefault;
    DeviceSetItemView mOfflineMapDownload;
    DeviceSetItemView mSettingBeep;
    DeviceSetItemView mSettingVolume;
    DeviceSetItemView mSettingCaptureVolume;
    DeviceSetItemView mSettingSSLY;
    DeviceSetItemView mSettingExposure;
    DeviceSetItemView mSettingCarWatermark;
    DeviceSetItemView mSettingUserProtocol;
    DeviceSetItemView mSettingPrivacyPolicy;

    /**
     * Created in onCreateView with the provider captured in onAttach; onDestroyView and
     * setUserVisibleHint forward lifecycle events to it.
     */
    private ToolbarViewGroupFragmentHelper mToolbarViewGroupFragmentHelper;
    private ToolbarViewGroupProvider mViewGroupProvider;
    /**
     * Set in onAttach, which throws if the host does not implement it, and cleared in onDetach.
     * The WiFi, offline map, protocol and policy rows start their activities through it.
     */
    private ChangeActivityExecutor mChangeActivityExecutor;
    private DeviceSetPresenter mPresenter;
    private CustomProgress mWaitProgress;

    /**
     * Keeps onResume from sending the full settings query more than once per fragment instance;
     * the menu and settings callbacks also set it.
     */
    private boolean mLoadDeviceSet = false;
    /**
     * Raised while getDeviceSet applies a reply and lowered when its loop ends.
     */
    private boolean mCheckChange = false;

    private List<DeviceMenu> mListMenu;
    /**
     * Filled by getDeviceMenu with id/value pairs taken from menu entries 0, 1, 2 and 9. New
     * replies are appended and the lists are never cleared.
     */
    private List<Pair<String, String>> mDeviceResolution = new ArrayList<>();
    private List<Pair<String, String>> mDeviceImageRes = new ArrayList<>();
    private List<Pair<String, String>> mDeviceDuration = new ArrayList<>();
    private List<Pair<String, String>> mDeviceGsensor = new ArrayList<>();

    /**
     * Cached current values. mDuration and mCollisionSensitivity hold the display label for the
     * current locale, so the dialogs can compare them directly against the list they show.
     */
    private String mResolution;
    private String mDuration;
    private String mTakePhoto;
    private String mSAG;
    private String mCollisionSensitivity;
    private String mFCW;
    private String mLDW;
    /**
     * Starts at "0" so the volume dialog can parse it and open at position zero before any reply
     * has arrived.
     */
    private String mVolume = "0";
    private String mExposure;
    private String mSSLYValue;
    /**
     * Index into DeviceTransform.EV_val for the current exposure; it is also the seek bar position
     * on the 0..12 scale.
     */
    private int mExposurePos = 0;
    /**
     * Plate prefix picked in the watermark dialog's spinner. It builds the preview text and,
     * through License2Num, the value that is sent.
     */
    private String mLicense;
    private String mCarWaterMark;
    /**
     * Last state the camera confirmed for each switch row. The switch handlers request the
     * opposite of these flags, and only the matching success callback flips them.
     */
    private boolean mIsBeep = false;
    private boolean mIsTakePhoto = false;
    private boolean mIsLDW = false;
    private boolean mISFCW = false;
    private boolean mIsSSLY = false;
    private boolean mIsCaptureVolume = false;


    /**
     * Takes no arguments; all state is loaded from the camera after the view exists.
     */
    public static SetSecondFragment newInstance() {
        return new SetSecondFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_set_second, container, false);
        // Binding has to happen first, because every step below dereferences the bound rows.
        ButterKnife.bind(this, view);

        // The title view is inflated without a parent and handed to the toolbar helper together
        // with the provider captured in onAttach.
        TextView toolbarTextView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_toolbar_text, null);
        toolbarTextView.setText(R.string.preview_set);
        mToolbarViewGroupFragmentHelper = new ToolbarViewGroupFragmentHelper(mViewGroupProvider, toolbarTextView);
        mToolbarViewGroupFragmentHelper.onFragmentCreateView(getUserVisibleHint());
        //获取组件并注入SetSecondFragment中
        ((ApplicationComponentContext) getActivity().getApplication()).getComponent().inject(this);

        // The presenter is created here rather than injected. The component gives it its
        // dependencies before attachView, so it is ready when onResume sends the first query.
        mPresenter = new DeviceSetPresenter();
        ((ApplicationComponentContext) getActivity().getApplication()).getComponent().inject(mPresenter);
        mPresenter.attachView(this);
        mPresenter.setDeviceType("mstar2");

        // Shows this app's version name. If the lookup fails, the error is only logged and the row
        // gets no value.
        PackageManager packageManager = getActivity().getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = info.versionName;
            int versionCode = info.versionCode;
            mAppSettingVersion.setShowItem(versionName);
            Log.i(TAG, "code: " + versionCode);
        } catch (Exception e) {
            Log.i(TAG, "" + ".......error");
        }

        // Shows the SSID of the network the phone is connected to right now; it is read once here
        // and never refreshed.
        WifiManager wifiManager = (WifiManager) this.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // 获取当前连接信息
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String wifiName = wifiInfo.getSSID();
        mSettingWIFI.setShowItem(wifiName);

        //初始化设备界面
        mSettingResolution.setSettingName(R.string.device_set_resolution);
        // Each row gets a title and usually an icon. Rows that open something get the right arrow,
        // and switch rows start with the off image until the camera's state arrives.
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

        mSettingVersion.setSettingName(R.string.device_set_version);
        mSettingVersion.setIcon(R.drawable.ic_deviceset_version);

        mAppSettingVersion.setSettingName(R.string.app_version_name);
        mAppSettingVersion.setIcon(R.drawable.ic_deviceset_app_version);

        mSettingUserProtocol.setSettingName(R.string.user_protocol);
        mSettingUserProtocol.setRightImage();

        mSettingPrivacyPolicy.setSettingName(R.string.privacy_policy);
        mSettingPrivacyPolicy.setRightImage();


        mSettingResolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preselects the first list entry that the cached value contains, because the
                // value stored on the camera carries an "fps" suffix that the list entries lack.
                // With no cached value or no match, the loop runs to the end and pos equals the
                // list length, past the last entry.
                int pos = 0;
                final String[] s_list = DeviceTransform.RESOLUTION_VAL;

                for (String resolution : s_list) {
                    if (mResolution != null && mResolution.contains(resolution))
                        break;
                    pos++;
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(getString(R.string.device_set_resolution))
                        .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setSingleChoiceItems(s_list, pos, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The row changes before the camera replies, and setResolution
                                // restores mResolution if the change fails. The value sent is the
                                // entry with "fps" appended, the same form that the containment
                                // match above expects.
                                Toast.makeText(getContext(), s_list[which], Toast.LENGTH_SHORT).show();
                                mSettingResolution.setShowItem(s_list[which] + "fps");
                                mPresenter.setValue2("Videores", s_list[which] + "fps");
                                dialog.dismiss();
                            }
                        });
                AlertDialog dlg = dialog.create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
            }
        });

        mSettingDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Under a Chinese locale the dialog lists the Chinese labels, and the choice is
                // turned back into the camera's value before sending. zh_flag is copied to a final
                // so the inner listener can read it.
                int pos = 0;
                final String[] s_list;
                boolean zh_flag = false;

                if (Locale.getDefault().toString().contains("zh")) {
                    s_list = DeviceTransform.DURATION_VAL_CH;
                    zh_flag = true;
                } else
                    s_list = DeviceTransform.DURATION_VAL;
                final boolean flag = zh_flag;
                // Matches by exact equality against mDuration, which getDeviceSet stores in the
                // same label form as the list chosen here.
                for (String timer : s_list) {
                    if (timer.equals(mDuration))
                        break;
                    pos++;
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(getString(R.string.device_set_duration))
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
                                mSettingDuration.setShowItem(s_list[which]);
                                String duration = s_list[which];
                                if (flag)
                                    duration = DeviceTransform.Chinese2Duration(duration);
                                // Sent under the key LoopingVideo. The row shows the label at
                                // once, but mDuration itself is updated only by setDuration on
                                // success.
                                mPresenter.setValue2("LoopingVideo", duration);
                                dialog.dismiss();
                            }
                        });
                AlertDialog dlg = dialog.create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
            }
        });

        mSettingCollisionSensitivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = 0;
                final String[] s_list;
                boolean zh_flag = false;

                // Same locale switch as the duration row, using GSENSOR_VAL_CH or GSENSOR_VAL and
                // Chinese2GSensor.
                if (Locale.getDefault().toString().contains("zh")) {
                    s_list = DeviceTransform.GSENSOR_VAL_CH;
                    zh_flag = true;
                } else
                    s_list = DeviceTransform.GSENSOR_VAL;
                final boolean flag = zh_flag;
                for (String val : s_list) {
                    if (val.equals(mCollisionSensitivity))
                        break;
                    pos++;
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(getString(R.string.device_set_collision_sensitivity))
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
                                mSettingCollisionSensitivity.setShowItem(s_list[which]);
                                String val = s_list[which];
                                if (flag)
                                    val = DeviceTransform.Chinese2GSensor(val);
                                // The collision sensitivity choice is written to the camera key
                                // Parking; getDeviceSet and getSetting also read this row from
                                // Parking.
                                mPresenter.setValue2("Parking", val);
                                dialog.dismiss();
                            }
                        });
                AlertDialog dlg = dialog.create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
            }
        });

        mSettingExposure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                LayoutInflater inflater = LayoutInflater.from(getContext());
                final View dialogView = inflater.inflate(R.layout.view_item_seekbar, null);
                builder.setView(dialogView);
                final SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.view_seekBar);
                final TextView textView = (TextView) dialogView.findViewById(R.id.percent_text);
                TextView titleTxt = (TextView) dialogView.findViewById(R.id.title_text);
                titleTxt.setText(getString(R.string.device_set_exposure));
                // The bar has 13 positions, 0 to 12, and each one is an index into
                // DeviceTransform.EV_val. The label is an integer percentage: position 5 shows
                // 5*100/12 = 41%.
                seekBar.setMax(12);
                seekBar.setProgress(mExposurePos);
                textView.setText(mExposurePos * 100 / 12 + "%");
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        Log.i(TAG, "onProgressChanged: " + progress);
                        textView.setText(progress * 100 / 12 + "%");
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
                        // Sends only the EV_val entry. mExposurePos and the row text change when
                        // the presenter calls setExposure, and cancelling or closing the dialog
                        // sends nothing.
                        int progress = seekBar.getProgress();

                        mPresenter.setValue2("Exposure", DeviceTransform.EV_val[progress]);
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
            }
        });

        mSettingCarWatermark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder watermarkDialog = new AlertDialog.Builder(getContext());
                LayoutInflater carwaterMark = LayoutInflater.from(getContext());
                final View dialogView = carwaterMark.inflate(R.layout.view_license_item, null);
                watermarkDialog.setView(dialogView);
                watermarkDialog.setTitle(R.string.device_set_car_watermark);
                // The spinner supplies the prefix and the edit text supplies the rest. textLicense
                // previews the two together and is what the row shows after a successful send.
                final Spinner spinner = (Spinner) dialogView.findViewById(R.id.license_spinner);
                final EditText textView = (EditText) dialogView.findViewById(R.id.license_edit_text);
                final TextView textLicense = (TextView) dialogView.findViewById(R.id.license_text_view);
                final String[] s_list = DeviceTransform.License_VAL;
                ArrayAdapter<String> arr_adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, s_list);
                arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(arr_adapter);

                // Each selection replaces mLicense and resets the preview to the prefix alone,
                // until the text is edited again.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        mLicense = s_list[position];
                        textLicense.setText(mLicense);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                textView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Rebuilt on every edit from the current prefix plus the whole typed text.
                        textLicense.setText(mLicense + s.toString());
                    }
                });

                watermarkDialog.setPositiveButton(getString(R.string.chose_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reaches into the dialog's superclass for its private mShowing flag.
                        // Setting the flag to false before returning makes the dismissal that
                        // follows a button press do nothing, so the dialog stays open for a new
                        // entry. Any exception from this jumps to the empty catch, and then
                        // nothing is sent.
                        try {
                            java.lang.reflect.Field field = dialog.getClass().getSuperclass().getDeclaredField(
                                    "mShowing");
                            field.setAccessible(true);
                            // Exactly six typed characters are required. Five or seven characters,
                            // for example, show the toast and keep the dialog open.
                            if (textView.getText().toString().length() != 6) {
                                Toast.makeText(getContext(), "车牌号不符合,请重新输入!", Toast.LENGTH_SHORT).show();
                                field.set(dialog, false);
                                return;
                            }
                            // Set back to true so the dismiss below, and the button's own
                            // dismissal, both take effect.
                            field.set(dialog, true);
                            // The value sent is License2Num's code for the prefix followed by the
                            // six typed characters; the row shows the readable preview instead.
                            String watermark = DeviceTransform.License2Num(mLicense) + textView.getText().toString();
                            Log.i(TAG, "onClick: " + watermark);
                            mPresenter.setLicense(watermark);
                            mSettingCarWatermark.setShowItem(textLicense.getText().toString());
                            dialog.dismiss();
                        } catch (Exception e) {

                        }


                    }
                });

                // Cancel also restores mShowing, because an earlier rejected OK press may have
                // left it false, and then the dialog could not close.
                watermarkDialog.setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            java.lang.reflect.Field field = dialog.getClass().getSuperclass().getDeclaredField(
                                    "mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                            dialog.dismiss();
                        } catch (Exception e) {

                        }
                    }
                });

                // Clearing sends a fixed value through setLicense and blanks the row at once,
                // without waiting for a reply. It restores mShowing for the same reason cancel
                // does.
                watermarkDialog.setNeutralButton(getString(R.string.clear_license), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPresenter.setLicense("0000000");
                        mSettingCarWatermark.setShowItem(" ");
                        try {
                            java.lang.reflect.Field field = dialog.getClass().getSuperclass().getDeclaredField(
                                    "mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                            dialog.dismiss();
                        } catch (Exception e) {

                        }
                    }
                });

                AlertDialog dlg = watermarkDialog.create();
                // Unlike the other dialogs, this one ignores outside taps, so it closes only
                // through its buttons.
                dlg.setCanceledOnTouchOutside(false);
                dlg.show();
            }
        });

        mSettingVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                LayoutInflater inflater = LayoutInflater.from(getContext());
                final View dialogView = inflater.inflate(R.layout.view_item_seekbar, null);
                builder.setView(dialogView);
                final SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.view_seekBar);
                final TextView textView = (TextView) dialogView.findViewById(R.id.percent_text);
                TextView titleTxt = (TextView) dialogView.findViewById(R.id.title_text);
                titleTxt.setText(getString(R.string.device_set_volume));
                // Ten positions, 0 to 9. The cached volume is parsed as the start position, so a
                // non-numeric cached value makes Integer.valueOf throw. Position 4 shows 4*100/9 =
                // 44%.
                seekBar.setMax(9);
                seekBar.setProgress(Integer.valueOf(mVolume));
                textView.setText(Integer.valueOf(mVolume) * 100 / 9 + "%");
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        Log.i(TAG, "onProgressChanged: " + progress);
                        textView.setText(progress * 100 / 9 + "%");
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
                        int progress = seekBar.getProgress();

                        // Sends the raw position as a decimal string; setVolume later stores the
                        // reply and recomputes the percentage.
                        mPresenter.setValue2("Volume", String.valueOf(progress));
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();


            }
        });


        // Only the switch image is clickable, not the whole row. Each handler requests the state
        // opposite to the last confirmed one, and the flag changes only in the success callback.
        // Tapping twice before a reply therefore sends the same request twice.
        mSettingTakePhoto.mSwitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsTakePhoto)
                    mPresenter.setGesture("GESTURE_OFF");
                else
                    mPresenter.setGesture("GESTURE_ON");
            }
        });
        mSettingBeep.mSwitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsBeep)
                    mPresenter.setValue2("SoundIndicator", "OFF");
                else
                    mPresenter.setValue2("SoundIndicator", "ON");
            }
        });
        mSettingCaptureVolume.mSwitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsCaptureVolume)
                    mPresenter.setValue2("SoundRecord", "OFF");
                else
                    mPresenter.setValue2("SoundRecord", "ON");
            }
        });
        mSettingFCW.mSwitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mISFCW)
                    mPresenter.setFCWS("OFF");
                else
                    mPresenter.setFCWS("ON");
            }
        });
        mSettingLDW.mSwitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsLDW)
                    mPresenter.setLDWS("OFF");
                else
                    mPresenter.setLDWS("ON");
            }
        });
        // A confirmation dialog comes first; ssly_warning opens the actual choice list only after
        // OK.
        mSettingSSLY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(getString(R.string.device_set_parking_warning))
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
                AlertDialog dlg = dialog.create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
            }
        });
        // The format request goes out only after the user confirms; cancel and outside taps send
        // nothing.
        mSettingStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder storageDialog = new AlertDialog.Builder(getContext());
                storageDialog.setTitle(getString(R.string.device_set_storage))
                        .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.chose_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPresenter.setValue2("SD0", "format");
                            }
                        });
                AlertDialog dlg = storageDialog.create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
            }
        });
        // The launch rows share one pattern: an empty Intent with SHOW_BACK set to true, handed to
        // the executor that onAttach captured.
        mSettingWIFI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("SHOW_BACK", true);
                mChangeActivityExecutor.changeActivity(DeviceWifiSetActivity.class, intent);
            }
        });
        // The factory reset request is sent only on confirmation.
        mSettingDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(getString(R.string.device_set_default))
                        .setNegativeButton(getString(R.string.chose_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.chose_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPresenter.setValue2("FactoryReset", "Camera");
                            }
                        });
                AlertDialog dlg = dialog.create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
            }
        });
        // The only button is a neutral one. The dialog closes either through that button, which
        // then opens the map screen, or through an outside tap.
        mOfflineMapDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(getString(R.string.offline_map_download_desc));
                dialog.setNeutralButton(getString(R.string.offline_map_download_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.putExtra("SHOW_BACK", true);
                        mChangeActivityExecutor.changeActivity(OfflineMapActivity.class, intent);
                    }
                });
                AlertDialog dlg = dialog.create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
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
        // The wait spinner closes after 3.5 seconds at the latest. getDeviceSet closes it sooner
        // and nulls the field, which is why the timer checks for null first. The timer delivers on
        // the main thread because dismissing touches the UI.
        mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);
        Observable.timer(3500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
            @Override
            public void call(Long cnt) {
                if (mWaitProgress != null)
                    mWaitProgress.dismiss();
            }
        });
        return view;
    }

    /**
     * Always uses the Chinese label list, whatever the locale. The preselected index is found by
     * converting the cached camera value with SSLY2Chinese and comparing labels; with no match,
     * pos ends equal to the list length. The chosen label is converted back with Chinese2SSLY and
     * sent under VideoTimeLapse.
     */
    public void ssly_warning() {
        String[] sslyList = DeviceTransform.SSLY_VAL_CH;
        int pos = 0;

        for (pos = 0; pos < sslyList.length; pos++) {
            if (sslyList[pos].equals(DeviceTransform.SSLY2Chinese(mSSLYValue)))
                break;
        }

        final String[] s_list = sslyList;
        AlertDialog.Builder ssly = new AlertDialog.Builder(getContext());
        ssly.setTitle(getString(R.string.device_set_ssly))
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
                        mSettingSSLY.setShowItem(s_list[which]);
                        String time = s_list[which];
                        time = DeviceTransform.Chinese2SSLY(time);
                        mPresenter.setValue2("VideoTimeLapse", time);
                        dialog.dismiss();
                    }
                });
        AlertDialog dlg = ssly.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * Sends the bulk query only on the first resume; the results come back through the presenter
     * callbacks, not here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!mLoadDeviceSet) {
            mPresenter.getValue2("Camera.Menu.*");
            mLoadDeviceSet = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Tells the toolbar helper before the superclass tears down the view.
     */
    @Override
    public void onDestroyView() {
        mToolbarViewGroupFragmentHelper.onFragmentDestroyView();
        super.onDestroyView();
    }

    /**
     * ToolbarViewGroupProvider is optional, and the provider stays null if the host does not
     * implement it. ChangeActivityExecutor is required, and a host without it aborts the attach
     * with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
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


    /**
     * Drops both host references so the fragment no longer holds the activity after detaching.
     */
    @Override
    public void onDetach() {
        mViewGroupProvider = null;
        mChangeActivityExecutor = null;
        super.onDetach();
    }

    /**
     * The hint can arrive before onCreateView has created the helper, hence the null check.
     * onCreateView passes in the hint that was current when the helper was created.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mToolbarViewGroupFragmentHelper != null) {
            mToolbarViewGroupFragmentHelper.onFragmentSetUserVisibleHint(isVisibleToUser);
        }
    }

    /**
     * Copies the items of menu entries 0, 1, 2 and 9 into the pair lists, so a non-null list needs
     * at least ten entries or get throws IndexOutOfBoundsException. The pair lists are appended
     * to, so a second reply adds duplicates. The settings query always follows, even when list is
     * null.
     */
    @Override
    public void getDeviceMenu(List<DeviceMenu> list) {
        mListMenu = list;
        mLoadDeviceSet = true;
        if (mListMenu != null) {
            for (DeviceMenu.MenuItem temp : mListMenu.get(0).getItem()) {
                String id = temp.getId();
                String value = temp.getValue();
                Pair<String, String> item = new Pair<>(id, value);
                mDeviceResolution.add(item);
            }

            for (DeviceMenu.MenuItem temp : mListMenu.get(1).getItem()) {
                String id = temp.getId();
                String value = temp.getValue();

                Pair<String, String> item = new Pair<>(id, value);
                mDeviceImageRes.add(item);
            }

            for (DeviceMenu.MenuItem temp : mListMenu.get(2).getItem()) {
                String id = temp.getId();
                String value = temp.getValue();

                Pair<String, String> item = new Pair<>(id, value);
                mDeviceDuration.add(item);
            }

            for (DeviceMenu.MenuItem temp : mListMenu.get(9).getItem()) {
                String id = temp.getId();
                String value = temp.getValue();

                Pair<String, String> item = new Pair<>(id, value);
                mDeviceGsensor.add(item);
            }

        }
        mPresenter.getDeviceSet();
    }

    /**
     * Parses key=value lines from the camera's reply. Lines equal to "0" or "OK", containing
     * "Usage", or without an "=" are skipped. For the rest, the text after the first "=" and
     * before any second one is the value, so "Camera.Menu.Ldws=ON" gives "ON". Keys are matched
     * with contains in the order below, and the first matching branch wins.
     */
    @Override
    public void getDeviceSet(String[] settingList) {
        if (mWaitProgress != null) {
            mWaitProgress.dismiss();
            mWaitProgress = null;

        }
        mLoadDeviceSet = true;
        mCheckChange = true;
        // The locale is checked once, so every label conversion in this pass uses the same
        // language.
        boolean cnZh = false;
        if (Locale.getDefault().toString().contains("zh"))
            cnZh = true;
        for (String item : settingList) {
            if (item.equals("0") || item.equals("OK") || item.contains("Usage"))
                continue;
            if (item.split("=").length < 2)
                continue;
            String result = item.split("=")[1];
            if (item.contains("VideoRes")) {
                Log.i(TAG, "getDeviceSet: " + result);
                mResolution = result;
                mSettingResolution.setShowItem(result);
            } else if (item.contains("LoopingVideo")) {
                Log.i(TAG, "getDeviceSet: " + result);
                // Under a Chinese locale the camera value becomes a label before caching, matching
                // the list the duration dialog compares against.
                if (cnZh)
                    result = DeviceTransform.Duration2Chinese(result);
                mDuration = result;

                mSettingDuration.setShowItem(result);
            } else if (item.contains("GSensor")) {
                Log.i(TAG, "getDeviceSet: " + result);
                if (cnZh)
                    result = DeviceTransform.GSensor2Chinese(result);
                mCollisionSensitivity = result;
                mSettingCollisionSensitivity.setShowItem(result);
            } else if (item.contains("FWversion")) {
                Log.i(TAG, "getDeviceSet: " + result);
                mSettingVersion.setShowItem(result);
            } else if (item.contains("Ldws")) {
                Log.i(TAG, "getDeviceSet: " + result);
                // Switch rows set the checked state and the image, and update the cached flag so
                // the next tap requests the opposite.
                if (result.equals("ON")) {
                    mSettingLDW.mSwitch.setChecked(true);
                    mSettingLDW.setSwitchImage(R.drawable.ic_on_b);
                    mIsLDW = true;
                } else {
                    mSettingLDW.mSwitch.setChecked(false);
                    mSettingLDW.setSwitchImage(R.drawable.ic_off_g);
                    mIsLDW = false;
                }
            } else if (item.contains("Fcws")) {
                Log.i(TAG, "getDeviceSet: " + result);
                if (result.equals("ON")) {
                    mSettingFCW.mSwitch.setChecked(true);
                    mSettingFCW.setSwitchImage(R.drawable.ic_on_b);
                    mISFCW = true;
                } else {
                    mSettingFCW.mSwitch.setChecked(false);
                    mSettingFCW.setSwitchImage(R.drawable.ic_off_g);
                    mISFCW = false;
                }
            } else if (item.contains("Sag")) {
                Log.i(TAG, "getDeviceSet: " + result);
                // This row only sets the checked state; neither its image nor any flag is touched.
                if (result.equals("ON"))
                    mSettingSAG.mSwitch.setChecked(true);
                else
                    mSettingSAG.mSwitch.setChecked(false);
            } else if (item.contains("CameraGesture")) {
                Log.i(TAG, "getDeviceSet: " + result);
                if (result.equals("ON")) {
                    mSettingTakePhoto.mSwitch.setChecked(true);
                    mSettingTakePhoto.setSwitchImage(R.drawable.ic_on_b);
                    mIsTakePhoto = true;
                } else {
                    mSettingTakePhoto.mSwitch.setChecked(false);
                    mSettingTakePhoto.setSwitchImage(R.drawable.ic_off_g);
                    mIsTakePhoto = false;
                }
            } else if (item.contains("EV")) {
                // getIndexof finds the value's index in EV_val, and the row shows it as a
                // percentage of 12; index 6, for example, shows 50%.
                mExposure = result;
                mExposurePos = DeviceTransform.getIndexof(DeviceTransform.EV_val, mExposure);
                Log.d(TAG, "getSetting: pos = " + mExposurePos);
                mSettingExposure.setShowItem(mExposurePos * 100 / 12 + "%");
            } else if (item.contains("VideoTimeLapse")) {
                // The raw camera value is cached and its Chinese label is shown.
                mSSLYValue = result;
                mSettingSSLY.setShowItem(DeviceTransform.SSLY2Chinese(result));
            } else if (item.contains("SoundIndicator")) {
                // Any value not containing OFF counts as on.
                if (result.contains("OFF")) {
                    mSettingBeep.setSwitchImage(R.drawable.ic_off_g);
                    mIsBeep = false;
                } else {
                    mSettingBeep.setSwitchImage(R.drawable.ic_on_b);
                    mIsBeep = true;
                }
            } else if (item.contains("SoundRecord")) {
                if (result.contains("OFF")) {
                    mSettingCaptureVolume.setSwitchImage(R.drawable.ic_off_g);
                    mIsCaptureVolume = false;
                } else {
                    mSettingCaptureVolume.setSwitchImage(R.drawable.ic_on_b);
                    mIsCaptureVolume = true;
                }
            } else if (item.contains("Parking")) {
                // Parking values are turned into labels under a Chinese locale, as GSensor is.
                mCollisionSensitivity = cnZh ? DeviceTransform.GSensor2Chinese(result) : result;
                mSettingCollisionSensitivity.setShowItem(mCollisionSensitivity);
            }

        }
        mCheckChange = false;
    }

    /**
     * Reports the outcome of a resolution change. The click handler has already shown the new
     * value, so on failure the row goes back to the last confirmed mResolution; on success that
     * cache takes the reported value.
     */
    @Override
    public void setResolution(boolean flag, String resolution) {
        if (flag) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
            mResolution = resolution;
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
            mSettingResolution.setShowItem(mResolution);
        }

    }

    /**
     * On success the cache is stored in the locale's label form, as the duration dialog's exact
     * match expects. On failure only a toast is shown.
     */
    @Override
    public void setDuration(boolean flag, String duration) {
        if (flag) {
            mDuration = duration;
            if (Locale.getDefault().toString().contains("zh"))
                mDuration = DeviceTransform.Duration2Chinese(mDuration);
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Success means the camera accepted the opposite of mIsBeep that the switch handler requested,
     * so both the flag and the image flip. Failure leaves both as they were.
     */
    @Override
    public void setBeep(boolean flag) {
        if (flag) {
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

    /**
     * A single space marks failure. Any other value is the new level and must parse as an integer
     * for the percentage; "9", for example, shows 100%.
     */
    @Override
    public void setVolume(String value) {
        if (!value.equals(" ")) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
            mVolume = value;
            mSettingVolume.setShowItem(Integer.valueOf(mVolume) * 100 / 9 + "%");
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flip-on-success rule as setBeep, applied to mIsCaptureVolume.
     */
    @Override
    public void setCaptureVolume(boolean flag) {
        if (flag) {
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

    /**
     * Same flip-on-success rule, applied to mIsTakePhoto and the gesture switch image.
     */
    @Override
    public void setGesture(boolean flag) {
        if (flag) {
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

    /**
     * Caches the value in the locale's label form, like setDuration; the row keeps the text the
     * dialog set.
     */
    @Override
    public void setGsensor(boolean flag, String value) {
        if (flag) {
            mCollisionSensitivity = value;
            if (Locale.getDefault().toString().contains("zh"))
                mCollisionSensitivity = DeviceTransform.GSensor2Chinese(mCollisionSensitivity);
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Same flip-on-success rule, applied to mIsLDW.
     */
    @Override
    public void setLDWS(boolean flag) {
        if (flag) {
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

    /**
     * Same flip-on-success rule, applied to mISFCW.
     */
    @Override
    public void setFCWS(boolean flag) {
        if (flag) {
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

    /**
     * This callback and the next three only report success or failure with a toast; they change no
     * state.
     */
    @Override
    public void setSAG(boolean flag) {
        if (flag)
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setsynTime(boolean flag) {
        if (flag)
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setStorageSD(boolean flag) {
        if (flag)
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setDefault(boolean flag) {
        if (flag)
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * On failure the row, which the dialog already changed, goes back to the label of the last
     * confirmed mSSLYValue.
     */
    @Override
    public void setSSLY(boolean flas, String time) {
        if (flas) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
            mSSLYValue = time;
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
            mSettingSSLY.setShowItem(DeviceTransform.SSLY2Chinese(mSSLYValue));
        }
    }

    /**
     * Uses the same single-space failure marker as setVolume. On success the EV index and the
     * percentage are recomputed from the reported value.
     */
    @Override
    public void setExposure(String value) {
        if (!value.equals(" ")) {
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
            mExposure = value;
            mExposurePos = DeviceTransform.getIndexof(DeviceTransform.EV_val, mExposure);
            mSettingExposure.setShowItem(mExposurePos * 100 / 12 + "%");
        } else {
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setLicense(boolean flag) {
        if (flag)
            Toast.makeText(getContext(), getString(R.string.device_set_success), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void getLicense(String value) {
        // Shows the value exactly as given, with no conversion.
        mSettingCarWatermark.setShowItem(value);
    }

    /**
     * Applies a single key's value. Keys are compared exactly, case included, so the volume key is
     * matched only in lower case, and any key not listed is ignored.
     */
    @Override
    public void getSetting(final String key, String value) {
        switch (key) {
            case "Camera.Menu.VideoRes":
                mResolution = value;
                mSettingResolution.setShowItem(value);
                break;
            case "Camera.Menu.LoopingVideo":
                mDuration = DeviceTransform.Duration2Chinese(value);
                mSettingDuration.setShowItem(mDuration);
                break;
            case "Camera.Menu.Gesture":
                // Any value containing "OF" in any letter case counts as off, so "OFF" and "Off"
                // both turn the switch off. Anything else counts as on.
                if (value.toUpperCase(Locale.US).contains("OF")) {
                    mSettingTakePhoto.setSwitchImage(R.drawable.ic_off_g);
                    mIsTakePhoto = false;
                } else {
                    mSettingTakePhoto.setSwitchImage(R.drawable.ic_on_b);
                    mIsTakePhoto = true;
                }
                break;
            // Unlike the gesture, LDWS and FCWS cases, this check and the next are case-sensitive,
            // so only an upper-case "OF" counts as off.
            case "Camera.Menu.SoundIndicator":
                if (value.contains("OF")) {
                    mSettingBeep.setSwitchImage(R.drawable.ic_off_g);
                    mIsBeep = false;
                } else {
                    mSettingBeep.setSwitchImage(R.drawable.ic_on_b);
                    mIsBeep = true;
                }
                break;
            case "Camera.Menu.SoundRecord":
                if (value.contains("OF")) {
                    mSettingCaptureVolume.setSwitchImage(R.drawable.ic_off_g);
                    mIsCaptureVolume = false;
                } else {
                    mSettingCaptureVolume.setSwitchImage(R.drawable.ic_on_b);
                    mIsCaptureVolume = true;
                }
                break;
            // The value must parse as an integer; "3", for example, shows 33%.
            case "Camera.Menu.volume":
                mVolume = value;
                mSettingVolume.setShowItem(Integer.valueOf(mVolume) * 100 / 9 + "%");
                break;
            case "Camera.Menu.LDWS":
                if (value.toUpperCase(Locale.US).contains("OF")) {
                    mSettingLDW.setSwitchImage(R.drawable.ic_off_g);
                    mIsLDW = false;
                } else {
                    mSettingLDW.setSwitchImage(R.drawable.ic_on_b);
                    mIsLDW = true;
                }
                break;
            case "Camera.Menu.FCWS":
                if (value.toUpperCase(Locale.US).contains("OF")) {
                    mSettingFCW.setSwitchImage(R.drawable.ic_off_g);
                    mISFCW = false;
                } else {
                    mSettingFCW.setSwitchImage(R.drawable.ic_on_b);
                    mISFCW = true;
                }
                break;
            case "Camera.Menu.FWversion":
                mSettingVersion.setShowItem(value);
                break;
            case "Camera.Menu.VideoTimeLapse":
                mSSLYValue = value;
                mSettingSSLY.setShowItem(DeviceTransform.SSLY2Chinese(mSSLYValue));
                break;
            // Stored in the same locale-dependent form that the collision sensitivity dialog
            // compares against.
            case "Camera.Menu.Parking":
                mCollisionSensitivity = Locale.getDefault().toString().contains("zh") ? DeviceTransform.GSensor2Chinese(value) : value;
                mSettingCollisionSensitivity.setShowItem(mCollisionSensitivity);
                break;
            // Same index lookup and percentage as the EV branch of getDeviceSet.
            case "Camera.Menu.EV":
                mExposure = value;
                mExposurePos = DeviceTransform.getIndexof(DeviceTransform.EV_val, mExposure);
                Log.d(TAG, "getSetting: pos = " + mExposurePos);
                mSettingExposure.setShowItem(mExposurePos * 100 / 12 + "%");
                break;
        }
    }

    /**
     * A generic failure report from the presenter; no cached state or row changes.
     */
    @Override
    public void setFailed() {
        Toast.makeText(getContext(), getString(R.string.device_set_failed), Toast.LENGTH_SHORT).show();
    }
}
