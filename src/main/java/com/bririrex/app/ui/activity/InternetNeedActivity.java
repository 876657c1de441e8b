/*
 * On every resume, subclasses get onInternetReady either at once, when netMgr reports the internet
 * available, or later from a ConnectListener passed to netMgr.connect. All paths go through
 * onNetworkChecked, which drops the call when the activity is finishing or not shown.
 */
package com.bririrex.app.ui.activity;

import com.bririrex.app.sdk.bz.connect.ConnectListener;

/**
 * 联网需求类界面基类, 在界面恢复显示时检查网络是否可用, 供联网请求类操作
 */
public abstract class InternetNeedActivity extends com.bririrex.app.ui.activity.AbsActionbarActivity{
	private ConnectListener netListener;

	/**
	 * Receives true on direct availability or a successful pre-connect, and isConnected from the
	 * final connect result.
	 */
	protected abstract void onInternetReady(boolean isNeedDownLoad);

	private void onNetworkChecked(boolean isNeedDownLoad) {
		if (isFinishing() || !isActivityShow()) {
			return;
		}
		onInternetReady(isNeedDownLoad);
	}

	@Override
	protected boolean isAutoRestoreAPDeviceWifi() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the only reference this class holds to the listener once the screen is gone.
		netListener = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		//界面恢复的时候，对网络的处理
		if (!netMgr.isInternetAvailable()) {
			netListener = new ConnectListener() {
				
				@Override
				public void onException(int errorCode) {
				}
				
				@Override
				public boolean onPreConn(boolean isAvailable, boolean isManual) {
					if (isAvailable) {
						onNetworkChecked(true);
					}
					return isAvailable;
				}
				
				@Override
				public boolean onConnecting() {
					// Returns true once the screen is no longer shown.
					return !isActivityShow();
				}
				
				@Override
				public void onConnectResult(boolean isConnected, boolean isNetOK) {
					onNetworkChecked(isConnected);
				}
			};
			netMgr.connect(netListener);
		} else {
			onNetworkChecked(true);
		}
	}

}
