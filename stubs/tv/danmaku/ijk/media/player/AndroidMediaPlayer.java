/* Stand-in for ijkplayer's AndroidMediaPlayer (no registry serves ijkplayer): see AbstractMediaPlayer. */
package tv.danmaku.ijk.media.player;

public class AndroidMediaPlayer extends AbstractMediaPlayer {
}
