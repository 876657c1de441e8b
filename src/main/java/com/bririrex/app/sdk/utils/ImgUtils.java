/*
 * Decodes picture files and resources into smaller bitmaps and writes bitmaps back as JPEG or PNG.
 * getBitmapScale reads only the bounds to choose a power-of-two sample size, and
 * compressImageToMaxEdge then scales that sample to the exact edge before saveBitmapToFile encodes
 * it.
 */
package com.bririrex.app.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/** Picture helpers: scaling down, thumbnails, saving. */
public class ImgUtils {
    /** The power-of-two sample size that brings the picture within maxEdge and maxPixels. */
    public static int getBitmapScale(String path, int maxEdge, int maxPixels) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        // The sample doubles while the sampled picture is over twice maxEdge or four times
        // maxPixels, so the later exact scale only shrinks; e.g. 4000x3000, maxEdge 1000,
        // maxPixels 1000000 gives s 2 (2000x1500, 3000000 pixels).
        int w = o.outWidth, h = o.outHeight, s = 1;
        while (w / s > maxEdge * 2 || h / s > maxEdge * 2 || (long) (w / s) * (h / s) > maxPixels * 4L) s *= 2;
        return Math.max(1, s);
    }

    /** Writes a JPEG of src to dst with its longest edge at most maxEdge; false when src can't be read. */
    public static boolean compressImageToMaxEdge(String src, String dst, int maxEdge, int maxPixels) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = getBitmapScale(src, maxEdge, maxPixels);
        Bitmap b = BitmapFactory.decodeFile(src, o);
        if (b == null) return false;
        // k is capped at 1 so small pictures are not enlarged; a 2000x1500 sample with maxEdge
        // 1000 gives k 0.5 and 1000x750.
        float k = Math.min(1f, (float) maxEdge / Math.max(b.getWidth(), b.getHeight()));
        // Math.max keeps each side at least one pixel for very thin pictures.
        Bitmap s = k < 1f ? Bitmap.createScaledBitmap(b, Math.max(1, (int) (b.getWidth() * k)), Math.max(1, (int) (b.getHeight() * k)), true) : b;
        return saveBitmapToFile(s, dst);
    }

    /** A drawable resource decoded at 1/sample of its size. */
    public static Bitmap getBitmapScale(Context context, int resId, int sample) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = Math.max(1, sample);
        return BitmapFactory.decodeResource(context.getResources(), resId, o);
    }

    /** The picture fitted inside width x height (cropped to fill when crop). */
    public static Bitmap getImageThumbnail(String path, int width, int height, boolean crop) {
        if (crop) return getImageThumbnail(path, width, height, 1);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        int s = 1;
        while (o.outWidth / (s * 2) >= width && o.outHeight / (s * 2) >= height) s *= 2;
        BitmapFactory.Options d = new BitmapFactory.Options();
        d.inSampleSize = s;
        return BitmapFactory.decodeFile(path, d);
    }

    public static Bitmap getImageThumbnail(String path, int width, int height) {
        return getImageThumbnail(path, width, height, 1);
    }

    public static Bitmap getImageThumbnail(String path, int width, int height, int sample) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = Math.max(1, sample);
        Bitmap b = BitmapFactory.decodeFile(path, o);
        // OPTIONS_RECYCLE_INPUT recycles the decoded bitmap, so only the returned thumbnail is
        // usable.
        return b == null ? null : ThumbnailUtils.extractThumbnail(b, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) return false;
        File f = new File(path);
        // Parents are created first so the stream doesn't fail on a missing folder.
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The extension of path picks PNG; anything else is written as JPEG at quality 90.
            return bitmap.compress(path.toLowerCase(Locale.US).endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            VLog.e("ImgUtils", "save " + path, e);
            return false;
        }
    }
}
