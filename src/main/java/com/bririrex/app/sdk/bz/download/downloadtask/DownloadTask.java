package com.bririrex.app.sdk.bz.download.downloadtask;

/**
 * One file transfer (download from a camera or the cloud, or an upload): source url, target
 * path, sizes and state. Its callback hears when a stop request has been carried out.
 */
public class DownloadTask {
    /** Set while all downloads are held (a remote view has the link). */
    public static volatile boolean paused;
    /** Set while the event list comes from the cloud instead of the camera. */
    public static volatile boolean cloudEventMode;

    public String url;
    public String path;
    public String filePath;
    public long totalSize;
    public long downloadedSize;
    public boolean isDownloading;
    public boolean cacheTask;
    public boolean cropTask;
    public boolean hidden;
    private boolean finished;
    private boolean stopped;
    private DownloadCallback callback;

    /** Told when the downloads stopped on request. */
    public interface DownloadCallback {
        void onVideoDownloadStop();

        void onImageDownloadStop();

        void onDownloadStopComplete();
    }

    public DownloadTask() {
    }

    public DownloadTask(String url, String path) {
        this.url = url;
        this.path = filePath = path;
    }

    /** 0..100. */
    public int getProgress() {
        if (totalSize <= 0) return finished ? 100 : 0;
        return (int) Math.min(100, downloadedSize * 100 / totalSize);
    }

    public boolean isFinished() { return finished; }
    public boolean isCacheTask() { return cacheTask; }
    public boolean isCropTask() { return cropTask; }
    public boolean isHidden() { return hidden; }
    public boolean isStopped() { return stopped; }

    public void setCallback(DownloadCallback cb) { callback = cb; }
    public void clearCallback() { callback = null; }

    /** Progress made: bytes so far of the total. */
    public void update(long done, long total) {
        downloadedSize = done;
        totalSize = total;
        isDownloading = true;
    }

    public void finish() {
        finished = true;
        isDownloading = false;
        if (totalSize > 0) downloadedSize = totalSize;
    }

    /** Stops the transfer and tells the callback. */
    public void stop(boolean video) {
        stopped = true;
        isDownloading = false;
        DownloadCallback cb = callback;
        if (cb != null) {
            if (video) cb.onVideoDownloadStop();
            else cb.onImageDownloadStop();
            cb.onDownloadStopComplete();
        }
    }

    public void resume() {
        stopped = false;
        isDownloading = !finished;
    }

    public void reset() {
        stopped = finished = isDownloading = false;
        downloadedSize = 0;
    }
}
