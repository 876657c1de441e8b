/* Stand-in for ExoPlayer r1 (com.google.android.exoplayer, which no registry serves): a renderer, so nothing is decoded; called members only. See VideoPlayer.java (com/melvira/...) for the events it reports. */
package com.google.android.exoplayer;

/** The playback states of ExoPlayer r1. */
public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;
    long UNKNOWN_TIME = -1;
}
