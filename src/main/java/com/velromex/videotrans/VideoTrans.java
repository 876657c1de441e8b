/*
 * Wraps a native video transcoder. create() stores a native handle and passes this object to
 * native code, which reports events back through the onCallback methods. Those methods forward
 * each event to the Callback that transcodeVideo installs. Call create() before transcodeVideo or
 * stop, and destroy() to release the handle.
 */
package com.velromex.videotrans;

import android.graphics.Bitmap;

public class VideoTrans {

    /**
     * Named result codes: zero means success and 1 to 4 name kinds of failure.
     */
    public final static int kVideoTransErrSuccess = 0;
    public final static int kVideoTransErrInvalidState = 1;
    public final static int kVideoTransErrInvalidArgs = 2;
    public final static int kVideoTransErrInvalidInput = 3;
    public final static int kVideoTransErrInvalidOutput = 4;


    public interface Callback {
        void onStart(int ret, final String msg);

        void onStop(int ret, final String msg);

        void onProgress(int progress, int total, Bitmap bitmap);

        // return true or false, flag for set the watermark success/fail
        boolean onGetWaterMark(long id, StringBuffer location, StringBuffer filename);

        void onVideoInfo(String filepath, int width, int height, float rotate);
    }

    static {
        // Runs once when the class is first loaded, so the native methods are bound before any
        // instance uses them.
        System.loadLibrary("videotrans");
        System.loadLibrary("yuv");
    }

    private Callback callback = null;
    /**
     * Native handle, where zero means no native object; every instance method checks it before
     * calling into native code.
     */
    private long mTransObj = 0;

    // Invoked from native code
    public void onCallbackStart(int ret, final String msg) {
        // Each forwarder silently drops the event while no callback is set.
        if (callback != null)
            callback.onStart(ret, msg);
    }

    public void onCallbackStop(int ret, final String msg) {
        if (callback != null)
            callback.onStop(ret, msg);
    }

    public void onCallbackProgress(int progress, int total, Bitmap bitmap) {
        if (callback != null)
            callback.onProgress(progress, total, bitmap);
    }

    public boolean onCallbackGetWaterMark(long id, StringBuffer location,
                                                   StringBuffer filename) {
        if (callback != null)
            return callback.onGetWaterMark(id, location, filename);
        // With no callback, the watermark request reports failure.
        return false;
    }

    public void onCallbackVideoInfo(final String filepath, int width, int height, float rotate) {
        if (callback != null)
            callback.onVideoInfo(filepath, width, height, rotate);
    }

    public int create() {
        // A repeated call keeps the existing handle instead of creating a second one.
        if (mTransObj == 0) {
            mTransObj = createNative(this);
        }
        return 0;
    }

    public void destroy() {
        if (mTransObj != 0) {
            destroyNative(mTransObj);
            // Resetting to zero lets destroy run again harmlessly and turns later stop and
            // transcodeVideo calls into no-ops.
            mTransObj = 0;
        }
    }

    public void stop() {
        if (mTransObj != 0) {
            stopNative(mTransObj);
        }
    }

    public int transcodeVideo(final String inputFile, final String outputFile,
                  boolean trans_audio, VideoTrans.Callback cbk)
    {
        // Stays -1 when there is no handle. In that case the callback is not installed either.
        int ret = -1;

        if (mTransObj != 0) {
            callback = cbk;
            ret = transcodeVideoNative(mTransObj, inputFile, outputFile, trans_audio);
        }

        return ret;
    }

    /**
     * Static, so trimming needs no handle from create().
     */
    public static native int videoTrimNative(final String inputFile,
                                final String outputFile, double startTime, double endTime);

    private native long createNative(VideoTrans obj);
    private native void destroyNative(long obj);

    private native int transcodeVideoNative(long obj,
                final String inputFile, final String outputFile, boolean trans_audio);

    private native void stopNative(long obj);
    private native void cancelNative(long obj);
}
