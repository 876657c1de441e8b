package com.bririrex.app.sdk.bz.download.manager;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.downloadtask.DownloadTask;

/** A camera's download task (one per camera), which can be paused, resumed and followed. */
public class DeviceDownloader extends DownloadTask {
    /** Told when the camera's download state changes (0 stopped, 1 running, 2 paused). */
    public interface DownloadListener {
        void onStateChanged(CameraDevice device, int state);
    }

    public final CameraDevice device;
    private DownloadListener listener;
    private boolean paused;

    public DeviceDownloader(CameraDevice device) { this.device = device; }

    public void setDownloadListener(DownloadListener l) { listener = l; }

    public boolean isPaused() { return paused; }

    /**
     * A screen taking the camera's link for its own download waits on this for the camera's transfer to stop;
     * with none running the stop is complete at once.
     */
    @Override
    public void setCallback(DownloadCallback cb) {
        super.setCallback(cb);
        if (cb != null && !isDownloading) cb.onDownloadStopComplete();
    }

    public void pause() {
        paused = true;
        isDownloading = false;
        if (listener != null) listener.onStateChanged(device, 2);
    }

    @Override
    public void resume() {
        paused = false;
        super.resume();
        if (listener != null) listener.onStateChanged(device, 1);
    }
}
