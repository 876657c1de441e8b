/*
 * Draws a speedometer in a square of side viewSize: backgrounds, a 300-degree tick ring, a speed
 * arc whose sweep is the speed's share of maxSpeed and turns red above warningSpeed, a title, the
 * whole-number speed and a km/h label. setInitData picks maxSpeed from fixed steps, setMaxWScale
 * sets the scale that onSizeChanged applies to stroke widths and text sizes, and setProgress
 * stores the speed and redraws. Insets are in scaled dp, while text sizes are in scaled raw
 * pixels.
 */
package com.bririrex.app.ui.widget.ddsport.view2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.ui.util.ScreenUtils;

public class SportSpeedView extends View {

	private java.lang.String title = "SPEED";

	/**
	 * Smaller of width minus right padding and height minus bottom padding, set in onSizeChanged.
	 */
	private int viewSize = 0;
	// 标题文字大小
	private int titleTextSize = 35;
	// 速度文字大小
	private int valueTextSize = 40;
	// 单位文字大小
	private int unitTextSize = 40;
	// 未缩放的文字大小
	private final int baseTitleTextSize = titleTextSize;
	private final int baseValueTextSize = valueTextSize;
	private final int baseUnitTextSize = unitTextSize;
	// 刻度线宽度
	private int strokeWidth = 3;
	// 速度环的宽度
	private int arcStrokeWidth = 25;
	// 最大速度
	private float maxSpeed = 240;
	// 缩放比例
	private float scale = 1;
	// 当前速度
	private float speed;
	// 警告速度
	private int warningSpeed = 100;

	/**
	 * Allowed maximum speeds in ascending order; setInitData rounds up to one of them.
	 */
	private int[] speedSteps = { 60, 90, 120, 180, 240, 300 };

	private Paint scalePaint;
	private Paint titlePaint;
	private Paint speedArcPaint;
	private Paint valuePaint;
	private Paint unitPaint;

	private Drawable smallBgDrawable;
	private Drawable bigBgDrawable;

	public SportSpeedView(Context context) {
		super(context);
		initPaints();
	}

	public SportSpeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public SportSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}

	private void initPaints() {
		scalePaint = new Paint();
		scalePaint.setColor(Color.parseColor("#ffffff"));
		scalePaint.setStyle(Paint.Style.STROKE);
		scalePaint.setAntiAlias(true);
		scalePaint.setStrokeWidth(strokeWidth);

		titlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		titlePaint.setColor(Color.parseColor("#ffffff"));
		titlePaint.setStyle(Paint.Style.FILL);
		titlePaint.setAntiAlias(true);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setTextSize(titleTextSize);

		speedArcPaint = new Paint();

		speedArcPaint.setColor(Color.parseColor("#00f6ff"));
		speedArcPaint.setStyle(Paint.Style.STROKE);
		speedArcPaint.setAntiAlias(true);
		speedArcPaint.setStrokeWidth(arcStrokeWidth);

		valuePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		valuePaint.setColor(Color.parseColor("#ffffff"));
		valuePaint.setStyle(Paint.Style.FILL);
		valuePaint.setAntiAlias(true);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setTextSize(valueTextSize);

		unitPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		unitPaint.setColor(Color.parseColor("#ffffff"));
		unitPaint.setStyle(Paint.Style.FILL);
		unitPaint.setAntiAlias(true);
		unitPaint.setTextAlign(Paint.Align.CENTER);
		unitPaint.setTextSize(unitTextSize);

		bigBgDrawable = getResources().getDrawable(R.drawable.sport_view_big_bg);

		smallBgDrawable = getResources().getDrawable(R.drawable.sport_view_small_bg);
	}

	/**
	 * Inset 7 dp (scaled) from the square's edges; onDraw passes start 120 and sweep 300, leaving
	 * a 60-degree gap centered on the bottom.
	 */
	private void drawScaleArc(int startAngle, int sweepAngle, Canvas canvas, Paint paint) {
		int left = ScreenUtils.dp2px(getContext(), scale * 7f);
		int top = ScreenUtils.dp2px(getContext(), scale * 7f);
		int right = viewSize - ScreenUtils.dp2px(getContext(), scale * 7f);
		int bottom = viewSize - ScreenUtils.dp2px(getContext(), scale * 7f);
		canvas.drawArc(new RectF(left, top, right, bottom), (float) startAngle, sweepAngle, false, paint);
	}

	private void drawBigBackground(Canvas canvas) {
		bigBgDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
			getHeight() - getPaddingBottom());
		bigBgDrawable.draw(canvas);
	}

	private void drawTitle(java.lang.String title, Canvas canvas, Paint paint) {
		// Title size is in pixels, so the baseline sits half that height above the bottom of the
		// square.
		canvas.drawText(title, viewSize / 2, viewSize - (titleTextSize / 2), paint);
	}

	private void drawSpeedArc(int startAngle, int sweepAngle, Canvas canvas, Paint paint) {
		// The color is set on every draw, so it follows the current speed.
		paint.setColor(Color.parseColor(speed > warningSpeed ? "#ff0000" : "#888888"));
		int left = ScreenUtils.dp2px(getContext(), scale * 25f);
		int top = ScreenUtils.dp2px(getContext(), scale * 25f);
		int right = viewSize - ScreenUtils.dp2px(getContext(), scale * 25f);
		int bottom = viewSize - ScreenUtils.dp2px(getContext(), scale * 25f);
		// The speed's share of sweepAngle, truncated to whole degrees, e.g. speed 60 with maxSpeed
		// 240 gives 260 * 0.25 = 65; speeds over maxSpeed give sweeps beyond 260.
		int sweep = (int) (sweepAngle * (speed / maxSpeed));
		// A zero sweep becomes 0.1 degrees, so low speeds still draw a sliver at the start angle.
		float sweepAnlge = sweep == 0 ? 0.1f : sweep;
		canvas.drawArc(new RectF(left, top, right, bottom), (float) startAngle, sweepAnlge, false, paint);
	}

	private void drawSmallBackground(Canvas canvas) {
		int left = ScreenUtils.dp2px(getContext(), scale * 16f);
		int top = ScreenUtils.dp2px(getContext(), scale * (16f));
		int right = viewSize - ScreenUtils.dp2px(getContext(), scale * (16f));
		int bottom = viewSize - ScreenUtils.dp2px(getContext(), scale * (16f));
		smallBgDrawable.setBounds(left, top, right, bottom);
		smallBgDrawable.draw(canvas);
	}

	private void drawValue(java.lang.String value, Canvas canvas, Paint paint) {
		// Value baseline at the center of the square.
		canvas.drawText(value, viewSize / 2, viewSize / 2, paint);
	}

	private void drawUnit(java.lang.String unit, Canvas canvas, Paint paint) {
		// Unit baseline one value text height, in pixels, below the value.
		canvas.drawText(unit, viewSize / 2, viewSize / 2 + valueTextSize, paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int scaleStartAngle = 120;
		int scaleSweepAngle = 300;
		drawBigBackground(canvas);
		drawScaleArc(scaleStartAngle, scaleSweepAngle, canvas, scalePaint);
		drawSmallBackground(canvas);
		// Start 140 with at most 260 degrees keeps the speed arc inside the tick ring's 120 to 420
		// range.
		drawSpeedArc(140, 260, canvas, speedArcPaint);
		drawTitle(title, canvas, titlePaint);
		// Speed is truncated to a whole number for display.
		drawValue("" + (int) speed, canvas, valuePaint);
		drawUnit("km/h", canvas, unitPaint);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		int maxSize = Math.min(getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		viewSize = maxSize;

		// Widths scale from the unscaled fields, which are never changed.
		scalePaint.setStrokeWidth(strokeWidth * scale);
		speedArcPaint.setStrokeWidth(arcStrokeWidth * scale);

		// Scaled from the unscaled sizes, so repeated size changes do not compound the scale.
		titleTextSize = ((int) (baseTitleTextSize * scale));
		titlePaint.setTextSize(titleTextSize);

		valueTextSize = ((int) (baseValueTextSize * scale));
		valuePaint.setTextSize(valueTextSize);

		unitTextSize = ((int) (baseUnitTextSize * scale));
		unitPaint.setTextSize(unitTextSize);
	}

	/**
	 * Takes the first step not below maxSpeed, e.g. 100 gives 120 and 300 gives 300; values above
	 * 300 leave maxSpeed as it was. Does not redraw.
	 */
	public void setInitData(int maxSpeed) {
		int i = 0;
		for (; i < speedSteps.length; i++) {
			if (maxSpeed <= speedSteps[i]) {
				break;
			}

		}
		// no step fits: keep the current maximum
		if (i >= speedSteps.length) {
			return;
		}
		this.maxSpeed = speedSteps[i];

	}

	/* 宽度缩放比例 */
	public void setMaxWScale(float w_scale) {
		// Neither redraws nor rescales paints; insets follow on the next draw, strokes and text on
		// the next onSizeChanged.
		this.scale = w_scale;
	}

	/**
	 * 设置当前速度
	 * 
	 * @param speed
	 */
	public void setProgress(float speed) {
		// Redraws through postInvalidate, so it may be called off the UI thread.
		this.speed = speed;
		postInvalidate();
	}
}
