/* Stand-in for ijkplayer's MediaInfo (no registry serves ijkplayer): the stream description. */
package tv.danmaku.ijk.media.player;

public class MediaInfo {
    public String mMediaPlayerName = "ijkplayer";
    public IjkMediaMeta mMeta = new IjkMediaMeta();
}
