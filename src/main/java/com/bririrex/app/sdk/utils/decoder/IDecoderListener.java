package com.bririrex.app.sdk.utils.decoder;

/** Told of a decoder's first frame, its video size and its end. */
public interface IDecoderListener {
    void formatChanged(VMediaVideoFormater format);

    void onDecodeFristFrame(CacheBitmap first);

    void decodeEnd(int result);
}
