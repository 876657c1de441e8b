/*
 * Shows a number with a caption beneath it, inside a circle whose outline fills with an animated
 * arc. Sizes and colours are read from styled attributes in the constructors. setMaxProgress
 * starts a one-second animation from 0 to that value. Each frame goes through onAnimationUpdate
 * into setProgress, which stores the value and requests a redraw. onDraw grows the arc from the
 * bottom up both sides at once, and setText changes the number shown.
 */
package com.bririrex.app.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.cam.cre_app.R;

public class CircleCompletedView extends View implements ValueAnimator.AnimatorUpdateListener{
	private Paint backgroundPaint,progressPaint,numberPaint,labelPaint;
	private int circleColor,ringColor;
	private float circleRadius,arcRadius,strokeWidth,textSize,tipSize;
	private int centerX,centerY;
	private float numberWidth,numberHeight,labelWidth;
	private int labelHeight;
	private int progress,maxProgress,number;
	private RectF arcBounds;
	private Context context;
	
	/**
	 * onDraw divides progress by this fixed 100, independent of maxProgress. For example, a max of
	 * 60 stops at 108° per side, which fills 60% of the circle.
	 */
	private int progressScale = 100;
	private ValueAnimator animator;
	
	public CircleCompletedView(Context context, AttributeSet attrs){
		super(context,attrs);
		readAttributes(context, attrs);
		initPaints();
	}
	
	public CircleCompletedView(Context context,AttributeSet attrs, int defStyleAttr){
		super(context, attrs,defStyleAttr);
		readAttributes(context, attrs);
		initPaints();
	}
	
	/**
	 * Cancels any running animation first, so two animators never feed setProgress at once. A
	 * maxProgress of zero or less starts nothing, and progress keeps its last value.
	 */
	private void startAnimation(){
		if(animator != null){
			animator.cancel();
		}
		if(maxProgress > 0){
			animator = ValueAnimator.ofInt(0,maxProgress);
			animator.addUpdateListener(this);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.setDuration(1000);
			animator.start();
		}
	}
	
	private void readAttributes(Context context,AttributeSet attrs){
		// The defaults are pixel values, used when an attribute is absent. arcRadius is set equal
		// to circleRadius, so the progress arc lies on the background circle. The array is
		// recycled once all values are read.
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CircleCompletedView,0,0);
		circleRadius = arr.getDimension(R.styleable.CircleCompletedView_tasksCompletedRadius, 80);
		strokeWidth = arr.getDimension(R.styleable.CircleCompletedView_tasksCompletedstrokeWidth, 10);
		circleColor = arr.getColor(R.styleable.CircleCompletedView_tasksCompletedCircleColor, 0xFFFFFFFF);
		ringColor = arr.getColor(R.styleable.CircleCompletedView_tasksCompletedringColor, 0xFFFFFFFF);
		textSize = arr.getDimension(R.styleable.CircleCompletedView_tasksCompletedtextSize, 12);
		tipSize = arr.getDimension(R.styleable.CircleCompletedView_tasksCompletedtipSize, 12);
		arcRadius = circleRadius;
		this.context =context;
		
		arr.recycle();
	}
	
	private void initPaints(){
		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(circleColor);
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setStrokeWidth(strokeWidth);
		
		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setColor(ringColor);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(strokeWidth);
		
		numberPaint = new Paint();
		numberPaint.setAntiAlias(true);
		numberPaint.setStyle(Paint.Style.FILL);
		
		numberPaint.setARGB(255, 219, 219, 219);
		numberPaint.setTextSize(textSize);
		
		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setARGB(255, 219, 219, 219);
		labelPaint.setTextSize(tipSize);
		
		// Line heights run from ascent to descent, rounded up. labelHeight sets how far below the
		// number the caption's baseline sits in onDraw.
		Paint.FontMetrics fm = numberPaint.getFontMetrics();
		numberHeight= (int) Math.ceil(fm.descent - fm.ascent);
		
		Paint.FontMetrics fmLabel = labelPaint.getFontMetrics();
		labelHeight =  (int)Math.ceil(fmLabel.descent - fmLabel.ascent);
		
		arcBounds = new RectF();
	}
	
	private void setProgress(int progress){
		this.progress = progress;
		postInvalidate();
	}
	
	@Override
	public void onAnimationUpdate(ValueAnimator animator) {
		this.setProgress((Integer)animator.getAnimatedValue());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;
		canvas.drawCircle(centerX, centerY, circleRadius, backgroundPaint);
		
		if(progress > 0){
			arcBounds.left = centerX - arcRadius;
			arcBounds.top = centerY - arcRadius;
			arcBounds.right = centerX - arcRadius + 2 * arcRadius;
			arcBounds.bottom = centerY - arcRadius + 2 * arcRadius;
			
			// This is the angle per side. It is drawn both clockwise and counter-clockwise from
			// 90°, which is 6 o'clock. For example, progress 50 gives 90° each way, covering the
			// lower half; 100 closes the circle.
			float angle =  (progress / (progressScale * 1.0f)) * 180 ;
			canvas.drawArc(arcBounds, 90, angle, false, progressPaint);
			canvas.drawArc(arcBounds, 90, -angle, false, progressPaint);
		}
		
		String numberText = "" + number;
		String labelText = this.context.getString(R.string.hour_text);
		
		numberWidth = numberPaint.measureText(numberText, 0, numberText.length());
		labelWidth = labelPaint.measureText(labelText, 0, labelText.length());
		// The number's baseline sits on the centre line, and the caption's baseline is one caption
		// line height lower. Both are centred horizontally by their measured widths.
		canvas.drawText(numberText, centerX - numberWidth / 2, centerY, numberPaint);
		canvas.drawText(labelText, centerX - labelWidth / 2,centerY + labelHeight, labelPaint);
		
	}
	
	/**
	 * Restarts the fill animation from 0 on every call.
	 */
	public void setMaxProgress(int maxProgress){
		this.maxProgress = maxProgress;
		this.startAnimation();
	}

	public void setText(int number){
		this.number = number;
		this.postInvalidate();
	}
}
