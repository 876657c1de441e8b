// Stand-in for ijkplayer's IjkMediaPlayer (served by no registry): options are kept, nothing is
// decoded; see AbstractMediaPlayer for the events it reports.
package tv.danmaku.ijk.media.player;

import java.util.HashMap;
import java.util.Map;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public class IjkMediaPlayer extends AbstractMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int SDL_FCC_YV12 = 0x32315659;
    public static final int SDL_FCC_RV16 = 0x36315652;
    public static final int SDL_FCC_RV32 = 0x32335652;

    private final Map<String, Object> options = new HashMap<>();
    private final Map<Integer, Integer> selectedTracks = new HashMap<>();

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    /** An option as set, or null. */
    public Object getOption(int category, String name) {
        return options.get(category + ":" + name);
    }

    @Override
    protected boolean startsOnPrepared() {
        Object value = getOption(OPT_CATEGORY_PLAYER, "start-on-prepared");
        return value != null && "1".equals(value.toString());
    }

    /** No stream has tracks here: -1 until one is selected. */
    public int getSelectedTrack(int trackType) {
        Integer track = selectedTracks.get(trackType);
        return track == null ? -1 : track;
    }

    public void selectTrack(int track) {
        selectedTracks.put(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO, track);
    }

    public void deselectTrack(int track) {
        selectedTracks.values().remove(track);
    }

    public static void native_setLogLevel(int level) {
    }
}
