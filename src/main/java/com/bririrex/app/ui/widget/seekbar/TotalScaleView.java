/*
 * Draws an overview ruler across all recording ranges and converts between thumb pixel positions,
 * recorded times in seconds, and time offsets that skip the gaps between ranges. setDataSource
 * replaces the ranges and groups their durations by a formatted key. onDraw derives milliseconds
 * per pixel from the total grouped duration and the track width, lays out each range's pixel span,
 * and draws one boundary line per key with ten-minute ticks. timeToPosition and positionToTime
 * read the spans from the last layout, so they need a draw after each data change. The thumb is
 * moved through its RelativeLayout left margin and read back through window coordinates cached in
 * onLayout.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.bz.playback.model.DateRange;
import com.bririrex.app.sdk.format.DateFormatPatterns;
import com.bririrex.app.sdk.utils.VLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class TotalScaleView extends View {
    private static String logTag   = "TotalScaleView";
    private List<DateRange> segments = new ArrayList<DateRange>();
    /**
     * Total recorded seconds per formatted key; rebuilt by recomputeDurations and summed in
     * onDraw.
     */
    private HashMap<String, Long> segmentDurations = new HashMap<String, Long>();
    /**
     * Label text per key, drawn in place of the key when AppConfig.useSegmentKeyLabel is false.
     */
    private HashMap<String, String> segmentLabels = new HashMap<String, String>();

    private int tickInset;

    /**
     * Milliseconds per pixel, computed in onDraw; 0 until the first successful draw.
     */
    private int timePerPixel;
    private int thumbWidth;
    private int contentWidth;
    private int contentHeight;
    private View thumbView;

    private int[] windowLocation = new int[2];

    private Paint tickPaint = new Paint();
    private Paint textPaint = new Paint();
    /**
     * Reused on each draw to order the keys by string comparison.
     */
    ArrayList<String> sortedKeys = new ArrayList<>();


    private SimpleDateFormat dateFormat;
    private SimpleDateFormat labelFormat;

    public TotalScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int dialColor = getResources().getColor(R.color.widget_seekbar_dial);
        int textColor = getResources().getColor(R.color.widget_seekbar_text);

        tickPaint.setColor(dialColor);
        tickPaint.setStrokeWidth(2.0f);

        textPaint.setColor(textColor);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_8));
    }

    /**
     * Adds each range's length in seconds to the key of its start time. A range with split times
     * is cut at each split, and each piece is credited to the key of the cut where it ends. The
     * tail after the last cut goes to that last key. Example: range 0..9000 split at 3600 and 7200
     * puts 3600 under key(3600) and 3600 + 1800 under key(7200).
     */
    private void recomputeDurations() {
        segmentDurations.clear();
        segmentLabels.clear();
        for (DateRange dateRange : segments) {
            String text = formatSegmentKey(dateRange.start);
            if (dateRange.splitTimes == null || dateRange.splitTimes.isEmpty()) {
                if (segmentDurations.containsKey(text)) {
                    segmentDurations.put(text, segmentDurations.get(text) + dateRange.end - dateRange.start);
                } else {
                    segmentDurations.put(text, dateRange.end - dateRange.start);
                }

            } else {
                long last = dateRange.start;
                for (Long tmp : dateRange.splitTimes) {
                    text = formatSegmentKey(tmp);
                    if (segmentDurations.containsKey(text)) {
                        segmentDurations.put(text, segmentDurations.get(text) + tmp - last);
                    } else {
                        segmentDurations.put(text, tmp - last);
                    }
                    // Each key's label is the time its piece began.
                    segmentLabels.put(text, formatLabel(last));
                    last = tmp;
                }
                segmentDurations.put(text, segmentDurations.get(text) + dateRange.end - last);
            }
            // Overwrites the label of the last key used with the range's own start time.
            segmentLabels.put(text, formatLabel(dateRange.start));
        }

    }

    /**
     * 计算刻度
     */
    private void layoutSegments() {
        // Ranges are placed back to back from pixel 0, so every integer from the first startPos to
        // the last endPos falls in some range. Example: 600 s at 1000 ms per pixel spans 0..600,
        // and the next range starts at 601.
        int last = 0;
        for (DateRange dateRange : segments) {
            dateRange.startPos = last;
            dateRange.endPos = (int) (dateRange.startPos + (dateRange.duration * 1000 / timePerPixel));
            last = dateRange.endPos + 1;// 间隔一个刻度
        }
    }

    /**
     * 根据给定时间格式化分段键
     * @param t 时间，单位秒
     */
    private String formatSegmentKey(long t) {
        // The formatter is created once and shared by later calls, so the pattern is read from
        // DateFormatPatterns only on the first call.
        if (dateFormat == null) {
            String dateFormatPattern = DateFormatPatterns.getSegmentKeyPattern();
            dateFormat = new SimpleDateFormat(dateFormatPattern, AppConfig.locale);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        }
        return dateFormat.format(t * 1000);
    }

    /**
     * Finds the range holding the time, allowing 10 s on either side, and interpolates in
     * thousandths. Example: start 1000, duration 600, pixels 0..600 and time 1300 give scale 500
     * and position 300. A time in a gap maps to the end of the range before it, and a time before
     * every range maps to the first startPos. A time after all ranges, or any time when there are
     * no ranges, maps to getMax.
     */
    int timeToPosition(long time) {
        if (segments != null && segments.size() > 0) {
            for (DateRange dateRange : segments) {
                if (dateRange.start - 10 <= time && dateRange.end + 10 >= time) {
                    if (dateRange.duration == 0) {// 0长度的段，返回开始位置
                        return dateRange.startPos;
                    }
                    int scale = (int) (((time - dateRange.start) * 1000) / dateRange.duration);
                    return dateRange.startPos + (dateRange.endPos - dateRange.startPos) * scale / 1000;
                }
            }
            DateRange prev = null;
            for (DateRange dateRange : segments) {
                if (dateRange.start > time) {
                    if (prev == null) {
                        return dateRange.startPos;
                    } else {
                        return prev.endPos;
                    }

                }
                prev = dateRange;
            }
        }
        return this.getMax();
    }

    /**
     * 将位置信息转换成时间 单位秒
     */
    long positionToTime(int position) {
        if (segments == null || segments.isEmpty()) {
            // With no ranges, the result is the current wall time shifted by the default zone's
            // raw offset, in seconds.
            long t = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
            return t / 1000;
        }
        DateRange curRange = null;
        for (DateRange dateRange : segments) {
            if (dateRange.startPos <= position && position <= dateRange.endPos) {
                curRange = dateRange;
                break;
            }
        }
        if (curRange != null) {
            if (curRange.endPos == curRange.startPos) {// 0长度的段，返回开始时间
                return curRange.start;
            }
            long time;
            if (position == curRange.startPos) {
                time = curRange.start;
            } else if (position == curRange.endPos) {
                time = curRange.start + curRange.duration;
            } else {
                // 段内插值
                int p = ((position - curRange.startPos) * 1000) / (curRange.endPos - curRange.startPos);
                time = curRange.start + (curRange.duration * p / 1000);
            }
            return time;
        } else {
            // layoutSegments leaves no pixel between ranges, so this branch is reached only before
            // the first range or after the last one.
            DateRange last = segments.get(segments.size() - 1);
            // 选中的是最后
            if (position > last.endPos) {
                return last.end;
            } else { // 选中第一段前面
                return segments.get(0).start;
            }
        }
    }

    /**
     * Takes time and offset in milliseconds and moves the offset through recorded time only,
     * jumping across gaps between ranges. Each range's timeScale converts offset seconds to
     * recorded seconds, so maxRangeOffset is how much offset the rest of the range can absorb.
     * Example with timeScale 1 and ranges 100..200 and 300..400 s: 150000 plus 80000 uses 50 s to
     * reach 200, moves to 300 with 30 s left, and returns 330000. Past the last or first range,
     * the result extrapolates with that range's scale.
     */
    public long offsetTime(long time, long offset) {
        if (offset == 0 || segments == null || segments.isEmpty()) {
            return time + offset;
        }

        // Milliseconds of the input are dropped here, so results from this point land on whole
        // seconds.
        time /= 1000;
        long secondOffset = Math.round(offset / 1000f);// 转换成秒

        DateRange startDateRange = null;
        // 查找起始时间的dateRange
        for (DateRange dateRange : segments) {
            if (dateRange.start <= time && time <= dateRange.end) {
                startDateRange = dateRange;
                break;
            }
        }
        if (startDateRange != null) {
            // 单位：秒
            long remain = Math.abs(secondOffset);
            int seriesIndex = segments.indexOf(startDateRange);
            DateRange curRange = startDateRange;
            while (true) {
                // 计算当前段的最大偏移
                long maxRangeOffset;
                if (secondOffset > 0) {
                    maxRangeOffset = Math.round((curRange.end - time) / curRange.timeScale);
                    if (remain == maxRangeOffset) {
                        return curRange.end * 1000;
                    } else if (remain < maxRangeOffset) {
                        return time * 1000 + (long) (remain * curRange.timeScale * 1000);
                    }
                    seriesIndex++;
                    if (seriesIndex >= segments.size()) {
                        // 偏移范围超过了时间范围
                        return time * 1000 + (long) (remain * curRange.timeScale * 1000);
                    }
                    curRange = segments.get(seriesIndex);
                    time = curRange.start;
                } else {
                    maxRangeOffset = Math.round((time - curRange.start) / curRange.timeScale);
                    if (remain == maxRangeOffset) {
                        return curRange.start * 1000;
                    } else if (remain < maxRangeOffset) {
                        return time * 1000 - (long) (remain * curRange.timeScale * 1000);
                    }
                    seriesIndex--;
                    if (seriesIndex < 0) {
                        // 偏移范围超过了时间范围
                        return time * 1000 - (long) (remain * curRange.timeScale * 1000);
                    }
                    curRange = segments.get(seriesIndex);
                    time = curRange.end;
                }
                remain -= maxRangeOffset;
            }
        } else {
            // A time outside every range just adds the rounded seconds.
            return (time + secondOffset) * 1000;
        }

    }

    /**
     * Takes seconds and creates its single UTC formatter once, as formatSegmentKey does.
     */
    public String formatLabel(long time) {
        if (labelFormat == null) {
            String dateFormatPattern = DateFormatPatterns.getLabelPattern();
            labelFormat = new SimpleDateFormat(dateFormatPattern, AppConfig.locale);
            labelFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        }
        return labelFormat.format(time * 1000);
    }

    long getCurrentTime() {
        return positionToTime(getProgress());
    }

    /**
     * Range of the thumb's left margin; thumbWidth is refreshed only in onDraw.
     */
    public int getMax() {
        return contentWidth - thumbWidth;
    }

    public int getProgress() {
        int[] location = new int[2];
        thumbView.getLocationInWindow(location);
        // The thumb centre, measured from its centre at progress 0 via this view's cached window
        // position.
        return location[0] - windowLocation[0];
    }

    /**
     * 画线
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (thumbView != null) {
            thumbWidth = thumbView.getWidth();
        }

        // 所有段总时间
        long totalTime = 0;
        for (Long segmentDuration : segmentDurations.values()) {
            totalTime += segmentDuration;
        }
        // 每像素对应的时间
        if (totalTime == 0 || getMax() == 0) {
            super.onDraw(canvas);
            return;
        }
        // Example: 7200 s of recording over 720 px gives 10000 ms per pixel.
        timePerPixel = (int) ((totalTime * 1000) / getMax());
        // A total in milliseconds smaller than the pixel count gives 0, and the method returns
        // without calling super.onDraw.
        if (timePerPixel <= 0) {
            VLog.w(logTag, "scaleTime <= 0");
            return;
        }
        // 设置每个segment的位置信息
        layoutSegments();

        // Keys are drawn in string order, and x advances by each key's duration, not by the range
        // spans from layoutSegments.
        sortedKeys.clear();
        sortedKeys.addAll(segmentDurations.keySet());
        Collections.sort(sortedKeys);
        long lastDuration = 0;
        // segment信息
        for (String key : sortedKeys) {
            // Half the thumb width is added so the lines line up with the thumb's centre.
            int x = (int) (lastDuration / timePerPixel) + (thumbWidth / 2);
            // 竖直线
            canvas.drawLine(x, 0, x, contentHeight, tickPaint);
            lastDuration += segmentDurations.get(key) * 1000;
            // A group is also labelled when it is the only one.
            boolean showText = segmentDurations.get(key) * 1000 > 1200 * 1000  || segmentDurations.size() == 1;
            if (showText) {// > 20分钟才显示
                // Key text goes at the top inset; label text, or the key when no label exists,
                // goes at the bottom.
                if (AppConfig.useSegmentKeyLabel()) {
                    canvas.drawText(key, x + 2, tickInset, textPaint);
                } else {
                    String text = segmentLabels.get(key);
                    if (text != null) {
                        canvas.drawText(text, x + 2, contentHeight - 2, textPaint);
                    } else {
                        canvas.drawText(key, x + 2, contentHeight - 2, textPaint);
                    }
                }
            }
            long duration = segmentDurations.get(key) * 1000;
            // Each pass covers one hour: six ten-minute ticks with the sixth drawn taller, or
            // fewer ticks for a partial hour. Example: 90 min gives 6 ticks, then 3. A whole
            // number of hours ends with a pass that draws 0 ticks.
            while (duration >= 0) {
                int count = 6;
                if (duration < 60 * 60 * 1000) {
                    count = (int) (6 * duration / (60 * 60 * 1000));
                }
                for (int i = 0; i < count; i++) { // 计算x的位置
                    // Ten minutes converted to pixels with integer division, e.g. 60 px at 10000
                    // ms per pixel.
                    x += (10 * 60 * 1000) / timePerPixel;
                    if (i < 5) {
                        canvas.drawLine(x, tickInset * 2, x, contentHeight - tickInset, tickPaint);
                    } else {
                        canvas.drawLine(x, tickInset, x, contentHeight - tickInset, tickPaint);
                    }
                }
                duration -= 60 * 60 * 1000;
            }

        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-caches size, quarter-height inset and window position whenever the size changes.
        if (this.contentWidth != getWidth() || this.contentHeight != getHeight()) {
            this.contentWidth = getWidth();
            this.contentHeight = getHeight();
            this.tickInset = contentHeight / 4;
            this.getLocationInWindow(this.windowLocation);
        }

    }

    /**
     * Pixel spans for the new data are laid out on the next draw.
     */
    synchronized void setDataSource(List<DateRange> newSegments) {
        segments.clear();
        segments.addAll(newSegments);
        recomputeDurations();
        invalidate();
    }

    public void setProgress(int progress) {
        // Requires thumbView to be set and to carry RelativeLayout params; the margin is clamped
        // to 0..getMax.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbView.getLayoutParams();
        params.leftMargin = progress;
        if (progress <= 0) {
            progress = 0;
            params.leftMargin = progress;
        } else if (progress >= getMax()) {
            progress = getMax();
            params.leftMargin = progress;
        }
        thumbView.setLayoutParams(params);
    }

    /**
     * Treats the argument as a time in seconds and moves the thumb to that time's position.
     */
    public void setProgressByTime(int progress) {
        setProgress(timeToPosition(progress));
    }

    void setThumbView(View view) {
        thumbView = view;
    }

}
