/*
 * Base for screens tied to one camera device: it listens to the device manager from onCreate to
 * onDestroy and closes the screen with a toast when that device drops off. Subclasses supply the
 * device through getCurrentDevice.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.DeviceListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.ui.util.ToastUtils;

import java.text.MessageFormat;

/**
 * 设备关联的界面
 */
public abstract class DeviceAssociationActivity extends AbsActionbarActivity implements DeviceListener {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SdkManager.getInstance().deviceManager.addDeviceListener((DeviceListener) this);
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        SdkManager.getInstance().deviceManager.removeDeviceListener(this);
    }
	
	@Override
	public void onDeviceUpdated(CameraDevice device) {
	}
	
	@Override
	public void onDeviceDisconnected(final CameraDevice device) {
	    // Only the device this screen shows counts, matched by deviceId ignoring case; a null
	    // event device or null current device is ignored, and a disconnect made by the user closes
	    // nothing.
	    if (device == null || getCurrentDevice() == null || !device.deviceId.equalsIgnoreCase(getCurrentDevice().deviceId)) {
            return;
        }
	    if (device.disconnectByUser) {
	        return;
	    }
		// The toast and finish go through runOnUiThread, which works whichever thread delivers the
		// callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtils.show(MessageFormat.format(DeviceAssociationActivity.this.getString(R.string.device_msg_disconncet),
						device.getName()));
				finish();
			}
		});
	}
	
	public abstract CameraDevice getCurrentDevice();
	
}
