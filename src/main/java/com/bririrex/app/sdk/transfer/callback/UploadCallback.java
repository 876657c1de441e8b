package com.bririrex.app.sdk.transfer.callback;

/** Follows an upload: its start (size), progress (bytes sent), end or error; isCancelled stops it. */
public abstract class UploadCallback {
    public boolean isCancelled() { return false; }
    public void onStart(long fileSize) { }
    public void onUploadProgress(long sent) { }
    public void onFinish(String file) { }
    public void onError(Exception e) { }
}
