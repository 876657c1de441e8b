package com.bririrex.app.sdk.bz.video;

/**
 * Follows a capture or video operation (frames, crop, overlay, zip): its start, progress, data,
 * end and errors, and whether the caller wants it stopped. Every callback does nothing unless
 * overridden; the stop checks answer false.
 */
public abstract class ViewCaptureOptions {
    public boolean isCanceled() { return false; }
    public boolean isStopRequested() { return false; }
    public boolean isInterrupted() { return false; }

    public void onStart(String source) { }
    public void onStop(String source) { }
    public void onProgress(String source, int state, long current, long total, Object extra) { }
    public void onProgressChanged(String source, int index, Object extra) { }
    public void onOverlayProgress(String file, int progress, Object extra) { }
    public void onZipProgress(String file, int progress, long curSize, long totalSize, Object extra) { }
    public void onData(String source, int state, Object data) { }
    public void onSourceTag(String file, String source, String tag) { }
    public void onComplete(String source) { }
    public void onFinish(String file) { }
    public void onCancel(String source) { }
    public void onInterrupt(String file) { }
    public void onFailed(String source) { }
    public void onError(String source) { }
    public void onError(String source, String errCode, String errMsg) { }
}
