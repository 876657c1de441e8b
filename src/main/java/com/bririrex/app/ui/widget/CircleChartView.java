/*
 * Draws a ring chart of two shares: a thin outer circle, two frame circles bounding a ring, and
 * two arcs laid end to end clockwise from 12 o'clock. Both progress values are sweep angles in
 * degrees. Each non-zero value gets a white dot at its arc's end, a short leader line, and a text
 * made of a string resource plus the angle's share of 360 as a percentage. setProgress stores both
 * angles and requests a redraw, and onDraw reads the size and calls drawChart. drawChart uses one
 * Paint that is never reset, so each step sets the style, width and colour it relies on.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.utils.VLog;

public class CircleChartView extends View{
	private Context context;
	private Resources resources;
	
	private String logTag = "CircleChartView";
	private Paint paint;
	
	/**
	 * This value is used as pixels, because init does not convert it from dp as it does the other
	 * sizes.
	 */
	private int outerStrokeWidth = 2;
	private int outerRingColor = Color.parseColor("#f0d3ca"); 
	
	private int ringWidth = 22;
	private int ringPadding = 10;
	private int innerRadius = 32;
	
	private int firstColor = Color.parseColor("#66ffffff");
	private int secondColor = Color.parseColor("#4cffffff");
	
	/**
	 * These are sweep angles in degrees, not percentages; their sum is placed on a 0 to 360 scale.
	 */
	private int firstProgress = 0;
	private int secondProgress = 0;
	
	private int dotRadius = 4;
	private int dotStrokeWidth = 2;
	private int lineLength = 80;
	
	private int viewWidth;
	private int viewHeight;
	
	public CircleChartView(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public CircleChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public CircleChartView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init();
	}
	
	/**
	 * Truncates to two decimals rather than rounding. Appending "00" guarantees two digits after
	 * the dot: 90/360 = 0.25 gives "25.0", then "25.000", then "25.00%". 1/360 gives "0.2777…" and
	 * is cut to "0.27%". Zero returns "(0)" with no percent sign.
	 */
	private String formatPercent(double percentage){
		if(percentage == 0){
			return "(0)";
		}
		
		String percent = String.valueOf(percentage * 100) + "00";
		return percent.substring(0, percent.indexOf(".") + 3) + "%";
	}
	
	public int dpToPx(Context context, float dpVal){
		// Adding 0.5 before the int cast rounds a positive result to the nearest pixel. For
		// example, 10 dp at density 2.75 is 27.5 + 0.5, which becomes 28.
		return (int)(dpVal * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	private void init(){
		VLog.d(logTag, " init():");
		resources = context.getResources();
		paint = new Paint();
		
		outerRingColor = resources.getColor(R.color.sdcard_circlechartview_outCirCleCol);
		firstColor = resources.getColor(R.color.sdcard_circlechartview_firstColor);
		secondColor = resources.getColor(R.color.sdcard_circlechartview_secondColor);
		
		// These fields are converted from dp in place, so init must run only once per instance;
		// each constructor calls it exactly once.
		ringWidth = dpToPx(context, ringWidth);
		ringPadding = dpToPx(context, ringPadding);
		dotRadius = dpToPx(context, dotRadius);
		dotStrokeWidth = dpToPx(context, dotStrokeWidth);
		lineLength = dpToPx(context, lineLength);
		
		innerRadius = dpToPx(context, innerRadius);
	}
	
	private void drawChart(Canvas canvas) {
		VLog.d(logTag, "drawCicles:");
		paint.setAntiAlias(true);
		paint.setColor(outerRingColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(outerStrokeWidth);
		
		VLog.d(logTag, "outCirStroke:" + outerStrokeWidth);
		VLog.d(logTag, "canvasHeight / 2 - outCirStroke:" + (viewHeight/ 2 - outerStrokeWidth));
		// The outer circle fits the view's height, inset by its stroke. The next two circles, at
		// radii innerRadius + ringWidth and innerRadius, frame the ring that the arcs fill.
		canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewHeight / 2 - outerStrokeWidth, paint);
		
		paint.setAntiAlias(true);
		paint.setColor(outerRingColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(outerStrokeWidth);
		canvas.drawCircle(viewWidth / 2, viewHeight / 2, innerRadius + ringWidth,paint);
		
		paint.setAntiAlias(true);
		paint.setColor(outerRingColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(outerStrokeWidth);
		
		VLog.d(logTag, "inCriRadius:" + innerRadius);
		canvas.drawCircle(viewWidth / 2, viewHeight / 2, innerRadius,paint);
		
		// This oval follows the ring's midline at radius innerRadius + ringWidth/2. The arc stroke
		// is ringWidth minus the frame stroke, so the arc sits between the two frame circles.
		int recLeft = (viewWidth / 2 - innerRadius - ringWidth / 2);
		int recTop = (viewHeight / 2 - innerRadius - ringWidth / 2);
		int recRight = (viewWidth / 2 + innerRadius + ringWidth / 2);
		int recBottom = (viewHeight / 2 + innerRadius + ringWidth / 2);
		
		RectF oval = new RectF(recLeft,recTop,recRight,recBottom);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ringWidth - outerStrokeWidth);
		
		paint.setColor(firstColor);
		// -90 is 12 o'clock. The second arc starts where the first ends, so the two sweeps stack.
		// For example, 90 and 45 cover 12 to 3 o'clock and then 3 o'clock to about half past four.
		canvas.drawArc(oval, -90, firstProgress, false, paint);
		paint.setColor(secondColor);
		canvas.drawArc(oval, firstProgress - 90, secondProgress, false, paint);
		
		// The dot position is chosen by the quadrant of the end angle. An angle outside 1 to 360
		// matches no branch and leaves the dot and label at (0,0).
		if(firstProgress != 0){
			// Every branch reduces to x = centre + r·sinθ and y = centre − r·cosθ. Here centre =
			// recLeft + innerRadius + ringWidth/2, which is the view centre, and r is the midline
			// radius. For example, θ = 90 gives sin 1 and cos 0, so the dot lands at the 3 o'clock
			// point.
			int drawCircleY = 0;
			int drawCircleX = 0;
			if(firstProgress > 0 && firstProgress <= 90){
				drawCircleX = (int)(recLeft + innerRadius + ringWidth / 2 + Math.sin(Math.toRadians(firstProgress)) * (innerRadius + ringWidth / 2));
				drawCircleY = (int)(recTop + innerRadius + ringWidth / 2 - Math.cos(Math.toRadians(firstProgress)) * (innerRadius + ringWidth / 2));
			}else if(firstProgress > 90 && firstProgress <= 180 ){
				drawCircleX = (int)(recLeft + innerRadius + ringWidth / 2 + Math.sin(Math.toRadians(180 - firstProgress)) * (innerRadius + ringWidth / 2));
				drawCircleY = (int)(recTop + innerRadius + ringWidth / 2 + Math.cos(Math.toRadians(180- firstProgress)) * (innerRadius + ringWidth / 2));
			}else if(180 < firstProgress && firstProgress <= 270){
				drawCircleX = (int)(recLeft + innerRadius + ringWidth / 2 - Math.sin(Math.toRadians(firstProgress - 180)) * (innerRadius + ringWidth / 2));
				drawCircleY = (int)(recTop + innerRadius + ringWidth / 2 + Math.cos(Math.toRadians(firstProgress - 180)) * (innerRadius + ringWidth / 2));
			}else if(270 < firstProgress && firstProgress <= 360){
				drawCircleX = (int)(recLeft + innerRadius + ringWidth / 2 - Math.sin(Math.toRadians(360 - firstProgress)) * (innerRadius + ringWidth / 2));
				drawCircleY = (int)(recTop + innerRadius + ringWidth / 2 - Math.cos(Math.toRadians(360 - firstProgress)) * (innerRadius + ringWidth / 2));
			}
			
			// The dot is drawn as a white stroked ring. The leader line starts at the dot's right
			// edge and runs right to lineLength past the dot's centre.
			paint.setColor(resources.getColor(R.color.comm_text_color_white));
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dotStrokeWidth);
			canvas.drawCircle(drawCircleX, drawCircleY, dotRadius, paint);
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			canvas.drawLine(drawCircleX + dotRadius, drawCircleY,drawCircleX + lineLength, drawCircleY,paint);
			
			// The text is the resource string plus the first angle as a share of 360. It is drawn
			// one text height above the leader line, starting just right of the dot.
			String content = resources.getString(R.string.tfcard_storage_pic_used_size_tip)+
					formatPercent(firstProgress / 360d) ;
			paint.setTextSize(dpToPx(context, 10));
			paint.setColor(resources.getColor(R.color.comm_text_color_white));
			paint.setStyle(Paint.Style.FILL);
			Rect rect = new Rect();
			paint.getTextBounds(content, 0, content.length(), rect);
			canvas.drawText(content, drawCircleX + dotStrokeWidth + dotRadius,
					drawCircleY - rect.height(), paint);
			
		}
		
		if(secondProgress != 0){
			int drawCircleX = 0;
			int drawCircleY = 0;
			// This is the end angle of the second arc, measured from 12 o'clock, so the second dot
			// sits where the stacked arcs end.
			int total = firstProgress + secondProgress;
			if(total > 0 && total <= 90){
				drawCircleX = (int)(recLeft + innerRadius + ringWidth / 2 + Math.sin(Math.toRadians(total))* (innerRadius + ringWidth / 2));
				drawCircleY = (int)(recTop + innerRadius + ringWidth / 2 - Math.cos(Math.toRadians(total)) * (innerRadius + ringWidth / 2));
			}else if(total > 90 && total <= 180){
				drawCircleX = (int)(recLeft + innerRadius + ringWidth / 2 + Math.sin(Math.toRadians(180 - total))* (innerRadius + ringWidth / 2));
				drawCircleY = (int)(recTop + innerRadius + ringWidth / 2 + Math.cos(Math.toRadians(180 - total)) * (innerRadius + ringWidth / 2)); 
			}else if(180 < total && total <= 270){
				drawCircleX = (int)(recLeft + innerRadius + ringWidth / 2 - Math.sin(Math.toRadians(total - 180))* (innerRadius + ringWidth / 2) );
				drawCircleY = (int)(recTop + innerRadius + ringWidth / 2 + Math.cos(Math.toRadians(total - 180)) * (innerRadius + ringWidth / 2));
			}else if(270 < total && total <= 360){
				drawCircleX = (int)(recLeft + innerRadius + ringWidth / 2 - Math.sin(Math.toRadians(360 - total)) * (innerRadius + ringWidth / 2));
				drawCircleY = (int)(recTop + innerRadius + ringWidth / 2 - Math.cos(Math.toRadians(360 - total)) * (innerRadius + ringWidth / 2));
			}
			
			paint.setColor(resources.getColor(R.color.comm_text_color_white));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dotStrokeWidth);
			
			canvas.drawCircle(drawCircleX,drawCircleY,dotRadius,paint);
			paint.setColor(resources.getColor(R.color.comm_text_color_white));
			
			String content = null;
			Rect rect = null;
			// End points up to 180°, in the right half, get the line and text drawn to the right.
			// Those past 180° get them drawn to the left, with the text starting at the line's
			// left end.
			if(total > 0 && total <=180){
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				canvas.drawLine(drawCircleX + dotStrokeWidth + dotRadius, drawCircleY,
						drawCircleX + lineLength, drawCircleY,paint);
				paint.setTextSize(dpToPx(context, 10));
				paint.setStyle(Paint.Style.FILL);
				
				content = resources.getString(R.string.tfcard_storage_video_used_size_tip)+
						formatPercent(secondProgress / 360d);
				
				rect = new Rect();
				paint.getTextBounds(content, 0, content.length(), rect);
				canvas.drawText(content,drawCircleX + dotRadius, drawCircleY - rect.height(),paint);
				
			}else{
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				canvas.drawLine(drawCircleX - lineLength - dotRadius - dotStrokeWidth, drawCircleY,
						drawCircleX- dotRadius, drawCircleY, paint);
				
				paint.setTextSize(dpToPx(context, 10));
				paint.setStyle(Paint.Style.FILL);
				content = resources.getString(R.string.tfcard_storage_video_used_size_tip)+
						formatPercent(secondProgress / 360d);
				rect = new Rect();
				paint.getTextBounds(content, 0, content.length(), rect);
				canvas.drawText(content, 
						drawCircleX - lineLength - dotRadius - dotStrokeWidth,
						drawCircleY - rect.height(), 
						paint);
			}
		}
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
		
		drawChart(canvas);
	}

	/**
	 * Both angles are in degrees and neither is clamped. postInvalidate schedules the redraw and
	 * can be called off the UI thread.
	 */
	public void setProgress(int firstProgress,int secondProgress) {
		this.firstProgress = firstProgress;
		this.secondProgress = secondProgress;
		
		postInvalidate();
	}

	public void setSecondProgress(int secondProgress){
		// Stores the angle without requesting a redraw, so it shows on the next draw.
		this.secondProgress = secondProgress;
	}
	
	
}
