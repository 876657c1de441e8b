/*
 * Draws a deviation-and-slope gauge within a square of side size: layered backgrounds, tick and
 * outer arcs, a half-circle arc rotated by the deviation, labels and values, and a trail of points
 * with a hatched fill under it and a ball on one point. Callers set the scale with setMaxWScale,
 * the samples with setPointList and the current values with setProgress, and nothing is drawn
 * while the scale is unset. In onDraw, drawOuterArc must run before the text and trail steps
 * because it records the arc box they read. The trail's screen paths and visiblePoints are built
 * once per point list and reused until the list, size or scale changes.
 */
package com.bririrex.app.ui.widget.ddsport.view2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.ui.util.ScreenUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SportPicthAngleView extends View {

	private Paint tickPaint;
	private Paint titlePaint;
	private Paint progressPaint;
	private Paint valuePaint;
	private Paint labelPaint;
	private Paint outerPaint;

	private Drawable smallBgDrawable;
	private Drawable bigBgDrawable;

	private java.lang.String deviationLabel = "DEVIATION";
	private java.lang.String slopeLabel = "SLOPE";

	/**
	 * Deviation in degrees; with maxAngle 360 it rotates the progress arc by the same number of
	 * degrees and is printed in the header.
	 */
	private float deviation;
	private float slope;

	/**
	 * Side of the square drawing area: the smaller of width minus right padding and height minus
	 * bottom padding, set in onSizeChanged.
	 */
	private int size = 0;

	private int titleTextSize = 10;
	private int valueTextSize = 12;
	private int slopeTextSize = 8;
	/**
	 * Unscaled copies of the three text sizes, so onSizeChanged rescales from fixed values.
	 */
	private final int baseTitleTextSize = titleTextSize;
	private final int baseValueTextSize = valueTextSize;
	private final int baseSlopeTextSize = slopeTextSize;
	private int strokeWidth = 2;
	private int arcStrokeWidth = 24;
	private float maxAngle = 360;
	/**
	 * -1 means no scale has been set; scaled() then returns dp values unchanged and onDraw draws
	 * nothing.
	 */
	private float scale = -1;

	/**
	 * Center of the whole view, used for the circle that clips the trail.
	 */
	private PointF center;

	/**
	 * Box of the outer arc, written by drawOuterArc on each draw and read by the text and trail
	 * steps; arcTop stays 0 until the first draw.
	 */
	private int arcTop;
	private int arcLeft;
	private int diameter;

	/**
	 * Screen positions of the trail points that fall inside the circle, filled only while the
	 * trail paths are built; drawBall picks one of them.
	 */
	private List<PointF> visiblePoints = new ArrayList<>();
	private int highlightIndex = 0;
	private Drawable ballDrawable;
	private int ballRadius = 6;

	private DecimalFormat decimalFormat;

	private Path linePath;
	private Path clipPath;
	private Paint trackPaint;
	/**
	 * Samples copied in by setPointList; x is spread by the point count across the arc width and y
	 * is an angle measured against 90.
	 */
	private List<PointF> pointList = new ArrayList<>();
	private int trackStrokeWidth = 3;
	/**
	 * Horizontal shift of the hatching, kept within (-interval, 0] by setOffset.
	 */
	private float dashOffset = 0;
	/**
	 * True once linePath and clipPath are built for the current pointList. setPointList, reset and
	 * size or scale changes clear it.
	 */
	boolean pathDrawn;

	public SportPicthAngleView(Context context) {
		super(context);
		initPaints();
	}

	public SportPicthAngleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public SportPicthAngleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}

	/**
	 * Multiplies dp values by scale once it is set, e.g. 22 with scale 1.5 gives 33 dp.
	 */
	private float scaled(float value) {
		if (scale == -1) return value;
		else return value * scale;
	}

	/**
	 * Stretches the large background over the whole view inside its padding, while the other
	 * layers use the square of side size.
	 */
	private void drawBigBackground(Canvas canvas) {
		bigBgDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
			getHeight() - getPaddingBottom());
		bigBgDrawable.draw(canvas);
	}

	/**
	 * Centers the label horizontally with its baseline half a title text height above the bottom
	 * of the square.
	 */
	private void drawTitle(java.lang.String title, Canvas canvas, Paint paint) {
		canvas.drawText(title, size / 2, size - ScreenUtils.dp2px(getContext(), titleTextSize) / 2, paint);
	}

	/**
	 * Builds every paint at the unscaled widths and text sizes, loads the drawables and a
	 * one-decimal formatter; onSizeChanged later rescales widths and text sizes.
	 */
	private void initPaints() {
		tickPaint = new Paint();
		tickPaint.setColor(Color.parseColor("#ffffff"));
		tickPaint.setStyle(Paint.Style.STROKE);
		tickPaint.setAntiAlias(true);
		tickPaint.setStrokeWidth(strokeWidth);

		titlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		titlePaint.setColor(Color.parseColor("#ffffff"));
		titlePaint.setStyle(Paint.Style.FILL);
		titlePaint.setAntiAlias(true);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setTextSize(ScreenUtils.dp2px(getContext(), titleTextSize));

		progressPaint = new Paint();

		progressPaint.setColor(Color.parseColor("#00f6ff"));
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setAntiAlias(true);
		progressPaint.setStrokeWidth(arcStrokeWidth);

		valuePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		valuePaint.setColor(Color.parseColor("#ffffff"));
		valuePaint.setStyle(Paint.Style.FILL);
		valuePaint.setAntiAlias(true);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setTextSize(ScreenUtils.dp2px(getContext(), valueTextSize));

		labelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(Color.parseColor("#ffffff"));
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(ScreenUtils.dp2px(getContext(), slopeTextSize));

		outerPaint = new Paint();
		outerPaint.setColor(Color.parseColor("#00f6ff"));
		outerPaint.setStyle(Paint.Style.STROKE);
		outerPaint.setAntiAlias(true);
		outerPaint.setStrokeWidth(strokeWidth);

		trackPaint = new Paint();
		trackPaint.setAntiAlias(true);
		trackPaint.setDither(true);
		trackPaint.setColor(Color.argb(255, 9, 242, 255));
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setAntiAlias(true);
		trackPaint.setStrokeWidth(trackStrokeWidth);

		ballDrawable = getResources().getDrawable(R.drawable.sr_pitch_ball);

		bigBgDrawable = getResources().getDrawable(R.drawable.sport_view_big_bg);

		smallBgDrawable = getResources().getDrawable(R.drawable.sport_view_small_bg);

		decimalFormat = new DecimalFormat("0.0");
	}

	/**
	 * Insets the small background 22 dp (scaled) from each side of the square.
	 */
	private void drawSmallBackground(Canvas canvas) {
		int left = ScreenUtils.dp2px(getContext(), scaled(22f));
		int top = ScreenUtils.dp2px(getContext(), scaled(22f));
		int right = size - ScreenUtils.dp2px(getContext(), scaled(22f));
		int bottom = size - ScreenUtils.dp2px(getContext(), scaled(22f));
		smallBgDrawable.setBounds(left, top, right, bottom);
		smallBgDrawable.draw(canvas);
	}

	// Slanted lines across the arc area; the start shifts each frame via setOffset
	private void drawHatching(Canvas canvas, Paint p) {
		float interval = 20 * scale;
		float k = 80 * scale;
		// Each line's bottom end lies atan(k)*diameter px left of its top end; atan returns
		// radians below pi/2, so this offset stays under about 1.57 diameters.
		float lineEndX = (float) (Math.atan(k) * diameter);
		// Enough lines, interval apart, to span the arc width plus that slant offset; the loop
		// runs for each i below this fractional count.
		float n = (diameter + lineEndX) / interval;
		float lineStartX = arcLeft + dashOffset;
		lineEndX = lineStartX - lineEndX;
		for (int i = 0; i < n; i++) {
			canvas.drawLine(lineStartX, arcTop, lineEndX, arcTop + diameter, p);
			lineStartX += interval;
			lineEndX += interval;
		}
		setOffset(interval);
	}

	private void drawHeaderText(java.lang.String text, Canvas canvas, Paint paint) {
		// Baseline sits 7 dp (scaled) below the top plus half the value text height.
		float top = ScreenUtils.dp2px(getContext(), scaled(7f)) + ScreenUtils.dp2px(getContext(), valueTextSize) / 2;
		canvas.drawText(text, size / 2, top, paint);
	}

	private void drawBall(Canvas canvas) {
		// Nothing to draw until drawPointTrail has filled visiblePoints, which is why onDraw calls
		// this last.
		if (visiblePoints.isEmpty()) return;
		// An index past the end is clamped to the last visible point, and the stored index keeps
		// that value.
		if (highlightIndex > visiblePoints.size() - 1) highlightIndex = visiblePoints.size() - 1;
		// Bounds are a square of 2*ballRadius px centered on the point; ballRadius is not scaled.
		ballDrawable.setBounds((int) (visiblePoints.get(highlightIndex).x - ballRadius),
			(int) (visiblePoints.get(highlightIndex).y - ballRadius),
			(int) (visiblePoints.get(highlightIndex).x + ballRadius),
			(int) (visiblePoints.get(highlightIndex).y + ballRadius));
		ballDrawable.draw(canvas);
	}

	private void drawOuterArc(Canvas canvas, Paint paint) {
		int left = ScreenUtils.dp2px(getContext(), scaled(32f));
		int top = ScreenUtils.dp2px(getContext(), scaled(32f));
		int right = size - ScreenUtils.dp2px(getContext(), scaled(32f));
		int bottom = size - ScreenUtils.dp2px(getContext(), scaled(32f));
		// Sweeps 300 degrees from 300, leaving a 60-degree gap centered on the top of the circle
		// (270 in canvas angles).
		canvas.drawArc(new RectF((float) left, (float) top, (float) right, (float) bottom), 300, 300, false, paint);
		// Records the box for drawSlopeText, drawFooterText, drawPointTrail and drawHatching,
		// which run after this in onDraw.
		arcTop = top;
		arcLeft = left;
		diameter = (right - left);
	}

	private void drawSlopeText(java.lang.String text, Canvas canvas, Paint paint) {
		// Baseline sits two thirds of the label text height below the top of the outer arc box.
		canvas.drawText(text, size / 2, arcTop + ScreenUtils.dp2px(getContext(), slopeTextSize) * 2 / 3, paint);
	}

	private void drawTicks(Canvas canvas, Paint paint) {
		int left = ScreenUtils.dp2px(getContext(), scaled(7f));
		int top = ScreenUtils.dp2px(getContext(), scaled(7f));
		int right = size - ScreenUtils.dp2px(getContext(), scaled(7f));
		int bottom = size - ScreenUtils.dp2px(getContext(), scaled(7f));
		RectF rectF = new RectF((float) left, (float) top, (float) right, (float) bottom);
		// Two 130-degree arcs, 120 to 250 and 290 to 60, leave gaps centered on the top and bottom
		// of the circle.
		canvas.drawArc(rectF, 120, 130, false, paint);
		canvas.drawArc(rectF, 290, 130, false, paint);
	}

	private void drawFooterText(java.lang.String text, Canvas canvas, Paint paint) {
		// Skipped until drawOuterArc has set arcTop.
		if (arcTop == 0) return;
		// Placed two label text heights below the arc top, so the value sits under the slope
		// label.
		canvas.drawText(text, size / 2, arcTop + ScreenUtils.dp2px(getContext(), slopeTextSize) * 2, paint);
	}

	private void drawProgressArc(Canvas canvas, Paint paint) {
		int left = ScreenUtils.dp2px(getContext(), scaled(16f));
		int top = ScreenUtils.dp2px(getContext(), scaled(16f));
		int right = size - ScreenUtils.dp2px(getContext(), scaled(16f));
		int bottom = size - ScreenUtils.dp2px(getContext(), scaled(16f));
		// Half circle whose start turns clockwise with the deviation: with maxAngle 360, deviation
		// 0 gives -(360) % 360 = 0 (3 o'clock) and deviation 90 gives -270, the same as 90, so the
		// arc starts at the bottom.
		float startAngle = -(360 - (deviation * 360 / maxAngle)) % 360;
		canvas.drawArc(new RectF((float) left, (float) top, (float) right, (float) bottom), startAngle, 180,
			false, paint);
	}

	/**
	 * Drops the samples and cached paths; later draws build no trail until setPointList supplies
	 * points.
	 */
	public void reset() {
		visiblePoints.clear();
		pointList.clear();
		pathDrawn = false;
		postInvalidate();
	}

	/**
	 * Draws the trail line and the hatched area under it, clipped to the circle of radius
	 * diameter/2 around the view center; the first call after a change also builds the paths and
	 * visiblePoints, later calls reuse them.
	 */
	public void drawPointTrail(Canvas canvas, Paint paint) {
		if (pointList == null || pointList.isEmpty()) return;
		// Reuse branch: visiblePoints is left as the build filled it.
		if (pathDrawn && linePath != null) {
			canvas.save();
			Path ballPath = new Path();
			ballPath.addCircle(center.x, center.y, diameter / 2, Path.Direction.CW);
			canvas.clipPath(clipPath);
			canvas.clipPath(ballPath, Region.Op.INTERSECT);
			drawHatching(canvas, paint);
			canvas.drawPath(linePath, paint);
			canvas.restore();
			return;
		}

		linePath = new Path();
		clipPath = new Path();
		// diameter is an int, so yInterval uses integer division; e.g. diameter 200 with 50 points
		// gives xInterval 4, arcRadius 100 and yInterval 100 - 20 = 80.
		float xInterval = (float) diameter / pointList.size();
		float arcRadius = (float) diameter / 2;
		float yInterval = diameter / 2 - diameter / 10;
		float x, y, arcXCenter, arcYCenter, distance;
		// Local value shadowing the field: sample y is scaled against 90, not the progress arc's
		// maxAngle.
		float maxAngle = 90f;
		boolean isShouldStartMove = true;
		// The clip outline starts at the bottom-left of the arc box, follows every sample, inside
		// the circle or not, and closes along the bottom, enclosing the area under the curve.
		clipPath.moveTo(arcLeft, arcTop + diameter);
		for (PointF item : pointList) {
			x = item.x * xInterval + arcLeft;
			// With diameter 200, sample (10, 45) gives x = arcLeft + 40 and y = arcTop + 100 -
			// 45*80/90 = arcTop + 60.
			y = arcTop + arcRadius - item.y * yInterval / maxAngle;

			clipPath.lineTo(x, y);

			arcXCenter = Math.abs(x - arcLeft - diameter / 2);
			arcYCenter = Math.abs(arcTop + diameter / 2 - y);
			distance = (float) Math.sqrt(arcXCenter * arcXCenter + arcYCenter * arcYCenter);
			// Points outside the circle or box stay in the clip outline but are left out of the
			// line and of visiblePoints; the sample above lies sqrt(60*60 + 40*40), about 72, from
			// the center, under 100, so it is kept.
			if (distance > diameter / 2 || y < arcTop || y > arcTop + diameter) continue;

			// The first kept point starts the line; a run of outside points is bridged by a
			// straight segment between kept points.
			if (isShouldStartMove) {
				isShouldStartMove = false;
				linePath.moveTo(x, y);
			} else {
				linePath.lineTo(x, y);
			}

			clipPath.lineTo(x, y);
			visiblePoints.add(new PointF(x, y));
		}
		clipPath.lineTo(arcLeft + diameter, arcTop + diameter);
		clipPath.close();

		canvas.save();
		Path ballPath = new Path();
		ballPath.addCircle(center.x, center.y, diameter / 2, Path.Direction.CW);
		canvas.clipPath(clipPath);
		// The trail shows only where the area under the curve and the circle overlap.
		canvas.clipPath(ballPath, Region.Op.INTERSECT);
		drawHatching(canvas, paint);
		canvas.drawPath(linePath, paint);
		canvas.restore();
		// Set only after visiblePoints is filled, so drawBall in the same frame already sees the
		// points.
		pathDrawn = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Until setMaxWScale gives a scale, the view stays blank.
		if (scale == -1) return;
		drawBigBackground(canvas);
		drawTicks(canvas, tickPaint);
		drawSmallBackground(canvas);
		// Must precede the text and trail steps, which read arcTop, arcLeft and diameter.
		drawOuterArc(canvas, outerPaint);
		drawProgressArc(canvas, progressPaint);
		drawTitle(deviationLabel, canvas, titlePaint);
		drawHeaderText(decimalFormat.format(deviation) + "°", canvas, valuePaint);
		drawFooterText(decimalFormat.format(slope) + "°", canvas, valuePaint);
		drawSlopeText(slopeLabel, canvas, labelPaint);
		drawPointTrail(canvas, trackPaint);
		// Last, so the ball sits on top of the trail.
		drawBall(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Geometry depends on size, so the cached trail and its visible points are dropped and
		// rebuilt on the next draw.
		center = new PointF(getWidth() / 2, getHeight() / 2);
		size = Math.min(getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		pathDrawn = false;
		visiblePoints.clear();
		// Stroke widths and text sizes are rescaled only here, so a scale set by setMaxWScale
		// reaches the paints on the next size change.
		if (scale == -1) return;
		tickPaint.setStrokeWidth(strokeWidth * scale);
		outerPaint.setStrokeWidth(strokeWidth * scale);

		// Sizes are computed from the base values, so repeated calls give the same result. For
		// example, 10 with scale 1.5 gives 15.
		titleTextSize = ((int) (baseTitleTextSize * scale));
		titlePaint.setTextSize(ScreenUtils.dp2px(getContext(), titleTextSize));

		valueTextSize = ((int) (baseValueTextSize * scale));
		valuePaint.setTextSize(ScreenUtils.dp2px(getContext(), valueTextSize));

		progressPaint.setStrokeWidth(arcStrokeWidth * scale);

		slopeTextSize = ((int) (baseSlopeTextSize * scale));
		labelPaint.setTextSize(ScreenUtils.dp2px(getContext(), slopeTextSize));
	}

	/**
	 * Sets the scale used by each dp inset, clears the cached trail and redraws; the paints are
	 * not rescaled here.
	 */
	public void setMaxWScale(float w_scale) {
		this.scale = w_scale;
		pathDrawn = false;
		visiblePoints.clear();
		postInvalidate();
	}

	public void setOffset(float interval) {
		// Java's % keeps the dividend's sign, so the offset stays in (-interval, 0].
		dashOffset = (dashOffset - 5 * scale) % interval;
	}

	/**
	 * Copies the entries into the view's own list and clears the visible points, so the paths are
	 * rebuilt from the new samples on the next draw.
	 */
	public void setPointList(List<PointF> pointList) {
		pathDrawn = false;
		this.pointList.clear();
		visiblePoints.clear();
		this.pointList.addAll(pointList);
		postInvalidate();
	}

	/**
	 * Deviation rotates the progress arc and fills the header, slope fills the footer, and
	 * speedIndex picks the visible trail point that gets the ball; postInvalidate lets this run
	 * off the UI thread.
	 */
	public void setProgress(float deviation, float slope, int speedIndex) {
		this.deviation = deviation;
		this.slope = slope;
		highlightIndex = speedIndex;
		postInvalidate();
	}

}
