/* Stand-in for ExoPlayer r1 (com.google.android.exoplayer, which no registry serves): a renderer, so nothing is decoded; called members only. See VideoPlayer.java (com/melvira/...) for the events it reports. */
package com.google.android.exoplayer.audio;

import android.content.Context;

/** Gives the audio capabilities on register(); they never change here, so the listener is never called. */
public final class AudioCapabilitiesReceiver {
    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Listener listener;
    private AudioCapabilities capabilities;

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        this.listener = listener;
    }

    public AudioCapabilities register() {
        if (capabilities == null) {
            capabilities = new AudioCapabilities();
        }
        return capabilities;
    }

    public void unregister() {
        capabilities = null;
    }
}
