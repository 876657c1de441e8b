package com.bririrex.app.sdk.bz.device.dao;

import android.content.Context;

import com.bririrex.app.sdk.bz.device.db.DeviceContract;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.provider.JsonContract;

/** The cameras in the provider's device table, keyed by their device key. */
public class DeviceDao extends JsonContract<CameraDevice> {
    public DeviceDao(Context context) {
        super(context, DeviceContract.CONTENT_URI, CameraDevice.class);
    }

    @Override
    protected String keyOf(CameraDevice d) { return d.getDeviceKey(); }
}
