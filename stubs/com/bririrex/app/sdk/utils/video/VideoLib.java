// Stand-in for the module's JNI software H.264 decoder (its native library is not in the tree and
// can't be had). It takes the NAL units and never has a frame ready, so the decoders that use it
// show no picture and report nothing decoded.
package com.bririrex.app.sdk.utils.video;

import java.nio.ByteBuffer;

public class VideoLib {
    private static final VideoLib INSTANCE = new VideoLib();
    private boolean inited;
    private long bytesIn;

    public static VideoLib getInstance() { return INSTANCE; }

    public void nativeDecoderInit(int threads) { inited = true; bytesIn = 0; }

    public void nativeDecoderDestroy() { inited = false; }

    public void nalUnitsFromDirectBuffer(ByteBuffer buffer, int size, long pts) {
        if (inited) bytesIn += size;
    }

    public boolean isFrameReady() { return false; }

    public int getOutputByteSize() { return 0; }

    /** -1: no frame. */
    public long decodeFrameToDirectBuffer(ByteBuffer out) { return -1; }

    public int getFrameWidth() { return 0; }

    public int getFrameHeight() { return 0; }
}
