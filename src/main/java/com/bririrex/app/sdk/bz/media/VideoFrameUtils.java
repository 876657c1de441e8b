package com.bririrex.app.sdk.bz.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.thumb.ThumbCallBack;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Frames and facts of video files through the platform's MediaMetadataRetriever: a frame saved as
 * a picture (and reported to the thumbnail callback), duration, resolution.
 */
public class VideoFrameUtils {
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

    public static boolean isVideoFile(String path) {
        return VIDEO_EXT.contains(FileUtils.getFileExtension(path));
    }

    /** "1920x1080" as {1920, 1080}; {0, 0} when it can't be read. */
    public static int[] parseResolution(String res) {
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
    public static boolean extractFrame(String videoPath, String outPath, String size, float atSecond, boolean exact) {
        int[] wh = parseResolution(size);
        return extractFrame(videoPath, outPath, wh[0], wh[1], (long) (atSecond * 1000));
    }

    public static boolean extractFrame(String videoPath, String outPath, int width, int height, long atMs) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(videoPath);
            Bitmap b = r.getFrameAtTime(atMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (b == null) return false;
            if (width > 0 && height > 0) b = Bitmap.createScaledBitmap(b, width, height, true);
            return ImgUtils.saveBitmapToFile(b, outPath);
        } catch (Exception e) {
            VLog.w("VideoFrameUtils", "no frame from " + videoPath + ": " + e);
            return false;
        } finally {
            try {
                r.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** As above for a file of the module; the thumbnail callback hears of the result. */
    public static boolean extractFrame(CropFileInfo file, String outPath, String size, float atSecond, boolean exact) {
        boolean ok = extractFrame(file.filePath, outPath, size, atSecond, exact);
        VideoFrameUtils u = instance;
        if (ok && u != null && u.thumbCallBack != null) u.thumbCallBack.thumbCall(file, outPath);
        return ok;
    }
}
