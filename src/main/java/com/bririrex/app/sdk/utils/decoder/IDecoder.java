package com.bririrex.app.sdk.utils.decoder;

import android.view.Surface;

/** An H.264 decoder: frames go in by decodeFrame, pooled pictures come out by getShowCacheBitmap. */
public interface IDecoder {
    void init();

    void initData();

    boolean isHwDecode();

    void decode();

    void add2buffer(byte[] buf, int len);

    void decodeFrame(int frameType, byte[] buf, int off, int end);

    void decodeEnd(int result);

    CacheBitmap getShowCacheBitmap();

    void resetBitmapBuff();

    void setSurface(Surface surface);

    void destory();
}
