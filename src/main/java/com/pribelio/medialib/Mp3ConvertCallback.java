/*
 * Completes the MP3 step of the audio chain: when FFmpeg reports completion it logs and asks the
 * editor to convert the MP3 just written into the second AAC file, aac2Path.
 */
package com.pribelio.medialib;

import android.util.Log;

import annotation.NonNullValue;

import com.coder.ffmpeg.call.CommonCallBack;

public class Mp3ConvertCallback extends CommonCallBack {
    public final Mp3ConvertTask task;

    public Mp3ConvertCallback(Mp3ConvertTask task) {
        this.task = task;
    }

    public void handleCancel() {
        super.onCancel();
    }

    @Override
    public void onComplete() {
        handleComplete();
    }

    public void handleComplete() {
        super.onComplete();
        Log.i("devuser", "aac2mp3>onComplete: ");

        task.editor.convertMp3ToAac(task.outputPath, task.editor.aac2Path);
    }

    public void handleError(int i, @NonNullValue String errorMsg) {
        super.onError(i, errorMsg);
    }
}
