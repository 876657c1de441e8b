package com.bririrex.app.sdk.bz.playback.mgr;

/** The answer to a playback command (its id) with its data. */
public interface Callback {
    void onResult(int cmdId, Object data);
}
