package com.bririrex.app.sdk.bz.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.video.ViewCaptureOptions;
import com.bririrex.app.sdk.message.MessageDispatcher;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.thumb.ThumbCallBack;
import com.bririrex.app.sdk.utils.video.VideoLib4Java;
import com.mobile.ffmpeg.util.FFmpegAsyncUtils;
import com.mobile.ffmpeg.util.FFmpegExecuteCallback;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Frames and facts of video files through the platform's MediaMetadataRetriever: a frame saved as
 * a picture (and reported to the thumbnail callback), duration, resolution; cutting a piece out
 * of an MP4 (VideoLib4Java). Re-encoding with overlays and music ("zip") goes to the transcoder's
 * stand-in.
 */
public class VideoFrameUtils extends MessageDispatcher {
    private static VideoFrameUtils instance;
    private static final List<String> VIDEO_EXT = Arrays.asList("mp4", "mov", "3gp", "ts", "mkv", "avi", "h264", "h265");
    private ThumbCallBack thumbCallBack;
    private final Context context;

    private VideoFrameUtils(Context context) { this.context = context; }

    public static synchronized VideoFrameUtils getInstance(Context context) {
        if (instance == null) instance = new VideoFrameUtils(context);
        return instance;
    }

    public void setThumbCallBack(ThumbCallBack cb) { thumbCallBack = cb; }

    private static String side(String path, String suffix) {
        return FileUtils.getFileUrlNoName(path) + "/" + FileUtils.getFileNameNoEx(FileUtils.getFileName(path)) + suffix;
    }

    public static String getCoverPath(String video) { return side(video, "_cover.jpg"); }
    public static String getFramePath(String video) { return side(video, "_frame.jpg"); }
    public static String getTempPath(String video) { return side(video, "_tmp.mp4"); }
    public static String getCropOutputPath(String video, long startMs, long endMs) { return side(video, "_" + startMs + "_" + endMs + ".mp4"); }
    public static String buildZipOutputPath(String video, boolean overlay) { return side(video, overlay ? "_overlay.mp4" : "_zip.mp4"); }
    public static String getSourceKey(String video) { return FileUtils.getFileNameNoEx(FileUtils.getFileName(video)); }

    /** Cuts startMs..endMs of the MP4 into out; 0 on success. */
    public static int crop(long startMs, long endMs, long durationMs, String in, String out, boolean keepAudio) {
        try {
            return new VideoLib4Java().fetchVideo(startMs / 1000f, (endMs - startMs) / 1000f, in, out);
        } catch (Exception e) {
            VLog.e("VideoFrameUtils", "crop " + in, e);
            return -1;
        }
    }

    /** "WxH" of the video, or dft when it can't be read. */
    public static String getResolution(String path, String dft) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
            String w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            return w == null || h == null ? dft : w + "x" + h;
        } catch (Exception e) {
            return dft;
        } finally {
            try {
                r.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** 0 up to 720p, 1 up to 1080p, 2 above. */
    public static int getResolutionLevel(String res) {
        int h = parseResolution(res);
        return h <= 720 ? 0 : h <= 1080 ? 1 : 2;
    }

    public static int getVideoType(String res) { return getResolutionLevel(res); }

    /** "duration=<ms>;resolution=<WxH>" of the file. */
    public static String getVideoInfo(String path) { return "duration=" + getDuration(path) + ";resolution=" + getResolution(path, ""); }

    /** Files the platform decoder opens itself get their frames directly. */
    public static boolean isFrameDirect(String path) { return path != null && !path.startsWith("http"); }

    public static Bitmap getFrame(String path, long atMs) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
            return r.getFrameAtTime(atMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                r.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** A video without sound needs no muting for music. */
    public static boolean needMuteForMusic(String path) {
        try {
            return new VideoLib4Java().isContainAudio(path);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean canCaptureFrames(String path) { return isFrameDirect(path) && new File(path).exists(); }

    /** Frames at the given seconds into the video's frame folder; their paths. */
    public static String[] extractFrames(long[] seconds, String video, String size, ViewCaptureOptions l) {
        String[] out = new String[seconds == null ? 0 : seconds.length];
        for (int i = 0; i < out.length; i++) {
            if (l != null && (l.isCanceled() || l.isInterrupted())) break;
            out[i] = side(video, "_f" + seconds[i] + ".jpg");
            if (!new File(out[i]).exists()) extractFrame(video, out[i], 0, 0, seconds[i] * 1000);
            if (l != null) l.onProgressChanged(video, i, out[i]);
        }
        if (l != null) l.onComplete(video);
        return out;
    }

    public static void captureFrames(long[] seconds, String video, ViewCaptureOptions l) { extractFrames(seconds, video, null, l); }

    /** Frames every intervalSeconds over the video. */
    public static String[] extractFrames(float intervalSeconds, String video, String size, ViewCaptureOptions l) {
        return extractFrames(framesEvery(intervalSeconds, video), video, size, l);
    }

    public static void captureFrames(float intervalSeconds, String video, ViewCaptureOptions l) {
        extractFrames(intervalSeconds, video, null, l);
    }

    static long[] framesEvery(float intervalSeconds, String video) {
        long durMs = getDuration(video);
        float step = Math.max(0.5f, intervalSeconds);
        int n = (int) Math.max(1, Math.min(20, durMs / 1000f / step));
        long[] secs = new long[n];
        for (int i = 0; i < n; i++) secs[i] = (long) (i * step);
        return secs;
    }

    /** The frames made before, or null when one is missing. */
    public static String[] getCachedFramePaths(String video) {
        File dir = new File(FileUtils.getFileUrlNoName(video));
        final String prefix = getSourceKey(video) + "_f";
        String[] names = dir.list(new FilenameFilter() {
            public boolean accept(File d, String n) { return n.startsWith(prefix) && n.substring(prefix.length()).matches("\\d+\\.jpg"); }
        });
        if (names == null || names.length == 0) return null;
        Arrays.sort(names, new Comparator<String>() {
            public int compare(String a, String b) { return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b); }
        });
        for (int i = 0; i < names.length; i++) names[i] = dir.getAbsolutePath() + "/" + names[i];
        return names;
    }

    public static void clearCache() { }
    public static void release() { if (instance != null) instance.stopAll(); }
    public static void resetState() { }

    // the operations of the editing screen
    private final Map<String, ViewCaptureOptions> listeners = new HashMap<String, ViewCaptureOptions>();
    private final Map<String, Integer> types = new HashMap<String, Integer>();

    public synchronized void setOperateListener(String out, ViewCaptureOptions l) { listeners.put(out, l); }
    public synchronized void setOperateType(String out, int type) { types.put(out, type); }

    /** Stops what runs; the listener hears onStart and onFinish. */
    public void stop(ViewCaptureOptions l) {
        if (l == null) return;
        l.onStart("");
        l.onFinish("");
    }

    /**
     * Re-encodes in to out through the transcoder (a renderer: its stand-in, mobile-ffmpeg's
     * FFmpegAsyncUtils, copies the input as it is); the listener hears onStart, onZipProgress in
     * percent, then onFinish with the output, or onError.
     */
    public void zipVideo(String in, final String out, boolean keepQuality, boolean overlay, boolean mute, String music, long durationMs,
                         String resolution, final ViewCaptureOptions l) {
        if (l == null) return;
        final long total = new File(in).length();
        FFmpegAsyncUtils ffmpeg = new FFmpegAsyncUtils();
        ffmpeg.setCallback(new FFmpegExecuteCallback() {
            public void onFFmpegStart() { l.onStart(out); }
            public void onFFmpegProgress(Integer done) { l.onZipProgress(out, total > 0 ? (int) (done * 100L / total) : 0, done, total, null); }
            public void onFFmpegSucceed(String output) { l.onFinish(out); }
            public void onFFmpegFailed(String output) { l.onError(out, "-1", output); l.onError(out); }
            public void onFFmpegCancel() { l.onInterrupt(out); }
        });
        ffmpeg.execute(new String[] {"-y", "-i", in, "-c:v", "libx264", out});
    }

    public void cancelZip() { }
    private String source;
    public void setSource(String key) { source = key; }

    /**
     * Frames every interval seconds (count from the video's length) of the video, reported to the
     * listener: onStart, onData with each frame file made (on the main thread), then onFinish.
     */
    public void loadThumbnails(float intervalSeconds, final String video, String size, final ViewCaptureOptions l) {
        long durMs = getDuration(video);
        float step = Math.max(0.5f, intervalSeconds);
        int n = (int) Math.max(1, Math.min(20, durMs / 1000f / step));
        final long[] secs = new long[n];
        for (int i = 0; i < n; i++) secs[i] = (long) (i * step);
        final Handler main = new Handler(Looper.getMainLooper());
        l.onStart(video);
        new Thread(new Runnable() {
            @Override
            public void run() {
                extractFrames(secs, video, null, new ViewCaptureOptions() {
                    public boolean isCanceled() { return l.isCanceled(); }
                    public void onProgressChanged(String source, int index, final Object frame) {
                        if (!new File((String) frame).isFile()) return;
                        main.post(new Runnable() {
                            public void run() { l.onData(video, 0, frame); }
                        });
                    }
                    public void onComplete(String source) {
                        main.post(new Runnable() {
                            public void run() { l.onFinish(video); }
                        });
                    }
                });
            }
        }, "load_thumbnails").start();
    }
    public void cancelOverlay() { }
    public boolean deleteFile(String path) { return path != null && new File(path).delete(); }
    public boolean awaitReady(long ms) { return true; }

    /**
     * The tools are ready at once: the listener hears onStart and onFinish (its callers, the crop
     * screen, go on from onFinish; onComplete left them waiting with the next button off).
     */
    public void awaitReady(ViewCaptureOptions l) {
        if (l == null) return;
        l.onStart("");
        l.onFinish("");
    }

    public static boolean isVideoFile(String path) {
        return VIDEO_EXT.contains(FileUtils.getFileExtension(path));
    }

    /** The short side of "1920x1080" (1080); 0 when it can't be read. */
    public static int parseResolution(String res) {
        int[] wh = parseWH(res);
        return Math.min(wh[0], wh[1]);
    }

    /** "1920x1080" as {1920, 1080}; {0, 0} when it can't be read. */
    static int[] parseWH(String res) {
        try {
            String[] p = res.toLowerCase(Locale.US).split("x");
            return new int[]{Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim())};
        } catch (Exception e) {
            return new int[]{0, 0};
        }
    }

    /** Milliseconds; 0 when unknown. */
    public static long getDuration(String path) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
            String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d == null ? 0 : Long.parseLong(d);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                r.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static long getVideoDuration(String path) { return getDuration(path); }

    /** Saves the frame at atSecond of the file, scaled to size ("WxH"), as a picture at outPath. */
    public static int extractFrame(String videoPath, String outPath, String size, float atSecond, boolean exact) {
        int[] wh = parseWH(size);
        return extractFrame(videoPath, outPath, wh[0], wh[1], (long) (atSecond * 1000));
    }

    /** 0 when the frame was saved, -1 otherwise. */
    public static int extractFrame(String videoPath, String outPath, int width, int height, long atMs) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(videoPath);
            Bitmap b = r.getFrameAtTime(atMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (b == null) return -1;
            if (width > 0 && height > 0) b = Bitmap.createScaledBitmap(b, width, height, true);
            return ImgUtils.saveBitmapToFile(b, outPath) ? 0 : -1;
        } catch (Exception e) {
            VLog.w("VideoFrameUtils", "no frame from " + videoPath + ": " + e);
            return -1;
        } finally {
            try {
                r.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** As above for a file of the module; the thumbnail callback hears of the result. */
    public static int extractFrame(CropFileInfo file, String outPath, String size, float atSecond, boolean exact) {
        int ok = extractFrame(file.filePath, outPath, size, atSecond, exact);
        VideoFrameUtils u = instance;
        if (ok == 0 && u != null && u.thumbCallBack != null) u.thumbCallBack.thumbCall(file, outPath);
        return ok;
    }
}
