/*
 * Runnable that builds an FFmpeg audio-extraction command from its two paths and runs it with a
 * callback bound to this task, so completion can reach the editor and the output path.
 */
package com.pribelio.medialib;

import com.coder.ffmpeg.jni.FFmpegCommand;
import com.coder.ffmpeg.utils.FFmpegUtils;

public class AudioExtractTask implements Runnable {
    public final VideoEditor editor;
    public final String inputPath;
    public final String outputPath;

    public AudioExtractTask(VideoEditor editor, String inputPath, String outputPath) {
        this.editor = editor;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
    }

    @Override
    public void run() {
        String cmd = FFmpegUtils.extractAudio(inputPath,outputPath);
        FFmpegCommand.runCmd(cmd, new AudioExtractCallback(this));
    }
}
