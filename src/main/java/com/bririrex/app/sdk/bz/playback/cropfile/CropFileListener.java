package com.bririrex.app.sdk.bz.playback.cropfile;

/** Told when a camera's crop files change (action: 1 added, 2 removed, 3 updated) or of a notice. */
public abstract class CropFileListener {
    public void onCropFileChanged(int action, Object file) { }

    public void onNotify(int what, Object data) { }
}
