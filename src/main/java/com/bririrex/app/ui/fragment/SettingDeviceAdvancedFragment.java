/*
 * Drives an advanced settings screen for one connected camera. Switches, spinners and an anti-fog
 * slider are filled from the device's cached state, and each row is shown or hidden according to
 * which values the device reports; setting changes go to the device as commands. onMessage must
 * supply the device before onCreateView, which inflates the layout and runs initViews; that paints
 * cached values, wires click handlers and starts a background query, and only a successful query
 * repaints the screen and attaches spinner listeners. deviceSettings is the one cache shared by
 * all of this: the query and successful saves write it, while showDeviceSettings and the spinner
 * guards read it. Background work runs in AsyncTasks whose results land on the UI thread, where a
 * failed query closes the screen and a failed save flips the changed switch back.
 */
package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.devicemanager.ConnectionManager;
import com.bririrex.app.sdk.bz.device.model.CameraCommand;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.model.CameraState;
import com.bririrex.app.sdk.bz.device.service.DebugConfig;
import com.bririrex.app.sdk.callback.ResultCallback;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.transport.model.CmdResponse;
import com.bririrex.app.sdk.transport.model.CmdResult;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.H265PreviewActivity;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.CountDownDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.switcher.Switch;

import org.json.JSONObject;

/**
 * Gets its device through onMessage as a MessageListener and handles SDK messages through
 * msgArrival.
 */
public class SettingDeviceAdvancedFragment extends AbsFragment implements MessageListener {

	private Button remotePairButton;
	private TextView pairExpText;
	private SeekBar fogSeekBar;
	private TextView fogIntensityText;
	private CameraDevice device;
	private CameraState deviceSettings;
	private View rootView;
	private Spinner gsensorSpinner;
	private Spinner parkingPowerSpinner;
	private Spinner parkingVideoSpinner;
	private Spinner splitTimeSpinner;
	private Spinner powerTimeSpinner;
	private View onekeyTrafficReportLayout;
	private Switch onekeyTrafficReportSwitch;
	private Switch bootSoundSwitch;
	private Switch videoOsdSwitch;
	private Switch speedOsdSwitch;
	private Switch fetchDeformitySwitch;
	private Switch h265Switch;
	private Switch parkingSwitch;
	private Switch timerecSwitch;
	/**
	 * Countdown shown while remote pairing waits. It is created on the success path of
	 * startRemotePairing and is closed and cleared when message 262146 arrives, which is why
	 * onTick checks it for null.
	 */
	private CountDownDialog pairDialog;
	/**
	 * Format strings with one integer argument: pairFormat takes the remaining pairing seconds,
	 * and fogFormat takes the anti-fog value from 0 to 255.
	 */
	private String pairFormat;
	private String fogFormat;
	private DebugConfig deviceManager;
	private View speedOsdLayout;
	private View h265Layout;
	private View deformityLayout;
	private View parkingVideoLayout;
	private LinearLayout parkingPowerLayout;
	private View splitTimeLayout;
	private View powerTimeLayout;
	private View parkingLayout;
	private View timerecLayout;
	private View verticalMirrorLayout;
	private Switch verticalMirrorSwitch;
	private View horizontalMirrorLayout;
	private Switch horizontalMirrorSwitch;
	/**
	 * One listener shared by the pair button, every switch and the video region row; it dispatches
	 * on the clicked view's id.
	 */
	private View.OnClickListener clickListener;
	private Spinner powerGuardSpinner;
	private View powerGuardLayout;
	private View gsensorLayout;
	private View realVerticalMirrorLayout;
	private Switch realVerticalMirrorSwitch;
	private View realHorizontalMirrorLayout;
	private Switch realHorizontalMirrorSwitch;
	private View videoRegionLayout;
	/**
	 * Video region rectangle. Each value stays -1 until a region reported through message 262151
	 * passes isRegionValid, and only then are all four assigned together.
	 */
	private int regionX = -1;
	private int regionY = -1;
	private int regionWidth = -1;
	private int regionHeight = -1;
	
	/**
	 * Protected and empty here; it is called from onCreateView after inflation and before
	 * initViews, so an override runs before any view is looked up.
	 */
	protected void onViewInflated(LayoutInflater inflater, View contentView) {
	}

	/**
	 * Supplies the device. It must run before onCreateView, because initViews and showDeviceSettings
	 * read deviceSettings without null checks. deviceSettings is device.state, so writes through
	 * either name reach the same object.
	 */
	@Override
	public void onMessage(Object msgData) {
        deviceManager = SdkManager.getInstance().deviceManager;
        device = (CameraDevice) msgData;
        deviceSettings = device.state;
	}
	
	@Override
    protected boolean shouldRefreshOnResume() {
        // Only the value 1 on the device counts as true; 0 or any other value returns false.
        return device.refreshOnResume == 1;
    }

	@Override
	public String getActionBarTitle() {
	    return getStringById(R.string.setting_title_advanced);
	}
	
	/**
	 * Looks up every view and seeds the spinners from cached state, then runs showDeviceSettings,
	 * bindListeners and loadDeviceSettings in that order. The listeners need the views, and the
	 * query result is repainted through showDeviceSettings.
	 */
	private void initViews() {
	    remotePairButton = (Button) rootView.findViewById(R.id.remote_ctrl_pair_enable_btn);
	    pairExpText = (TextView) rootView.findViewById(R.id.remote_ctrl_pair_exp_text);
        pairFormat = getStringById(R.string.setting_con_camera_remote_ctrl_pair_time);
        fogFormat = getStringById(R.string.setting_lable_camera_rid_fog_intensity);
        fogIntensityText = (TextView) rootView.findViewById(R.id.rid_fog_intensity_text);
        fogSeekBar = (SeekBar) rootView.findViewById(R.id.rid_fog_seekbar);
        // The slider covers 0 to 255, and onStopTrackingTouch sends its position unchanged as the
        // anti_fog integer.
        fogSeekBar.setMax(255);
        h265Layout = rootView.findViewById(R.id.h265_layout);
        h265Switch = (Switch)rootView.findViewById(R.id.h265_switch);
        deformityLayout = rootView.findViewById(R.id.deformity_intensity_layout);
        fetchDeformitySwitch = (Switch)rootView.findViewById(R.id.fetch_deformity_intensity_switch);
        videoOsdSwitch = (Switch)rootView.findViewById(R.id.video_osd_switch);
        bootSoundSwitch = (Switch)rootView.findViewById(R.id.boot_sound_switch);
        speedOsdLayout = rootView.findViewById(R.id.speed_osd_layout);
        speedOsdSwitch = (Switch)rootView.findViewById(R.id.speed_osd_switch);
        
        // gsensor mode
        String[] gsensorModeEntries = getAppResources().getStringArray(R.array.gravity_sensor_mode);
        // Each spinner uses the app's item layout for the closed state and the platform dropdown
        // layout for the open list.
        ArrayAdapter<String> gsensorDataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.comm_spinner_simple_item, gsensorModeEntries);
        gsensorDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gsensorLayout = rootView.findViewById(R.id.setting_gsensor_layout);
        gsensorSpinner = (Spinner) rootView.findViewById(R.id.gsensor_spinner_model);
        gsensorSpinner.setAdapter(gsensorDataAdapter);
        // Seeded from the cached state so the last known value shows before the query returns;
        // showDeviceSettings reselects it and hides the row when the value is negative.
        gsensorSpinner.setSelection(deviceSettings.gsensorMode);
        
        // parking power mode and parking video mode
        String[] parkingPowerModeEntries = getAppResources().getStringArray(R.array.parking_power_mode);
        ArrayAdapter<String> parkingPowerDataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.comm_spinner_simple_item, parkingPowerModeEntries);
        parkingPowerDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        parkingPowerLayout = (LinearLayout) rootView.findViewById(R.id.setting_parking_power_layout);
        parkingPowerSpinner = (Spinner) rootView.findViewById(R.id.parking_power_spinner_model);
        parkingPowerSpinner.setAdapter(parkingPowerDataAdapter);
        parkingPowerSpinner.setSelection(deviceSettings.parkingPowerMgr);
        String[] parkingVideoModeEntries = getAppResources().getStringArray(R.array.parking_video_mode);
        ArrayAdapter<String> parkingVideoDataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.comm_spinner_simple_item, parkingVideoModeEntries);
        parkingVideoDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        parkingVideoLayout = rootView.findViewById(R.id.setting_parking_video_layout);
        parkingVideoSpinner = (Spinner) rootView.findViewById(R.id.parking_video_spinner_model);
        parkingVideoSpinner.setAdapter(parkingVideoDataAdapter);
        // In this code's mapping the parking video spinner uses index 1 for parking mode on and
        // index 0 for every other parking value.
        parkingVideoSpinner.setSelection(getParkingModeIndex());
        
        // record split time
        String[] splitTimeModeEntries = getAppResources().getStringArray(R.array.record_split_time_mode);
        ArrayAdapter<String> splitTimeDataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.comm_spinner_simple_item, splitTimeModeEntries);
        splitTimeDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        splitTimeLayout = rootView.findViewById(R.id.setting_split_time_layout);
        splitTimeSpinner = (Spinner) rootView.findViewById(R.id.split_time_spinner_model);
        splitTimeSpinner.setAdapter(splitTimeDataAdapter);
        splitTimeSpinner.setSelection(deviceSettings.recordSplitTime);
        
        // delay power-off time
        String[] powerTimeModeEntries = getAppResources().getStringArray(R.array.power_time_mode);
        ArrayAdapter<String> powerTimeDataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.comm_spinner_simple_item, powerTimeModeEntries);
        powerTimeDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        powerTimeLayout = rootView.findViewById(R.id.setting_power_time_layout);
        powerTimeSpinner = (Spinner) rootView.findViewById(R.id.power_time_spinner_model);
        powerTimeSpinner.setAdapter(powerTimeDataAdapter);
        powerTimeSpinner.setSelection(deviceSettings.delayPowerOffIndex);
        
        // power guard
        String[] powerGuardModeEntries = getAppResources().getStringArray(R.array.power_guard_mode);
        ArrayAdapter<String> powerGuardDataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.comm_spinner_simple_item, powerGuardModeEntries);
        powerGuardDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        powerGuardLayout = rootView.findViewById(R.id.setting_power_guard);
        powerGuardSpinner = (Spinner) rootView.findViewById(R.id.power_guard_spinner_model);
        // Unlike the other spinners, power guard is not seeded here; showDeviceSettings selects it
        // only when powerGuardValue is 0 or more.
        powerGuardSpinner.setAdapter(powerGuardDataAdapter);
        
        parkingLayout = rootView.findViewById(R.id.setting_parking_layout);
        parkingSwitch = (Switch)rootView.findViewById(R.id.parking_switch);
        verticalMirrorLayout = rootView.findViewById(R.id.setting_vertical_mirror_layout);
        verticalMirrorSwitch = (Switch)rootView.findViewById(R.id.vertical_mirror_switch);
        horizontalMirrorLayout = rootView.findViewById(R.id.setting_horizontal_mirror_layout);
        horizontalMirrorSwitch = (Switch)rootView.findViewById(R.id.horizontal_mirror_switch);
        realVerticalMirrorLayout = rootView.findViewById(R.id.setting_real_vertical_mirror_layout);
        realVerticalMirrorSwitch = (Switch)rootView.findViewById(R.id.real_vertical_mirror_switch);
        realHorizontalMirrorLayout = rootView.findViewById(R.id.setting_real_horizontal_mirror_layout);
        realHorizontalMirrorSwitch = (Switch)rootView.findViewById(R.id.real_horizontal_mirror_switch);
        onekeyTrafficReportLayout = rootView.findViewById(R.id.setting_onekey_traffic_report_layout);
        onekeyTrafficReportSwitch = (Switch)rootView.findViewById(R.id.onekey_traffic_report_switch);
        timerecLayout = rootView.findViewById(R.id.setting_timerec_layout);
        timerecSwitch = (Switch)rootView.findViewById(R.id.timerec_switch);
        videoRegionLayout = rootView.findViewById(R.id.setting_lable_device_video_region_layout);
        
        showDeviceSettings();
        bindListeners();
        loadDeviceSettings();
    }
	
	/**
	 * Repaints every row from deviceSettings. String-backed settings are coded 0 for unsupported,
	 * 1 for on and 2 for off, and that code decides both visibility and check state; integer
	 * settings use a negative value for unsupported. It runs once from initViews with cached
	 * values and again after a successful query, so each branch sets VISIBLE or GONE explicitly
	 * rather than relying on the starting state.
	 */
	private void showDeviceSettings() {
		//remote control pair
		if (deviceSettings.buttonMatch == 1) {
		    rootView.findViewById(R.id.setting_remote_ctrl_layout).setVisibility(View.VISIBLE);
		} else {
		    rootView.findViewById(R.id.setting_remote_ctrl_layout).setVisibility(View.GONE);
		}
		
		// anti fog.
		fogSeekBar.setProgress(deviceSettings.antiFog);
		fogIntensityText.setText(String.format(fogFormat, deviceSettings.antiFog));
		// The anti-fog row is hidden whatever antiFog holds, but the slider and label are still
		// filled, and setProgress also updates the label through onProgressChanged.
		rootView.findViewById(R.id.setting_rid_fog_intensity_layout).setVisibility(View.GONE);
		
		h265Switch.setChecked(deviceSettings.videoCodec == 1);
		// Only 0 hides the codec row. A value of 2 (h264) shows the row unchecked and 1 (h265)
		// shows it checked.
		if (deviceSettings.videoCodec == 0) {
			h265Layout.setVisibility(View.GONE);
        } else {
        	h265Layout.setVisibility(View.VISIBLE);
        }
		//bIsLdcEnabled
		fetchDeformitySwitch.setChecked(deviceSettings.ldcSwitch == 1);
		if (deviceSettings.ldcSwitch == 0) {
			deformityLayout.setVisibility(View.GONE);
        } else {
        	deformityLayout.setVisibility(View.VISIBLE);
        }
		
		//bIsOSDEnabled
		videoOsdSwitch.setChecked(deviceSettings.osdSwitch == 1);
		if (deviceSettings.osdSwitch == 0) {
	    	rootView.findViewById(R.id.video_osd_layout).setVisibility(View.GONE);
	    	speedOsdLayout.setVisibility(View.GONE);
        } else {
        	rootView.findViewById(R.id.video_osd_layout).setVisibility(View.VISIBLE);
        	speedOsdSwitch.setChecked(deviceSettings.speedOsdSwitch == 1);
        	// osdSwitch is non-zero inside this branch, so the second test hides speed OSD when
        	// OSD is off (2). Example: osd 1 with speed 2 shows the row unchecked, while osd 2
        	// hides it whatever speed holds.
        	if (deviceSettings.speedOsdSwitch == 0 || deviceSettings.osdSwitch != 1) {
        	    speedOsdLayout.setVisibility(View.GONE);
            } else {
            	speedOsdLayout.setVisibility(View.VISIBLE);
            }
        }
		
		//start sound
		bootSoundSwitch.setChecked(deviceSettings.startSoundSwitch == 1);
		// Shown for 1 or 2 and hidden only for 0.
		rootView.findViewById(R.id.boot_sound_layout).setVisibility(deviceSettings.startSoundSwitch != 0 ? View.VISIBLE : View.GONE);
		
        if (deviceSettings.gsensorMode < 0) {
            gsensorLayout.setVisibility(View.GONE);
        } else {
            gsensorLayout.setVisibility(View.VISIBLE);
            gsensorSpinner.setSelection(deviceSettings.gsensorMode);
        }
		
		// For parkingModeSwitch 1 or 2 the switch row appears. The timelapse row additionally
		// needs parking on (1) and a timelapse value above 0; for example, parking 2 with
		// timelapse 1 hides timelapse.
		if (deviceSettings.parkingModeSwitch > 0) {
			parkingLayout.setVisibility(View.VISIBLE);
			parkingSwitch.setChecked(deviceSettings.parkingModeSwitch == 1);
			timerecSwitch.setChecked(deviceSettings.timelapseRecSwitch == 1);
			if (deviceSettings.timelapseRecSwitch <= 0 || deviceSettings.parkingModeSwitch != 1) {
                timerecLayout.setVisibility(View.GONE);
            } else {
                timerecLayout.setVisibility(View.VISIBLE);
            }
		} else {
		    parkingLayout.setVisibility(View.GONE);
		    timerecLayout.setVisibility(View.GONE);
		}
		
        if (deviceSettings.parkingPowerMgr < 0) {
            parkingPowerLayout.setVisibility(View.GONE);
            parkingVideoLayout.setVisibility(View.GONE);
        } else {
            // When the device reports both parking power management and parking mode, the parking
            // switch row is hidden and replaced by the parking video spinner, which carries the
            // same parking_mode_switch value. In that arrangement the power row gets a 20 dp
            // bottom margin.
            if (deviceSettings.parkingModeSwitch > 0) {
            	parkingLayout.setVisibility(View.GONE);
                parkingVideoLayout.setVisibility(View.VISIBLE);
                
                parkingVideoSpinner.setSelection(getParkingModeIndex());
                LinearLayout.LayoutParams powerLayoutParams = (LinearLayout.LayoutParams) parkingPowerLayout.getLayoutParams();
                powerLayoutParams.bottomMargin = ScreenUtils.dpToPx(activity, 20.0F);
                parkingPowerLayout.setLayoutParams(powerLayoutParams);
            } else {
            	 parkingVideoLayout.setVisibility(View.GONE);
            }
            parkingPowerLayout.setVisibility(View.VISIBLE);
            parkingPowerSpinner.setSelection(deviceSettings.parkingPowerMgr);
        }
		
        // Split time is hidden for the Custom_NE device type even when the device reports a value.
        if (deviceSettings.recordSplitTime < 0 || AppConfig.DeviceType.Custom_NE == AppConfig.deviceType) {
            splitTimeLayout.setVisibility(View.GONE);
        } else {
            splitTimeLayout.setVisibility(View.VISIBLE);
            splitTimeSpinner.setSelection(deviceSettings.recordSplitTime);
        }
		
		if (deviceSettings.delayPowerOffIndex < 0) {
			powerTimeLayout.setVisibility(View.GONE);
        } else {
        	powerTimeLayout.setVisibility(View.VISIBLE);
        	powerTimeSpinner.setSelection(deviceSettings.delayPowerOffIndex);
        }
		
		// quickReport and the four mirror values below follow one rule: a value above 0 shows the
		// row, and only 1 checks the switch.
		if (deviceSettings.quickReport > 0) {
		    onekeyTrafficReportLayout.setVisibility(View.VISIBLE);
		    onekeyTrafficReportSwitch.setChecked(deviceSettings.quickReport == 1);
		} else {
		    onekeyTrafficReportLayout.setVisibility(View.GONE);
		}
		
		if (deviceSettings.verticalMirror > 0) {
		    verticalMirrorLayout.setVisibility(View.VISIBLE);
		    verticalMirrorSwitch.setChecked(deviceSettings.verticalMirror == 1);
		} else {
		    verticalMirrorLayout.setVisibility(View.GONE);
		}
		
		if (deviceSettings.horizontalMirror > 0) {
		    horizontalMirrorLayout.setVisibility(View.VISIBLE);
		    horizontalMirrorSwitch.setChecked(deviceSettings.horizontalMirror == 1);
		} else {
		    horizontalMirrorLayout.setVisibility(View.GONE);
		}
		
		if (deviceSettings.scamVerticalMirror > 0) {
		    realVerticalMirrorLayout.setVisibility(View.VISIBLE);
		    realVerticalMirrorSwitch.setChecked(deviceSettings.scamVerticalMirror == 1);
		} else {
		    realVerticalMirrorLayout.setVisibility(View.GONE);
		}
		
		if (deviceSettings.scamHorizontalMirror > 0) {
		    realHorizontalMirrorLayout.setVisibility(View.VISIBLE);
		    realHorizontalMirrorSwitch.setChecked(deviceSettings.scamHorizontalMirror == 1);
		} else {
		    realHorizontalMirrorLayout.setVisibility(View.GONE);
		}
		
        // Power guard uses 0, 1 and 2 as spinner positions and -1 for unsupported, so 0 here is a
        // valid selection and not an unsupported value.
        if (deviceSettings.powerGuardValue >= 0) {
            powerGuardLayout.setVisibility(View.VISIBLE);
            powerGuardSpinner.setSelection(deviceSettings.powerGuardValue);
        } else {
            powerGuardLayout.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Maps parkingModeSwitch to a parking video spinner position: 1 (on) gives 1, and 0 or 2 give
	 * 0. The spinner listener compares against this result, and toOnOffString and toSwitchValue
	 * turn a position back into the command and the stored value.
	 */
	private int getParkingModeIndex(){
		if (deviceSettings.parkingModeSwitch == 1) {
			 return 1;
		}
		return 0;
	}
	
    /**
     * Asks the device to enter remote pairing and, on success, shows a countdown for the wait time
     * the device returns. The button is disabled from onPreExecute until the result is handled, so
     * taps are ignored while a request is pending.
     */
    private void startRemotePairing() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                remotePairButton.setEnabled(false);
            }

            @Override
            protected Integer doInBackground(Object... params) {
                CmdResult result = deviceManager.startRemotePair(device);
                if (result instanceof CmdResponse) {
                    // A missing waittime reads as 0 through optInt. The value is stored on the
                    // device so that onPostExecute can format it and start the countdown with it.
                    device.pairWaitTime = ((CmdResponse) result).json.optInt("waittime");
                }
                return result.faultNo;
            }

            @Override
            protected void onPostExecute(Integer result) {
            	// If the fragment is no longer visible, no dialog or toast is shown, and the
            	// method returns before the button is re-enabled.
            	if(!isVisible()) return;
                if (result == 0) {
                    pairDialog = new CountDownDialog(getActivity(), String.format(pairFormat, device.pairWaitTime)) {
                        @Override
                        public void onTick(int remainSeconds) {
                            // pairDialog can already be null if message 262146 closed the dialog
                            // between ticks.
                            if (pairDialog != null) {
                                pairDialog.setMessage(String.format(pairFormat, remainSeconds));
                            }
                        }
                    };
                    pairDialog.start(device.pairWaitTime);
                } else {
                    ToastUtils.showFailure(R.string.setting_msg_camera_match_pair_fail);
                }
                remotePairButton.setEnabled(true);
            }

        });
    }
	
	/**
	 * Queries current values from the device in the background, writes them into deviceSettings
	 * and then repaints. Every failure path returns -1, including a device without parameter query
	 * support, and that result leaves the screen through goBack.
	 */
	private void loadDeviceSettings() {
	    SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

            @Override
            protected Integer doInBackground(Object... params) {
                if (device.supportsParamQuery) {
                    // All keys are requested in one call, and the parsing below reads each one
                    // back by the same name.
                    String[] keys = { "ldc_switch", "anti_fog", "gsensor_mode", 
                            "parking_power_mgr", "button_match", "record_split_time",
                            "osd_switch", "osd_speedswitch", "start_sound_switch", "delay_poweroff_time",
                            "parking_mode_switch", "timelapse_rec_switch", "vertical_mirror",
                            "horizontal_mirror", "quick_report", "power_guard_value",
                            "scam_vertical_mirror", "scam_horizontal_mirror", "video_codec"
                    };
                    
                    CmdResult result = deviceManager.queryParams(device, keys);
                    if (result.faultNo == 0 && result instanceof CmdResponse) {
                        JSONObject json = JsonUtils.unpackGeneralRes2Comm(((CmdResponse) result).json);
                        if (StringUtils.isEmpty(json.toString())) return -1;
                        // The response must contain at least one of anti_fog, ldc_switch or
                        // osd_switch. A response carrying only, say, gsensor_mode counts as
                        // failed, and nothing is written to the cache.
                        if (!(json.has("anti_fog")||json.has("ldc_switch")||json.has("osd_switch"))) {
                            return -1;
                        }
                        
                        // optInt yields 0 when anti_fog is absent, and the slider shows that as
                        // its minimum.
                        deviceSettings.antiFog = json.optInt("anti_fog");
                        // String switches map na to 0, on to 1 and off to 2, and video_codec maps
                        // h265 to 1 and h264 to 2. showDeviceSettings and saveSetting depend on
                        // this coding.
                        deviceSettings.ldcSwitch = JsonUtils.turnString2Int(json, "ldc_switch", new String[] { "na", "on", "off" }, new int[] { 0, 1, 2 });
                        deviceSettings.osdSwitch = JsonUtils.turnString2Int(json, "osd_switch", new String[] { "na", "on", "off" }, new int[] { 0, 1, 2 });
                        deviceSettings.speedOsdSwitch = JsonUtils.turnString2Int(json, "osd_speedswitch", new String[] { "na", "on", "off" }, new int[] { 0, 1, 2 });
                        deviceSettings.startSoundSwitch = JsonUtils.turnString2Int(json, "start_sound_switch", new String[] { "na", "on", "off" }, new int[] { 0, 1, 2 });
                        deviceSettings.videoCodec = JsonUtils.turnString2Int(json, "video_codec", new String[] { "na", "h265", "h264" }, new int[] { 0, 1, 2 });
                        deviceSettings.buttonMatch = JsonUtils.turnString2Int(json, "button_match", new String[] { "na", "on", "off" }, new int[] { 0, 1, 2 });
                        deviceSettings.parkingModeSwitch = JsonUtils.turnString2Int(json, "parking_mode_switch", new String[] { "na", "on", "off" }, new int[] { 0, 1, 2 });
                        deviceSettings.timelapseRecSwitch = JsonUtils.turnString2Int(json, "timelapse_rec_switch", new String[] { "na", "on", "off" }, new int[] { 0, 1, 2 });
                        deviceSettings.quickReport = JsonUtils.turnString2Int(json, "quick_report", new String[] { "na", "on", "off" }, new int[] { 0, 1, 2 });
                        deviceSettings.verticalMirror = JsonUtils.turnString2Int(json, "vertical_mirror", new String[] { "na", "on", "off" }, new int[] { 0, 1, 2 });
                        deviceSettings.horizontalMirror = JsonUtils.turnString2Int(json, "horizontal_mirror", new String[] { "na", "on", "off" }, new int[] { 0, 1, 2 });
                        deviceSettings.scamVerticalMirror = JsonUtils.turnString2Int(json, "scam_vertical_mirror", new String[] { "na", "on", "off" }, new int[] { 0, 1, 2 });
                        deviceSettings.scamHorizontalMirror = JsonUtils.turnString2Int(json, "scam_horizontal_mirror", new String[] { "na", "on", "off" }, new int[] { 0, 1, 2 });
                        
                        // Absent integer keys become -1, which showDeviceSettings treats as unsupported.
                        deviceSettings.gsensorMode = json.optInt("gsensor_mode", -1);
                        deviceSettings.parkingPowerMgr = json.optInt("parking_power_mgr", -1);
                        deviceSettings.recordSplitTime = json.optInt("record_split_time", -1);
                        // Seconds are bucketed into power-off spinner positions by upper bound:
                        // 10, 30, 60, 180 and 300. For example, 45 gives index 2 and 10 gives
                        // index 0. A value above 300 matches no branch, so the previous index is
                        // kept.
                        int delayTime = json.optInt("delay_poweroff_time", -1);
                        if(delayTime < 0){
                        	deviceSettings.delayPowerOffIndex = -1;
                        } else if(delayTime <= 10){
                        	deviceSettings.delayPowerOffIndex = 0;
                        } else if(delayTime <= 30){
                        	deviceSettings.delayPowerOffIndex = 1;
                        } else if(delayTime <= 60){
                        	deviceSettings.delayPowerOffIndex = 2;
                        } else if(delayTime <= 180){
                        	deviceSettings.delayPowerOffIndex = 3;
                        } else if(delayTime <= 300){
                        	deviceSettings.delayPowerOffIndex = 4;
                        }
                        // With org.json, optString returns an empty string for a missing key, so
                        // an absent power_guard_value leaves the cached value unchanged. Otherwise
                        // high, mid and low become 0, 1 and 2, and na becomes -1, which hides the
                        // row.
                        if(!StringUtils.isEmpty(json.optString("power_guard_value"))) {
                            deviceSettings.powerGuardValue = JsonUtils.turnString2Int(json, "power_guard_value", new String[] { "high", "mid", "low", "na" }, new int[] {0, 1, 2, -1});
                        }
                        
                        return result.faultNo;
                    }
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // deviceSettings is checked again here because the task can finish after the
                // fragment has left the screen.
                if(!isVisible() || deviceSettings == null) return;
                if (result != 0) {
                    // A failed or unsupported query closes the screen instead of leaving the
                    // cached values shown.
                    goBack();
                } else {
                    // remoteCtrlPairType 1, and 2 or more, choose different explanation texts; any
                    // other value keeps the text from the layout.
                    if (device.remoteCtrlPairType == 1) {
                        pairExpText.setText(getStringById(R.string.setting_exp_camera_remote_ctrl_pair_1));
                    } else if (device.remoteCtrlPairType >= 2) {
                        pairExpText.setText(getStringById(R.string.setting_exp_camera_remote_ctrl_pair_2));
                    }
                    
                    showDeviceSettings();
                    // Spinner listeners are attached only here, after the selections reflect
                    // queried values, so each listener's guard compares against fresh state. If
                    // the query fails they are never attached.
                    bindSpinnerListeners();
                }
            }

	    });
	}
    
    /**
     * Attaches the slider and click handlers and registers this fragment for messages 262146 and
     * 262151, which msgArrival handles and onDestroy unregisters. It runs before the query
     * completes, so the switches already send commands while the cached state is shown.
     */
    private void bindListeners() {
        fogSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                CameraCommand cmd = new CameraCommand();
                cmd.intParams.put("anti_fog", seekBar.getProgress());
                saveSetting(1, cmd);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also runs for programmatic setProgress, so showDeviceSettings updates the
                // label through here as well.
                fogIntensityText.setText(String.format(fogFormat, progress));
            }
        });
        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.remote_ctrl_pair_enable_btn) {
                    startRemotePairing();
                } else if (v.getId() == R.id.h265_switch) {
                    //先重置，根据提示结果再确定是否勾选对应选项
                	if(ConnectionManager.currentMode != ConnectionManager.targetMode && h265Switch.isChecked()){
                		h265Switch.setChecked(false);
                    	Intent intent = new Intent(getActivity(), H265PreviewActivity.class);
                        startActivityForResult(intent, 0);
                	} else {
                	    toggleH265();
                	}
                }
                
                // This is a separate if chain: the pair button and codec switch are handled above,
                // and every other id is matched here. Each handler reads isChecked after the click
                // has flipped it, so the value sent is the new state.
                if (v.getId() == R.id.fetch_deformity_intensity_switch) {
                    CameraCommand cmd = new CameraCommand();
                	cmd.strParams.put("ldc_switch", fetchDeformitySwitch.isChecked() ? "on" : "off");
                	saveSetting(0, cmd);
                } else if (v.getId() == R.id.video_osd_switch) {
                    CameraCommand cmd = new CameraCommand();
                    cmd.strParams.put("osd_switch", videoOsdSwitch.isChecked() ? "on" : "off");
                    saveSetting(4, cmd);
                } else if (v.getId() == R.id.speed_osd_switch) {
                    CameraCommand cmd = new CameraCommand();
                    cmd.strParams.put("osd_speedswitch", speedOsdSwitch.isChecked() ? "on" : "off");
                    saveSetting(9, cmd);
                } else if (v.getId() == R.id.boot_sound_switch) {
                    CameraCommand cmd = new CameraCommand();
                    cmd.strParams.put("start_sound_switch", bootSoundSwitch.isChecked() ? "on" : "off");
                    saveSetting(5, cmd);
                } else if (v.getId() == R.id.setting_lable_device_video_region_layout) {
                    // the video region entry has no action
                    return;
                } else if (v.getId() == R.id.parking_switch) {
                    // Turning parking on needs a confirmation, while turning it off is sent at
                    // once.
                    if (parkingSwitch.isChecked()) {
                    	ConfirmDialog dialog = DialogFactory.createConfirmDialog(getActivity(), getStringById(R.string.setting_lable_camera_parking_mode_tip));
                		dialog.setOnConfirmListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
	                            // Confirm sends the already-checked state and then closes the
	                            // dialog.
	                            sendParkingMode();
	                            dialog.dismiss();
							}
                		});
                		dialog.setOnCancelCallback(new ResultCallback() {
							@Override
							public Object onResult(Object result) {
								// Cancel flips the switch back to the unchecked state the user
								// started from, and nothing is sent.
								parkingSwitch.setChecked(!parkingSwitch.isChecked());
								return null;
							}
						});
                		dialog.cancelable = true;
                		dialog.show();
                    } else {
                        sendParkingMode();
                    }
                } else if (v.getId() == R.id.timerec_switch) {
                    CameraCommand cmd = new CameraCommand();
                    cmd.strParams.put("timelapse_rec_switch", timerecSwitch.isChecked() ? "on" : "off");
                    saveSetting(8, cmd);
                } else if (v.getId() == R.id.vertical_mirror_switch) {
                    CameraCommand cmd = new CameraCommand();
                    cmd.strParams.put("vertical_mirror", verticalMirrorSwitch.isChecked() ? "on" : "off");
                    saveSetting(10, cmd);
                } else if (v.getId() == R.id.onekey_traffic_report_switch) {
                    CameraCommand cmd = new CameraCommand();
                    cmd.strParams.put("quick_report", onekeyTrafficReportSwitch.isChecked() ? "on" : "off");
                    saveSetting(13, cmd);
                } else if (v.getId() == R.id.horizontal_mirror_switch) {
                    CameraCommand cmd = new CameraCommand();
                    cmd.strParams.put("horizontal_mirror", horizontalMirrorSwitch.isChecked() ? "on" : "off");
                    saveSetting(11, cmd);
                } else if (v.getId() == R.id.real_vertical_mirror_switch) {
                    CameraCommand cmd = new CameraCommand();
                    cmd.strParams.put("scam_vertical_mirror", realVerticalMirrorSwitch.isChecked() ? "on" : "off");
                    saveSetting(16, cmd);
                } else if (v.getId() == R.id.real_horizontal_mirror_switch) {
                    CameraCommand cmd = new CameraCommand();
                    cmd.strParams.put("scam_horizontal_mirror", realHorizontalMirrorSwitch.isChecked() ? "on" : "off");
                    saveSetting(17, cmd);
                }
            }
        };
        remotePairButton.setOnClickListener(clickListener);
        fetchDeformitySwitch.setOnClickListener(clickListener);
        h265Switch.setOnClickListener(clickListener);
        videoOsdSwitch.setOnClickListener(clickListener);
        speedOsdSwitch.setOnClickListener(clickListener);
        bootSoundSwitch.setOnClickListener(clickListener);
        videoRegionLayout.setOnClickListener(clickListener);
        parkingSwitch.setOnClickListener(clickListener);
        onekeyTrafficReportSwitch.setOnClickListener(clickListener);
        timerecSwitch.setOnClickListener(clickListener);
        verticalMirrorSwitch.setOnClickListener(clickListener);
        horizontalMirrorSwitch.setOnClickListener(clickListener);
        realVerticalMirrorSwitch.setOnClickListener(clickListener);
        realHorizontalMirrorSwitch.setOnClickListener(clickListener);
        // The two ids use different registries: 262146 goes through the device manager and 262151
        // through the SDK message manager, and onDestroy unregisters from both.
        deviceManager.register(262146, this);
        SdkManager.getInstance().msgManager.register(262151, this);
    }
    
    /**
     * Each listener skips the send when the selected position equals the cached value. That stops
     * selection callbacks triggered by setSelection in showDeviceSettings from sending commands,
     * and the cache changes only after the device accepts a new value.
     */
    private void bindSpinnerListeners() {
        gsensorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(deviceSettings.gsensorMode == position) return;
                
                CameraCommand cmd = new CameraCommand();
                cmd.intParams.put("gsensor_mode", position);
                saveSetting(2, cmd);
            }
    
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        parkingPowerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(deviceSettings.parkingPowerMgr == position) return;
                
                CameraCommand cmd = new CameraCommand();
                cmd.intParams.put("parking_power_mgr", position);
                saveSetting(14, cmd);
            }
    
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        parkingVideoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The guard compares with the derived position rather than the raw switch value,
                // because 2 (off) and 0 (na) both map to position 0.
                if(getParkingModeIndex() == position) return;
                CameraCommand cmd = new CameraCommand();
                cmd.strParams.put("parking_mode_switch", toOnOffString(position));
                saveSetting(18, cmd);
            }
    
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        splitTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(deviceSettings.recordSplitTime == position) return;
                
                CameraCommand cmd = new CameraCommand();
                cmd.intParams.put("record_split_time", position);
                saveSetting(3, cmd);
            }
    
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        powerTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(deviceSettings.delayPowerOffIndex == position) return;
                
                // Positions convert back to seconds with the same bounds used when loading, so
                // position 3 sends 180. A position past 4 would send 0.
                int delayTime = 0;
                if(position == 0) delayTime = 10;
                else if(position == 1) delayTime = 30;
                else if(position == 2) delayTime = 60;
                else if(position == 3) delayTime = 180;
                else if(position == 4) delayTime = 300;
                
                CameraCommand cmd = new CameraCommand();
                cmd.intParams.put("delay_poweroff_time", delayTime);
                saveSetting(6, cmd);
            }
    
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        powerGuardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(deviceSettings.powerGuardValue == position) return;
                
                // Positions 0 to 2 send high, mid and low, and any other position falls back to
                // mid.
                String guardString = "mid";
                if(position == 0) guardString = "high";
                else if(position == 1) guardString = "mid";
                else if(position == 2) guardString = "low";
                
                CameraCommand cmd = new CameraCommand();
                cmd.strParams.put("power_guard_value", guardString);
                saveSetting(15, cmd);
            }
    
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    
    /**
     * Sends the parking switch state as type 7. Both the confirm dialog's listener and the path
     * for turning parking off call this.
     */
    private void sendParkingMode() {
        CameraCommand cmd = new CameraCommand();
        cmd.strParams.put("parking_mode_switch", parkingSwitch.isChecked() ? "on" : "off");
        saveSetting(7, cmd);
    }

	/**
	 * Sends one command in the background and settles the result on the UI thread. settingType
	 * tells onPostExecute which widget and cached field the command belongs to: 0 ldc, 1 anti fog,
	 * 2 g-sensor, 3 split time, 4 OSD, 5 boot sound, 6 power-off delay, 7 parking switch, 8
	 * timelapse, 9 speed OSD, 10 and 11 mirrors, 13 quick report, 14 parking power, 15 power
	 * guard, 16 and 17 scam mirrors, 18 parking video, 19 codec.
	 */
	private void saveSetting(final int settingType, final CameraCommand cmd) {
	    SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

            @Override
            protected Integer doInBackground(Object... params) {
                // faultNo 0 means the device accepted the command, and any other number takes the
                // failure branch.
                return deviceManager.sendCommand(device, cmd).faultNo;
            }
            
            @Override
            protected void onPostExecute(Integer result) {
            	// If the fragment is gone, nothing is stored, so the cache keeps its old value
            	// even when the device accepted the change.
            	if(!isVisible() || deviceSettings == null) return;
                // On success the cached state takes the widget's current value, so the spinner
                // guards and a later showDeviceSettings agree with the device. Switch values are stored as
                // 1 for on and 2 for off, the same encoding the query uses.
                if (result == 0) {
                    if (settingType == 0) {
                    	deviceSettings.ldcSwitch = fetchDeformitySwitch.isChecked()?1:2;
                    } else if (settingType == 4) {
                    	deviceSettings.osdSwitch = videoOsdSwitch.isChecked()?1:2;
                        // Turning OSD on or off also recomputes the speed OSD row, which shows
                        // only when OSD is now 1 and speed OSD is non-zero.
                        if (deviceSettings.speedOsdSwitch == 0 || deviceSettings.osdSwitch != 1) {
                        	speedOsdLayout.setVisibility(View.GONE);
                        } else {
                        	speedOsdLayout.setVisibility(View.VISIBLE);
                        }
                    } else if (settingType == 19) {
                        deviceSettings.videoCodec = h265Switch.isChecked() ? 1 : 2;
                    } else if (settingType == 9) {
                    	deviceSettings.speedOsdSwitch = speedOsdSwitch.isChecked()?1:2;
                    } else if (settingType == 5) {
                    	deviceSettings.startSoundSwitch = bootSoundSwitch.isChecked()?1:2;
                    } else if (settingType == 1) {
                    	deviceSettings.antiFog = fogSeekBar.getProgress();
                    } else if(settingType == 2) {
                    	// Spinner types store the position selected now, which is the position the
                    	// listener sent.
                    	deviceSettings.gsensorMode = gsensorSpinner.getSelectedItemPosition();
                    } else if(settingType == 14) {
                    	deviceSettings.parkingPowerMgr = parkingPowerSpinner.getSelectedItemPosition();
                    } else if(settingType == 18) {
                    	// Position 1 stores 1 (on), and position 0 stores 2 (off).
                    	deviceSettings.parkingModeSwitch = toSwitchValue(parkingVideoSpinner.getSelectedItemPosition());
                    } else if(settingType == 3) {
                    	deviceSettings.recordSplitTime = splitTimeSpinner.getSelectedItemPosition();
                    } else if(settingType == 6) {
                    	// Stored as a spinner position, not in seconds; loading maps seconds back
                    	// to the same positions.
                    	deviceSettings.delayPowerOffIndex = powerTimeSpinner.getSelectedItemPosition();    
                    } else if(settingType == 13) {
                        deviceSettings.quickReport = onekeyTrafficReportSwitch.isChecked() ? 1 : 2;    
                    } else if(settingType == 7) {
                    	deviceSettings.parkingModeSwitch = parkingSwitch.isChecked()?1:2;
                    	// Timelapse row visibility follows the new parking value, using the same
                    	// rule as showDeviceSettings.
                    	if (deviceSettings.timelapseRecSwitch > 0 && deviceSettings.parkingModeSwitch == 1) {
                    		timerecLayout.setVisibility(View.VISIBLE);
                        } else {
                        	timerecLayout.setVisibility(View.GONE);
                        }
                    } else if (settingType == 10) {
                        deviceSettings.verticalMirror = verticalMirrorSwitch.isChecked() ? 1 : 2;
                    } else if (settingType == 11) {
                        deviceSettings.horizontalMirror = horizontalMirrorSwitch.isChecked() ? 1 : 2;
                    } else if (settingType == 16) {
                        deviceSettings.scamVerticalMirror = realVerticalMirrorSwitch.isChecked() ? 1 : 2;
                    } else if (settingType == 17) {
                        deviceSettings.scamHorizontalMirror = realHorizontalMirrorSwitch.isChecked() ? 1 : 2;
                    } else if (settingType == 8) {
                    	deviceSettings.timelapseRecSwitch = timerecSwitch.isChecked()?1:2;
                    } else if (settingType == 15) {
                        deviceSettings.powerGuardValue = powerGuardSpinner.getSelectedItemPosition();
                    }
                } else {
                	// On failure each switch type flips its widget back, because the click had
                	// already changed it. Types 1, 2, 3, 6, 14, 15 and 18 have no branch here, so
                	// the slider or spinner keeps the new position while the cache keeps the old
                	// one.
                	ToastUtils.showFailure(R.string.comm_msg_save_failed);
                    if (settingType == 0) {
                    	fetchDeformitySwitch.setChecked(!fetchDeformitySwitch.isChecked());
                    } else if (settingType == 4) {
                    	videoOsdSwitch.setChecked(!videoOsdSwitch.isChecked());
                    } else if (settingType == 9) {
                    	speedOsdSwitch.setChecked(!speedOsdSwitch.isChecked());
                    } else if (settingType == 19) {
                    	h265Switch.setChecked(!h265Switch.isChecked());
                    	// toggleH265 wrote the codec value before sending, so it is recomputed
                    	// here from the reverted switch.
                    	deviceSettings.videoCodec = h265Switch.isChecked() ? 1 : 2;
                    } else if (settingType == 5) {
                    	bootSoundSwitch.setChecked(!bootSoundSwitch.isChecked());
                    } else if (settingType == 7) {
                    	parkingSwitch.setChecked(!parkingSwitch.isChecked());
                    } else if (settingType == 13) {
                        onekeyTrafficReportSwitch.setChecked(!onekeyTrafficReportSwitch.isChecked());
                    } else if (settingType == 10) {
                        verticalMirrorSwitch.setChecked(!verticalMirrorSwitch.isChecked());
                    } else if (settingType == 11) {
                        horizontalMirrorSwitch.setChecked(!horizontalMirrorSwitch.isChecked());
                    } else if (settingType == 16) {
                        realVerticalMirrorSwitch.setChecked(!realVerticalMirrorSwitch.isChecked());
                    } else if (settingType == 17) {
                        realHorizontalMirrorSwitch.setChecked(!realHorizontalMirrorSwitch.isChecked());
                    } else if (settingType == 8) {
                    	timerecSwitch.setChecked(!timerecSwitch.isChecked());
                    }
                }
                // only a video codec change is broadcast
                if (settingType == 19) {
                    // The value sent is whatever videoCodec holds after the branches above,
                    // whether the change was accepted or reverted, so receivers get the state in
                    // effect.
                    SdkManager.getInstance().msgManager.sendMessage(53252, deviceSettings.videoCodec);
                }
            }
	    });
    }
    
    /**
     * Converts a spinner position to a stored switch value: 1 becomes 1 (on), and 0 or any other
     * index becomes 2 (off).
     */
    private int toSwitchValue(int index) {
        switch (index) {
        case 0:
            return 2;
        case 1:
            return 1;
        default:
            break;
        }
        return 2;
    }
    
    /**
     * Converts a spinner position to the command string: 1 gives on and every other index gives
     * off, in agreement with toSwitchValue.
     */
    private String toOnOffString(int index) {
        switch (index) {
        case 0:
            return "off";
        case 1:
            return "on";
        default:
            break;
        }
        return "off";
    }

    // the video region entry is always hidden
    private boolean isRegionValid(int px, int py, int w, int h) {
        return false;
    }

	/*检查是否变更频率
	 * */
	private void toggleH265() {
		// The device can refuse a codec change. In that case a toast is posted, the switch flips
		// back, and the method returns without sending anything.
		if (!DeviceUtils.canSwitchFrequency(device)) {
			postToUiThread(new Runnable() {
			    @Override
			    public void run() {
			        ToastUtils.show(R.string.not_switch_frequency);
			        h265Switch.setChecked(!h265Switch.isChecked());
			    }
			});
			return;
		}
		//记录切换频率的时间
	    if (DeviceUtils.shouldRecordSwitchTime(device)) {
	        // The timestamp is recorded before the command is sent, whether or not the device
	        // later accepts it.
	        DeviceUtils.setSwitchTime(System.currentTimeMillis());
	    }
	    
	    // device.state is the same object as deviceSettings, so the cache takes the new codec
	    // before the device replies. saveSetting type 19 keeps it on success and recomputes it
	    // from the reverted switch on failure.
	    device.state.videoCodec = h265Switch.isChecked() ? 1 : 2;
	    CameraCommand cmd = new CameraCommand();
	    cmd.strParams.put("video_codec", h265Switch.isChecked() ? "h265" : "h264");
	    saveSetting(19, cmd);
	}

	@Override
	 public boolean msgArrival(int what, Object msgData) {
    	switch (what) {
		case 262146:
		    // Closes the pairing countdown and clears the field that onTick checks before
		    // updating.
		    if(pairDialog != null) {
		        pairDialog.close();
		        pairDialog = null;
		    }
		    break;
        case 262151:
            VLog.v("SettingDeviceAdvancedFragment", "GlobalMsgID.DEVICE_VIDEO_REGION_GET_STATUS msgData = " + msgData.toString());
            // View work is posted through VApplication's globalUiHanlder. The row is hidden first
            // and shown again only for a region that passes isRegionValid.
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    videoRegionLayout.setVisibility(View.GONE);
                    if (msgData instanceof CmdResponse) {
                        JSONObject json = ((CmdResponse) msgData).json;
                        // Missing coordinates read as 0 through optInt.
                        int px = json.optInt("px");
                        int py = json.optInt("py");
                        int w = json.optInt("w");
                        int h = json.optInt("h");
                        
                        if (isRegionValid(px, py, w, h)) {
                            regionX = px;
                            regionY = py;
                            regionWidth = w;
                            regionHeight = h;
                            videoRegionLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
    	    break;
		default:
	    	break;
		}
		return false;
	}
    
    /**
     * Only request code 0, used for H265PreviewActivity, is handled. With key_open_h265 true the
     * switch is checked and toggleH265 sends the change; any other outcome leaves the switch
     * unchecked, as onClick set it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(requestCode == 0 && data != null && data.getBooleanExtra("key_open_h265", false)){
    		h265Switch.setChecked(true);
    		toggleH265();
    	}
    }

	/**
	 * Builds the view tree in a fixed order: inflate, then onViewInflated, then initViews, which
	 * needs deviceSettings from onMessage.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	    // Inflated without a parent, so layout attributes on the XML root are not resolved against
	    // the container.
	    rootView = inflater.inflate(R.layout.setting_fragment_device_advanced_layout, null);
		onViewInflated(inflater, rootView);
	    initViews();
	    return rootView;
	}
	
	/**
	 * Undoes both registrations made in bindListeners; the views are left untouched.
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    deviceManager.unregister(this);
	    SdkManager.getInstance().msgManager.unregister(this);
	}

	@Override
	public void onResume() {
	    super.onResume();
	}

	@Override
	public void onStop() {
	    super.onStop();
	}
}
