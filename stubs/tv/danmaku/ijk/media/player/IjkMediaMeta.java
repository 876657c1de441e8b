// Stand-in for ijkplayer's IjkMediaMeta (served by no registry): the stream list, empty when
// nothing was decoded.
package tv.danmaku.ijk.media.player;

import java.util.ArrayList;

public class IjkMediaMeta {
    public String mFormat;
    public long mDurationUS;
    public ArrayList<IjkStreamMeta> mStreams = new ArrayList<>();

    public static class IjkStreamMeta {
        public int mIndex;
        public String mType;
        public String mCodecName;
        public int mWidth;
        public int mHeight;
        public int mFpsNum;
        public int mFpsDen;
        public int mSampleRate;
    }
}
