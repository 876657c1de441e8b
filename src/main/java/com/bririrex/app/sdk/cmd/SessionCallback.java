package com.bririrex.app.sdk.cmd;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.transport.model.CmdResult;

/** Told of each command's result on a device's session. */
public interface SessionCallback {
    void onResult(CameraDevice device, CommandType type, CmdResult result);
}
