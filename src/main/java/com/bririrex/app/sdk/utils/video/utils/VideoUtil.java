/*
 * Blends a bitmap overlay into a YUV420SP video frame in place, alpha-compositing each overlay
 * pixel onto the luma plane and onto the interleaved chroma plane that follows it, and reads
 * big-endian unsigned 32-bit integers. overlayFrame caches the overlay's ARGB pixels, size and
 * background value in static fields, refreshing them when forced or when the cache is empty, then
 * hands them to encodeYUV420SP. The cache is shared by all callers without locking.
 */
package com.bririrex.app.sdk.utils.video.utils;

import android.graphics.Bitmap;
import android.util.Log;

import com.bririrex.app.sdk.utils.VLog;

public class VideoUtil {
    /**
     * Pixel value the blend skips: opaque black for RGB_565 overlays, which carry no alpha,
     * otherwise fully transparent 0.
     */
    private static int overlayBgColor;
    private static int overlayWidth;
    private static int overlayHeight;
    private static int[] overlayArgb;

    /**
     * yuv420sp must hold width*height luma bytes followed by chroma pairs, written U then V; the
     * frame is indexed with the overlay's own width and height.
     */
    public static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int overlayBgColor, int width, int height) {
        int frameSize = width * height;
        int j = 0;
        int yIndex = 0;
        int uvIndex = frameSize;
        int encodeNum = 0;
        int uncodeNum = 0;
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                int a;
                int R;
                int G;
                int B = 0;
                int Y = 0;
                int U = 0;
                int V = 0;
                int index = j + 1;
                // Skipped pixels still advance the luma index, and the chroma index where one is
                // sampled, so later pixels stay aligned with the frame.
                if (argb[j] == overlayBgColor) {
                    yIndex++;
                    // Chroma is sampled on even rows where the flat index j is even; odd rows
                    // leave the pair written from the row above.
                    if (h % 2 == 0 && j % 2 == 0) {
                        uvIndex++;
                        uvIndex++;
                    }
                    uncodeNum++;
                } else {
                    a = (-16777216 & argb[j]) >>> 24;
                    R = (16711680 & argb[j]) >> 16;
                    G = (65280 & argb[j]) >> 8;
                    B = (255 & argb[j]) >> 0;
                    // Integer BT.601 luma; for white, (220*255 + 128) >> 8 is 219, giving Y = 235.
                    Y = ((((((R << 6) + (R << 1)) + ((G << 7) + G)) + ((B << 4) + (B << 3) + B)) + 128) >> 8) + 16;
                    int yv = (yuv420sp[yIndex] & 255) - 16;
                    // Blend around the 16 offset: frame Y 66, overlay Y 100 and a = 128 give
                    // (50*127 + 84*128) >> 8 = 66, so Y becomes 82.
                    Y = ((yv * (255 - a)) + ((Y - 16) * a)) >> 8;
                    Y += 16;
                    int yIndex2 = yIndex + 1;
                    if (Y < 0) {
                        Y = 0;
                    } else if (Y > 255) {
                        Y = 255;
                    }
                    yuv420sp[yIndex] = (byte) Y;
                    if (h % 2 == 0 && j % 2 == 0) {
                        // U and V use the matching BT.601 chroma weights, are blended around 128
                        // the same way as luma, then clamped to 0..255.
                        U = ((((-((R << 2) + (R << 5) + (R << 1)) - ((G << 6) + (G << 3) + (G << 1))) + ((B << 6) + (B << 5) + (B << 4))) + 128) >> 8) + 128;
                        int uv = (yuv420sp[uvIndex] & 255) - 128;
                        U = ((uv * (255 - a)) + ((U - 128) * a)) >> 8;
                        U += 128;

                        V = ((((((R << 6) + (R << 5) + (R << 4)) - ((G << 6) + (G << 4) + (G << 3) + (G << 2) + (G << 1))) - ((B << 4) + (B << 1))) + 128) >> 8);
                        V += 128;
                        uv = (yuv420sp[uvIndex + 1] & 255) - 128;
                        V = ((uv * (255 - a)) + ((V - 128) * a)) >> 8;
                        V += 128;
                        int uvIndex2 = uvIndex + 1;
                        if (U < 0) {
                            U = 0;
                        } else if (U > 255) {
                            U = 255;
                        }
                        yuv420sp[uvIndex] = (byte) U;
                        uvIndex = uvIndex2 + 1;
                        if (V < 0) {
                            V = 0;
                        } else if (V > 255) {
                            V = 255;
                        }
                        yuv420sp[uvIndex2] = (byte) V;
                    }
                    encodeNum++;
                    yIndex = yIndex2;
                }
                j = index;
            }
        }

        Log.v("VideoUtil", "encodeYUV420SP frameSize = " + frameSize + ", yuv420sp.size = " + yuv420sp.length + ", encodeNum = " + encodeNum + ", uncodeNum = " + uncodeNum);
    }

    private static boolean isOverlayReady() {
        return overlayBgColor >= 0 && overlayWidth > 0 && overlayHeight > 0 && null != overlayArgb && overlayArgb.length > 0;
    }

    public static void overlayFrame(byte[] yuv420sp, Bitmap overlay, boolean isForceUpdate) {
        try {
            long currentTime = System.currentTimeMillis();
            if (isForceUpdate || !isOverlayReady()) {
                overlayBgColor = overlay.getConfig() == Bitmap.Config.RGB_565 ? -16777216 : 0;
                overlayWidth = overlay.getWidth();
                overlayHeight = overlay.getHeight();
                try {
                    if (overlayArgb == null || overlayArgb.length != overlayWidth * overlayHeight) {
                        overlayArgb = new int[(overlayWidth * overlayHeight)];
                    }
                    overlay.getPixels(overlayArgb, 0, overlayWidth, 0, 0, overlayWidth, overlayHeight);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    VLog.e("VideoUtil", "OutOfMemoryError");
                    if (overlayArgb == null || overlayArgb.length != overlayWidth * overlayHeight) {
                        overlayArgb = new int[(overlayWidth * overlayHeight)];
                    }
                    overlay.getPixels(overlayArgb, 0, overlayWidth, 0, 0, overlayWidth, overlayHeight);
                } catch (Exception e) {
                    VLog.e("VideoUtil", e);
                }

                Log.v("VideoUtil", "overlay.getConfig() = " + overlay.getConfig() + ", overlayWidth = " + overlayWidth + ", overlayHeight = " + overlayHeight + ", overlayArgb.length = " + overlayArgb.length);
            }
            Log.v("showFrame__1", " " + (System.currentTimeMillis() - currentTime));
            // Runs even when the refresh above failed, using whatever pixels and size the cache
            // already held.
            encodeYUV420SP(yuv420sp, overlayArgb, overlayBgColor, overlayWidth, overlayHeight);
            Log.v("showFrame__2", " " + (System.currentTimeMillis() - currentTime));

        } catch (Exception e) {
            VLog.e("VideoUtil", e.toString());
        }
    }

    /**
     * Big-endian: bytes 0x00 0x00 0x01 0x02 give 258. Needs offset + 3 inside the array; the last
     * mask keeps a set top bit from making the long negative.
     */
    public static long readUint32(byte[] data, int offset) {
        return ((long) ((((0 | ((data[offset + 0] << 24) & -16777216)) | ((data[offset + 1] << 16) & 16711680)) | ((data[offset + 2] << 8) & 65280)) | (data[offset + 3] & 255))) & 0xFFFFFFFFL;
    }
}
