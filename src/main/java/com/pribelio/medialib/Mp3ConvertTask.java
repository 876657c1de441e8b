/*
 * Runnable that builds an FFmpeg lame MP3 conversion command from its input and output paths and
 * runs it, passing a callback that holds this task so the next step can find both paths.
 */
package com.pribelio.medialib;

import com.coder.ffmpeg.jni.FFmpegCommand;
import com.coder.ffmpeg.utils.FFmpegUtils;

public class Mp3ConvertTask  implements Runnable {
    public final VideoEditor editor;
    public final String inputPath;
    public final String outputPath;

    public Mp3ConvertTask(VideoEditor editor, String inputPath, String outputPath) {
        this.editor = editor;
        this.inputPath = inputPath;
        this.outputPath = outputPath;

    }

    @Override
    public void run() {

        String cmd = FFmpegUtils.audio2Mp3lame(inputPath, outputPath);
        FFmpegCommand.runCmd(cmd, new Mp3ConvertCallback(this));
    }
}
