// Stand-in for the mobile-ffmpeg wrapper's callback (com.arthenica:mobile-ffmpeg, served by no
// registry): the events FFmpegAsyncUtils reports.
package com.mobile.ffmpeg.util;

public interface FFmpegExecuteCallback {
    void onFFmpegStart();

    void onFFmpegProgress(Integer progress);

    void onFFmpegSucceed(String executeOutput);

    void onFFmpegFailed(String executeOutput);

    void onFFmpegCancel();
}
