/* Stand-in for ExoPlayer r1 (com.google.android.exoplayer, which no registry serves): a renderer, so nothing is decoded; called members only. See VideoPlayer.java (com/melvira/...) for the events it reports. */
package com.google.android.exoplayer.audio;

/** The audio output's capabilities; the stand-in knows only plain PCM output. */
public final class AudioCapabilities {
}
