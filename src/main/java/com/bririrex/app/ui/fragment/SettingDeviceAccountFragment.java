/*
 * Edits either a camera's Wi-Fi name or its password, as chosen by settingType, and pushes the
 * change to the device. The save menu item runs validateAndSave, after a confirm dialog in one
 * paired-device case. Validation passes the new value plus the unchanged other value to
 * saveAccount. Its background task sends the update, stores the new values locally, applies the
 * Wi-Fi settings and reconnects the phone, and the result code decides whether to toast, reboot
 * the camera or go back. setDeviceAndSettingType must be called before onCreateView, because
 * initViews dereferences device.
 */
package com.bririrex.app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraCommand;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.service.DebugConfig;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaHelper;
import com.bririrex.app.sdk.bz.wifi.model.ConnectStatus;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticStatusInfo;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.transport.model.CmdResult;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.CountDownDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;

import java.text.MessageFormat;
import java.util.List;

import org.json.JSONObject;

/**
 * 摄像机名称，密码设置界面
 */
public class SettingDeviceAccountFragment extends AbsFragment{

	private View contentView;
	private EditText nameEdit,newPasswordEdit,confirmPasswordEdit;
	/**
	 * Both recognised values are compared with equals everywhere. Any other value leaves both
	 * layouts hidden, gives a null title and makes save do nothing.
	 */
	private String settingType="setting_username";
	private CameraDevice device;
	//摄像机操作管理
	private DebugConfig deviceService;
	private TextWatcher nameTextWatcher;
	private TextView titleView;

	/**
	 * @param which "setting_username" 或 "setting_password"
	 */
	public void setDeviceAndSettingType(CameraDevice device,String which){
		deviceService = SdkManager.getInstance().deviceService;
		this.device = device;
		this.settingType = which;
	}

	@Override
	protected boolean shouldRefreshOnResume() {
		return false;
	}

	@Override
	public String getActionBarTitle() {
		String title = null;
		if(settingType.equals("setting_username"))
			title = getStringById(R.string.setting_title_camera_authname);
		else if(settingType.equals("setting_password"))
			title = getStringById(R.string.setting_title_camera_password);
		return title;
	}

	protected void validateAndSave() {
		if(settingType.equals("setting_username")){
			String newCameraName = nameEdit.getText().toString().trim();

			if(StringUtils.isEmpty(newCameraName) ) {
				newCameraName = "";
			}
			
			// The 5-character minimum below is checked on the trimmed input, not on devName.
			String devName = DeviceUtils.toDeviceName(newCameraName,device);
			// For example, "cam1" (4 characters) fails here and shows the error message with 5
			// substituted into it.
			if (newCameraName.length() < 5) {
				nameEdit.setError(MessageFormat.format(getStringById(R.string.setting_other_camera_name_error),5));
				nameEdit.requestFocus();
			}else {
				hideSoftInput();
				String devPwd;
				// A rename resends the stored password of the network family the device's SSID
				// belongs to, so only the name changes.
				if (!IOVWifiUtils.isSsidStartsWithIOV(device)) {
					devPwd = device.wifiPwd;
				} else {
					devPwd = device.iovWifiPwd;
				}
				saveAccount(devName, devPwd);
			}
		}else if(settingType.equals("setting_password")){
			// Unlike the name, passwords are not trimmed, so spaces count toward the 8-character
			// minimum and must match the confirmation.
			String newCameraPwd = newPasswordEdit.getText().toString();
			String confirmCameraPwd = confirmPasswordEdit.getText().toString();

			if(StringUtils.isEmpty(newCameraPwd) ) {
				newCameraPwd = "";
			}
			if(StringUtils.isEmpty(confirmCameraPwd) ) {
				confirmCameraPwd = "";
			}

			// Length is checked first, then equality. For example, "abcdefgh" with confirmation
			// "abcdefgX" passes the length check and fails on the match.
			if (newCameraPwd.length() < 8) {
				newPasswordEdit.setError(MessageFormat.format(getStringById(R.string.wifi_pwd_noblank),
						8));
				newPasswordEdit.requestFocus();
			} else if (!newCameraPwd.equals(confirmCameraPwd)) {
				confirmPasswordEdit.setError(getStringById(R.string.setting_other_camera_confirm_pwd_error));
				confirmPasswordEdit.requestFocus();
			} else {
				hideSoftInput();
				String devName;
				if (!IOVWifiUtils.isSsidStartsWithIOV(device)) {
					devName = device.wifiName;
				} else {
					devName = device.iovWifiName;
				}
				saveAccount(devName, confirmCameraPwd);
			}
		}
	}
	
	/**
	 * Hides the keyboard for all three fields whichever layout is visible, so initViews must have
	 * run first.
	 */
	public void hideSoftInput() {
		inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(newPasswordEdit.getWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(confirmPasswordEdit.getWindowToken(), 0);
	}

	private void saveAccount(final String newUserName, final String newPwd) {
		SystemUtils.asyncTaskExec(new AsyncTask() {
			// Local result codes that differ from 0 (success) and -1 (exception); handleResult
			// dispatches on all of them.
			int codeSaveFailed = 13579;
			int codeRebootNeeded = 24680;
			int codeWifiSwitchFailed = 12345;

			protected Integer work(Object... params) {
				try {
					int result = 0;
					// A device with no authorization first gets an auth command with default_user
					// set to "null", before any update is sent.
					if(StringUtils.isEmpty(device.authorization)){
						//向设备写空的authorization报文
						CameraCommand info = new CameraCommand();
						info.params.put("default_user", "null");
						deviceService.sendAuthCommand(device, info);
					}
					// Protocol 1 sends only the field being changed, and protocol 0 sends name and
					// password together as JSON. Any other protocol value leaves result at 0 and
					// carries on as if saved.
					if(device.protocolType == 1){
						if (settingType.equals("setting_username")) {
							CmdResult res = deviceService.updateUserName(device, newUserName);
							result = res.faultNo;
						} else if(settingType.equals("setting_password")){
							CmdResult res = deviceService.updatePassword(device, newPwd);
							result = res.faultNo;
						}
					}else if(device.protocolType == 0){
						JSONObject json = new JSONObject();
						json.put("username", newUserName);
						json.put("password", newPwd);
						CmdResult res = deviceService.updateAccount(device, json.toString());
						result = res.faultNo;
					}

					// A nonzero faultNo stops the task before any local state is touched.
					if (result != 0) { //保存失败
						return codeSaveFailed;
					}

					// The old user hashcode is read only when the name changes, and before
					// wifiName is overwritten below. Otherwise -1 is passed on to
					// updateUserHashcode.
					int deviceUserOldHashcode = -1;
					if (!device.wifiName.equals(newUserName)) {
						deviceUserOldHashcode = sdkHelper.getUserHashcode(device.bssid);
					}

					//记录 摄像机修改密码信息
					if(!IOVWifiUtils.isSsidStartsWithIOV(device)){
						if (!device.wifiPwd.equals(newPwd)){
							SdkManager.getInstance().statisticService.addStatusInfo(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_UPDATE_PASSWORD,device.devUuid,StatisticConstant.STATUS_CAMERA_PASSWORD.CHANGE.value),true);
						}
					}else{
						if (!device.iovWifiPwd.equals(newPwd)){
							SdkManager.getInstance().statisticService.addStatusInfo(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_UPDATE_PASSWORD,device.devUuid,StatisticConstant.STATUS_CAMERA_PASSWORD.CHANGE.value),true);
						}
					}
					// Local fields change only after the device accepted the update, and are then
					// persisted through deviceDao.
					if(!IOVWifiUtils.isSsidStartsWithIOV(device)){
						device.wifiName = newUserName;
						device.wifiPwd = newPwd;
					}else{
						device.iovWifiName = newUserName;
						device.iovWifiPwd = newPwd;
					}
					deviceService.deviceDao.update(device);
					//获取下载列表
					List<MediaHelper> dbHelperList = SdkManager.getInstance().downloadService.mediaDao.queryByBssid(device.bssid);
					// Only the first download record for this bssid is renamed, using the new
					// name.
					if(!dbHelperList.isEmpty()){
						MediaHelper dbHelper = dbHelperList.get(0);
						// The record's devName becomes the display form of the new name, the same
						// form fillFields shows.
						dbHelper.devName = DeviceUtils.getDisplayName(newUserName,device);
						SdkManager.getInstance().downloadService.mediaDao.update(dbHelper);
					}

					CmdResult res;
					// Every model except the one named here must apply the Wi-Fi settings. A
					// failure there returns codeRebootNeeded, which handleResult answers with a
					// reboot on protocol 0.
					if (!DeviceUtils.getModelName(device.model).equalsIgnoreCase("DDPai X720")){
						res = deviceService.applyWifiSetting(device);
						result = res.faultNo;
						if (result != 0) {
							return codeRebootNeeded;
						}
					}

					if(!IOVWifiUtils.isSsidStartsWithIOV(device)) {
						// Receives -1 when the name did not change.
						sdkHelper.updateUserHashcode(deviceUserOldHashcode);
					}

					//切换wifi
					deviceService.notifyMessage(262915, null);
					TimeUtils.sleep(8 * 1000);
					// In LAN mode reconnection is skipped entirely and the task returns 0.
					if (!device.isLanMode()) {
						ConnectStatus netStatus = SdkManager.getInstance().networkService.wifiHandler.connectStatus;
						// IOV devices skip reconnecting but still call finishSwitch and send the
						// notification.
						if(!IOVWifiUtils.isSsidStartsWithIOV(device)){
							// Up to three connect attempts are made, each waiting up to 20 s, with
							// 5 s pauses between them. The worst case is 8 + 20 + 5 + 20 + 5 + 20
							// = 78 s before codeWifiSwitchFailed is returned.
							netStatus.connectWifi(newUserName, newPwd, 3);
							if (!netStatus.waitForConnected(newUserName, 20 * 1000,device.ipAddress)) {
								//重试1次
								TimeUtils.sleep(5000);
								netStatus.connectWifi(newUserName, newPwd, 3);
							}
							// If the first wait succeeded, this second wait is checked again on
							// the same connection before deciding on a third attempt.
							if (!netStatus.waitForConnected(newUserName, 20 * 1000,device.ipAddress)) {
								TimeUtils.sleep(5000);
								//第二次重试
								netStatus.connectWifi(newUserName, newPwd, 3);
								if (!netStatus.waitForConnected(newUserName, 20 * 1000,device.ipAddress)) {
									return codeWifiSwitchFailed;
								}
							}
						}
						netStatus.finishSwitch();
						deviceService.notifyMessage(262916, null);
					}

					return 0;
				} catch (Exception e) {
					VLog.e("SettingDeviceAccountFragment",e);
					// Any exception here, including a null field, returns -1, which handleResult
					// treats like a refused save.
					return -1;
				}
			}

			protected void handleResult(Integer result) {
				// Runs on the UI thread for every result and undoes the two settings made in
				// onPreExecute.
				ShakeHandsService.setEnable(true);
				deviceService.isModifyingAccount = false;
				// On protocol 1 there is never a reboot or navigation. Any result other than a
				// save failure only releases the connection.
				if(device.protocolType == 1){
					//取消等待弹出窗
					WaitingDialog.dismissCurrent();
					if(result == codeSaveFailed || result == -1)
						ToastUtils.show(R.string.comm_msg_save_failed);
					else{
						deviceService.releaseConnection(device);
					}
					return;
				}
				// When a reboot is needed the waiting dialog stays open, and rebootDevice's
				// handleResult dismisses it.
				if (result != codeRebootNeeded)
					WaitingDialog.dismissCurrent();
				
				// While the fragment is hidden the reboot still runs, but nothing is shown and
				// there is no navigation.
				if (!isVisible()) {
					if (result == codeRebootNeeded) {
						rebootDevice();
					}
					return;
				}
				if (result == codeSaveFailed || result == -1) {
					ToastUtils.show(R.string.comm_msg_save_failed);
				}else if(result == codeRebootNeeded){
					rebootDevice();
				}else if (result != codeWifiSwitchFailed) {
					goBack();
					ToastUtils.show(R.string.comm_msg_save_success);
					deviceService.notifyMessage(262657, device);
				} else {
					deviceService.releaseConnection(device);
					goBack();
					ToastUtils.show(R.string.setting_msg_switchover_wifi_fail);
				}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return work(params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((Integer) result);
			}

			@Override
			protected void onPreExecute() {
				// The dialog, the ShakeHandsService switch and the flag are set before work
				// starts, and handleResult reverts the last two.
				WaitingDialog.build(getActivity(),getStringById(R.string.comm_waiting)).show();
				ShakeHandsService.setEnable(false);
				deviceService.isModifyingAccount = true;
			}
		});
	};


	/**
	 * 重启摄像机
	 */
	private void rebootDevice(){
		// Reboots the camera and, on success, shows a 35-second countdown. At zero it sends
		// message 262913 with the device and finishes the activity.
		SystemUtils.asyncTaskExec(new AsyncTask() {
			protected Integer work(Object... params) {
				CmdResult res = deviceService.reboot(device);
				return res.faultNo;
			}

			protected void handleResult(Integer result) {
				// Also closes the waiting dialog that saveAccount left open for the reboot case.
				WaitingDialog.dismissCurrent();
				
				// While hidden, the dialog is dismissed but the connection is kept and no
				// countdown starts.
				if (!isVisible()) {
					return;
				}
				deviceService.releaseConnection(device);
				// A failed reboot also finishes the whole activity, not just this fragment.
				if(result != 0){//重启设备失败
					ToastUtils.show(R.string.setting_msg_reboot_device_fail);
					getActivity().finish();
					return;
				}

				final int waitSeconds = 35;
				final String waitText = getStringById(R.string.setting_con_reboot_device_wait);
				// waitText has one integer slot. It is filled with 35 here and with each remaining
				// count in onCountDown.
				String showText = String.format(waitText, waitSeconds);

				CountDownDialog countDownDialog = new CountDownDialog(getActivity(), showText) {
					@Override
					public void onCountDown(int waitSecond) {
						// The countdown closes itself as soon as the fragment is no longer
						// visible.
						if (!SettingDeviceAccountFragment.this.isVisible()) {
							close();
							return;
						}
						if(waitSecond <= 0){
							close();
							deviceService.notifyMessage(262913,device);
							SettingDeviceAccountFragment.this.getActivity().finish();
							return;
						}
						String format = String.format(waitText, waitSecond);
						setContent(format);
					}
				};
				if (isVisible() && !getActivity().isFinishing() ) {
					countDownDialog.startCountDown(waitSeconds);
				}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return work(params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((Integer) result);
			}
		});
	}

	//输入相关初化
	private void initViews() {
		nameEdit = (EditText) contentView
				.findViewById(R.id.edit_name);
		newPasswordEdit = (EditText) contentView
				.findViewById(R.id.edit_new_password);
		confirmPasswordEdit = (EditText) contentView
				.findViewById(R.id.edit_confire_password);

		// The name limit leaves room for the device prefix. For example, a 6-character prefix
		// leaves 26 characters; both passwords allow 32.
		nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				32-device.namePrefix.length()) });
		newPasswordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				32) });
		confirmPasswordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				32) });
		
		// Both layouts are hidden first, then only the one matching settingType is shown.
		contentView.findViewById(R.id.setting_device_name_layout).setVisibility(View.GONE);
		contentView.findViewById(R.id.setting_device_password_layout).setVisibility(View.GONE);
		
		// titleView is looked up only for the car layout, and the settingType branches below touch
		// it only under the same check.
		if(AppConfig.isCarApp()) {
			titleView = contentView.findViewById(R.id.title);
		}

		if(settingType.equals("setting_username")){
			contentView.findViewById(R.id.setting_device_name_layout).setVisibility(View.VISIBLE);
			VLog.v("SettingDeviceAccountFragment", "currSettingView is SETTING_NAME");

			if(AppConfig.isCarApp()) {
				titleView.setText(R.string.setting_lable_camera_name);
			}
		}else if(settingType.equals("setting_password")){
			contentView.findViewById(R.id.setting_device_password_layout).setVisibility(View.VISIBLE);
			VLog.v("SettingDeviceAccountFragment", "currSettingView is SETTING_PASSWORD");

			if(AppConfig.isCarApp()) {
				titleView.setText(R.string.setting_lable_device_password);
			}
		}

		// 确认密码的软盘事件
		confirmPasswordEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on the confirmation field only hides the keyboard and does not save.
				// Returning false lets the key event continue.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					hideSoftInput();
				}
				return false;
			}
		});

		// 名称只允许ASCII字符，否则恢复为上一次的合法输入
		nameTextWatcher = new TextWatcher() {
			// Starts empty, but the fillFields setText call fires afterTextChanged and stores the
			// current name if it is ASCII.
			String lastValidText = "";

			@Override
			public void afterTextChanged(Editable s) {
				if (!StringUtils.isAscallChars(s.toString())) {
					if (StringUtils.isAscallChars(lastValidText)) {
						// setText fires afterTextChanged again, this time with ASCII text, so
						// lastValidText is just stored again.
						nameEdit.setText(lastValidText);
						nameEdit.setSelection(lastValidText.length());
					}
				} else {
					lastValidText = s.toString();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		};
		nameEdit.addTextChangedListener(nameTextWatcher);
	}

	//输入填充
	private void fillFields() {
		String realName;
		// Prefills the display name of whichever network family is active, so the user edits the
		// current name.
		if (!IOVWifiUtils.isSsidStartsWithIOV(device)) {
			realName = DeviceUtils.getDisplayName(device.wifiName,device);
		} else {
			realName = DeviceUtils.getDisplayName(device.iovWifiName,device);
		}
		nameEdit.setText(realName);

		nameEdit.setHint(getStringById(R.string.setting_hint_camera_new_name));
		newPasswordEdit.setHint(getStringById(R.string.setting_hint_camera_new_pwd));
		confirmPasswordEdit.setHint(getStringById(R.string.setting_hint_camera_confirm_pwd));
	}

	//绑定事件
	private void bindButtons() {
		if(AppConfig.isCarApp()) {
			View.OnClickListener itemListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						default:
							break;
					}
				}

			};
			contentView.findViewById(R.id.cancle_btn).setOnClickListener(itemListener);
			contentView.findViewById(R.id.confirm_btn).setOnClickListener(itemListener);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initViews must precede fillFields, because fillFields writes into the fields that
		// initViews binds.
		super.onCreateView(inflater, container, savedInstanceState);
		contentView = inflater.inflate(
				AppConfig.isCarApp() ? R.layout.setting_fragment_device_account_layout_car : 
				R.layout.setting_fragment_device_account_layout, null);
		initViews();
		fillFields();
		bindButtons();
		return contentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_save, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_save_btn) {
			// The confirm dialog is shown only for a double-main device that is not a sub device
			// and whose paired device is unsynced. Short-circuiting means getPairedDevice is
			// called only when isDoubleMain is true.
			if(device.isDoubleMain() && !device.getPairedDevice().isSynced && !device.isSubDevice()){
				confirmModifyInfo();
			}else{
				validateAndSave();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void confirmModifyInfo(){
		// Built on the application's current activity, not on getActivity().
		final ConfirmDialog confirmDialog = DialogFactory.createConfirmDialog(VApplication.getApplication().curActivity, getStringById(R.string.setting_double_main_device_modify_info_tip));
		confirmDialog.needCancelBtn = true;
		confirmDialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming runs the normal validation, so an invalid entry still shows field
				// errors after the dialog closes.
				validateAndSave();
				confirmDialog.dismiss();
			}
		});
		confirmDialog.show();
	}

	@Override
	public void onPause() {
		hideSoftInput();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null checks cover an onDestroy that runs without onCreateView having built the
		// views.
		if(nameEdit != null && nameTextWatcher != null)
		{
			nameEdit.removeTextChangedListener(nameTextWatcher);
		}
	}
}
