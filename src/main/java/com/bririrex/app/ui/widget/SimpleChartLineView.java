/*
 * Draws a line chart with labelled horizontal grid lines along the left, labels along the bottom,
 * and a polyline through the data points with a dot at each and a gradient fill below. Positions
 * are in axis units: the plot area is the view minus padding on the left and bottom, and each
 * ChartData's scale splits its span into equal integer pixel steps. setDatas stores the two axes
 * and the points and invalidates, and onDraw renders from the size cached in onLayout, drawing
 * nothing until all three are set.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.cam.cre_app.R;

import java.util.List;

public class SimpleChartLineView extends View {
    private Paint textPaint;
    private Paint gridPaint;
    private Paint linePaint;
    private Paint pointPaint;
    private Paint fillPaint;
    private int gradientStartColor;
    private int gradientEndColor;
    private int textSize;
    private List<DataPoint> points = null;
    private int viewWidth;
    private int viewHeight;
    private ChartData leftData;
    private ChartData bottomData;
    private int padding;
    private Path linePath;
    private Path fillPath;
    private Point pointTemp;

    /**
     * Position in axis units: x along the bottom axis, y up the left axis.
     */
    public static class DataPoint {
        public int x;
        public int y;
    }
    /**
     * values are tick positions in units, and labels are drawn at the same index, so they need at
     * least as many entries. scale is the number of units across the plot and must be non-zero, as
     * it is an integer divisor.
     */
    public static class ChartData{
        public int[] values;
        public String[] labels;
        public int scale;
    }

    public SimpleChartLineView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        int textColor = getResources().getColor(R.color.comm_text_hint_color);
        int gridColor = getResources().getColor(R.color.black_d1_half);
        int lineColor = getResources().getColor(R.color.comm_theme_color);
        gradientStartColor = getResources().getColor(R.color.comm_theme_color_light);
        gradientEndColor = getResources().getColor(R.color.comm_transparent_00);
        textSize = dpToPx(context, 12);
        padding = dpToPx(context, 28);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(gridColor);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dpToPx(context, 1));
        linePaint.setColor(lineColor);
        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(lineColor);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(lineColor);
        linePath = new Path();
        fillPath = new Path();
        pointTemp = new Point();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 28 dp at density 2.625
     * gives 73.5 + 0.5 = 74.
     */
    public static int dpToPx(Context c, float dp) {
        return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points == null || (leftData == null)||(bottomData == null))return;
        // Pixels per unit, truncated by integer division, e.g. height 484 with padding 84 and
        // scale 4 gives 100, so value 2 sits at y = 400 - 200 = 200.
        int leftLineSpace = (viewHeight - padding)/leftData.scale;
        for (int index = 0; index < leftData.values.length; index++){
            int startY = (viewHeight - padding) - leftData.values[index] * leftLineSpace;
            // Left labels are centred at half the padding; adding a third of the text size lowers
            // the baseline so the text sits about level with its grid line.
            canvas.drawText("" + leftData.labels[index], padding / 2, startY + textSize / 3, textPaint);
            canvas.drawLine(padding, startY, viewWidth, startY, gridPaint);
        }
        int bottomLineSpace = (viewWidth - padding)/bottomData.scale;
        for (int index = 0; index < bottomData.values.length; index++){
            int startX = padding + bottomData.values[index] * bottomLineSpace;
            // Bottom labels sit halfway down the padding band below the plot.
            canvas.drawText("" + bottomData.labels[index], startX, padding / 2 + (viewHeight - padding), textPaint);
        }
        // An empty list still draws the axes and labels; only the line, dots and fill are skipped.
        if(points.isEmpty())return;
        int pointYSpace = (viewHeight - padding)/leftData.scale;
        DataPoint point = points.get(0);
        int lastPointX = padding + point.x * bottomLineSpace;
        int lastPointY = (viewHeight - padding) - point.y * pointYSpace;
        // The first point is kept so the fill can be closed back along the baseline.
        pointTemp.x = lastPointX;
        pointTemp.y = lastPointY;
        linePath.reset();
        fillPath.reset();
        linePath.moveTo(lastPointX, lastPointY);
        fillPath.moveTo(lastPointX, lastPointY);
        canvas.drawCircle(lastPointX, lastPointY, 4, pointPaint);
        // lastPointX ends as the last point's x, where the fill turns down to the baseline.
        for (int index = 1; index < points.size(); index++) {
            point = points.get(index);
            int startX = padding + point.x * bottomLineSpace;
            int startY = (viewHeight - padding) - point.y * pointYSpace;
            lastPointX = startX;
            linePath.lineTo(startX, startY);
            fillPath.lineTo(startX, startY);
            canvas.drawCircle(startX, startY, 4, pointPaint);
        }
        canvas.drawPath(linePath, linePaint);

        //绘制背景渐变
        fillPath.lineTo(lastPointX, (viewHeight - padding));
        fillPath.lineTo(pointTemp.x, (viewHeight - padding));
        fillPath.close();
        // A new vertical gradient is built on every draw, running from the light theme colour at
        // the top of the view to transparent at the bottom.
        Shader shader = new LinearGradient(viewWidth / 2, 0, viewWidth / 2, viewHeight,
                new int[]{gradientStartColor, gradientEndColor}, null, Shader.TileMode.CLAMP);
        fillPaint.setShader(shader);
        canvas.drawPath(fillPath, fillPaint);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
                            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cached for onDraw, which sizes every axis from these.
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    /**
     * 设置数据列表
     */
    public void setDatas(ChartData horizontalDatas, ChartData verticalDatas, List<DataPoint> points) {
        // The first argument becomes the left, vertical axis and the second the bottom axis. The
        // list is kept by reference, so later changes to it show on the next redraw.
        leftData = horizontalDatas;
        bottomData = verticalDatas;
        this.points = points;
        invalidate();
    }
}
