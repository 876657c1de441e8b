/*
 * Shows two auto-download switches, for Wi-Fi and for background, backed by the shared AppSettings
 * config. Each click copies the switch state into the config, saves the whole config, and notifies
 * listeners with a numeric change code. The background row is visible only when SyncConfig.enabled
 * is set and the Wi-Fi switch is on.
 */
package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.settings.service.AppSettings;
import com.bririrex.app.sdk.sync.SyncConfig;
import com.bririrex.app.ui.widget.switcher.Switch;

public class SettingAppGeneralFragment extends AbsFragment {

	private View rootView;
	private Switch wifiSwitch, bgSwitch;
	private View bgLayout;
	private AppSettings settingsManager;

	
	@Override
	protected boolean shouldRefreshOnResume() {
		return false;
	}
	
	@Override
	public String getActionBarTitle() {
		return getStringById(R.string.setting_title_app_general);
	}

	/**
	 * Reads settingsManager.config, so onCreateView assigns settingsManager before calling this.
	 */
	private void initViews() {
		wifiSwitch = (Switch)rootView.findViewById(R.id.autodown_onwifi_switch);
		bgSwitch = (Switch)rootView.findViewById(R.id.autodown_onbg_switch);
		bgLayout = rootView.findViewById(R.id.autodown_onbg_layout);

		wifiSwitch.setChecked(settingsManager.config.autoDownWifi);
		bgSwitch.setChecked(settingsManager.config.autoDownBg);
		
	}

	private void bindListeners() {
		wifiSwitch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				settingsManager.config.autoDownWifi = wifiSwitch.isChecked();
				settingsManager.store.save(settingsManager.config);
				// Row visibility is updated before listeners are notified. Turning Wi-Fi off hides
				// the background row but leaves its stored value unchanged.
				updateBgLayout();
				settingsManager.notifyChange(393473, settingsManager.config.autoDownWifi);
			}
		});
		
		bgSwitch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				settingsManager.config.autoDownBg = bgSwitch.isChecked();
				settingsManager.store.save(settingsManager.config);
				settingsManager.notifyChange(393474, settingsManager.config.autoDownBg);
			}
		});
	}
	
	private void updateBgLayout() {
		// For example, with SyncConfig.enabled true and the Wi-Fi switch off, the row is hidden.
		boolean isShowBg = SyncConfig.enabled && wifiSwitch.isChecked();
		bgLayout.setVisibility(isShowBg ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		settingsManager = SdkManager.getInstance().settings;
		rootView = inflater.inflate(R.layout.setting_fragment_app_general_layout, null);
		initViews();
		bindListeners();
		// Called once at creation so the first visibility matches the loaded config.
		updateBgLayout();
		return rootView;
	}


}
