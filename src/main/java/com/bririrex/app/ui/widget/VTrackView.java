/*
 * Holds a playback track for display and tracks its preparation through TrackData states 0, 1 and
 * 2. setTrack either reuses the current TrackData or cancels it and creates a new one, sets state
 * 1 and hands that instance to a VThreadPool worker. The worker marks it ready, notifies the
 * listener once and asks for a redraw. Until the view has a non-zero size, setTrack only records
 * the track; onLayout replays it once a size is known. invalidate posts through the application's
 * global UI handler, so worker threads can call it.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.playback.model.PlaybackInfo;
import com.bririrex.app.sdk.callback.ResultCallback;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

public class VTrackView extends View {
    /**
     * Static, so one value is shared by every instance; init resets it and onLayout sets it to
     * half the size.
     */
    private static Point centerPoint = new Point(0, 0);//记录view的中心点
    private Context context;
    /**
     * Called with true at most once after a preparation finishes, then cleared.
     */
    private ResultCallback listener;
    private int viewWidth;
    private int viewHeight;
    private Point currentPoint;
    private TrackData trackData = new TrackData();
    private Paint trackPaint = new Paint();
    /**
     * Set on the canvas in onDraw to turn on bitmap filtering.
     */
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    private Paint pointPaint = new Paint();

    public VTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        centerPoint = new Point(0, 0);
        int color = getResources().getColor(R.color.color_blue_20eefc);
        // Shared by both paints; OUTER draws the blur only outside the shape, giving a glow of
        // radius 10.
        BlurMaskFilter maskFilter = new BlurMaskFilter(10, BlurMaskFilter.Blur.OUTER);
        trackPaint.setMaskFilter(maskFilter);
        trackPaint.setColor(color);
        trackPaint.setStrokeWidth(10);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);

        pointPaint.setMaskFilter(maskFilter);
        pointPaint.setColor(color);
        pointPaint.setStyle(Paint.Style.FILL);
    }

    public static void useSoftwareLayer(View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * 标记轨迹数据已准备好，状态变化为 0->1->2
     */
    private void markReady(TrackData data) {
        /** 1.若中途被取消了，直接返回 */
        if (data.cancelled) return;

        /** 2.标记为已准备 */
        data.state = 2;
    }


    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * Synchronized, so replacing trackData and starting a worker cannot interleave with another
     * setTrack or onLayout replay; the worker body itself is not synchronized.
     */
    public synchronized void setTrack(PlaybackInfo playbackInfo, boolean convert) {
        if (playbackInfo == null) return;
        // With no size yet, a different track cancels and replaces the data but leaves it at state
        // 0. onLayout then calls setTrack again with convert true.
        if (viewWidth == 0 || viewHeight == 0) {
            if (!playbackInfo.equals(trackData.track)) {
                trackData.cancelled = true;
                trackData = new TrackData();
                trackData.track = playbackInfo;
            }
            return;
        }
        // Same track and no forced conversion: if already preparing or prepared, only redraw. At
        // state 0 it falls through and prepares the existing instance.
        if (playbackInfo.equals(trackData.track) && !convert) {
            if (trackData.state != 0) {
                invalidate();
                return;
            }
        } else {
            /** 0.1取消当前的trackData */
            trackData.cancelled = true;
            /** 0.2更新trackData */
            trackData = new TrackData();
            trackData.track = playbackInfo;
        }
        // Redraws at once, so the new data's still-empty path replaces the old drawing.
        invalidate();
        /** 0.3状态为正在准备 */
        trackData.state = 1;
        // The instance initializer captures trackData when the worker is built. A later setTrack
        // that swaps the field therefore does not affect this run, and markReady leaves a
        // cancelled instance at state 1.
        VThreadPool.start(new VRunnable("view_trace") {
            TrackData data;

            {
                //确保不被set新的 data 影响，本次数据的延续
                data = trackData;
            }

            @Override
            public void vrun() {
                try {
                    /** 1.标记为“已准备好” */
                    markReady(data);
                    /** 2.通知监听者 */
                    if (null != listener && data.isReady()) {
                        listener.onResult(true);
                        // Clearing the listener makes each setListener fire once, on the first
                        // preparation that ends ready.
                        listener = null;
                    }
                } catch (Exception e) {
                    // A failure marks this data cancelled and leaves it at state 1, so
                    // isTrackReady stays false.
                    data.cancelled = true;
                }
                /** 3.开始绘制 */
                invalidate();
            }
        });
    }

    public boolean isTrackReady() {
        // Reads whatever instance is current, which may be newer than the one a worker just
        // finished.
        return trackData.isReady();
    }

    @Override
    public void invalidate() {
        // Every invalidate, including calls from setTrack and the worker, becomes a post and runs
        // later on the UI thread.
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                VTrackView.super.invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Runs on every draw and puts this view on a software layer before the blurred paints are
        // used.
        useSoftwareLayer(this);
        canvas.setDrawFilter(drawFilter);
        canvas.drawPath(trackData.path, trackPaint);

        if (currentPoint != null) {
            canvas.drawCircle(currentPoint.x, currentPoint.y, 10, pointPaint);//画轨迹点
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a real, changed size does work. The stored track is replayed, and convert is true
        // while preparation never started, which forces a fresh TrackData. With no stored track,
        // setTrack returns at once.
        if ((viewWidth != getWidth() || viewHeight != getHeight()) && getWidth() != 0 && getHeight() != 0) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            centerPoint = new Point(viewWidth / 2, viewHeight / 2);
            setTrack(trackData.track, trackData.state == 0);
        }
    }

    private static class TrackData {
        PlaybackInfo track;
        boolean cancelled = false;
        int state = 0;//0:未初始化，1:正在解析，2:解析完成
        /**
         * Starts empty; onDraw strokes it whatever the state.
         */
        Path path = new Path();

        boolean isReady() {
            return state == 2;
        }
    }
}
