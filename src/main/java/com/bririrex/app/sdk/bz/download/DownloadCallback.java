package com.bririrex.app.sdk.bz.download;

import com.bririrex.app.sdk.bz.download.downloadtask.DownloadTask;
import com.bririrex.app.sdk.transfer.model.DownloadResult;
import com.bririrex.app.sdk.transfer.model.TransferError;

/**
 * Follows downloads: by task (queued, waiting, started, progress, finished, cancelled, failed),
 * or for a plain transfer by path and byte counts. Every callback does nothing unless overridden;
 * the downloader calls each form. currentItem is the item the caller is downloading.
 */
public abstract class DownloadCallback {
    public Object currentItem;

    public boolean isCanceled() { return false; }
    public boolean isCancelled() { return isCanceled(); }

    public void onAdd(DownloadTask task) { }
    public void onWaiting(DownloadTask task) { }
    public void onStart(DownloadTask task) { }
    public void onDownloadStart(DownloadTask task) { }
    public void onProgress(DownloadTask task) { }
    public void onDownloadProgress(DownloadTask task) { }
    public void onFinish(DownloadTask task) { }
    public void onComplete(DownloadTask task) { }
    public void onDownloadFinish(DownloadTask task) { }
    public void onCancel(DownloadTask task) { }
    public void onDownloadCancel(DownloadTask task) { }
    public void onError(DownloadTask task) { }
    public void onDownloadError(DownloadTask task) { }

    public void onStart(long totalLength) { }
    public void onProgress(long doneLength) { }
    public void onFinish(String filePath) { }
    public void onCancel(String filePath) { }
    public void onError(String url) { }
    public void onError(TransferError error) { }
    public void onDownloadObject(DownloadResult data) { }
}
