/*
 * Follows an FFmpeg video cut: on completion the cut file becomes the editor's source and overlay
 * preparation begins; on error the message goes to the editor's listener.
 */
package com.pribelio.medialib;

import android.util.Log;

import annotation.NonNullValue;

import com.coder.ffmpeg.call.CommonCallBack;

public class VideoCutCallback extends CommonCallBack {
    public final VideoCutTask task;

    public VideoCutCallback(VideoCutTask task) {
        this.task = task;
    }

    public void handleCancel() {
        super.onCancel();
    }

    @Override
    public void onComplete() {
        handleComplete();
    }

    @Override
    public void onError(int i, String errorMsg) {
        handleError(i, errorMsg);
    }

    public void handleComplete() {
        super.onComplete();
        // Must come before prepareOverlay, which analyses and processes sourcePath, so the overlay
        // is laid onto the cut clip rather than the uncut one.
        task.editor.sourcePath = task.outputPath;
        Log.i("devuser", "onComplete>inputPath: "+task.editor.sourcePath);
        task.editor.prepareOverlay();
    }

    public void handleError(int i, @NonNullValue String errorMsg) {
        super.onError(i, errorMsg);
        task.editor.listener.onError(errorMsg);
    }

    public void handleProgress(int progress, long pts) {
        super.onProgress(progress, pts);
    }
}
