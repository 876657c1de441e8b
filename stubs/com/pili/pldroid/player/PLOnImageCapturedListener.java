// Stand-in for Qiniu PLDroidPlayer's capture listener (see widget.PLVideoView): gets the captured picture as JPEG bytes.
package com.pili.pldroid.player;

public interface PLOnImageCapturedListener {
    void onImageCaptured(byte[] data);
}
