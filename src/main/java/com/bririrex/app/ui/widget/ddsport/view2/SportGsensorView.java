/*
 * Draws a circular g-force gauge. Layered background images and a ring or arc form the face, and a
 * dot moves with the X and Y readings and grows with the g magnitude, under the value text.
 * setProgress clamps the readings, derives a signed g ratio and its text, then asks for a redraw.
 * onDraw reads those fields together with the geometry that onSizeChanged computes from the view
 * size and scale. sportType chooses between an arc with a label and a full circle.
 */
package com.bririrex.app.ui.widget.ddsport.view2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.ui.util.ScreenUtils;

import java.text.DecimalFormat;

/**
 * 类说明 g-sensor显示图
 */
public class SportGsensorView extends View {
    //宽度的一半
    private float size = 0f;
    //g-sensor坐标轴label
    private String label = "GFORCE";
    //label字体大小
    private int labelTextSize = 10;
    //g-sensor坐标轴单位值大小
    private int valueTextSize = 14;
    //g-sensor坐标轴单位字体大小
    private int unitTextSize = 12;
    /**
     * Kept so that onSizeChanged always scales from the starting sizes, rather than compounding
     * sizes that were already scaled.
     */
    private final int baseLabelTextSize = labelTextSize;
    private final int baseValueTextSize = valueTextSize;
    private final int baseUnitTextSize = unitTextSize;
    //画笔宽度
    private int strokeWidth =2;
    //缩放比例
    private float scale=1.0f;
    //显示的g值
    private String valueText = "0.00";
    //最大g值
    private float maxAccel = 1000f;
    private Paint strokePaint;
    private Paint labelPaint;
    private Paint dotPaint;
    private Paint unitPaint;
    private Paint valuePaint;
    private Paint ringPaint;
    //用于绘制g-sensor的x、y坐标
    private float accelX , accelY;
    private DecimalFormat formatter;
    private float centerX,centerY,radius;
    /**
     * radiusStep is the extra dot radius at full g. gRatio is the signed g value, between -1 and
     * 1, that is shown as text.
     */
    private float radiusStep, gRatio;
    /**
     * maxAccel times √2, which is the reading length when both axes are at their limit. For the
     * default 1000 it is about 1414.2.
     */
    private float diagonal = 0;
    //大背景
    private Drawable bigBackground;
    //小背景
    private Drawable smallBackground;
    //运动类型
    private int sportType = 0;

    public SportGsensorView(Context context) {
        super(context);
        initPaints();
    }

    public SportGsensorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public SportGsensorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    //初始化参数
    private void initPaints() {
        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#ffffff"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);

        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.parseColor("#ffffff"));
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(ScreenUtils.toPixels(getContext(), labelTextSize));

        dotPaint = new Paint();
        dotPaint.setColor(Color.parseColor("#00f6ff"));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);

        unitPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        unitPaint.setColor(Color.parseColor("#ffffff"));
        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setAntiAlias(true);
        unitPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setTextSize(ScreenUtils.toPixels(getContext(), unitTextSize));

        valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(Color.parseColor("#ffffff"));
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setAntiAlias(true);
        valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(ScreenUtils.toPixels(getContext(), valueTextSize));

        ringPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(Color.parseColor("#313642"));
        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setAntiAlias(true);
        bigBackground = getResources().getDrawable(R.drawable.sport_view_big_bg);
        smallBackground = getResources().getDrawable(R.drawable.sport_view_small_bg);
        formatter = new DecimalFormat("0.00");
    }

    //画圆环
    private void drawRing(int startAngle,int SweepAngle,Canvas canvas,Paint paint){
        // Inset 7 scaled units from each edge of the 2·size square. Type 1 draws an arc in that
        // box; any other type draws a full circle of the same radius at the centre. Canvas angles
        // start at 3 o'clock and run clockwise, so onDraw's 120 and 300 leave a 60° gap at the
        // bottom, where drawLabel writes.
        float left = ScreenUtils.toPixels(getContext(), 7 * scale);
        float top = ScreenUtils.toPixels(getContext(), 7 * scale);
        float right = size * 2 - ScreenUtils.toPixels(getContext(), 7 * scale);
        float bottom = size * 2 - ScreenUtils.toPixels(getContext(), 7 * scale);
        if (sportType == 1) {
            final RectF ringRect = new RectF(left, top, right,
                    bottom);
            canvas.drawArc(ringRect, startAngle , SweepAngle, false, paint);
        } else {
            canvas.drawCircle(centerX,centerY,(right-left)/2,paint);
        }
    }
    //画大背景
    private void drawBigBackground(Canvas canvas) {
        bigBackground.setBounds(getPaddingLeft(),getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        bigBackground.draw(canvas);
    }
    //画g-sensor的小圆点
    private void drawDot(Canvas canvas, Paint paint,Paint fillPaint) {
        // The dot is drawn first and the fixed centre circle is drawn over it in the ring colour.
        // Only the part of the dot outside radius stays visible, as a halo that shifts and grows.
        canvas.drawCircle(getCurrentCx(), getCurrentCy(), getCurrentRadius(), paint);
        canvas.drawCircle(centerX,centerY,radius,fillPaint);
    }
    //画坐标轴label
    private void drawLabel(String label, Canvas canvas, Paint labelPaint) {
        if (sportType == 1) {
            float x = size;
            // Baseline sits half a label height above the bottom of the square, inside the arc's
            // gap.
            float y = size * 2 - ScreenUtils.toPixels(getContext(), labelTextSize) / 2;
            canvas.drawText(label, x, y, labelPaint);
        }
    }
    //画小背景
    private void drawSmallBackground(Canvas canvas) {
        float left = ScreenUtils.toPixels(getContext(), 16 * scale);
        float top = ScreenUtils.toPixels(getContext(), 16 * scale);
        float right = size * 2 - ScreenUtils.toPixels(getContext(), 16 * scale);
        float bottom = size * 2 - ScreenUtils.toPixels(getContext(), 16 * scale);
        smallBackground.setBounds((int) left, (int) top, (int) right, (int) bottom);
        smallBackground.draw(canvas);
    }
    //画g-sensor单位值
    private void drawValue(String valueText, Canvas canvas, Paint valuePaint) {
        float x = size;
        float y = size;
        canvas.drawText(valueText, x, y, valuePaint);
    }
    //画单位制
    private void drawUnit(String unit, Canvas canvas, Paint unitPaint) {
        float x = size;
        float y = size + ScreenUtils.toPixels(getContext(), unitTextSize);
        canvas.drawText(unit, x, y, unitPaint);
    }
    //取当前小圆点的cx坐标
    //根据accelX确定其偏移
    private float getCurrentCx() {
        // Each axis moves the dot by at most size/4 times maxAccel/diagonal, about 0.18·size. With
        // size 200 and accelX 1000, the dot sits about 35.4 right of centre.
        return centerX + accelX / diagonal * size / 4;
    }
    //取当前小圆点的cy坐标
    //根据accelY确定其偏移
    private float getCurrentCy() {
        // Subtracted, so a positive accelY moves the dot up.
        return centerY - accelY / diagonal * size / 4;
    }
    //小圆点半径随g值增大
    private float getCurrentRadius() {
        // Grows by |g|·(2−|g|), which rises fastest near zero and reaches radius + radiusStep at
        // |g| 1. Radius 100, step 37.5 and |g| 0.5 give 128.125.
        return this.radius + radiusStep * Math.abs(gRatio)  * (2 -  Math.abs(gRatio));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBigBackground(canvas);
        drawRing(120,300,canvas,strokePaint);
        drawSmallBackground(canvas);
        //画当前运动点
        drawDot(canvas,dotPaint,ringPaint);
        drawLabel(label, canvas, labelPaint);
        drawUnit("G",canvas,unitPaint);
        drawValue(valueText, canvas, valuePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs afterwards and sets the dimension again, so its result is the one
        // that stands.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the shorter side after removing right and bottom padding, truncated as an int, so
        // 401 gives 200. The centre and both radii derive from it.
        this.size = (Math.min(getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom()) / 2);
        // scale comes from setMaxWScale and takes effect only here, so it must be set before the
        // next size change. Text sizes are truncated, so scale 1.25 turns the label size 10 into
        // 12.
        strokePaint.setStrokeWidth(strokeWidth * scale);

        labelTextSize = (int) (baseLabelTextSize * scale);
        labelPaint.setTextSize(ScreenUtils.toPixels(getContext(), labelTextSize));

        valueTextSize = (int) (baseValueTextSize * scale);
        valuePaint.setTextSize(ScreenUtils.toPixels(getContext(), valueTextSize));

        unitTextSize = (int) (baseUnitTextSize * scale);
        unitPaint.setTextSize(ScreenUtils.toPixels(getContext(), unitTextSize));

        this.radius = size / 2;
        this.centerX = size;
        this.centerY = size;
        // This makes the dot at full g 1.375 times the centre-circle radius.
        this.radiusStep = radius * 3 / 8;
        //maxAccel * 1.414
        this.diagonal = (float) Math.sqrt(Math.pow(maxAccel, 2) * 2);
    }

    public void setMaxWScale(float scale) {
        this.scale = scale;
    }

    public void setProgress(float accelX,float accelY) {
        // Each axis is clamped to plus or minus maxAccel before it is stored, so 1200 is kept as
        // 1000.
        this.accelY = accelY;
        this.accelX = accelX;
        if (this.accelX > maxAccel) {
            this.accelX = maxAccel;
        } else if (this.accelX < -maxAccel) {
            this.accelX = -maxAccel;
        }
        if (this.accelY > maxAccel) {
            this.accelY = maxAccel;
        } else if (this.accelY < -maxAccel) {
            this.accelY = -maxAccel;
        }
            //display gsensor value
            float posOrNeg = accelX != 0 ? accelX / Math.abs(accelX) : 1;
            float posOrNegY = accelY != 0 ? accelY / Math.abs(accelY) : 1;
            //取accelX、accelY绝对值较大的方向
            posOrNeg = Math.abs(accelX) < Math.abs(accelY) ? posOrNegY : posOrNeg;
            // The magnitude is divided by 1000, capped at 1, then given that sign. accelX -600 and
            // accelY 200 give about 0.632 and the text -0.63. accelX -300 and accelY 400 give
            // 0.50, taking the Y sign.
            gRatio = getGValue();
            gRatio = gRatio > 1 ? 1 : gRatio;
            gRatio = gRatio < -1 ? -1 : gRatio;
            gRatio *= posOrNeg;
            valueText = this.formatter.format(gRatio);
        // postInvalidate allows this method to be called off the UI thread.
        this.postInvalidate();
    }
    //由X、Y值计算的g值
    public float getGValue() {
        // Uses the stored, already clamped values, so the result is at most about 1.414 before
        // setProgress caps it.
        return (float) Math.sqrt(accelX * accelX + accelY * accelY) / 1000f;
    }

    //设置运动类型，为1时画圆弧和label，否则画整圆
    public void setSportType(int sportType) {
        this.sportType = sportType;
        this.postInvalidate();
    }

}
