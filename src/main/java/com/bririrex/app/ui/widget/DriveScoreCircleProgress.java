/*
 * Draws a circular score gauge: a 240° arc open at the bottom fills in proportion to a 0–100
 * score, with tick marks, three concentric rings, the score number, a caption and a needle at the
 * arc's tip. Colours, text sizes, bottom margins, caption and starting score come from styled
 * attributes with defaults, read in the constructor before the paints are built from them.
 * onMeasure records the view rect, onSizeChanged derives centre, radii, arc rect and gradient from
 * it, and onDraw paints everything from those values. setScore rebuilds the gradient and requests
 * a redraw.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.ui.util.ScreenUtils;

public class DriveScoreCircleProgress extends View {
    /**
     * Canvas degrees run clockwise from 3 o'clock: starting at 150° and sweeping 240° ends at 30°,
     * leaving a 120° gap centred at the bottom.
     */
    private float sweepAngle;
    private float startAngle;
    private Paint arcPaint;
    /**
     * Outer ring radius; secondRadius (3dp inside) carries the arc and ticks, thirdRadius (15dp
     * inside) is where the needle stops.
     */
    private float radius;
    private float secondRadius;
    private float thirdRadius;
    private float descriptionMarginBottom;
    private float scoreMarginBottom;
    private float centerX;
    private float centerY;

    /**
     * Read on a 0–100 scale: 100 fills the whole sweep. The value is stored as given.
     */
    private float score;
    private String description;

    private float scoreTextSize;
    private float descriptionTextSize;
    private int firstCircleColor;
    private int secondCircleColor;
    private int thirdCircleColor;
    private int scoreTextColor;
    private int descriptionTextColor;

    private Paint descriptionPaint;//描述画笔
    private Paint scorePaint;//得分文字面
    private Paint firstCirclePaint;
    private Paint secondCirclePaint;
    private Paint thirdCirclePaint;
    private Paint needlePaint;//指针画笔

    private int defaultFirstColor = Color.rgb(221, 225, 234);
    private int defaultSecondColor = Color.rgb(22, 228, 156);
    private int defaultThirdColor = Color.rgb(22, 228, 156);
    private int defaultScoreColor = Color.GREEN;
    private int defaultDescriptionColor = Color.BLACK;
    private float defaultScore = 30;

    private RectF viewRect = new RectF();
    private RectF arcRect = new RectF();
    private Rect textBounds = new Rect();

    private boolean dirty = false;

    /**
     * Field initialisers run after the View super constructor, so getContext() is set, and these
     * defaults exist before readAttributes uses them.
     */
    private float defaultDescriptionTextSize = ScreenUtils.dp2px(getContext(), 9);
    private float defaultScoreTextSize = ScreenUtils.dp2px(getContext(), 32);
    private float defaultDescriptionMarginBottom = ScreenUtils.dp2px(getContext(), 25);
    private float defaultScoreMarginBottom = ScreenUtils.dp2px(getContext(), 50);

    public DriveScoreCircleProgress(Context context) {
        this(context, null);
    }

    public DriveScoreCircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.DriveScoreCircleProgressStyle);
    }

    public DriveScoreCircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewRect = new RectF();
        sweepAngle = 240;
        startAngle = 150;

        // Values come from the XML attributes, then the theme attribute, then the default style;
        // readAttributes must run before initPaints because the paints copy what it reads.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DriveScoreCircleProgress, defStyleAttr, R.style.DriveScoreCircleProgress);
        this.readAttributes(a);
        a.recycle();

        initPaints();
    }

    private void initPaints() {
        descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        descriptionPaint.setColor(descriptionTextColor);
        descriptionPaint.setTextSize(descriptionTextSize);
        descriptionPaint.setTextAlign(Paint.Align.CENTER);

        scorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scorePaint.setColor(scoreTextColor);
        scorePaint.setTextSize(scoreTextSize);
        scorePaint.setTextAlign(Paint.Align.CENTER);

        firstCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        firstCirclePaint.setColor(firstCircleColor);
        firstCirclePaint.setStyle(Paint.Style.STROKE);
        firstCirclePaint.setStrokeWidth(ScreenUtils.dp2px(getContext(), 0.3f));

        secondCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondCirclePaint.setColor(secondCircleColor);
        secondCirclePaint.setStyle(Paint.Style.STROKE);
        secondCirclePaint.setStrokeWidth(ScreenUtils.dp2px(getContext(), 1.3f));

        thirdCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thirdCirclePaint.setColor(thirdCircleColor);
        thirdCirclePaint.setStyle(Paint.Style.STROKE);
        thirdCirclePaint.setStrokeWidth(ScreenUtils.dp2px(getContext(), 0.7f));

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The sweep gradient set in updateGradient replaces this colour; only its alpha still
        // applies.
        arcPaint.setColor(Color.BLACK);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(ScreenUtils.dp2px(getContext(), 8));

        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setStrokeWidth(ScreenUtils.dp2px(getContext(), 2));
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setColor(getResources().getColor(R.color.orange_ff6306));
    }

    private void readAttributes(TypedArray a) {
        description = a.getString(R.styleable.DriveScoreCircleProgress_description_text);
        if (description == null) {
            // Falls back to a fixed caption when the attribute is absent.
            description = "驾驶得分";
        }
        descriptionTextSize = a.getDimension(R.styleable.DriveScoreCircleProgress_description_text_size, defaultDescriptionTextSize);
        scoreTextSize = a.getDimension(R.styleable.DriveScoreCircleProgress_score_text_size, defaultScoreTextSize);
        descriptionTextColor = a.getColor(R.styleable.DriveScoreCircleProgress_description_text_color, defaultDescriptionColor);

        firstCircleColor = a.getColor(R.styleable.DriveScoreCircleProgress_first_circle_color, defaultFirstColor);
        secondCircleColor = a.getColor(R.styleable.DriveScoreCircleProgress_second_circle_color, defaultSecondColor);
        thirdCircleColor = a.getColor(R.styleable.DriveScoreCircleProgress_third_circle_color, defaultThirdColor);
        scoreTextColor = a.getColor(R.styleable.DriveScoreCircleProgress_score_text_color, defaultScoreColor);

        score = a.getFloat(R.styleable.DriveScoreCircleProgress_score, defaultScore);
        descriptionMarginBottom = a.getDimension(R.styleable.DriveScoreCircleProgress_description_text_margin_bottom, defaultDescriptionMarginBottom);
        scoreMarginBottom = a.getDimension(R.styleable.DriveScoreCircleProgress_score_text_margin_bottom, defaultScoreMarginBottom);
    }

    /**
     * Draws 12 ticks 30° apart about the view centre, each a 6dp line inward from the circle of
     * the given radius, starting at 12 o'clock. Steps 5, 6 and 7 (150°, 180°, 210° clockwise from
     * the top) lie in the arc's bottom gap; steps 4 and 8 fall exactly on the arc's ends.
     */
    private void drawTicks(Canvas canvas, float radius) {
        canvas.save();
        float width = getWidth() / 2;
        float height = getHeight() / 2 - radius;
        int i = 0;
        while (i < 12) {
            // 底部缺口处（第5、6、7格）不画刻度
            if (i != 5 && i != 6 && i != 7) {
                canvas.drawLine(width, height, width, (int) (height + ScreenUtils.dp2px(getContext(), 6)), secondCirclePaint);
            }
            //旋转画刻度
            canvas.rotate(30f, getWidth() / 2, getHeight() / 2);
            i++;
        }
        canvas.restore();
    }

    private void updateGradient() {
        int[] grad = new int[]{Color.argb(0, 166, 251, 209), Color.rgb(166, 251, 209), Color.rgb(166, 251, 209)};
        float position = score / 100;
        // Maps the score to a fraction of a full circle: score 30 gives 0.3 × 240 / 360 = 0.2,
        // i.e. 72°, exactly where the arc ends, so the colour ramps from transparent at the arc
        // start to solid at its tip.
        float portion = position * sweepAngle / 360;
        float[] pos = new float[]{0, portion, 1};

        // The gradient starts at 0° of its own coordinates; onDraw rotates the canvas by
        // startAngle first, and the shader turns with it. It uses centerX/centerY, which only hold
        // real values after onSizeChanged.
        SweepGradient sweepGradient = new SweepGradient(centerX, centerY, grad, pos);
        arcPaint.setShader(sweepGradient);
    }

    private void drawScoreNeedle(Canvas canvas, float radius) {
        canvas.save();
        float width = getWidth() / 2;
        float height = getHeight() / 2 - radius;
        // The line points to 12 o'clock (canvas -90°), hence the +90: score 30 gives 72 + 150 + 90
        // = 312, aiming at 222° = 150 + 72, the arc's tip.
        canvas.rotate(score / 100 * sweepAngle + startAngle + 90, getWidth() / 2, getHeight() / 2);
        // Runs from the view's top edge down to the circle of the given radius.
        canvas.drawLine(width, 0, width, height, needlePaint);
        canvas.restore();
    }

    public float getScore() {
        return score;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制评分弧线
        canvas.save();
        // Rotating first lets the arc start at 0°, where the shader's gradient also begins.
        canvas.rotate(startAngle, centerX, centerY);
        canvas.drawArc(arcRect, 0, score / 100 * sweepAngle, false, arcPaint);
        canvas.restore();
        // Ticks come after the arc so they lie over it.
        drawTicks(canvas, secondRadius);

        // 绘制圆环
        canvas.drawCircle(centerX, centerY, radius, firstCirclePaint);
        canvas.drawCircle(centerX, centerY, secondRadius, secondCirclePaint);
        canvas.drawCircle(centerX, centerY, thirdRadius, thirdCirclePaint);

        //绘制评分
        canvas.drawText(String.valueOf((int) score), centerX, getHeight() - scoreMarginBottom, scorePaint);

        //绘制文字描述
        canvas.drawText(description, centerX, getHeight() - descriptionMarginBottom, descriptionPaint);
        // The needle is drawn last so it stays on top.
        drawScoreNeedle(canvas, thirdRadius);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are taken whatever the mode, so wrap_content gets all the space offered.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        // viewRect is the source of the centre used in onSizeChanged.
        viewRect.set(0, 0, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The outer stroke width is subtracted so that ring's stroke stays inside the smaller
        // side.
        radius = (Math.min(getWidth(), getHeight()) - firstCirclePaint.getStrokeWidth()) / 2;
        centerX = viewRect.width() / 2;
        centerY = viewRect.height() / 2;
        secondRadius = radius - ScreenUtils.dp2px(getContext(), 3);
        thirdRadius = radius - ScreenUtils.dp2px(getContext(), 15);
        // Half the 8dp arc stroke, cut to an int; insetting by it keeps the stroke's outer edge on
        // secondRadius.
        int width = (int) (arcPaint.getStrokeWidth() / 2);
        arcRect.set(
                centerX - secondRadius + width,
                centerY - secondRadius + width,
                centerX + secondRadius - width,
                centerY + secondRadius - width);

        // The gradient depends on the centre, so it is rebuilt after every size change.
        updateGradient();
    }

    public void setScore(float score) {
        // No clamping: the arc, gradient and needle all scale from this value directly.
        this.score = score;
        updateGradient();
        invalidate();
    }
}
