/*
 * Extends the stream player contract for recorded media. It covers creating a stream from a mode,
 * a media file and a timeout, then playing and pausing it and polling its position, buffering
 * state and media info. Listeners for buffering, GPS, progress and download events are registered
 * through setters, and the interface leaves their threading to implementers.
 */
package com.jieli.lib.dv.control.player.playback;

import com.jieli.lib.dv.control.gps.OnGpsListener;
import com.jieli.lib.dv.control.player.OnBufferingListener;
import com.jieli.lib.dv.control.player.OnDownloadListener;
import com.jieli.lib.dv.control.player.OnProgressListener;

import media.MediaInfo;

import core.IStreamPlayer;

public interface IPlayback extends IStreamPlayer {
    boolean configure(int[] con1, int[] con2);

    boolean create(int streamMode, String mediaFile, int timeout);

    boolean playStream();

    boolean pauseStream();

    boolean isStreamPausing();

    boolean isStreamReceiving();

    long getCurrentPosition();

    boolean isBuffering();

    MediaInfo getCurrentMediaInfo();

    int getStreamMode();

    void setOnBufferingListener(OnBufferingListener listener);

    void setOnGpsListener(OnGpsListener listener);

    void setOnProgressListener(OnProgressListener listener);

    void setOnDownloadListener(OnDownloadListener listener);

    void setDownloadDuration(int duration);

    void setMute(boolean mute);

    boolean toggleBuffering(boolean enable);
}
