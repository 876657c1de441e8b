/*
 * Draws a loading ring with a pie-shaped wedge that grows clockwise from twelve o'clock as
 * progress rises, or shows a play image instead of the ring. setLoadProgress clears the image and
 * switches to ring drawing. setResume hides the ring and sets the play drawable. onLayout fixes
 * the geometry that the drawing uses.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cam.cre_app.R;

public class CircleLoadPlayView extends ImageView {
	boolean paused;
	int inset = 3;
	float sweepAngle;
	int centerX;
	int centerY;
	int radius;

	private Paint linePaint = new Paint();
	private Paint arcPaint = new Paint();
	private RectF arcBounds = new RectF();

	public CircleLoadPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int colorLine = context.getResources().getColor(R.color.widget_loadplay_circle_line);
		// Set the line color
		linePaint.setColor(colorLine);
		// Set the stroke width for our circle
		linePaint.setStrokeWidth(5);
		// Enable anti aliasing
		linePaint.setAntiAlias(true);
		// We dont want to fill our circle, just stroke it
		linePaint.setStyle(Paint.Style.STROKE);

		arcPaint.setColor(colorLine);
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// When paused, only the image from super.onDraw is drawn; otherwise the ring and the wedge
		// are painted beneath it.
		if (!paused) {
			final int radius = this.radius;
			canvas.drawCircle(centerX, centerY, radius, linePaint);
			canvas.drawArc(arcBounds, -90, sweepAngle, true, arcPaint);
		}
		super.onDraw(canvas);
	}

	/** 组件设置坐标系 **/
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;
		// Example: a 100x80 view gives center (50,40), radius 34 and arc bounds 19..81 by 9..71,
		// so the wedge sits just inside the 5-pixel ring.
		radius = Math.min(centerX, centerY) - 6;
		arcBounds.left = centerX - radius + inset;
		arcBounds.top = centerY - radius + inset;
		arcBounds.right = centerX + radius - inset;
		arcBounds.bottom = centerY + radius - inset;

	}

	public void setLoadProgress(int prog) {
		paused = false;
		setImageResource(0);
		if (prog > 100)
			prog = 100;
		if (prog < 0)
			prog = 0;
		// Progress is first clamped to 0..100, so 50 gives a 180-degree wedge and 100 gives a full
		// disc.
		sweepAngle = 3.6f * prog;
		invalidate();
	}

	public void setResume() {
		paused = true;
		sweepAngle = 0;
		setImageResource(R.drawable.widget_network_video_play);
	}

}
