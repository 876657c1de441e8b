/*
 * Declares the callbacks a download reports through, each keyed by an int id: pending, progress,
 * paused, retry, completed, error, warn and block completion.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

public interface DeviceFileDownloadListener {
    public void pending(final int id, final int soFarBytes, final int totalBytes);
    public void progress(final int id, final int soFarBytes, final int totalBytes);
    public void paused(final int id, final int soFarBytes, final int totalBytes);
    public void retry(final int id, final Throwable ex, final int retryingTimes,
                      final int soFarBytes);
    public void completed(final int id);
    public void error(final int id, final Throwable ex);
    public void warn(final int id);
    /**
     * Id-only overload of progress, for updates that carry no byte counts.
     */
    public void progress(final int id);
    public void blockComplete(final int id);
}
