/*
 * Shows the app's settings screen: a list of rows that toggle saved config flags, open a device
 * settings activity after connecting to the current camera, or slide a settings fragment in over
 * the list. The list view and a fragment container swap places with animations. openFragment
 * pushes a fragment onto the back stack, and closeCurrentPanel either pops it or, at the last
 * fragment, animates back to the list. The back button, the home arrow and a horizontal slide past
 * the threshold all lead to closeCurrentPanel. onCreate registers with the event center and the
 * device manager, and onDestroy removes those registrations; their callbacks are moved onto the UI
 * thread before touching views. onResume reloads switch states, device info and alarm icons from
 * the shared SDK state.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.DeviceListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.connect.ConnectListener;
import com.bririrex.app.sdk.bz.event.center.CloudAlbumStats;
import com.bririrex.app.sdk.bz.settings.service.AppSettings;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.core.common.DeviceCapability;
import com.bririrex.app.sdk.sync.SyncConfig;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.SettingAppAdvancedFragment;
import com.bririrex.app.ui.fragment.SettingAppGeneralFragment;
import com.bririrex.app.ui.fragment.SettingAppLanguageFragment;
import com.bririrex.app.ui.util.ConnectUtils;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.dialog.ActionCallback;
import com.bririrex.app.ui.widget.switcher.Switch;

/**
 * Acts as its own click listener for the setting rows, as device listener for connect and
 * disconnect events, and as message listener for the event center.
 */
public class SlideSettingActivity extends AbsActionbarActivity implements
		View.OnClickListener, DeviceListener, MessageListener
{

	private ActionBar actionBar = null;

	private ImageView devSettingWarnImg;
	private ImageView storageAlarmImg;
	private ImageView trafficAlarmImg;
	private ImageView generalAlarmImg;
	private ImageView languageAlarmImg;

	private CloudAlbumStats eventCenter;
	private AppSettings settings;

	private ViewGroup fragmentContainer;
	private View originalContainer;
	/**
	 * Set by openFragment and cleared at the end of closeCurrentPanel, so a second openFragment
	 * before a close is ignored. A close vetoed by the fragment returns early and leaves it set.
	 */
	private boolean switching = false;

	private Switch autoDownWifiSwitch, autoDownBgSwitch, playerDialSwitch;

	private TextView cameraConnText;
	private ImageView doubleDeviceIcon, cloudDeviceIcon;

	private TextView trackSplitText;
	private SeekBar trackSplitSeekBar;

	/**
	 * Skips a null view. If setText throws ArrayIndexOutOfBoundsException, the error is logged and
	 * the view is switched to end ellipsizing instead of letting the exception escape.
	 */
	private void setTextSafely(TextView textView, String text)
	{
		if (textView != null)
		{
			try
			{
				textView.setText(text);
			} catch (ArrayIndexOutOfBoundsException e)
			{
				VLog.e("SlideSettingActivity", e.toString());
				textView.setEllipsize(TextUtils.TruncateAt.END);
			}
		}
	}

	// 关闭当前panel(包括fragment)
	private void closeCurrentPanel(boolean isForce)
	{
		// While a fragment is showing, a non-forced close first lets the current fragment veto it
		// through isBackIntercepted. Forced closes from the home arrow skip that check.
		try
		{
			if (fragmentContainer.getVisibility() == View.VISIBLE)
			{
				FragmentManager fragmentManager = getSupportFragmentManager();
				int count = fragmentManager.getBackStackEntryCount();
				// 弹出fragment，可能拦截
				if (currentFragment != null)
				{
					if (!isForce)
					{
						if (currentFragment.isBackIntercepted())
						{
							return;
						}
					}
				}

				// With more than one back stack entry, only the top fragment is popped. With one
				// entry, which is the first fragment opened from the list, the list slides back in
				// and the container gets the close-exit animation, whose listener is given the
				// manager and container. The title and alarm icons are then reset. Example: open
				// General (count 1), press back, and the list returns.
				if (count > 1)
				{
					fragmentManager.popBackStack();
				} else
				{
					currentFragment = null;
					originalContainer.setAnimation(AnimationUtils.loadAnimation(
							this, getCloseEnter()));
					originalContainer.setVisibility(View.VISIBLE);
					Animation closeExit = AnimationUtils.loadAnimation(this,
							getCloseExit());
					closeExit
							.setAnimationListener(new AbsFragment.FragmentCloseExitListener(
									fragmentManager, fragmentContainer));
					fragmentContainer.setAnimation(closeExit);
					actionBar.setTitle(getString(R.string.activity_title_setting));
					updateAlarmIcons();
				}
			} else
			{
				// No panel is open, so going back leaves the activity.
				finish();
			}
		} catch (Exception e)
		{
			VLog.e("SlideSettingActivity", e);
		}
		// Reached after a pop, a close to the list, a finish or a logged exception, which lets
		// openFragment run again.
		switching = false;
	}

	@Override
	public void backAction()
	{
		closeCurrentPanel(false);
	}

	@Override
	protected boolean isAutoRestoreAPDeviceWifi()
	{
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.activity_title_setting);

		// Both are SDK-wide objects taken once from SdkManager; every later config read and write
		// and every alarm query goes through these references.
		eventCenter = SdkManager.getInstance().eventCenter;
		settings = SdkManager.getInstance().settings;

		setContentView(R.layout.mine_setting_fragment_layout);
		setGestureEnable(true);

		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getString(R.string.activity_title_setting));
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitleCenter(actionBar, getString(R.string.activity_title_setting));

		fragmentContainer = (ViewGroup) findViewById(R.id.fragment_container);
		originalContainer = findViewById(R.id.original_container_layout);

		devSettingWarnImg = (ImageView) findViewById(R.id.dev_setting_warn_img);
		storageAlarmImg = (ImageView) findViewById(R.id.storage_alarm_img);
		trafficAlarmImg = (ImageView) findViewById(R.id.trafice_alarm_img);
		generalAlarmImg = (ImageView) findViewById(R.id.general_alarm_img);
		languageAlarmImg = (ImageView) findViewById(R.id.language_alarm_img);

		autoDownWifiSwitch = (Switch) findViewById(R.id.autodown_onwifi_switch);
		autoDownBgSwitch = (Switch) findViewById(R.id.autodown_onbg_switch);
		// Must be found before bindListeners and updateAutoDownBgLayout, which both change its
		// visibility.
		autoDownBgLayout = findViewById(R.id.autodown_onbg_settting_layout);
		playerDialSwitch = (Switch) findViewById(R.id.player_dial_switch);
		doubleDeviceIcon = (ImageView) findViewById(R.id.double_device_icon);
		cloudDeviceIcon = (ImageView) findViewById(R.id.cloud_device_icon);

		findViewById(R.id.offmaps_settting_layout).setOnClickListener(this);
		findViewById(R.id.camera_settting_layout).setOnClickListener(this);
		findViewById(R.id.traffic_settting_layout).setOnClickListener(this);
		findViewById(R.id.storage_settting_layout).setOnClickListener(this);
		findViewById(R.id.language_settting_layout).setOnClickListener(this);
		findViewById(R.id.general_settting_layout).setOnClickListener(this);
		findViewById(R.id.app_advanced_settting_layout).setOnClickListener(
				this);
		cameraConnText = (TextView) findViewById(R.id.camera_conn_text);
		// These two message codes are the same ones msgArrival reacts to; the registration is
		// removed in onDestroy.
		eventCenter.registerListener(327936, this);
		eventCenter.registerListener(328192, this);
		SdkManager.getInstance().deviceManager.addListener((DeviceListener) this);
		updateAlarmIcons();

		// Must be assigned before bindListeners, which sets a listener on the seek bar.
		trackSplitText = (TextView) findViewById(R.id.track_split_text);
		trackSplitSeekBar = (SeekBar) findViewById(R.id.track_split_seekbar);

		updatePlayerDialLayout();
		bindListeners();
		updateAutoDownBgLayout();
		updateOffmapsLayout();
	}

	private void updatePlayerDialLayout()
	{
		boolean isRemote = AppConfig.isRemote();
		// The row shows in local mode when cachedDuration is set, or whenever DeviceUtils reports
		// player dial support for a null device.
		boolean isLocal = !isRemote && AppConfig.cachedDuration;
		boolean visible = isLocal || DeviceUtils.isPlayerDialSupported((CameraDevice) null);
		findViewById(R.id.player_dial_settting_layout).setVisibility(
				visible ? View.VISIBLE : View.GONE);
	}

	private void refreshSwitches()
	{
		// Switch states are reread from the saved config on every resume, so values saved
		// elsewhere appear here.
		autoDownWifiSwitch.setChecked(settings.config.autoDownWifi);
		autoDownBgSwitch.setChecked(settings.config.autoDownBg);
		playerDialSwitch.setChecked(settings.config.playerDial);
		refreshDeviceInfo();
	}

	private void refreshDeviceInfo()
	{
		// For a connected current device, this shows its display name (built from the iov name
		// when IOVWifiUtils says the SSID matches), the dual-mode icon and a 2G/3G/4G network
		// icon. When there is no connected device, it shows the not-connected text and hides both
		// icons.
		String cameraText = null;
		CameraDevice currDev = SdkManager.getInstance().deviceManager
				.getCurrentDevice();
		if (currDev != null && currDev.connected)
		{
			if (IOVWifiUtils.isSsidStartsWithIOV(currDev))
			{
				cameraText = DeviceUtils.getDisplayName(currDev.iovName,
						currDev);
			} else
			{
				cameraText = DeviceUtils.getDisplayName(currDev.deviceName,
						currDev);
			}
			setTextSafely(cameraConnText, cameraText);
			if (currDev.isDualMode())
			{
				doubleDeviceIcon.setVisibility(View.VISIBLE);
			} else
			{
				doubleDeviceIcon.setVisibility(View.GONE);
			}
			// 网络类型 0 表示无网络，2/3/4 分别为 2G/3G/4G
			if (currDev != null
					&& currDev.isNetworkReady()
					&& (currDev.networkInfo.networkType != 0))
			{
				if (currDev.networkInfo.networkType == 2)
				{
					cloudDeviceIcon
							.setImageResource(R.drawable.device_list_network_type_2g_img);
				} else if (currDev.networkInfo.networkType == 3)
				{
					cloudDeviceIcon
							.setImageResource(R.drawable.device_list_network_3g_img);
				} else if (currDev.networkInfo.networkType == 4)
				{
					cloudDeviceIcon
							.setImageResource(R.drawable.device_list_network_4g_img);
				} else
				{
					// A nonzero network type other than 2, 3 or 4 returns here without changing
					// the cloud icon's visibility.
					return;
				}
				cloudDeviceIcon.setVisibility(View.VISIBLE);
				return;
			}
		} else
		{
			setTextSafely(cameraConnText,
					getString(R.string.comm_other_not_connected));
			doubleDeviceIcon.setVisibility(View.GONE);
		}
		// Reached when disconnected, or when connected with no ready network or with network type
		// 0.
		cloudDeviceIcon.setVisibility(View.GONE);
	}

	private void bindListeners()
	{
		// Each switch handler writes its flag into the shared config, saves the whole config, then
		// notifies listeners with the new value under its own code. The wifi handler also updates
		// the background row's visibility before notifying.
		autoDownWifiSwitch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				settings.config.autoDownWifi = autoDownWifiSwitch.isChecked();
				settings.settingsManager.saveConfig(settings.config);
				updateAutoDownBgLayout();
				settings.notifyChange(393473,
						Boolean.valueOf(settings.config.autoDownWifi));
			}
		});
		autoDownBgSwitch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				settings.config.autoDownBg = autoDownBgSwitch.isChecked();
				settings.settingsManager.saveConfig(settings.config);
				settings.notifyChange(393474,
						Boolean.valueOf(settings.config.autoDownBg));
			}
		});
		playerDialSwitch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				settings.config.playerDial = playerDialSwitch.isChecked();
				settings.settingsManager.saveConfig(settings.config);
				settings.notifyChange(393475,
						Boolean.valueOf(settings.config.playerDial));
			}
		});
		trackSplitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				if (fromUser){
					// Progress maps to 30-second steps starting at 30: progress 0 gives 30s, and
					// progress 3 gives (3+1)*30 = 120s. Only user drags are applied, so
					// programmatic progress changes leave the split duration alone.
					int dur = (progress+1)*30;
					trackSplitText.setText(dur+"s");
					SdkManager.getInstance().trackSplit.setSplitDuration(dur);
				}
			}
		});
	}

	private View autoDownBgLayout;

	private void updateAutoDownBgLayout()
	{
		// The background auto-download row appears only when sync is enabled and the wifi switch
		// is on. Turning wifi off hides the row but leaves its saved value as it is.
		boolean visible = SyncConfig.enabled && autoDownWifiSwitch.isChecked();
		autoDownBgLayout.setVisibility(visible?View.VISIBLE:View.GONE);
	}

	private void updateOffmapsLayout() {
		// The track split row is always hidden here. The offmaps row shows only in local mode when
		// offmaps support is reported for a null device.
		findViewById(R.id.track_split_settting_layout).setVisibility(View.GONE);
		if (!AppConfig.isRemote()
				&& DeviceCapability.isOffmapsSupported(null)) {
			findViewById(R.id.offmaps_settting_layout).setVisibility(
					View.VISIBLE);
		} else {
			findViewById(R.id.offmaps_settting_layout).setVisibility(View.GONE);
		}
	}

	private void openDeviceSetting() {
		// 如果设备没连接上，不跳转
		CameraDevice currentDevice = SdkManager.getInstance().deviceManager
				.getCurrentDevice();
		// The guards run in order. With no connected device, a connect notice is shown; with a
		// connected device that is not logged in, a login message is shown. Neither case starts a
		// connection.
		if (currentDevice == null || !currentDevice.connected) {
			ToastUtils.showNotice(R.string.comm_msg_device_connect);
			return;
		}

		// 如果没有登录，不允许设置
		if (!currentDevice.loggedIn) {
			ToastUtils.showMessage(R.string.device_msg_login_illegal);
			return;
		}

		ConnectUtils.connectDevice(SlideSettingActivity.this, currentDevice,
				new ActionCallback() {
					@Override
					public boolean onResult(Object result, boolean isFinish) {
						// 刷新设备信息
						SdkManager.getInstance().deviceManager.updateDevice(currentDevice);
						refreshDeviceInfo();
						// The result is unboxed as an Integer, so it must be non-null. A value of
						// 0 opens DeviceSettingActivity with the device's uuid and bssid as
						// extras; any other value shows a connection failure notice. Device info
						// is refreshed before either branch.
						int ret = (Integer) result;
						if (ret == 0) {
							Intent setCameraIntent = new Intent(getContext(),
									DeviceSettingActivity.class);
							setCameraIntent.putExtra("extra_uuid",
									currentDevice.uuid);
							setCameraIntent.putExtra("extra_bssid",
									currentDevice.bssid);
							VLog.v("SlideSettingActivity",
									"intoDevSettingView ,device uuid : "+ currentDevice.uuid + "  bssid:"+currentDevice.bssid);
							startActivity(setCameraIntent);
						} else {
							ToastUtils.showNotice(R.string.device_network_conncet_failed);
						}
						return true;
					}
				}, true);
	}

	public void updateAlarmIcons()
	{

		// Only the storage and device settings warning icons are driven from event center alarms.
		if (eventCenter.isAlarmed(1282))
		{
			storageAlarmImg.setVisibility(View.VISIBLE);
		} else
		{
			storageAlarmImg.setVisibility(View.GONE);
		}

		if (eventCenter.isAlarmed(1281))
		{
			devSettingWarnImg.setVisibility(View.VISIBLE);
		} else
		{
			devSettingWarnImg.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the fragment most recently passed to openFragment, which closeCurrentPanel asks about
	 * back interception. It is cleared when the last fragment closes back to the list.
	 */
	private AbsFragment currentFragment;

	@Override
	public void onBackPressed()
	{
		backAction();
	}

	public void openFragment(AbsFragment fragment)
	{
		// The first open swaps the list out for the container with slide animations. Later opens
		// only replace the fragment inside the already visible container.
		if (switching)
		{
			return;
		}
		switching = true;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 把fragment放入Activity中的布局容器
		transaction.replace(R.id.fragment_container, fragment);
		// Each open adds one back stack entry, and closeCurrentPanel counts those entries.
		// commitAllowingStateLoss lets the commit go through even after the activity state has
		// been saved.
		this.currentFragment = fragment;
		// 将这个事物添加到back栈。该操作允许这个事物被改变时反转，并且用户可以通过回看按钮回看被改变的状态。
		transaction.addToBackStack(null);
		// 提交事务
		transaction.commitAllowingStateLoss();
		// 动画
		if (fragmentContainer.getVisibility() != View.VISIBLE)
		{
			fragmentContainer.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.window_horizontal_open_enter));
			fragmentContainer.setVisibility(View.VISIBLE);
			originalContainer.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.window_horizontal_open_exit));
			originalContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		switch (itemId)
		{
		case android.R.id.home:
			// The home arrow forces the close, skipping the fragment's back interception.
			closeCurrentPanel(true);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.camera_settting_layout)
		{
			openDeviceSetting();
		} else if (view.getId() == R.id.offmaps_settting_layout)
		{
			// The offmaps row only starts a connection through the inherited netMgr, with no
			// listener.
			netMgr.connect((ConnectListener) null);
		} else if (view.getId() == R.id.storage_settting_layout
				|| view.getId() == R.id.traffic_settting_layout)
		{
			// The storage and traffic rows receive clicks but take no action.
			return;
		} else if (view.getId() == R.id.general_settting_layout)
		{
			openFragment(new SettingAppGeneralFragment());
		} else if (view.getId() == R.id.language_settting_layout)
		{
			openFragment(new SettingAppLanguageFragment());
		} else if (view.getId() == R.id.app_advanced_settting_layout)
		{
			openFragment(new SettingAppAdvancedFragment());
		} else
		{
			return;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removes the listeners registered in onCreate so the SDK objects stop calling into this
		// activity after it is destroyed.
		eventCenter.removeListener(this);

		SdkManager.getInstance().deviceManager.removeListener((DeviceListener) this);

	}

	@Override
	public void onDeviceConnected(final CameraDevice device)
	{
		// Device events are moved onto the UI thread before the views are updated.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				refreshDeviceInfo();
			}
		});
	}

	@Override
	public void onDeviceDisconnected(final CameraDevice device)
	{
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				refreshDeviceInfo();
			}
		});

	}

	@Override
	public boolean msgArrival(int what, Object arg)
	{
		// 收到相关消息时立即刷新图标状态
		if (what == 327936
				|| what == 328192)
		{
			// Posting to the application's UI handler runs the icon update on the main thread. The
			// method returns false for every code, whether matched or not.
			VApplication.getApplication().globalUiHanlder.post(new Runnable()
			{
				@Override
				public void run()
				{
					updateAlarmIcons();
				}
			});
		}
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshes switches, device info and alarm icons, so changes made in fragments or in the
		// device settings screen show up on return.
		refreshSwitches();
		updateAlarmIcons();
	}

	@Override
	public boolean onHorizentalSlide(boolean isOverlenth, int showOffset) {
		// Only a slide past the threshold closes the panel, without forcing, and consumes the
		// gesture.
		if (isOverlenth) {
			backAction();
			return true;
		}
		return false;
	}
}
