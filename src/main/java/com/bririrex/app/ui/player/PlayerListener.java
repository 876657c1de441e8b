package com.bririrex.app.ui.player;

/** Callbacks of the player controls. */
public interface PlayerListener {

    /** The controls were shown (true) or hidden (false). */
    interface StateCallback {
        void onStateChanged(boolean visible);
    }
}
