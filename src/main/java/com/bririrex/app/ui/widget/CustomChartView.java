/*
 * Draws a pie chart in which each piece's value becomes a filled wedge sized by its share of the
 * sum, laid clockwise from a settable start angle. setPieceInfos stores the list, sums the values
 * and builds one fill paint per piece in the same order. draw then walks pieces and paints
 * together, and fills the view white when there is nothing to show. Neither setter requests a
 * redraw.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 扇形图
 */
public class CustomChartView extends View {
    private Context context;
    private List<PieceInfo> pieces;//扇形信息
    private List<Paint> sectorPaints; //扇形画笔
    private Paint fillPaint;//画笔
    /**
     * Wedge angles are value / total × 360, so drawing needs this to be above 0.
     */
    private long total;//总和
    private int startAngle = 0; //开始角度
    /**
     * Side of the centred square the pie fills, the smaller of width and height; 0 until the view
     * has a size.
     */
    private int size;//大小
    private RectF bounds;

    /**
     * 扇形信息
     */
    public static class PieceInfo {
        public long value = 0;//数值
        public int color = 0;//颜色
    }

    public CustomChartView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CustomChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CustomChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        pieces = new ArrayList<>();
        sectorPaints = new ArrayList<>();

        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
        }
        // In a constructor the view has no size yet, so this gives 0 and an empty bounds rect;
        // drawPieces fills both in later.
        size = Math.min(getWidth(), getHeight());
        bounds = new RectF((getWidth() - size) / 2, (getHeight() - size) / 2,
                (getWidth() - size) / 2 + size, (getHeight() - size) / 2 + size);
    }

    private void drawPieces(Canvas canvas) {
        if (pieces != null && pieces.size() != 0 && total > 0) {
            // The local copy advances by each sweep, so its difference from the field is the angle
            // already covered.
            int startAngle = this.startAngle;

            // 创建一个矩形对象来存储扇形的边界
            if (size <= 0) {
                // Done only on the first draw after the view has a size; later size changes keep
                // this square.
                size = Math.min(getWidth(), getHeight());
                bounds = new RectF((getWidth() - size) / 2, (getHeight() - size) / 2,
                        (getWidth() - size) / 2 + size, (getHeight() - size) / 2 + size);
            }

            for (int i = 0; i < pieces.size(); i++) {
                int sweepAngle;
                // The last piece takes whatever is left, e.g. 360 - (51 + 102) = 207, so the
                // wedges always close the circle.
                if (i == pieces.size() - 1) {
                    // 不用计算，最后一块的角度，直接用360-其他的，这样避免出现计算误差而造成的空隙
                    sweepAngle = 360 - (startAngle - this.startAngle);
                } else {
                    // Truncates to whole degrees, e.g. values 1, 2 and 4 (total 7) give 51 and 102
                    // instead of 51.43 and 102.86.
                    sweepAngle = (int) ((double) pieces.get(i).value / total * 360.00);
                }
                // sectorPaints holds one paint per piece in list order, which holds when the list
                // was passed through setPieceInfos.
                canvas.drawArc(bounds, startAngle, sweepAngle, true, sectorPaints.get(i));
                startAngle += sweepAngle;
            }
        } else {
            // Covers a null or empty list and a total of 0 or less.
            canvas.drawColor(Color.WHITE);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The pie is drawn after super.draw, so it lies over the background and foreground.
        drawPieces(canvas);
    }

    /**
     * 设置扇形信息
     *
     * @param pieces
     */
    public void setPieceInfos(List<PieceInfo> pieces) {
        // The list is kept by reference; total and the paints reflect its contents at this call.
        this.pieces = pieces;
        total = 0;
        sectorPaints.clear();
        if (this.pieces != null && this.pieces.size() > 0) {
            for (int i = 0; i < this.pieces.size(); i++) {
                total += this.pieces.get(i).value;
                // The copy keeps the shared anti-alias and fill style, so only the colour differs
                // per piece.
                Paint paint = new Paint(fillPaint);
                paint.setColor(this.pieces.get(i).color);
                sectorPaints.add(paint);
            }
        }
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
    }
}
