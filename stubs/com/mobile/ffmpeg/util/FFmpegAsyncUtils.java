// Stand-in for the mobile-ffmpeg async wrapper (served by no registry; transcoding is a renderer):
// it runs an FFmpeg command without FFmpeg. The output file is the input file copied as it is
// ("-i <input> ... <output>"), and the callback gets start, progress and succeed (or failed when
// the input can't be read), on a background thread.
package com.mobile.ffmpeg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegAsyncUtils {
    private FFmpegExecuteCallback callback;
    private volatile boolean cancelled;

    public void setCallback(FFmpegExecuteCallback callback) {
        this.callback = callback;
    }

    /** One full command line, or the command's arguments one by one. */
    public void execute(String[] commands) {
        final List<String> args = new ArrayList<>();
        for (String c : commands) {
            if (commands.length == 1) args.addAll(Arrays.asList(c.trim().split("\\s+")));
            else args.add(c);
        }
        cancelled = false;
        new Thread(() -> run(args), "ffmpeg-stand-in").start();
    }

    public void cancel() {
        cancelled = true;
    }

    private void run(List<String> args) {
        FFmpegExecuteCallback cb = callback;
        if (cb == null) return;
        cb.onFFmpegStart();
        int in = args.indexOf("-i");
        if (in < 0 || in + 1 >= args.size() || args.size() < in + 3) {
            cb.onFFmpegFailed("no input or output in " + args);
            return;
        }
        File input = new File(args.get(in + 1));
        File output = new File(args.get(args.size() - 1));
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        try (InputStream is = new FileInputStream(input); OutputStream os = new FileOutputStream(output)) {
            int n;
            while ((n = is.read(buffer)) > 0) {
                if (cancelled) break;
                os.write(buffer, 0, n);
                done += n;
                cb.onFFmpegProgress((int) Math.min(Integer.MAX_VALUE, done));
            }
        } catch (Exception e) {
            output.delete();
            cb.onFFmpegFailed(e.toString());
            return;
        }
        if (cancelled) {
            output.delete();
            cb.onFFmpegCancel();
        } else {
            cb.onFFmpegSucceed(output.getAbsolutePath());
        }
    }
}
