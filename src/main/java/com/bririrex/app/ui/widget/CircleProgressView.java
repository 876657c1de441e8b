/*
 * Draws a countdown ring: a full circle in one color, plus a red arc for the share of maxProgress
 * still remaining, starting where the elapsed share ends. setProgress redraws at once, while
 * setProgressNotInUiThread posts the redraw for callers on other threads.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.ScreenUtils;

public class CircleProgressView extends View {
	private RectF arcBounds;
	private Paint paint;
	private Context context;
	private int maxProgress = 100;
	private int progress = 0;
	private int strokeWidth = 4;

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		arcBounds = new RectF();
		initPaint();
	}

	private void initPaint() {
		strokeWidth = ScreenUtils.dp2px(context, 2.0F);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);

	}
	
	public int getMaxProgress() {
		return maxProgress;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		// The ring fits the smaller side, anchored at the top-left, and its bounds are inset by
		// half the 2dp stroke so the stroke stays inside the view.
		if (width != height) {
			int min = Math.min(width, height);
			width = min;
			height = min;
		}
		arcBounds.left = strokeWidth/2;
		arcBounds.top = strokeWidth/2;
		arcBounds.right = width-strokeWidth/2;
		arcBounds.bottom = height-strokeWidth/2;
		// 画进度圆圈
		paint.setColor(context.getResources().getColor(R.color.white_alpha0));
		canvas.drawArc(arcBounds, -90, 360, false, paint);
		// 画红色的剩余进度
		paint.setColor(context.getResources().getColor(R.color.red_e81a1d));
		// Example: progress 25 of 100 starts the red arc at 0 degrees (three o'clock) and sweeps
		// 270 degrees back to twelve o'clock. setMaxProgress does not redraw, so a new maximum
		// shows at the next draw.
		canvas.drawArc(arcBounds, -90+360f*progress/maxProgress, 360f-360f*progress/maxProgress, false, paint);
		
	}

	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}
	public void setProgressNotInUiThread(int progress) {
		String TAG = "CircleProgressBar";
		this.progress = progress;
		VLog.d(TAG, "mProgress:" + this.progress);
		postInvalidate();
	}
	
}
