package com.bririrex.app.sdk.transport.callback;

public interface UploadCallback {
    void onProgress(long done, long total);

    void onFinish(boolean success);
}
