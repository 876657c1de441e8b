/*
 * Draws a trim selector over a video timeline and turns touches into trim times. The two handle
 * positions are kept as fractions of the view width (leftRatio, rightRatio), and onDraw converts
 * them to pixels (leftX, rightX). The hit tests in onDown and the clamps in onScroll and
 * setProgress then read those pixel values. dispatchTouchEvent sees every event before the gesture
 * detector: it reports the range in seconds to the TrimPositionListener and ends handle or line
 * drags. onDown and onScroll move the handles or the draggable line. Range rules (minimum gap,
 * maximum length) need videoDuration in seconds from setVideoDuration first.
 */
package m.mifan.mp4.clip.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.RequiresApi;

import app.playback.ViewUtilsKt;

public class VideoTrimRectView extends View implements GestureDetector.OnGestureListener {
    // 最小间隔时长 单位：秒
    public float unitScale = 1f;

    public GestureDetector gestureDetector;
    public float videoDuration;
    /**
     * Negative means no maximum length; every range clamp checks for a value of zero or above
     * before applying it.
     */
    public int maxTrimSeconds = -1;
    // 最小值为1秒
    public float minGap = unitScale / unitScale;
    /**
     * Handle positions as fractions of the view width, 0 to 1, left below right; leftX and rightX
     * are derived from these.
     */
    public float leftRatio = 0, rightRatio = 1;
    public float progressRatio = 0;
    public int progressWidth = 5;
    public int handleWidth = 10;
    public int borderWidth = 2;
    public int handleHeight = 20;
    public Paint progressPaint, borderPaint, handlePaint, handleLinePaint;
    public boolean leftHandleTouched;
    public boolean rightHandleTouched;
    public boolean progressTouched;
    public boolean trimEnabled = false;
    /**
     * Pixel positions cached by onDraw; touch code reads them, so they lag the ratios until the
     * next draw.
     */
    public int leftX, rightX;
    /**
     * X of the draggable line; onDraw skips the line while this is 0, which onDown and reset use
     * to hide it.
     */
    public int progressX;
    public VideoTrimView.LineSeekListener lineSeekListener;
    public TrimPositionListener trimPositionListener;
    public Paint maskPaint;
    /**
     * False during a handle drag so setProgress leaves the line alone.
     */
    public boolean notSeeking = true;

    public VideoTrimRectView(Context context) {
        super(context);
        initPaints();
    }

    public VideoTrimRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public VideoTrimRectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public float getCursorLeftX() {
        return leftRatio * getWidth();
    }

    public float getCursorRightX() {
        return rightRatio * getWidth();
    }

    public float rectX = 0;
    public float rectR = 0;

    public float handleGapWidth = 5;
    public int progressColor = Color.WHITE;
    public float cornerRadius = 5;

    /**
     * Runs once from each constructor, so the dp-to-pixel conversions of the size fields happen
     * once; a second call would scale them again. At construction trimEnabled still holds its
     * initial false, giving unitScale 1.
     */
    public final void initPaints() {
        unitScale = trimEnabled ? 15 : 1;
        handleGapWidth = ViewUtilsKt.dpToPxFloat(this, handleGapWidth);
        cornerRadius = ViewUtilsKt.dpToPxFloat(this, cornerRadius);
        borderWidth = ViewUtilsKt.dpToPx(this, borderWidth);
        progressWidth = ViewUtilsKt.dpToPx(this, progressWidth);
        handleWidth = ViewUtilsKt.dpToPx(this, handleWidth);
        handleHeight = ViewUtilsKt.dpToPx(this, handleHeight);

        // The view is its own gesture listener; dispatchTouchEvent feeds each event to this
        // detector.
        gestureDetector = new GestureDetector(getContext(), this);
        borderPaint = new Paint();
        progressPaint = new Paint();
        maskPaint = new Paint();
        handlePaint = new Paint();
        handleLinePaint = new Paint();
        handleLinePaint.setStrokeWidth(ViewUtilsKt.dpToPx(this, 3));
        handleLinePaint.setStrokeCap(Paint.Cap.ROUND);
        handleLinePaint.setAntiAlias(true);
        handlePaint.setColor(Color.parseColor("#379AE5"));
        maskPaint.setColor(Color.parseColor("#70ffffff"));
        progressPaint.setColor(Color.parseColor("#379AE5"));
        progressPaint.setAntiAlias(true);
        borderPaint.setColor(Color.parseColor("#379AE5"));
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Hit tests use pixel positions from the last onDraw; when both handles are within 50 px,
        // both flags are set and onScroll moves only the left one.
        leftHandleTouched = isNearLeftHandle(e.getX());
        rightHandleTouched = isNearRightHandle(e.getX());
        progressTouched = isNearProgress(e.getX());
        if (leftHandleTouched || rightHandleTouched) {
            // While a handle is held, setProgress is ignored until ACTION_UP or ACTION_CANCEL sets
            // notSeeking back to true.
            notSeeking = false;
            progressX = 0;
        }
        // Reports the line position on press with tracking true, as whole seconds; e.g. progressX
        // 250 in a 1000 px view of a 40 s video gives 10.
        if (progressTouched) {
            float lineRatio = 1f * progressX / getWidth();
            float lineSeconds = Math.min(videoDuration, videoDuration * (lineRatio));
            if (lineSeekListener != null) {
                lineSeekListener.onLineSeekChanged(true, Math.round(lineSeconds));
            }
        }
        if (seekChangeListener != null) {
            // 滑动控制点的时候不改变进度
            if (leftHandleTouched || rightHandleTouched) {
                seekChangeListener.onSeekStart();
            }
        }
        // Becomes dispatchTouchEvent's result for ACTION_DOWN; true keeps the following move
        // events coming to this view.
        return leftHandleTouched || rightHandleTouched || progressTouched;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Minimum separation of two handle widths, as a ratio, computed on first scroll because
        // the width is only known after layout; e.g. 30 px handles in a 600 px view give 0.1.
        if (minScrollRatio == 0) {
            minScrollRatio = 2 * (1f * handleWidth / getWidth());
        }
        if (leftHandleTouched) {
            // distanceX is the previous x minus the current x, so subtracting it moves the handle
            // with the finger.
            leftRatio -= distanceX / getWidth();
            // Keeps the left handle at least minScrollRatio left of the right one and not below 0;
            // with a maximum, e.g. 30 s of a 120 s video, it stays within 0.25 of rightRatio.
            leftRatio = Math.max(Math.min(leftRatio, rightRatio - minScrollRatio), 0f);
            if (maxTrimSeconds >= 0)
                leftRatio = Math.max(leftRatio, rightRatio - (maxTrimSeconds / videoDuration));
            if (seekChangeListener != null) {
                // 更新左右滑块比例
                if (leftHandleTouched) {
                    // leftX and rightX are refreshed only in onDraw, so this uses the position
                    // from the new ratio. The divisor is the width minus both handles.
                    float seekRatio = 1f * (leftRatio * getWidth()) / (getWidth() - (handleWidth * 2f));
                    seekChangeListener.onLeftSeek(seekRatio);
                } else if (rightHandleTouched) {
                    float seekRatio = 1f * (rightX - (handleWidth * 2)) / (getWidth() - (handleWidth * 2f));
                    seekChangeListener.onRightSeek(seekRatio);
                }
            }
            invalidate();
            return true;
        } else if (rightHandleTouched) {
            rightRatio -= distanceX / getWidth();
            // Mirrors the left clamp: at least minScrollRatio right of the left handle, at most 1,
            // and no more than maxTrimSeconds after it.
            rightRatio = Math.min(Math.max(rightRatio, leftRatio + minScrollRatio), 1f);
            if (maxTrimSeconds >= 0)
                rightRatio = Math.min(rightRatio, leftRatio + (maxTrimSeconds / videoDuration));

            if (seekChangeListener != null) {
                // 更新左右滑块比例
                if (leftHandleTouched) {
                    float seekRatio = 1f * (leftX) / (getWidth() - (handleWidth * 2f));
                    seekChangeListener.onLeftSeek(seekRatio);
                } else if (rightHandleTouched) {
                    // Uses rightX from the last onDraw, not the new ratio; e.g. rightX 540, width
                    // 600, 30 px handles give 480 / 540, about 0.889.
                    float seekRatio = 1f * (rightX - (handleWidth * 2)) / (getWidth() - (handleWidth * 2f));
                    seekChangeListener.onRightSeek(seekRatio);
                }
            }
            invalidate();
            return true;
        } else if (progressTouched) {
            progressRatio -= distanceX / getWidth();
            // The line sits progressWidth right of the finger and is kept between leftX +
            // progressWidth and rightX - progressWidth; e.g. leftX 100, rightX 500, width 15,
            // finger at 300 give 315.
            progressX = Math.min(rightX - progressWidth, Math.max(leftX, (int) e2.getX()) + progressWidth);
            invalidate();
            return true;
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Hit zone is the line's drawn width plus 20 px on each side.
     */
    public final boolean isNearProgress(float x) {
        // 进度线可以拖动
        return x > progressX - 20 && x < progressX + progressWidth + 20;
    }

    /**
     * Hit within 50 px of leftX or rightX, which are the outer edges of the drawn handles rather
     * than their centres.
     */
    public final boolean isNearLeftHandle(float x) {
        float distance = Math.abs(x - leftX);
        return distance <= 50;
    }

    public final boolean isNearRightHandle(float x) {
        float distance = Math.abs(x - rightX);
        return distance <= 50;
    }

    /**
     * Zero means not yet computed; onScroll fills it in.
     */
    public float minScrollRatio = 0f;

    public void setOnLineSeekListener(VideoTrimView.LineSeekListener lineSeekListener) {
        this.lineSeekListener = lineSeekListener;
    }

    public void setOnTrimPositionListener(TrimPositionListener trimPositionListener) {
        this.trimPositionListener = trimPositionListener;
    }

    /**
     * Runs ahead of the gesture detector for every event, so drag endings and range reports happen
     * even when no gesture callback fires.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 滑动结束 保持进度条在原位置 如果点击了handle
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Re-enables setProgress; the handle flags stay set until the next onDown overwrites
            // them, so onSeekEnd fires on the release of a handle drag.
            notSeeking = true;
            if (seekChangeListener != null) {
                if (leftHandleTouched || rightHandleTouched) seekChangeListener.onSeekEnd();
            }
        }

        // Only ACTION_UP, not CANCEL, ends a line drag and reports the final time with tracking
        // false.
        if (progressTouched && event.getAction() == MotionEvent.ACTION_UP) {
            progressTouched = false;
            float lineRatio = 1f * progressX / getWidth();
            float lineSeconds = Math.min(videoDuration, videoDuration * (lineRatio));
            if (lineSeekListener != null) {
                lineSeekListener.onLineSeekChanged(false, Math.round(lineSeconds));
            }
        }
        // Sent on every event, moves included. Times are ratio times videoDuration, capped at
        // videoDuration, and the last argument is true for any event other than down or move.
        if (trimPositionListener != null) {
            float left = Math.min(videoDuration, videoDuration * (leftRatio));
            float right = Math.min(videoDuration, videoDuration * (rightRatio));
            trimPositionListener.onTrimPositionChanged(left, right, leftHandleTouched, rightHandleTouched
                    , (event.getAction() != MotionEvent.ACTION_DOWN) && (event.getAction() != MotionEvent.ACTION_MOVE)
            );
        }
        // Events the detector consumes stop here; others go to the default View dispatch.
        if (gestureDetector.onTouchEvent(event)) return true;
        return super.dispatchTouchEvent(event);
    }

    /**
     * Percentage of total set by updateProgress, 0 to 100 when position is within total; onDraw
     * divides it by maxProgressWidth.
     */
    public float progressSeconds = 0;
    public float maxProgressWidth = 100;

    public void updateProgress(long position, long total) {
        // E.g. position 30000 of total 120000 gives 25; with a total of 0 the float division
        // yields infinity or NaN.
        this.progressSeconds = 1f * position * 100f / total;
        System.out.println("=========progress:"+this.progressSeconds);
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null) {
            return;
        }
        // Pixel positions are recomputed from the ratios on each draw and cached for the touch
        // code.
        leftX = Math.round(leftRatio * getWidth());
        rightX = Math.round(rightRatio * getWidth());
        int halfBorder = borderWidth / 2;
        // Drawn first so the frame, masks and handles paint over the line.
        if (progressX > 0) canvas.drawRect(progressX, 0, progressX + progressWidth, getHeight() - 0, progressPaint);
        canvas.drawRect(leftX + halfBorder, halfBorder, rightX - halfBorder, getHeight() - halfBorder - 0, borderPaint);
        // Masks shade the unselected parts, leaving one handle width clear at each outer view
        // edge.
        canvas.drawRect(handleWidth, 0, leftX, getHeight(), maskPaint);
        canvas.drawRect(rightX, 0, getWidth() - handleWidth, getHeight(), maskPaint);
        // rectX is the inner left edge of the selection and rectR its inner width between the
        // handles; VideoTrimView exposes both.
        rectX = leftX + handleWidth;
        rectR = rightX - handleWidth - rectX;
        canvas.drawRect(leftX, 0, leftX + handleWidth, getHeight(), handlePaint);
        canvas.drawRect(rightX - handleWidth, 0, rightX, getHeight(), handlePaint);
        // Each chevron box is progressWidth wide and handleHeight tall, centred on its handle bar.
        Rect leftTouchRect = new Rect(leftX, 0, leftX + handleWidth, getHeight());
        Rect rightTouchRect = new Rect(rightX - handleWidth, 0, rightX, getHeight());
        leftTouchRect = centerRect(leftTouchRect, progressWidth, handleHeight);
        rightTouchRect = centerRect(rightTouchRect, progressWidth, handleHeight);
        handleLinePaint.setColor(Color.BLACK);
        drawHandle(canvas, leftTouchRect, true);
        drawHandle(canvas, rightTouchRect, false);
        // The marker travels the inner width less its own width, so at 100% it meets the right
        // handle; e.g. leftX 0, rightX 600, 30 px handles, 10 px marker at 50% put it at 30 + 0.5
        // * 530 = 295.
        float widthRaw = rightX - handleWidth - (leftX + handleWidth) - handleGapWidth;
        float markerX = leftX + handleWidth + (progressSeconds / maxProgressWidth) * widthRaw;
        handleLinePaint.setColor(progressColor);
        canvas.drawRoundRect(markerX, 0, markerX + handleGapWidth, getHeight(), cornerRadius, cornerRadius, handleLinePaint);
    }

    /**
     * Two lines run from the middles of the box's top and bottom edges to the vertical centre of
     * its left edge (left handle) or right edge (right handle), forming a chevron.
     */
    public final void drawHandle(Canvas canvas, Rect touchRect, boolean isLeftHandle) {
        int pivotX = isLeftHandle ? touchRect.left : touchRect.right;
        canvas.drawLine(touchRect.left + (touchRect.width() / 2f), touchRect.top,
                pivotX, touchRect.top + (touchRect.height() / 2f), handleLinePaint);
        canvas.drawLine(touchRect.left + (touchRect.width() / 2f), touchRect.bottom,
                pivotX, touchRect.top + (touchRect.height() / 2f), handleLinePaint);
    }

    /**
     * Returns a rect of the given size centred on originalRect; integer halving rounds toward zero
     * and margins go negative when the window is larger, e.g. a 30 px rect and 15 px window give
     * margin 7.
     */
    public final Rect centerRect(Rect originalRect, int windowWidth, int windowHeight) {
        // 计算需要添加的 margin
        int marginX = (originalRect.width() - windowWidth) / 2;
        int marginY = (originalRect.height() - windowHeight) / 2;

        // 计算新矩形的左边、顶边、右边和底边
        int newLeft = originalRect.left + marginX;
        int newTop = originalRect.top + marginY;
        int newRight = newLeft + windowWidth;
        int newBottom = newTop + windowHeight;

        return new Rect(newLeft, newTop, newRight, newBottom);
    }

    /**
     * Takes milliseconds and stores seconds.
     */
    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration / 1000f;
        // When the video exceeds the maximum, the window is centred: e.g. 100 s with a 30 s
        // maximum starts at 35 and ends at 65.
        if (maxTrimSeconds >= 0 && this.videoDuration > maxTrimSeconds) {
            float windowStart = (this.videoDuration - maxTrimSeconds) / 2f;
            setTrimRange(Math.round(windowStart), maxTrimSeconds);
        }
        minGap = unitScale / this.videoDuration;
        // Reports the resulting range with the finished flag true.
        if (trimPositionListener != null) {
            float left = Math.min(this.videoDuration, this.videoDuration * (leftRatio));
            float right = Math.min(this.videoDuration, this.videoDuration * (rightRatio));
            trimPositionListener.onTrimPositionChanged(left, right, leftHandleTouched, rightHandleTouched, true);
        }
    }

    /**
     * Sets minGap from the maximum instead of the duration; a later setVideoDuration recomputes it
     * from the duration.
     */
    public void setMaxTrimInSecond(int maxTrimSeconds) {
        this.maxTrimSeconds = maxTrimSeconds;
        minGap = unitScale / this.maxTrimSeconds;
    }

    // 按裁剪规则计算左右控制点的像素位置，不改变当前状态
    public PointF computeTrimPoints(float start, float offset) {
        // Applies the same clamps in the same order as setTrimRange but returns pixels, x left and
        // y right; e.g. start 10, offset 20, 100 s, 500 px and no maximum give (50, 150).
        float end = start + offset;
        float right = end / videoDuration;
        float left = Math.max(Math.min(start / videoDuration, right - minGap), 0);
        if (maxTrimSeconds >= 0) left = Math.max(left, right - (maxTrimSeconds / videoDuration));
        right = Math.min(Math.max(right, minGap + left), 1);
        if (maxTrimSeconds >= 0) right = Math.min(right, (maxTrimSeconds / videoDuration) + left);
        return new PointF(left * getWidth(), right * getWidth());
    }

    public void setTrimRange(float start, float offset) {
        float end = start + offset;
        leftRatio = start / videoDuration;
        rightRatio = end / videoDuration;
        // Left is clamped against the unclamped right, then right against the final left: at least
        // minGap apart, within 0 to 1, and no longer than maxTrimSeconds when a maximum is set.
        leftRatio = Math.max(Math.min(leftRatio, rightRatio - minGap), 0);
        if (maxTrimSeconds >= 0) leftRatio = Math.max(leftRatio, rightRatio - (maxTrimSeconds / videoDuration));
        rightRatio = Math.min(Math.max(rightRatio, leftRatio + minGap), 1);
        if (maxTrimSeconds >= 0) rightRatio = Math.min(rightRatio, leftRatio + (maxTrimSeconds / videoDuration));
        invalidate();
    }

    /**
     * Notifies no listener; the range is reported on the next touch event.
     */
    public void reset() {
        leftRatio = 0f;
        rightRatio = 1f;
        progressX = 0;
        invalidate();
    }

    /**
     * The booleans are passed, in order, the left-handle flag, the right-handle flag and a flag
     * that is true except on down and move events.
     */
    public interface TrimPositionListener {
        /**
         * @param start 起始时间 单位：秒
         * @param end   结束时间 单位：秒
         */
        void onTrimPositionChanged(float start, float end, boolean isClick, boolean shift, boolean isStart);
    }

    public void setSeekChangeEvent(SeekChangeListener seekChangeListener) {
        this.seekChangeListener = seekChangeListener;
    }

    public SeekChangeListener seekChangeListener;

    /**
     * Same clamp as a line drag in onScroll, with progress a fraction of the full width; e.g. 0.5
     * at 600 px with leftX 0, rightX 600 and width 15 gives 315.
     */
    public void setProgress(float progress) {
        if (notSeeking) {
            // 直接设置 不经过事件
            // 需要限制范围在handle left 和 handle right之间
            progressX = Math.min(rightX - progressWidth, Math.max(leftX, (int) (progress * getWidth())) + progressWidth);
            invalidate();
        }
    }

    /**
     * Only stores the flag; nothing is redrawn.
     */
    public void setTrimEnable(boolean trimEnabled) {
        this.trimEnabled = trimEnabled;
    }

    /**
     * A handle drag sends onSeekStart on press, onLeftSeek or onRightSeek on each move, and
     * onSeekEnd on release or cancel.
     */
    public interface SeekChangeListener {
        void onLeftSeek(float percent);

        void onRightSeek(float percent);

        void onSeekStart();

        void onSeekEnd();
    }
}
