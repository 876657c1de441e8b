/*
 * Horizontal strip widget for picking a video cover frame: it lays out a row of up to ten square
 * thumbnails sized from the screen width, with a draggable block over them and a time label.
 * setVideo stores the path and duration in milliseconds, then loads thumbnails on a background
 * task; a generation counter lets a newer load make the older one's callbacks and results be
 * dropped, and dragging is disabled until the current load finishes. Touches go from onTouchEvent
 * into a GestureDetector: onDown decides whether the block was hit, and onScroll moves the block
 * within the strip's pixel range. It turns the block position into a 0–1 progress and reports
 * progress × duration to the SeekListener, at most once per 40 ms.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.media.VideoFrameUtils;
import com.bririrex.app.sdk.bz.video.ViewCaptureOptions;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.video.VideoLib;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.TouchUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 图集拿封面seek
 *
 */
public class VideoCoverSelSeekBar extends LinearLayout implements GestureDetector.OnGestureListener {
    private Context              context;
    /**
     * Pixel x of the strip's left and right edges, computed in initViews on the assumption that
     * the strip is centred on the screen; being static, every instance shares them and the last
     * one initialised sets them.
     */
    private static int           scaleLeft  = 0;
    private static int           scaleRight = 0;

    private View                 coverSelView;
    /** 时间段进度view */
    private RelativeLayout       blockView;
    private RelativeLayout.LayoutParams blockParams = null;
    /** 视频缩略图 */
    private LinearLayout        thumbContainer;
    private ViewGroup.LayoutParams scaleParams;
    private LinearLayout.LayoutParams thumbParams;
    private TextView             timeText;
    /**
     * Centre of the block in the same x space as scaleLeft/scaleRight; onDown and onScroll clamp
     * it to [scaleLeft, scaleRight].
     */
    private int                  blockCenterX = 0;

    private DisplayMetrics     displayMetrics;

    // 触摸事件处理器
    private GestureDetector      gestureDetector;
    private int                  thumbWidth, thumbHeight;

    /**
     * Fraction of the strip width at the block centre, 0 at scaleLeft and 1 at scaleRight; it
     * stays 0 until the first drag.
     */
    private float                progress   = 0;

    private long                 videoTime;
    private String               videoPath;
    private ProgressBar          progressBar;
    private VideoCoverSelSeekBar self;
    private long                 lastUpdateTime;
    private VideoLib             videoLib;
    private int                  touchSlop;
    private int                  pressOffset;
    private boolean              seekEnabled = true;
    private ViewCaptureOptions   thumbListener;
    /**
     * Bumped at the start of every load; each background task captures its own value and discards
     * its work once this no longer matches. It is volatile because background callbacks read it.
     */
    private volatile int         loadGeneration;
    /**
     * Messages of every what value reach the default branch; onScroll posts progressRunnable here
     * and onLayout queues message 257 here.
     */
    WeakHandler<VideoCoverSelSeekBar> handler     = new WeakHandler<VideoCoverSelSeekBar>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        }
    };

    /** 视频总时间 */
    public long getVideoTime() {
        return videoTime;
    }
    /** 状态 */
    private SeekState state;

    /**
     * onDown sets only select or idle, and onScroll moves the block only in select.
     */
    private enum SeekState {
        /** 空闲 */
        idle,
        /**总时间*/
        total,
        /** 选择时间段进度 */
        crop,
        /** 拖动左边线段 */
        left,
        /** 拖动右边线段 */
        right,
        /**拖动封面*/
        select;
    }

    /** 播放进度监听器 */
    private SeekListener seekListener;

    /**
     * The layout must be inflated into this view before initViews, because initViews looks up its
     * children by id.
     */
    public VideoCoverSelSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_video_setting_cover_seekbar, this);
        this.context = context;
        self = this;
        initViews();
    }

    private void initViews() {
        coverSelView = this.findViewById(R.id.cover_sel_ly);
        blockView = (RelativeLayout) this.findViewById(R.id.cover_block_view);
        blockParams = (RelativeLayout.LayoutParams) blockView.getLayoutParams();
        thumbContainer = (LinearLayout) this.findViewById(R.id.cover_scale_view);
        timeText = (TextView) this.findViewById(R.id.select_time_tv);

        // 获取屏幕参数
        displayMetrics = ScreenUtils.getDisplayMetrics(this.getContext());
        int thumNum = 10;
        scaleParams = thumbContainer.getLayoutParams();
        int padding = ScreenUtils.dip2px(this.getContext(), 14) * 2;
        // With a 1080 px screen and 14 dp = 42 px, padding is 84, so the thumb width is (1080 -
        // 84) / 10 = 99 after integer division; the strip is 990 wide, scaleLeft is (1080 - 990) /
        // 2 = 45 and scaleRight is 1035.
        thumbWidth = (displayMetrics.widthPixels - padding) / thumNum;
        thumbHeight = thumbWidth;
        scaleParams.width = thumbWidth*thumNum;
        int paddingHeight = ScreenUtils.dip2px(this.getContext(), 5) * 2;
        scaleParams.height = thumbHeight+paddingHeight;
        thumbContainer.setLayoutParams(scaleParams);
        scaleLeft = (displayMetrics.widthPixels-scaleParams.width)/2;
        scaleRight = scaleLeft+scaleParams.width;
        // The block's own width is unknown until layout, so positioning waits for the first global
        // layout. The listener removes itself so it runs once, centring the block at progress
        // along the strip; with progress 0 the leftMargin is 45 minus half the block width.
        blockView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                blockView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                blockParams.leftMargin = (int) (scaleLeft + scaleParams.width * progress - blockView.getWidth() / 2);
                blockView.setLayoutParams(blockParams);
            }
        });
        gestureDetector = new GestureDetector(context, this);

        videoLib = VideoLib.getInstance();
        thumbParams = new LinearLayout.LayoutParams(thumbWidth, thumbHeight);
        progressBar = (ProgressBar) findViewById(R.id.wait_progress);
    }

    /**
     * Reads progress when it runs rather than when it was posted, so a delayed run reports the
     * latest drag position converted to milliseconds.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimeText(progress);
            if (seekListener != null) {
                seekListener.onSeekProgress(self, (long) (progress * videoTime), true);
            }
        }
    };

    /** 加载缩略图 */
    private void loadThumbnails(final String videoPath) {
        if (videoPath == null || videoPath.isEmpty()) {
            return;
        }
        // Taking a new generation first makes every earlier task's isInterrupted return true and
        // makes its later callbacks drop their bitmaps before the strip is cleared.
        final int generation = ++loadGeneration;
        thumbContainer.removeAllViews();
        // 等待
        progressBar.setVisibility(View.VISIBLE);
        setSeekEnable(false);
        // doInBackground tries direct frame capture, which feeds thumbnails through the listener,
        // and otherwise falls back to cached or freshly extracted JPEG files decoded here.
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Boolean, List<Bitmap>>() {
            boolean usedCache;

            @Override
            protected List<Bitmap> doInBackground(Object[] params) {
                VLog.v("VideoCoverSelSeekBar", "fillVedioThumb begin " + System.currentTimeMillis());
                List<Bitmap> bmList = new ArrayList<Bitmap>();
                String path = videoPath;
                //10个封面，每个封面取间隔时间
                float seconds = (int)(videoTime/1000)/10.0f;
                // Only isInterrupted and onProgressChanged act; the capture and extraction calls
                // receive this listener and may stop early or push frames through it.
                thumbListener = new ViewCaptureOptions() {

                    @Override
                    public void onStop(String current) {
                    }

                    @Override
                    public void onCancel(String current) {
                    }

                    @Override
                    public void onComplete(String current) {
                    }

                    @Override
                    public void onStart(String current) {
                    }

                    @Override
                    public boolean isInterrupted() {
                        return generation != loadGeneration;
                    }

                    @Override
                    public void onProgressChanged(String param, int index, Object obj) {
                        VLog.v("VideoCoverSelSeekBar", "onProgressChanged obj = " + obj);
                        // A frame can arrive as a Bitmap, as an image file path decoded by
                        // addThumbnailFromPath, or as a list of bitmaps; the generation check
                        // keeps a stale load from adding any of them.
                        if (obj != null && generation == loadGeneration) {
                            if (obj instanceof Bitmap) {
                                addThumbnail((Bitmap) obj);
                            }
                            if (obj instanceof String) {
                                addThumbnailFromPath((String) obj);
                            }
                            if (obj instanceof List) {
                                VLog.v("VideoCoverSelSeekBar", "get bitmap list");
                                // Waits 100 ms before each listed bitmap on the calling thread and
                                // checks the generation again after each wait, so a newer load
                                // stops the rest from being added.
                                for (Bitmap bitmap : (ArrayList<Bitmap>) obj) {
                                    VLog.v("VideoCoverSelSeekBar", "add one thumb");
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e) {

                                    }
                                    if (generation == loadGeneration) {
                                        addThumbnail(bitmap);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String param, String errCode, String errMsg) {
                    }

                    @Override
                    public void onProgress(String param, int rate, long current, long duration, Object obj) {
                    }
                };
                String[] frameFilePaths = null;
                // On a successful direct capture the frames have already been delivered through
                // the listener. Returning null with usedCache true makes onPostExecute add nothing
                // and skip the cache record; if captureFrames throws, the code falls through to
                // the file path.
                boolean result = VideoFrameUtils.canCaptureFrames(videoPath);
                if (result) {
                    try {
                        VideoFrameUtils.captureFrames(seconds, path, thumbListener);
                        usedCache = true;
                        return null;
                    } catch (Exception e) {
                        VLog.e("VideoCoverSelSeekBar", e);
                    }
                }

                // usedCache is true only when at least ten cached paths exist; otherwise frames
                // are extracted again, and a failed extraction leaves frameFilePaths null and
                // returns an empty list.
                String[] cachedPaths = VideoFrameUtils.getCachedFramePaths(path);
                // 缓存图已够10张时只使用缓存图
                usedCache = cachedPaths == null
                        || cachedPaths.length < 10 ? false : true;
                try {
                    if (!usedCache) {
                        frameFilePaths = VideoFrameUtils.extractFrames(seconds, path, null, thumbListener);
                    } else {
                        frameFilePaths = cachedPaths;
                    }
                } catch (Exception e) {
                    VLog.e("VideoCoverSelSeekBar", e);
                }

                if (frameFilePaths == null)
                    return bmList;
                // Keeps at most ten images, taking only names ending in ".jpeg" and skipping any
                // that contain "_temp_cover.jpeg".
                for (int j = 0; j < frameFilePaths.length; j++) {
                    if (bmList.size() >= 10) {
                        break;
                    }
                    if (frameFilePaths[j].endsWith(".jpeg") && frameFilePaths[j].indexOf("_temp_cover.jpeg") == -1) {
                        bmList.add(ImgUtils.getImageThumbnail(frameFilePaths[j], getThumbnailWidth(), getThubmnailHeight()));
                    }
                }
                VLog.v("VideoCoverSelSeekBar", "fillVedioThumb end " + System.currentTimeMillis());
                return bmList;
            }

            // The spinner is hidden and seeking re-enabled only for the current generation, so a
            // stale task finishing late does not unlock dragging while a newer load is running.
            @Override
            protected void onPostExecute(List<Bitmap> result) {
                // 等待隐藏
                if (generation == loadGeneration) {
                    progressBar.setVisibility(View.GONE);
                    setSeekEnable(true);
                }
                // The cache record is written whenever frames were not taken from the cache or
                // direct capture, even for a stale generation.
                if (!usedCache) {
                    SdkManager.getInstance().frameCacheMgr.addRecord(videoPath, 2);
                    SdkManager.getInstance().frameCacheMgr.updateRecord(videoPath, 2);
                }
                if (result == null || generation != loadGeneration)
                    return;
                for (int i = 0; i < result.size(); i++) {
                    try {
                        // 60 * 10 / 6 is a 100 ms pause before each thumbnail is added.
                        Thread.sleep(60 * 10 / 6);
                    } catch (Exception e) {
                        VLog.e("VideoCoverSelSeekBar", "避免太快在主线程睡了0.1S，睡的时候Exception");
                    }
                    addThumbnail(result.get(i));
                }
            }
        });
    }

    /**
     * videoTime is in milliseconds: 30 000 ms at progress 0.5 formats 15 000 ms. A negative
     * duration is logged and leaves the label unchanged.
     */
    private void updateTimeText(float mProg) {
        if(videoTime<0){
            VLog.e("VideoCoverSelSeekBar", "videoTime < 0");
            return;
        }
        String text = TimeUtils.generateTime((long)(videoTime * mProg));
        timeText.setText(text);
    }
    /**
     * Null bitmaps are dropped, as are calls made while the widget is not shown; the check of
     * isShown happens at call time, not when the posted runnable runs.
     */
    public void addThumbnail(final Bitmap bitmap) {
        if (bitmap == null) {
            VLog.v("VideoCoverSelSeekBar", "thumBit==NULL");
            return;
        }
        if (thumbContainer == null || thumbParams == null || !isShown()) {
            return;
        }
        // Creating and adding the ImageView happens in a runnable posted to the shared UI handler,
        // not on the calling thread; each view uses the shared thumbWidth × thumbHeight params.
        SdkManager.getInstance().uiHandler.post(new Runnable() {
            public void run() {
                ImageView imgThumb = new ImageView(getContext());
                imgThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imgThumb.setImageBitmap(bitmap);
                thumbContainer.addView(imgThumb, thumbParams);
            }

        });

    }
    /**
     * Decodes the file at thumbnail size off the main thread and appends the ImageView in
     * onPostExecute, with no generation or isShown check.
     */
    public void addThumbnailFromPath(final String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Boolean, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Object[] param) {
                VLog.v("VideoCoverSelSeekBar", "add VedioThumb begin " + System.currentTimeMillis());
                Bitmap bitmap = ImgUtils.getImageThumbnail(path, getThumbnailWidth(), getThubmnailHeight());
                VLog.v("VideoCoverSelSeekBar", "add VedioThumb end " + System.currentTimeMillis());
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                ImageView imgThumb = new ImageView(getContext());
                imgThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imgThumb.setImageBitmap(result);
                thumbContainer.addView(imgThumb, thumbParams);
            }
        });
    }

    /** 取缩略图容器 */
    public LinearLayout getCoverThumbnailView() {
        return this.thumbContainer;
    }

    /** 取进度监听器 */
    public SeekListener getSeekListener() {
        return this.seekListener;
    }

    /** 取缩略图高度 */
    public int getThubmnailHeight() {
        return thumbHeight;
    }

    /** 取缩略图宽度 */
    public int getThumbnailWidth() {
        return thumbWidth;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // An 8 dp slop widens the hit area around the cover view and the block so that near misses
        // still count as a grab.
        touchSlop = ScreenUtils.dip2px(getContext(), 8f);
        pressOffset = 0;
        // On a hit, the measured block width is cached in blockParams, and blockCenterX is rebuilt
        // from the current leftMargin so that dragging resumes from wherever the block sits.
        if (TouchUtils.isTouchInView(coverSelView, e, touchSlop, pressOffset) || TouchUtils.isTouchInView(blockView, e, touchSlop, pressOffset)) {
            state = SeekState.select;
            blockParams.width = blockView.getMeasuredWidth();
            blockCenterX = blockParams.leftMargin+blockParams.width/2;
            if (blockCenterX < scaleLeft)
                blockCenterX = scaleLeft;
            else if (blockCenterX > scaleRight)
                blockCenterX = scaleRight;
        } else {
            state = SeekState.idle;
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    /**
     * Removing any queued 257 before queuing a new one makes bursts of layout passes leave one
     * message, 30 ms after the last layout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        handler.removeMessages(257);
        handler.sendEmptyMessageDelayed(257,30);
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * The return value is false in every case; drags that start off the block or during a load are
     * ignored.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (state == SeekState.idle||!seekEnabled) {
            return false;
        }
        if (state == SeekState.select) {
            // 移动滑块
            blockCenterX -= (int) distanceX;
            // distanceX is the previous x minus the current x, so it is subtracted. For example, a
            // centre at 100 moving 20 px right gets distanceX -20 and becomes 120, giving progress
            // (120 - 45) / 990 ≈ 0.076.
            if (blockCenterX < scaleLeft)
                blockCenterX = scaleLeft;
            else if (blockCenterX > scaleRight)
                blockCenterX = scaleRight;
            blockParams.leftMargin = blockCenterX-blockParams.width/2;
            blockView.setLayoutParams(blockParams);
            // 计算进度
            progress = (float) (blockCenterX - scaleLeft) / scaleParams.width;
            // Listener updates are throttled to one every 40 ms, while the block itself moves on
            // every scroll event.
            long curTime = System.currentTimeMillis();
            //因为拖动的时候更新太快，了减少更新间隔
            if(curTime-lastUpdateTime>=40){
                lastUpdateTime = curTime;
                handler.post(progressRunnable);
            }
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * ACTION_DOWN returns true whether or not the block was hit, so the rest of the gesture keeps
     * coming here. onSeekStart fires on each down, and onSeekStop fires on up or cancel only when
     * a listener is set.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (seekListener != null) {
                seekListener.onSeekStart(this);
            }
            gestureDetector.onTouchEvent(event);
            return true;
        } else if (seekListener != null && (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            boolean res = gestureDetector.onTouchEvent(event);
            seekListener.onSeekStop(this);
            return res;
        }
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * This gates only onScroll; onDown still changes state, and onSeekStart/onSeekStop still fire
     * while seeking is disabled.
     */
    public void setSeekEnable(boolean seekEnabled) {
        this.seekEnabled = seekEnabled;
    }

    /** 设置进度监听器 */
    public void setSeekListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }

    /** 视频 */
    public void setVideo(String videoPath, long videoTime) {
        // videoTime must be stored before loadThumbnails, because the background task reads it to
        // compute the frame interval; the label is refreshed with the current progress first.
        this.videoPath = videoPath;
        this.videoTime = videoTime;
        VLog.v("VideoCoverSelSeekBar", "videoTime = " + videoTime);
        updateTimeText(progress);
        loadThumbnails(videoPath);
    }

    /**
     * This only toggles the spinner; unlike loadThumbnails it leaves seekEnabled unchanged.
     */
    public void setWaiting(boolean isWaiting) {
        progressBar.setVisibility(isWaiting ? View.VISIBLE : View.GONE);
    }

    /** 选择时间段 */
    public static interface SeekListener {
        /**
         * 开始拖动
         */
        void onSeekStart(VideoCoverSelSeekBar view);

        /**
         * 拖动进度
         */
        void onSeekProgress(VideoCoverSelSeekBar view, long progress, boolean fromUser);

        /**
         * 停止拖动
         */
        void onSeekStop(VideoCoverSelSeekBar view);

    }
}
