/*
 * Extends the stream player contract with setup calls for a live feed: two configuration arrays,
 * sample rate, frame rate, resolution, mute and timestamp source.
 */
package com.jieli.lib.dv.control.player;

import core.IStreamPlayer;

public interface ILiveStream extends IStreamPlayer {
    boolean configure(int[] con1, int[] con2);

    boolean setSampleRate(int sampleRate);

    boolean setFrameRate(int frameRate);

    boolean setResolution(int width, int height);

    void setMute(boolean mute);

    boolean isReceiving();

    void useDeviceTimestamp(boolean deviceTimestamp);
}
