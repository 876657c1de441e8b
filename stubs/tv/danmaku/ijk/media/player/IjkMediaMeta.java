/* Stand-in for ijkplayer's IjkMediaMeta (no registry serves ijkplayer): the streams of a source. */
package tv.danmaku.ijk.media.player;

import java.util.ArrayList;

public class IjkMediaMeta {
    public final ArrayList<IjkStreamMeta> mStreams = new ArrayList<>();

    /** The stand-in's one video stream, at 30 frames a second. */
    void setVideo(int width, int height) {
        mStreams.clear();
        IjkStreamMeta video = new IjkStreamMeta();
        video.mType = "video";
        video.mWidth = width;
        video.mHeight = height;
        video.mFpsNum = 30;
        video.mFpsDen = 1;
        mStreams.add(video);
    }

    public static class IjkStreamMeta {
        public String mType = "";
        public int mWidth;
        public int mHeight;
        public int mFpsNum;
        public int mFpsDen;
    }
}
