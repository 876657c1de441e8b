package com.bririrex.app.sdk.utils.decoder;

import android.graphics.Bitmap;

/** One slot of a decoder's frame pool: the frame, whether the slot is free, its display time (us). */
public class CacheBitmap {
    public Bitmap bitmap;
    public boolean isFree = true;
    public long dts;
}
