/*
 * Stand-in for ijkplayer's IjkMediaPlayer (no registry serves ijkplayer): see AbstractMediaPlayer.
 * Options are kept and otherwise ignored; the one audio track is track 1.
 */
package tv.danmaku.ijk.media.player;

import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer extends AbstractMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int SDL_FCC_RV16 = 0x36315652;
    public static final int SDL_FCC_RV32 = 0x32335652;
    public static final int SDL_FCC_YV12 = 0x32315659;

    private final Map<String, Object> options = new HashMap<>();
    private int selectedAudioTrack = 1;

    public void setOption(int category, String name, long value) { options.put(category + ":" + name, value); }

    public void setOption(int category, String name, String value) { options.put(category + ":" + name, value); }

    public int getSelectedTrack(int trackType) {
        return trackType == tv.danmaku.ijk.media.player.misc.ITrackInfo.MEDIA_TRACK_TYPE_AUDIO ? selectedAudioTrack : -1;
    }

    public void selectTrack(int track) { selectedAudioTrack = track; }

    public void deselectTrack(int track) { if (selectedAudioTrack == track) selectedAudioTrack = -1; }
}
