/*
 * Shows a strip of thumbnails sampled evenly across a video file. Construction adds nine
 * equal-width ImageView children. setVideo then opens the file on a background thread, reads its
 * duration, grabs one frame per slot and shrinks each to a 200 by 200 thumbnail in frames. It then
 * posts refreshFrameViews to the UI thread, which fills the children and notifies the load
 * listener. The view's own monitor guards retriever, frames and released, which the worker thread
 * and onDetachedFromWindow share.
 */
package m.mifan.mp4.clip.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoFrameView extends LinearLayout {
    public static final int FRAME_COUNT = 9;
    public MediaMetadataRetriever retriever;
    /**
     * 视频时长（毫秒）
     */
    public long videoDurationInMs;

    /**
     * 是否已被回收
     */
    public volatile boolean released;

    public List<Bitmap> frames;
    public OnLoadFrameFinishListener loadFinishListener;

    public interface OnLoadFrameFinishListener{
        void onLoadFinished();
    }
    public interface OnDurationListener{
        void onDuration(Long duration);
    }
    public VideoFrameView(Context context) {
        super(context);
        initFrames();
    }

    public VideoFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFrames();
    }

    public long getVideoDurationInMs(){
        return videoDurationInMs;
    }

    public final void initFrames() {
        frames = new ArrayList<>();
        addFrameViews();
    }

    public final void addFrameViews() {
        for (int i = 0; i < FRAME_COUNT; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Width 0 with weight 1 makes the children split the row equally and fill its height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            imageView.setLayoutParams(params);
            addView(imageView);
        }
    }

    public final void refreshFrameViews() {
        synchronized (this) {
            if (frames != null && frames.size() > 0) {
                for (int i = 0; i < FRAME_COUNT; i++) {
                    ImageView imageView = (ImageView)getChildAt(i);
                    // If fewer than nine thumbnails were loaded, for example because some reads
                    // returned null, the remaining slots repeat the first one.
                    Bitmap bitmap = i >= frames.size() ? frames.get(0) : frames.get(i);
                    if (imageView != null && bitmap != null){
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
        // 加载完成
        if(loadFinishListener != null){
            // Fires on every refresh, including when frames is empty or null, so a failed load
            // still ends with this callback.
            loadFinishListener.onLoadFinished();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Taking the lock waits out any frame read in progress on the worker thread, and setting
        // released makes that thread return at its next check.
        synchronized (this) {
            released = true;
            if(retriever != null){
                // release() declares IOException since API 29; a failed release leaves nothing to do.
                try { retriever.release(); } catch (IOException ignored) { }
                retriever = null;
            }
            if(frames != null){
                frames.clear();
                frames = null;
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public void setOnLoadFrameFinish(OnLoadFrameFinishListener listener){
        this.loadFinishListener = listener;
    }

    public void setVideo(final String path){
        try {
            // 开启线程获取视频帧
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MediaMetadataRetriever r;
                        // The lock keeps this setup from interleaving with onDetachedFromWindow or
                        // another setVideo thread; if the view was already released, nothing is
                        // loaded.
                        synchronized (VideoFrameView.this) {
                            if (released) {
                                return;
                            }
                            // A retriever left by an earlier setVideo call is released here, and
                            // that call's thread then sees retriever no longer equal to its own r
                            // and stops.
                            if (retriever != null) {
                                try { retriever.release(); } catch (IOException ignored) { }
                            }
                            // 视频获取
                            r = retriever = new MediaMetadataRetriever();
                            // An unreadable path, or a missing or non-numeric duration making
                            // parseLong throw, lands in the catch below, which still posts a
                            // refresh.
                            r.setDataSource(path);
                            // 视频时长
                            videoDurationInMs = Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        }
                        // 提取帧
                        // This is the gap between samples in ms. For example, a 9000 ms video
                        // gives 1000, so frames are taken at 0, 1000 and so on up to 8000 ms.
                        long fps = videoDurationInMs / FRAME_COUNT;
                        for (int i = 0; i < FRAME_COUNT; i++) {
                            Bitmap bitmap;
                            synchronized (VideoFrameView.this) {
                                // Checked before each read so the loop stops once the view is
                                // detached or a newer setVideo has replaced the retriever.
                                if(released || retriever != r){
                                    return;
                                }
                                // getFrameAtTime takes microseconds, hence the factor 1000. A
                                // video shorter than nine ms gives an interval of 0, so every slot
                                // reads time 0.
                                bitmap = r.getFrameAtTime(i * fps * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                            }
                            if (bitmap != null) {
                                // Scaling runs outside the lock so detach and the UI-thread
                                // refresh are not held up; the check is repeated because either
                                // may have run meanwhile.
                                Bitmap bitmap1 = ThumbnailUtils.extractThumbnail(bitmap, 200, 200);
                                synchronized (VideoFrameView.this) {
                                    if(released || retriever != r){
                                        return;
                                    }
                                    frames.add(bitmap1);
                                }
                            }
                        }
                        // 刷新视图
                        post(new Runnable() {
                            @Override
                            public void run() {
                                refreshFrameViews();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Posting here too means the listener still fires when loading fails
                        // partway, showing whatever frames were added before the error.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                refreshFrameViews();
                            }
                        });
                    }
                }
            }).start();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
