/*
 * SeekBar for playback that converts between progress and timestamps through a list of DateRange
 * segments, each pairing a time span with a progress span. It draws a time ruler from the
 * timeDurations map, labelling long entries and ticking every ten minutes, and redraws the thumb
 * on top. One finger on or near the thumb drags it, and the parent is told not to intercept. Two
 * fingers pinch, and the accumulated scale widens the view's own layout width through applyZoom. A
 * TouchController can veto touch handling altogether.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.bz.playback.model.DateRange;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TimeSeekbar extends SeekBar {
    private List<DateRange> segments;
    /**
     * When set and isTouchAllowed returns false, onTouchEvent ignores the event.
     */
    public TouchController touchListener;
    /**
     * Chooses the precision getDatePrec reports; the default 5 maps to 1.
     */
    public int zoomLevel;
    /**
     * True from a down or second-pointer down until an up or pointer up.
     */
    public boolean touching;
    private HashMap<String, Long> timeDurations;
    private HashMap<String, String> textLabels;
    private Paint tickPaint;
    private Paint textPaint;
    private int tickHeight;
    /**
     * Milliseconds of recorded time per pixel of ruler width, recomputed on each draw.
     */
    private float msPerPixel;
    /**
     * Product of every pinch ratio so far, not clamped itself; updateScale hands applyZoom the
     * value capped at maxScale.
     */
    private float currentScale;
    private Drawable thumb;
    private float maxScale = 3.0f;
    /**
     * Width captured at the first zoom; it is 0 until then, and later zooms scale from it.
     */
    private int originalWidth = 0;
    /**
     * 1 while a two-finger pinch is in progress, -1 otherwise.
     */
    private int pointerMode = -1;
    /**
     * Set when a second finger goes down and cleared only on the final ACTION_UP, so after a pinch
     * the remaining finger cannot drag the thumb.
     */
    private boolean isScaling = false;
    private boolean thumbTouched = false;
    /**
     * Distance between the first two pointers at the previous zoom step.
     */
    private float lastSpan = 0;

    public interface TouchController {
        boolean isTouchAllowed();
    }

    public TimeSeekbar(Context context) {
        super(context);
        zoomLevel = 5;
        timeDurations = new HashMap<>();
        textLabels = new HashMap<>();
        currentScale = 1.0f;
        touching = false;
        segments = new CopyOnWriteArrayList<DateRange>();
        msPerPixel = 0;
        initPaints();
    }

    public TimeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        zoomLevel = 5;
        timeDurations = new HashMap<>();
        textLabels = new HashMap<>();
        currentScale = 1.0f;
        touching = false;
        segments = new CopyOnWriteArrayList<DateRange>();
        msPerPixel = 0;
        initPaints();
    }

    public TimeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        zoomLevel = 5;
        timeDurations = new HashMap<>();
        textLabels = new HashMap<>();
        currentScale = 1.0f;
        touching = false;
        segments = new CopyOnWriteArrayList<DateRange>();
        msPerPixel = 0;
        initPaints();
    }

    /**
     * Scales by the ratio of the new finger distance to the previous one and stores the new
     * distance, so each call applies only its own change. For example, from scale 1, a span
     * growing from 200 to 300 gives 1.5, then 300 to 240 gives 1.2.
     */
    private float updateScale(float lastTouchSpace, float newDist) {
        currentScale *= (newDist / lastTouchSpace);
        lastSpan = newDist;
        VLog.v("TimeSeekbar", "lastTouchSpace:" + lastTouchSpace + ",newDist:" + newDist + ",scale:" + currentScale);
        return (currentScale > maxScale) ? maxScale : currentScale;
    }

    /**
     * Straight-line distance between pointers 0 and 1; 0 when only one pointer is down.
     */
    public static float getPointerSpan(MotionEvent event) {
        if(event.getPointerCount() <= 1) {
            return 0;
        } else {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
    }

    private void initPaints() {
        int scaleColor = getResources().getColor(R.color.widget_seekbar_dial);
        int textColor = getResources().getColor(R.color.widget_seekbar_text);

        tickPaint = new Paint();
        tickPaint.setColor(scaleColor);
        tickPaint.setStrokeWidth(2.0f);

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_8));
    }

    /**
     * The first call records the current width and sets maxScale to ten times the last segment's
     * endProgress per pixel of that width, at least 1. For example, endProgress 8640 over 1080 px
     * gives 80. The new width is originalWidth * scale but never less than originalWidth, so
     * pinching in cannot shrink the bar below its first size.
     */
    private void applyZoom(float scale) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (originalWidth == 0) {
            originalWidth = getWidth();
            maxScale = (segments.size() > 0) ?
                    (segments.get(segments.size() - 1).endProgress / (float) originalWidth * 10) : 0;
            maxScale = maxScale < 1 ? 1 : maxScale;
        }
        int width = (int) (originalWidth * scale);
        lp.width = (width >= originalWidth) ? width : originalWidth;
        VLog.v("TimeSeekbar", "mOrginalWidth:" + originalWidth + ",WIDTH:" + lp.width + ",HEIGHT:" + lp.height);
        setLayoutParams(lp);
        if ((int) (getLeft() * scale / currentScale) > lp.width) {
            int maxWidth = lp.width;
        }
        requestLayout();
    }

    private void drawTimeScale(Canvas canvas) {
        // 把坐标原点移动到seekbar的左侧边界
        canvas.translate(getPaddingLeft(), 0);

        // 获取总时间长度，单位：秒
        long totalDuration = 0;
        for (long duration : this.timeDurations.values())
            totalDuration += duration;
        // With no durations nothing is drawn; a zero total would otherwise make msPerPixel 0 and
        // every x below a division by zero.
        if (totalDuration == 0) return;

        // 计算每像素表示多少毫秒
        int totalWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int totalHeight = getHeight();
        // Minor ticks span from half to three quarters of the height, hour ticks from a quarter to
        // three quarters.
        tickHeight = totalHeight / 4;
        // For example, 2 hours (7200 s) over 720 px gives 10000 ms per pixel, so a ten-minute gap
        // is 60 px.
        msPerPixel = totalDuration * 1000.0f / totalWidth;
        ArrayList<String> keyList = new ArrayList<String>();
        keyList.addAll(timeDurations.keySet());
        // Keys are sorted as strings, so entries are laid out in lexicographic key order, each
        // starting where the previous one ends.
        Collections.sort(keyList);

        // 按照顺序依次画每个时间片
        long total = 0;
        for (String key : keyList) {
            // Each entry's start x comes from the running total, so stepping in the tick loop does
            // not carry into the next entry.
            float x = total / msPerPixel;
            canvas.drawLine(x, 0, x, totalHeight, tickPaint);
            long duration = timeDurations.get(key) * 1000;
            total += duration;
            // 把时间片的开始标识出来
            boolean drawLabel = (duration > 1200000) || (timeDurations.size() == 1);
            if (drawLabel) {
                // Key labels sit at tickHeight near the top; otherwise the textLabels entry, or
                // the key when it has none, is drawn near the bottom.
                if (AppConfig.useTimeKeyLabels()) {
                    canvas.drawText(key, x + 2, tickHeight, textPaint);
                } else {
                    String label = textLabels.get(key);
                    if (label != null)
                        canvas.drawText(label, x + 2, totalHeight - 2, textPaint);
                    else
                        canvas.drawText(key, x + 2, totalHeight - 2, textPaint);
                }
            }

            // 按10分钟的粒度均分，不足10分钟的部分按比例
            while (duration >= 0) {
                int spaceCount = 6; // 1小时画6条线
                // Each pass covers one hour: a full hour gets 6 ticks ten minutes apart, and a
                // remainder gets floor(6 * remaining / 1 hour). For 25 minutes that is 6 * 1500000
                // / 3600000 = 2 ticks, at +10 and +20 minutes. An exact multiple of an hour ends
                // with one extra pass that draws nothing.
                if (duration < 3600000) spaceCount = (int) (6 * duration / 3600000);
                for (int i = 0; i < spaceCount; i++) {
                    x += 3600 * 1000 / 6 / msPerPixel;
                    // The sixth tick of a full hour falls on the hour and is drawn taller,
                    // starting at tickHeight instead of 2 * tickHeight.
                    if (i < 5)
                        canvas.drawLine(x, tickHeight * 2, x, totalHeight - tickHeight, tickPaint);
                    else
                        canvas.drawLine(x, tickHeight, x, totalHeight - tickHeight, tickPaint);
                }
                duration -= 3600 * 1000;
            }
        }
    }

    /**
     * Tests the raw touch point against the bounds of the drawable kept by setThumb, widened by
     * isInsideExpandedBounds.
     */
    private boolean isThumbTouched(MotionEvent event) {
        Rect bounds = thumb.getBounds();
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (isInsideExpandedBounds(bounds, x, y)) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized void setDataSource(List<DateRange> segments) {
    }

    /**
     * A date matches a segment if it lies within 10 units of either end, then maps linearly. For
     * example, start 1000, duration 600 and progress 0 to 300 give 300 * 300 / 600 = 150 for date
     * 1300. Returns 0 with no segments and -1 when no segment gives a result within 0..getMax(); a
     * date just before startTime yields negative progress and is rejected.
     */
    public int getProgressForDate(long date) {
        if (segments == null || segments.size() <= 0)
            return 0;
        for (DateRange segment : segments) {
            if (segment.startTime - 10 <= date && segment.endTime + 10 >= date) {
                int progress = (int) ((date - segment.startTime) * (segment.endProgress - segment.startProgress) / segment.duration);
                progress += segment.startProgress;
                if (progress >= 0 && progress <= getMax())
                    return progress;
            }
        }
        return -1;
    }

    /**
     * Finds the first segment whose progress span contains progress and interpolates inside it,
     * dividing by the span plus one. Progress past the last segment maps to its endTime; anything
     * else unmatched, before the first segment or in a gap, maps to the first segment's startTime.
     */
    public long getDateForProgress(int progress) {
        if (segments == null || segments.size() <= 0)
            return 0;
        DateRange theSegment = null;
        for (DateRange segment : segments) {
            if (segment.startProgress <= progress && progress <= segment.endProgress) {
                theSegment = segment;
                break;
            }
        }
        if (theSegment != null) {
            progress -= theSegment.startProgress;
            return theSegment.startTime + progress * theSegment.duration / (theSegment.endProgress-theSegment.startProgress+1);
        } else {
            DateRange lastSegment = segments.get(segments.size()-1);
            if (progress > lastSegment.endProgress)
                return lastSegment.endTime;
            else
                return segments.get(0).startTime;
        }
    }

    /**
     * Grows the thumb rectangle by three widths left and right and by one and a half heights above
     * and below. For example, a 40-wide thumb at 100..140 accepts x from -20 up to but not
     * including 260. Empty bounds never match.
     */
    public boolean isInsideExpandedBounds(Rect bounds, int x, int y) {
        int touchScopePadding = (int) ((bounds.right-bounds.left) * 3.0);  // click can be longer than 3 times thumb
        int touchScopePaddingY = (int) ((bounds.bottom-bounds.top)* 1.5);
        int left = bounds.left;
        int right = bounds.right;
        int top = bounds.top;
        int bottom = bounds.bottom;

        if (left < right && top < bottom) {
            return
                    x >= left - touchScopePadding
                            && x < right + touchScopePadding
                            && y >= top - touchScopePaddingY
                            && y < bottom + touchScopePaddingY;
        }
        return false;
    }

    /**
     * Same lookup as getProgressForDate but without the range check. Dates outside all segments
     * snap to the last endProgress or the first startProgress, and a date in a gap snaps to the
     * start of the first segment that begins at or after it.
     */
    public int getNearestProgress(long date) {
        if (segments == null || segments.size() <= 0)
            return 0;
        for (DateRange segment : segments) {
            if (segment.startTime - 10 <= date && segment.endTime + 10 >= date) {
                int progress = (int) ((date - segment.startTime) * (segment.endProgress - segment.startProgress) / segment.duration);
                progress += segment.startProgress;
                return progress;
            }
        }

        DateRange lastSegment = segments.get(segments.size() - 1);
        DateRange firstSegment = segments.get(0);
        if (date >= lastSegment.endTime) {
            return lastSegment.endProgress;
        } else if (date <= firstSegment.startTime) {
            return firstSegment.startProgress;
        }

        for (DateRange s : segments) {
            if (s.startTime >= date && s.endTime >= date)
                return s.startProgress;
        }
        return lastSegment.endProgress;
    }

    public long getCurDate() {
        int progress = getProgress();
        return getDateForProgress(progress);
    }

    /**
     * Going by the case comments, the values are seconds: 4 gives 10, 3 gives 60, 2 gives 3600,
     * and every other level, including the default 5, gives 1.
     */
    public long getDatePrec() {
        long datePrec = 1;// 1s
        switch (zoomLevel) {
            case 4:
                datePrec = 10; // 10s
                break;
            case 3:
                datePrec = 60; // 1m
                break;
            case 2:
                datePrec = 3600; // 1h
                break;
            case 1:
            case 0:
            default:
                break;
        }
        return datePrec;
    }

    /**
     * Passes getProgressForDate's result straight on, including -1 for an unmatched date and 0 for
     * an empty list.
     */
    public synchronized void setProgressByDate(long date) {
        int progress = getProgressForDate(date);
        setProgress(progress);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // save/restore undoes the padding translation made in drawTimeScale, so the thumb's own
        // translation starts from the view origin.
        canvas.save();
        drawTimeScale(canvas);
        canvas.restore();

        // The thumb is painted again after the ruler so the tick lines stay underneath it.
        if(thumb != null) {
            canvas.save();
            // Translate the padding. For the x, we need to allow the thumb to
            // draw in its extra space.
            canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
            thumb.draw(canvas);
            canvas.restore();
        }
    }
    /**
     * Adds no behaviour beyond taking this object's lock, the same one onDraw, setProgressByDate
     * and setDataSource hold.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A vetoing TouchController makes the view ignore the event before any flag is updated.
        if (null != this.touchListener && !this.touchListener.isTouchAllowed())
            return false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            VLog.v("TimeSeekbar", "ACTION_DOWN");
            TimeSeekbar.this.touching = true;
            // The tip is shown but handling continues, so the gesture still proceeds.
            if (!isEnabled() || segments.size() <= 0) {
                ToastUtils.showToast(R.string.camera_no_playback_files_tip);
            }
            // Grabbing the thumb stops the parent from intercepting, so a horizontal drag moves
            // the thumb instead of scrolling the container.
            if (isThumbTouched(event)) {
                thumbTouched = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
        case MotionEvent.ACTION_UP:
            TimeSeekbar.this.touching = false;
            break;
        // A second finger switches to pinch mode: the starting span is recorded and any thumb drag
        // ends.
        case MotionEvent.ACTION_POINTER_DOWN: {
            VLog.v("TimeSeekbar", "ACTION_POINTER_DOWN");
            TimeSeekbar.this.touching = true;
            lastSpan = getPointerSpan(event);
            pointerMode = 1;
            isScaling = true;
            thumbTouched = false;
            break;
        }

        case MotionEvent.ACTION_POINTER_UP:
            VLog.v("TimeSeekbar", "ACTION_POINTER_UP");
            TimeSeekbar.this.touching = false;
            // The last pinch step is applied when a finger lifts, then pinch mode ends, while
            // isScaling stays set until the final up.
            if (pointerMode == 1) {
                float span = getPointerSpan(event);
                float curScale = updateScale(lastSpan, span);
                applyZoom(curScale);
                pointerMode = -1;
            }
            break;
        // Each move during a pinch rescales by the span change since the previous event; the case
        // falls through to default, which only breaks.
        case MotionEvent.ACTION_MOVE: {
            if (pointerMode == 1) {
                float span = getPointerSpan(event);
                float curScale = updateScale(lastSpan, span);
                applyZoom(curScale);
            }
        }

        default:
            break;
        }

        // Thumb drags go to SeekBar so progress follows the finger, and the final up lets the
        // parent intercept again.
        if (!isScaling && thumbTouched) {
            if ((event.getAction() & MotionEvent.ACTION_MASK)
                    == MotionEvent.ACTION_UP) {
                thumbTouched = false;
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            return super.onTouchEvent(event);
        } else {
            // Outside a thumb drag, the final up clears the pinch state.
            if ((event.getAction() & MotionEvent.ACTION_MASK)
                    == MotionEvent.ACTION_UP) {
                VLog.v("TimeSeekbar", "ACTION_UP");
                pointerMode = -1;
                isScaling = false;
            }

            // A down away from the thumb never reaches SeekBar, so touching elsewhere does not
            // move the progress; while scaling, every event is consumed here.
            if (!isScaling && (event.getAction() & MotionEvent.ACTION_MASK)
                    != MotionEvent.ACTION_DOWN) {
                return super.onTouchEvent(event);
            }
            return true;
        }
    }

    public void setAllowTouchListener(TouchController touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * The drawable is also kept locally for the hit test in isThumbTouched and the redraw in
     * onDraw.
     */
    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.thumb = thumb;
    }
}
