/*
 * Finishes an FFmpeg audio extraction: once the library reports completion, it passes the
 * extracted file from its task to the editor for conversion to MP3.
 */
package com.pribelio.medialib;

import android.util.Log;

import annotation.NonNullValue;

import com.coder.ffmpeg.call.CommonCallBack;

public class AudioExtractCallback extends CommonCallBack {
    public final AudioExtractTask task;

    public AudioExtractCallback(AudioExtractTask task) {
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
        Log.i("devuser", "extractAudio>onComplete: ");
        // task.outputPath is the file this step wrote, so the MP3 step reads exactly what
        // extraction produced.
        task.editor.convertAudioToMp3(task.outputPath, task.editor.mp3Path);
    }

    public void handleError(int i, @NonNullValue String errorMsg) {
        super.onError(i, errorMsg);
        Log.i("devuser", "onError: "+errorMsg);
    }
}
