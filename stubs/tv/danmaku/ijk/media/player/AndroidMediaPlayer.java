// Stand-in for ijkplayer's AndroidMediaPlayer (served by no registry); see AbstractMediaPlayer.
package tv.danmaku.ijk.media.player;

public class AndroidMediaPlayer extends AbstractMediaPlayer {
}
