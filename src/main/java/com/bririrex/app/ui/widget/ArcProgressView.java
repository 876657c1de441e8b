/*
 * Draws a horseshoe-shaped gauge: a thin outer track arc, a thick inner track arc, a gradient
 * progress arc over the inner track, round knobs near its two ends, and a centred health-state
 * word with a caption below it. onDraw reads the current size, derives knobOffset from it, and
 * then draws the tracks before calling drawProgressState, so the progress arc lands on top of the
 * inner track. The drawn state comes from setProgress, which clamps the value and schedules a
 * redraw, and from setSdcardBad, which switches the label and colours to the bad set. One Paint is
 * shared by every drawing step and is reset before each step.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.ScreenUtils;

public class ArcProgressView extends View{
	private Context context;
	private Resources resources;
	
	private String logTag = "ArcProgressView";
	private Paint paint;
	
	private int trackColor = Color.parseColor("#dfe3e7");
	private int secondTrackColor = Color.parseColor("#dfe3e7");
	private int progressColor = Color.parseColor("#23dcb5");
	private int outerStrokeWidth = 1;
	private int innerStrokeWidth = 12;
	//大小ARc的间距
	private int arcMargin = 6;
	private int textSize = 40;
	private int tipTextSize = 13;
	private int tipOffsetY = 30;
	private int stateColor = Color.parseColor("#98969e");
	
	private int maxProgress = 100;
	private int progress = 0;
	
	private int knobOffset = 0;
	private int viewWidth;
	private int viewHeight;
	
	/**
	 * Both static arrays are shared by all instances. Each instance's initResources overwrites
	 * them with resource values, so the literals here are replaced as soon as the first view is
	 * constructed. The colours are used in pairs: indices 0 and 1 for a bad card, and indices 2
	 * and 3 otherwise.
	 */
	private static final int[] gradientColors = new int[]{Color.parseColor("#f5a649"),Color.parseColor("#F46859"),
		Color.parseColor("#2cd3b5"),Color.parseColor("#56e5a0")};
	private static final String[] stateLabels = new String[]{"优", "良好", "一般", "差"};
	
	private boolean sdcardBad = false;

	public ArcProgressView(Context context) {
		super(context);
		this.context = context;
		initResources();
	}
	
	public ArcProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initResources();
	}
	
	public ArcProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initResources();
	}
	
	/**
	 * This must run only once per instance. The dp fields are converted to pixels in place, so a
	 * second call would scale them again. Each constructor calls it exactly once. trackColor and
	 * secondTrackColor are loaded from the same colour resource.
	 */
	private void initResources(){
		resources = context.getResources();
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		this.paint.setAntiAlias(true);
		
		stateLabels[0] = resources.getString(R.string.tfcard_storage_helthy_state_excellent);
		stateLabels[1] = resources.getString(R.string.tfcard_storage_helthy_state_fine);
		stateLabels[2] = resources.getString(R.string.tfcard_storage_helthy_state_normal);
		stateLabels[3] = resources.getString(R.string.tfcard_storage_helthy_state_bad);
		
		gradientColors[0] = resources.getColor(R.color.sdcard_arcProgressview_orange_one);
		gradientColors[1] = resources.getColor(R.color.sdcard_arcProgressview_orange_two);
		gradientColors[2] = resources.getColor(R.color.sdcard_arcProgressview_blue_one);
		gradientColors[3] = resources.getColor(R.color.sdcard_arcProgressview_blue_two);
		
		trackColor = resources.getColor(R.color.sdcard_arcProgressview_gray_back);
		secondTrackColor = resources.getColor(R.color.sdcard_arcProgressview_gray_back);
		
		stateColor = resources.getColor(R.color.sdcard_arcProgressview_healthstate_color);
		
		outerStrokeWidth = ScreenUtils.dpToPx(context, outerStrokeWidth);
		innerStrokeWidth = ScreenUtils.dpToPx(context, innerStrokeWidth);
		arcMargin = ScreenUtils.dpToPx(context, arcMargin);
		textSize = ScreenUtils.dpToPx(context, textSize);
		tipTextSize = ScreenUtils.dpToPx(context, tipTextSize);
		tipOffsetY = ScreenUtils.dpToPx(context, tipOffsetY);
	}
	
	/**
	 * 绘制弧形
	 **/
	private void drawArcs(Canvas canvas){
		// The outer rect is inset by the stroke width. Android angles start at 3 o'clock and run
		// clockwise, so a start of 130° with a 280° sweep ends at 50°. That leaves an 80° gap
		// centred on the bottom.
		paint.reset();
		paint.setColor(trackColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(outerStrokeWidth);
		paint.setAntiAlias(true);
		RectF outerRectF = new RectF(outerStrokeWidth,outerStrokeWidth,
				viewWidth - outerStrokeWidth,viewHeight - outerStrokeWidth);
		canvas.drawArc(outerRectF, 130, 280, false, paint);
		
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(secondTrackColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(innerStrokeWidth);
		
		// The inner track is inset by arcMargin plus a full stroke width. It runs from 120° over
		// the top to 60°, leaving a 60° gap at the bottom. The progress arc uses the same rect and
		// start angle, so it overlays this track.
		RectF innerRectF = new RectF(arcMargin + innerStrokeWidth,arcMargin + innerStrokeWidth,
				viewWidth - arcMargin - innerStrokeWidth,viewHeight - arcMargin - innerStrokeWidth);
		canvas.drawArc(innerRectF, 120, 300, false, paint);
		
	}
	
	/**
	 * 绘制圆点
	 **/
	private void drawLeftKnob(Canvas canvas,int color){
		// The dot lies in the 120° direction at distance knobOffset from the centre. Since cos
		// 120° is -1/2, x sits knobOffset/2 left of centre, and y sits knobOffset·cos30° below
		// centre, then is raised by half the stroke. The radius is half the stroke width, so the
		// dot's diameter matches the arc's thickness.
		int le = viewWidth / 2 - knobOffset / 2;
		int retop = (int) (viewHeight / 2 + knobOffset * Math.cos(Math.toRadians(30)));
		int radius = innerStrokeWidth / 2;
		
		retop = retop - innerStrokeWidth / 2;
		
		paint.reset();
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(le, retop, radius, paint);
	}
	
	private void drawRightKnob(Canvas canvas,int color){
		// Mirrors drawLeftKnob in the 60° direction, near the end of the inner arc.
		int le = viewWidth / 2 + knobOffset / 2;
		int retop = (int) (viewHeight / 2 + knobOffset * Math.cos(Math.toRadians(30)));
		int radius = innerStrokeWidth / 2;
		
		retop = retop - innerStrokeWidth / 2;
		paint.reset();
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(le, retop, radius, paint);
	}
	
	/**
	 * 绘制健康状态文字与渐变进度弧
	 * */
	private void drawProgressState(Canvas canvas){
		VLog.d(logTag, "drawProgressState: progress:" + progress);
		// Below 60 the label is stateLabels[2], from 60 to 79 it is stateLabels[1], and from 80 up
		// it is stateLabels[0]; all three use gradientColors[3]. sdcardBad overrides both label
		// and colour with stateLabels[3] and gradientColors[1]. For example, progress 72 gives
		// stateLabels[1].
		String state = stateLabels[0];
		int working_color = gradientColors[3];
		
		if(progress < 60){
			state = stateLabels[2];
			working_color = gradientColors[3];
		}else if(60 <= progress && progress < 80){
			state = stateLabels[1];
			working_color = gradientColors[3];
		}else if(progress >= 80){
			state =stateLabels[0];
			working_color = gradientColors[3];
		}
		
		if(sdcardBad){
			state = stateLabels[3];
			working_color = gradientColors[1];
		}
		
		paint.reset();
		paint.setColor(working_color);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(textSize);
		
		Rect rect = new Rect();
		paint.getTextBounds(state, 0, state.length(),rect);
		int rectH = rect.bottom - rect.top;
		int rectW = rect.right - rect.left;
		
		Paint.FontMetrics fm = paint.getFontMetrics();
		// This is the offset from the vertical centre to the label's baseline. For example, rectH
		// 40, fm.top -50 and fm.bottom 12 give 12 - (62 - 40)/2 = 1. The baseline is then 20 - 1 =
		// 19 px below centre.
		float baselineY = rectH / 2 - (fm.bottom - (fm.bottom - fm.top - rectH) / 2F);
		
		canvas.drawText(state, viewWidth / 2 - rectW / 2, viewHeight / 2 + baselineY, paint);
		
		drawLeftKnob(canvas, sdcardBad ? gradientColors[0] : gradientColors[2]);
		// The right knob keeps the track colour until progress reaches 95, so the arc's end looks
		// capped only when the sweep is nearly full.
		drawRightKnob(canvas, progress < 95 ? secondTrackColor : (sdcardBad ? gradientColors[1] : gradientColors[3]));
		
		String healthState = resources.getString(R.string.tfcard_storage_helthy_state);
		paint.reset();
		
		paint.setColor(stateColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(tipTextSize);
		paint.setAntiAlias(true);
		
		Rect healthRect = new Rect();
		paint.getTextBounds(healthState, 0, healthState.length(), healthRect);
		int tipsHeight = healthRect.bottom - healthRect.top;
		int tipsWidth = healthRect.right - healthRect.left;
		
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float tipBaseLineY = tipsHeight / 2 - (metrics.bottom - (metrics.bottom - metrics.top - tipsHeight) / 2F);
		canvas.drawText(healthState, viewWidth / 2 - tipsWidth / 2, viewHeight/ 2 + tipOffsetY + tipBaseLineY, paint);
		
		paint.reset();
		// This is the filled fraction of the 300° sweep. For example, progress 50 of 100 gives
		// 0.5, which draws a 150° arc from 120°.
		float section = progress / (float)maxProgress;
		int[] colors = new int[2];
		
		// A bad card takes gradientColors[0..1] for the gradient; otherwise it takes
		// gradientColors[2..3].
		if(sdcardBad){
			System.arraycopy(gradientColors, 0, colors, 0, colors.length);
		}else{
			System.arraycopy(gradientColors, 2, colors, 0, colors.length);
		}
		
		// The gradient's end x is scaled by section, so it moves with progress. The MIRROR mode
		// reflects the colours beyond that end point.
		LinearGradient lg = new LinearGradient(3, 3, (viewWidth - 3) * section, viewHeight - 3,colors,null,Shader.TileMode.MIRROR);
		paint.setShader(lg);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(innerStrokeWidth);
		VLog.d(logTag, "section:" + section);
		RectF progressRectF = new RectF(arcMargin + innerStrokeWidth,arcMargin + innerStrokeWidth,
				viewWidth - arcMargin - innerStrokeWidth,viewHeight - arcMargin - innerStrokeWidth);
		canvas.drawArc(progressRectF, 120, (int)(300f * section), false, paint);
	} 
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Size is re-read on every draw, and knobOffset is derived from it, so both follow layout
		// changes.
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
		
		knobOffset = viewWidth / 2 - outerStrokeWidth - arcMargin - innerStrokeWidth / 2;
		
		drawArcs(canvas);
		
		drawProgressState(canvas);
	}

	public void setProgress(int progress) {
		VLog.d(logTag, "progress:"+ progress);
		// Only values above maxProgress are clamped. postInvalidate lets this be called from a
		// non-UI thread.
		this.progress = progress > this.maxProgress ? this.maxProgress : progress;
		postInvalidate();
	}
	
	public void setSdcardBad(boolean isSdcardBad){
		// This does not request a redraw, so the new state appears on the next draw, for example
		// after a following setProgress.
		this.sdcardBad = isSdcardBad;
	}
	
	
}
