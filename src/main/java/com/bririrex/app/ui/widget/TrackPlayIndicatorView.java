/*
 * Draws a playback marker over a track chart. setValue takes GPS points and a mode, turns each
 * usable point into a chart value (speed in mode 0, altitude in mode 1), and records the value
 * range, start time and time span. setCurNedTranIndex picks the current point and triggers a
 * redraw. onDraw then draws a vertical line at that point's time, a circle at its value's height,
 * and labels with its speed and, when valid, its altitude. Nothing is drawn until
 * setCurNedTranIndex has been called, and setValue must fill the values first.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.gps.model.GpsPoint;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackPlayIndicatorView extends View {
    private Context context;
    private int marginRight;
    private int marginLeft;
    private Paint linePaint, circlePaint, speedBgPaint, elevationBgPaint;
    private Paint textPaint;
    private int circleRadius;
    private int lineColor;
    private int lineCount;
    private int chartHeight;
    private int mode = 1;

    private int maxValue;
    private int minValue;
    private int valueRange;
    private int fontSize;
    private int lineDistance;
    private int firstLineMarginTop;
    private List<GpsPoint> points = new ArrayList<>();
    /**
     * One chart value per accepted point, in display units, kept position for position with
     * valuePointIndexes.
     */
    private List<Integer> values = new ArrayList<>();
    // Index in points of each entry in values, in ascending order.
    private List<Integer> valuePointIndexes = new ArrayList<>();
    private long timeSpan;
    private long startTime;
    private int curIndex;
    /**
     * Stays 1 until setCurNedTranIndex sets it to 0, and onDraw skips the marker while it is
     * nonzero.
     */
    private int drawPending = 1;
    /**
     * Pixel width of the time axis, recomputed in each onDraw as the view width minus both
     * margins.
     */
    private double scale;
    private int viewWidth;

    public TrackPlayIndicatorView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TrackPlayIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public TrackPlayIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        loadDimens();
        initPaints();
    }

    /**
     * The chart's bottom edge stands for maxValue - valueRange. In mode 1 the bottom is 0 when
     * every value is positive (max 120, min 30 gives range 120), otherwise the minimum (max 120,
     * min -30 gives range 150). Other modes always use 0 as the bottom, so minTemp is unused
     * there.
     */
    private void updateRange(int maxTemp, int minTemp) {
        maxValue = maxTemp;
        if (mode == 1) {
            minValue = minTemp;

            if (minValue > 0) {
                valueRange = maxValue;
            } else {
                valueRange = maxValue - minValue;
            }
        } else {
            valueRange = maxValue;
        }
    }

    /**
     * Draws only after setCurNedTranIndex, and only when the point at curIndex has an entry in
     * values. values can be shorter than points, because filtered points add no entry.
     */
    private void drawCurrentPoint(Canvas canvas) {
        // 当前坐标位置
        int valueIndex = Collections.binarySearch(valuePointIndexes, curIndex);
        if (curIndex >= 0 && valueIndex >= 0) {
            // The time offset as a share of the span, spread over scale: marginLeft 20, an offset
            // of 30 in a span of 120 and a scale of 400 give x = 20 + 0.25 * 400 = 120.
            int x = (int) (marginLeft + (double) (points.get(curIndex).time - startTime) / timeSpan * scale);

            // Ends at the lowest grid line, which is firstLineMarginTop + chartHeight.
            canvas.drawLine(x, 0, x, firstLineMarginTop + (lineCount - 1) * lineDistance,
                    linePaint);
            // maxValue sits at firstLineMarginTop and maxValue - valueRange sits chartHeight below
            // it. For example, max 120, range 150, chartHeight 300 and value 45 give y = 150 +
            // firstLineMarginTop.
            // A zero range means every value sits at the bottom of the chart.
            int y = valueRange == 0 ? firstLineMarginTop + chartHeight
                    : (int) ((double) (maxValue - values.get(valueIndex)) / valueRange * chartHeight
                    + firstLineMarginTop);
            canvas.drawCircle(x, y, circleRadius,
                    circlePaint);
            // The label uses the point's raw speed, not the unit-converted chart value.
            String text = String.format(getResources().getString( R.string.track_detail_auto_play_speed_show),
                    StringUtils.getOnePointNum(points.get(curIndex).getSpeed()));
            Rect rect = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), rect);
            int recWidth = rect.width();
            int recHeight = rect.height();
            int padding = ScreenUtils.dip2px(context, 1.0F);
            // The box is centred on x because textPaint centres its text. It reaches one text
            // height above firstLineMarginTop and half a text height plus padding below it, around
            // the baseline at firstLineMarginTop + padding.
            canvas.drawRect(x - recWidth / 2 - padding, firstLineMarginTop - recHeight,
                    x + recWidth / 2 + padding, firstLineMarginTop + recHeight / 2 + padding,
                    speedBgPaint);
            canvas.drawText(text, x, firstLineMarginTop + padding, textPaint);

            // 海拔绘制
            if (points.get(curIndex).altitude != 10000) {
                String elevationText = String.format(getResources().getString( R.string.track_detail_auto_play_elevation_show),
                        points.get(curIndex).altitude);
                Rect elevationRect = new Rect();
                textPaint.getTextBounds(elevationText, 0, elevationText.length(), elevationRect);
                recWidth = elevationRect.width();
                recHeight = elevationRect.height();
                canvas.drawRect(x - recWidth / 2 - padding, 3 * firstLineMarginTop - recHeight,
                        x + recWidth / 2 + padding,
                        3 * firstLineMarginTop + recHeight / 2 + padding,
                        elevationBgPaint);
                canvas.drawText(elevationText, x, 3 * firstLineMarginTop + padding, textPaint);
            }
        }
    }

    /**
     * Must run before initPaints, which reads the lineColor and fontSize set here. With lineCount
     * fixed at 4, chartHeight spans three line distances, from the first grid line to the last.
     */
    private void loadDimens() {
        lineCount = 4;
        maxValue = 100;
        marginLeft = getResources().getDimensionPixelSize(R.dimen.track_point_statics_margin_left);
        marginRight = getResources().getDimensionPixelSize(R.dimen.track_point_statics_margin_right);
        lineDistance = getResources().getDimensionPixelSize(R.dimen.track_point_statics_line_distance);
        firstLineMarginTop = getResources().getDimensionPixelSize(R.dimen.track_point_statics_first_line_margin_top);
        chartHeight = (lineCount - 1) * lineDistance;
        fontSize = getResources().getDimensionPixelSize(R.dimen.font_size_10);
        circleRadius = getResources().getDimensionPixelSize(R.dimen.track_point_auto_circle_radius);
        lineColor = getResources().getColor(R.color.color_blue_0bd5fe);
    }

    private void initPaints() {
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(ScreenUtils.dip2px(context, 2.0F));
        linePaint.setColor(lineColor);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(getResources().getColor(R.color.white_full));

        speedBgPaint = new Paint();
        speedBgPaint.setAntiAlias(true);
        speedBgPaint.setStyle(Paint.Style.FILL);
        speedBgPaint.setColor(getResources().getColor(R.color.color_blue_18869f));

        elevationBgPaint = new Paint();
        elevationBgPaint.setAntiAlias(true);
        elevationBgPaint.setStyle(Paint.Style.FILL);
        elevationBgPaint.setColor(getResources().getColor(R.color.color_green_29a662));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(fontSize);
        textPaint.setColor(getResources().getColor(R.color.white_full));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Rebuilds values and valuePointIndexes together in ascending point order, so entry k of one
     * always matches entry k of the other, as the binary search in drawCurrentPoint needs.
     */
    private void getDrawValueAndMaxValue() {
        int maxTemp = Integer.MIN_VALUE;
        int minTemp = Integer.MAX_VALUE;
        values.clear();
        valuePointIndexes.clear();

        // 计算最大和最小值
        if (0 == mode) {
            for (int i = 0; i < points.size(); i++) {
                GpsPoint pT = points.get(i);
                // Mode 0 keeps only points with speedValid and rounds the converted speed up, so
                // 12.1 becomes 13.
                if (pT.speedValid) {
                    int sTemp = (int) Math.ceil(LengthUtils.getKmOrMile(pT.getSpeed()));
                    if (sTemp > maxTemp) {
                        maxTemp = sTemp;
                    }
                    values.add(sTemp);
                    valuePointIndexes.add(i);
                }
            }
            lineColor = getResources().getColor(R.color.color_blue_0bd5fe);
        } else if (1 == mode) {
            for (int i = 0; i < points.size(); i++) {
                GpsPoint pT = points.get(i);
                if(pT.altitude == 10000) {// 海拔非法值
                    continue;
                }
                int sTemp = (int) LengthUtils.getMeterOrFoot(pT.altitude);
                if (sTemp > maxTemp) {
                    maxTemp = sTemp;
                }
                if (sTemp < minTemp) {
                    minTemp = sTemp;
                }
                values.add(sTemp);
                valuePointIndexes.add(i);
            }
            lineColor = getResources().getColor(R.color.color_green_16e09b);
        }
        // A mode other than 0 or 1 leaves values empty and keeps the previous color.
        linePaint.setColor(lineColor);

        // timeSpan changes only when there are at least two points; otherwise it keeps its
        // previous value.
        if (points.size() > 1) {
            timeSpan = points.get(points.size() - 1).time - points.get(0).time;
        }

        // The first point's time is the zero of the x axis; an empty list keeps the old start
        // time.
        if (points.size() > 0) {
            startTime = points.get(0).time;
        }
        updateRange(maxTemp, minTemp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 坐标位置
        viewWidth = getWidth();
        scale = viewWidth - marginLeft - marginRight;
        if (drawPending == 0) {
            drawCurrentPoint(canvas);
        }
    }

    /**
     * postInvalidate lets the index be set from a thread other than the UI thread. The index is
     * matched against values only at draw time, and a point without a value draws nothing.
     */
    public void setCurNedTranIndex(int index) {
        curIndex = index;
        drawPending = 0;
        postInvalidate();
    }

    /**
     * Data loads only while no points or no values are held; once both are filled, later calls
     * keep the old points. The caller's list is kept by reference.
     */
    public void setValue(List<GpsPoint> points, int mode) {
        if (this.points.size() == 0 || values.size() == 0) {
            this.points = points;
            this.mode = mode;
            getDrawValueAndMaxValue();
        }
        // mode is set to 1 after every call. It is read only by getDrawValueAndMaxValue and
        // updateRange, which run above after mode is assigned.
        this.mode = 1;
    }
}
