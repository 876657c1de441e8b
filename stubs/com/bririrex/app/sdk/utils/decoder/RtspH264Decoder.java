// Stand-in for the module's JNI RTSP/H.264 decoder (native library not in the tree, can't be had):
// decode() reports at once that no decoder is available (errInfo -1), which the caller handles as
// the end of the stream.
package com.bririrex.app.sdk.utils.decoder;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class RtspH264Decoder {
    /** Called for each decoded frame, or once with errInfo != 0 when decoding ends. */
    public interface JniDecoderListener {
        void onDecoded(float width, float height, int errInfo);
    }

    public static final int ERR_NO_DECODER = -1;
    private final Map<String, String> options = new HashMap<String, String>();
    private volatile boolean stopped;

    public void init(boolean debug) { stopped = false; }

    public void setOptions(String key, String value, int flags) { options.put(key, value); }

    public void decode(String url, JniDecoderListener listener) {
        if (!stopped && listener != null) listener.onDecoded(0, 0, ERR_NO_DECODER);
    }

    public long decodeFrameToDirectBuffer(ByteBuffer out) { return -1; }

    public int getOutputByteSize() { return 0; }

    public void stop() { stopped = true; }
}
