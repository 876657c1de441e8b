/* Stand-in for ExoPlayer r1 (com.google.android.exoplayer, which no registry serves): a renderer, so nothing is decoded; called members only. See VideoPlayer.java (com/melvira/...) for the events it reports. */
package com.google.android.exoplayer.util;

import android.widget.MediaController;

/** The MediaController view of a player: start, pause, seek and the positions, in milliseconds. */
public class PlayerControl implements MediaController.MediaPlayerControl {

    /** What a player offers to its control. */
    public interface Player {
        boolean getPlayWhenReady();

        void setPlayWhenReady(boolean playWhenReady);

        void seekTo(long positionMs);

        long getCurrentPosition();

        long getDuration();

        int getBufferedPercentage();
    }

    private final Player player;

    public PlayerControl(Player player) {
        this.player = player;
    }

    @Override public boolean canPause() { return true; }
    @Override public boolean canSeekBackward() { return true; }
    @Override public boolean canSeekForward() { return true; }
    @Override public int getAudioSessionId() { return 0; }
    @Override public int getBufferPercentage() { return player.getBufferedPercentage(); }

    @Override
    public int getCurrentPosition() {
        return (int) player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        long duration = player.getDuration();
        return duration < 0 ? 0 : (int) duration;
    }

    @Override public boolean isPlaying() { return player.getPlayWhenReady(); }
    @Override public void start() { player.setPlayWhenReady(true); }
    @Override public void pause() { player.setPlayWhenReady(false); }
    @Override public void seekTo(int timeMillis) { player.seekTo(timeMillis); }
}
