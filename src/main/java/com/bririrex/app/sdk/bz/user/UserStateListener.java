package com.bririrex.app.sdk.bz.user;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.user.model.LogonFailure;

/** Told when the user (or a camera session) signs in, fails to, or signs out. */
public interface UserStateListener {
    void onLogon(CameraDevice device);

    void onLogonFailed(LogonFailure failure);

    void onLogout(boolean byServer);
}
