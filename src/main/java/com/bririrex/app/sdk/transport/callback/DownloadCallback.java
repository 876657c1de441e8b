package com.bririrex.app.sdk.transport.callback;

public interface DownloadCallback {
    void onProgress(long done, long total);

    void onFinish(boolean success, String path);
}
