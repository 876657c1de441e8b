// Stand-in for the module's GL decoder output surface that draws a bitmap over each frame (a GL
// renderer, not rebuilt): as OutputSurface, and it keeps the overlay bitmap it is given.
package com.bririrex.app.sdk.utils.video.mc;

import android.graphics.Bitmap;

public class OutputSurfaceOverlay extends OutputSurface {
    private static volatile Bitmap overlay;

    public static void setOverlayBitamp(Bitmap bitmap) { overlay = bitmap; }

    public static Bitmap getOverlayBitmap() { return overlay; }
}
