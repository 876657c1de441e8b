/*
 * Stacks a frame strip, a segment seek bar, the trim selector and a small centred spinner in one
 * FrameLayout, and forwards settings and listeners to them. initViews creates the children from
 * every constructor. onFinishInflate adds them, and it runs after inflation from XML. After that
 * the trim selector is visible and the seek bar is hidden. The spinner is hidden once the frame
 * strip reports its frames loaded.
 */
package m.mifan.mp4.clip.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.playback.ViewUtilsKt;

public class VideoTrimView extends FrameLayout {
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_TRIM = 1;
    /**
     * True only for STYLE_TRIM; onLayout then lays out the frame strip again.
     */
    public boolean trimStyle = false;
    public VideoFrameView frameView;
    public VideoTrimRectView trimRectView;
    public VideoSeekBar seekBar;
    public LineSeekListener lineSeekListener;

    public ProgressBar loadingBar;

    public VideoTrimView(Context context) {
        super(context);
        initViews();
    }

    public VideoTrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VideoTrimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        frameView = new VideoFrameView(getContext());
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = ViewUtilsKt.dpToPx(this, 10);
        params.rightMargin = ViewUtilsKt.dpToPx(this, 10);
        frameView.setLayoutParams(params);
        trimRectView = new VideoTrimRectView(getContext());
        loadingBar = new ProgressBar(getContext());
        seekBar = new VideoSeekBar(getContext());
        // Hides the spinner when the frame strip finishes loading.
        frameView.setOnLoadFrameFinish(new VideoFrameView.OnLoadFrameFinishListener() {
            @Override
            public void onLoadFinished() {
                loadingBar.setVisibility(GONE);
            }
        });
    }

    public void setSeekBarPoint(int position, PointF r) {
        seekBar.putSegment(position, r);
    }

    public float getCursorLeftX() {
        return trimRectView.getCursorLeftX();
    }

    public float getCursorRightX() {
        return trimRectView.getCursorRightX();
    }

    /**
     * Values as of the trim view's last draw.
     */
    public float getRectX() {
        return trimRectView.rectX;
    }

    public float getRectR() {
        return trimRectView.rectR;
    }

    public VideoSeekBar getSeekBar() {
        return seekBar;
    }

    public void resetTrim() {
        trimRectView.reset();
    }

    /**
     * addView order sets drawing and touch order: frames at the back, then the seek bar and the
     * trim selector, with the spinner on top.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        addView(frameView);
        addView(seekBar);
        addView(trimRectView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewUtilsKt.dpToPx(this, 20), ViewUtilsKt.dpToPx(this, 20));
        params.gravity = Gravity.CENTER;
        loadingBar.setLayoutParams(params);
        addView(loadingBar);
        // Defaults after inflation: normal style, trim selector visible, seek bar hidden.
        setStyle(STYLE_NORMAL);
        setTrimEnable(true);
        setSeekBarEnable(false);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-lays out the frame strip after the normal pass, filling the width and leaving 85 raw
        // pixels free at the bottom.
        if (trimStyle) {
            frameView.layout(0, 0, right - left, bottom - top - 85);
        }
    }

    /**
     * Also passes the flag to the trim view.
     */
    public void setStyle(int style) {
        trimStyle = (style == STYLE_TRIM);
        trimRectView.setTrimEnable(trimStyle);
        requestLayout();
    }

    public VideoTrimRectView getVideoTrimRectView() {
        return trimRectView;
    }

    public void setTrimEnable(boolean enable) {
        trimRectView.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setSeekBarEnable(boolean enable) {
        seekBar.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setSeekBarRange(int position, float start, float offset) {
        seekBar.updateSegment(position, start, offset);
    }

    public void setSeekBarProgress(float progress) {
        seekBar.setProgress(progress);
    }

    public void setDragLineEnable(boolean enable) {
        seekBar.setDragLineEnable(enable);
    }

    public void setMaxTrimInSecond(int time) {
        trimRectView.setMaxTrimInSecond(time);
    }

    public void setVideo(String videoPathOrUrl) {
        frameView.setVideo(videoPathOrUrl);
    }

    public void setVideoDuration(long time) {
    }

    public void setOnLineSeekListener(LineSeekListener lineSeekListener) {
        trimRectView.setOnLineSeekListener(lineSeekListener);
    }

    /**
     * The listener is registered on the trim view and also kept here.
     */
    public void setOnTrimPositionListener(VideoTrimRectView.TrimPositionListener trimPositionListener) {
        trimRectView.setOnTrimPositionListener(trimPositionListener);
        this.trimPositionListener = trimPositionListener;
    }

    public VideoTrimRectView.TrimPositionListener trimPositionListener;

    public void setTrimProgress(float progress) {
        trimRectView.setProgress(progress);
    }

    /**
     * Only the ratio of position to total matters, so any matching unit works.
     */
    public void setProgressTime(long position, long total) {
        trimRectView.updateProgress(position, total);
    }

    /**
     * The second argument reaches setTrimRange as a length, not an end: e.g. 10 and 20 select 10 s
     * to 30 s.
     */
    public void setTrimRange(float left, float right) {
        trimRectView.setTrimRange(left, right);
    }

    public void setSeekChangeEvent(VideoTrimRectView.SeekChangeListener seekChangeEvent) {
        trimRectView.setSeekChangeEvent(seekChangeEvent);
    }

    /**
     * Fired by the trim view with the line's time rounded to whole seconds.
     */
    public interface LineSeekListener {
        /**
         * @param tracking true 为按下时触发 false 为松手时触发
         * @param time     选择的时间 单位：秒
         */
        void onLineSeekChanged(boolean tracking, int time);
    }
}
