/*
 * Logs a received broadcast as a phone reboot and restarts BgProcessService when
 * SyncConfig.bgRunning is set.
 */
package com.bririrex.app.sdk.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bririrex.app.sdk.utils.VLog;

//开机广播接收者
public class BootReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		VLog.i("BootReceiver", "phone reboot...");
		// 设备启动完成
		BgProcessService.restartIfNeeded(context);
	}

}
