/* Stand-in for ExoPlayer r1 (com.google.android.exoplayer, which no registry serves): a renderer, so nothing is decoded; called members only. See VideoPlayer.java (com/melvira/...) for the events it reports. */
package com.google.android.exoplayer.text;

/** A subtitle cue; the stand-in reads none. */
public class Cue {
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
