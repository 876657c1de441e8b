/*
 * Runnable that runs one FFmpeg cut of inputPath between startTime and endTime into outputPath,
 * with a callback that on success makes the cut the editor's source and starts the overlay.
 */
package com.pribelio.medialib;

import com.coder.ffmpeg.jni.FFmpegCommand;
import com.coder.ffmpeg.utils.FFmpegUtils;

public class VideoCutTask implements Runnable {
    public final VideoEditor editor;
    public final String inputPath;
    public final int startTime;
    /**
     * Filled from the fourth argument of VideoEditor.cutVideo.
     */
    public final int endTime;
    public final String outputPath;

    public VideoCutTask(VideoEditor editor, String inputPath, int startTime, int endTime, String outputPath) {
        this.editor = editor;
        this.inputPath = inputPath;
        this.startTime = startTime;
        this.endTime = endTime;
        this.outputPath = outputPath;
    }

    @Override
    public void run() {
        String cmd = FFmpegUtils.cutVideo(inputPath, startTime, endTime, outputPath);
        FFmpegCommand.runCmd(cmd, new VideoCutCallback(this));
    }
}
