package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;

/** The camera whose remote (cloud) session the keep-alive holds: attach(camera), detach. */
public class RemoteManager {
    private volatile CameraDevice attached;

    public void attach(CameraDevice d) { attached = d; }

    /** Detaches the camera (any when null). */
    public void detach(CameraDevice d) { if (d == null || d.equals(attached)) attached = null; }

    public CameraDevice getAttached() { return attached; }
}
