/*
 * Draws a circular gauge over any child views. The gauge shows an animated wave filled to a given
 * level, with a title and a value string centred on it. Nothing is drawn until setPercent sets
 * status to RUNNING. From then on, each dispatchDraw posts to messageHandler, which advances
 * wavePhase and invalidates, so the wave moves for as long as RUNNING frames are drawn. An
 * optional alarm fades the outer ring's alpha frame by frame.
 */
package com.bririrex.app.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.handler.WeakHandler;

/**
 * @ClassName: WaveBallView 
 * 类注释 :波浪进度条 
 */
public class WaveBallView extends FrameLayout {

	public enum WaveStatus {
		RUNNING,
		NONE
	}
	/**
	 * 实心进度
	 */
	private Paint fillPaint = new Paint();
	/**
	 * 波浪填充
	 */
	private Paint waveFillPaint;
	/**
	 * 描边进度
	 */
	private Paint strokePaint = new Paint();
	private int waveStep = 15;
	private int padding;
	/**
	 * 进度
	 */
	private double percent;
	private int offset = 0;

	private WaveStatus status = WaveStatus.NONE;
	/**
	 * 绘制文本颜色
	 */
	private int textColor = Color.WHITE;
	private String flowTitle;
	private String flowDataStr;
	private float largeTextSize = 250;
	private float smallTextSize;

	private int innerCircleColor;

	private int alarmColor;

	Path ballPath = new Path();
	private int radius;

	private Path wavePath = new Path();

	/**
	 * 波浪振幅
	 */
	private double waveAmplitude = 5d;
	private int alpha = 255;
	private int titleColor;

	public WaveBallView(Context context) {
		super(context);
		init();
	}

	public WaveBallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WaveBallView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * 增加预警标识
	 */
	private boolean flowAlarm;

	private void init() {
		flowTitle = getContext().getString(R.string.camera_flow_spare);
		titleColor = getContext().getResources().getColor(R.color.comm_text_color_white);
		textColor = getContext().getResources().getColor(R.color.comm_text_color_white);
		innerCircleColor = textColor;
		strokePaint.setColor(innerCircleColor); // 描边颜色
		alarmColor = getContext().getResources().getColor(R.color.color_ed6152);

		smallTextSize = getContext().getResources().getDimension(R.dimen.font_size_18);
		largeTextSize = getContext().getResources().getDimension(R.dimen.font_size_24);
		padding = 2;

		//波浪填色
		waveFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		waveFillPaint.setDither(true);
		waveFillPaint.setColor(getContext().getResources().getColor(R.color.color_fcb922));
		waveFillPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * 构建波浪轨迹
	 * 
	 * @param percent
	 */
	private void buildWavePath(int percent) {
		wavePath.reset();
		float distance;
		// 这里的算法是求出扇形的弧度扇形的角度
		float radianAngle;
		float startAngle;
		float rate;
		// rate is the water height above the circle's bottom. With radius 100 at 75 percent, rate
		// is 150 and the angle is asin(0.5), which is 30 degrees. The half chord is then about
		// 86.6, and the arc starts at -30 and sweeps 240 degrees through the bottom.
		if (percent >= 50) {
			// 50-100%最高点的位置
			rate = radius * 2 * (percent * 1f / 100);
			radianAngle = (float) (Math.asin((rate - radius) * 1f / radius) * 180 / Math.PI);
			distance = (float) (radius * Math.cos(radianAngle * Math.PI / 180));
			// 扇形的角度
			radianAngle = 180 + 2 * radianAngle;
			// 扇形的起始角度
			startAngle = -(radianAngle - 180) / 2;
		} else {
			// 0-50%最高点的位置
			rate = radius * 2 * (percent * 1f / 100);
			// Below half the angle comes from acos. At 25 percent with radius 100, rate is 50 and
			// acos(0.5) is 60 degrees, which gives a 120 degree sweep from 30 and a half chord of
			// about 86.6.
			radianAngle = (float) (Math.acos((radius - rate) * 1f / radius) * 180 / Math.PI);
			// 扇形的角度
			radianAngle = 2 * radianAngle;
			// 距离圆点的距离
			distance = (float) (radius * Math.sin(radianAngle * Math.PI / 360));
			// 扇形的起始角度
			startAngle = (180 - radianAngle) / 2;
		}

		// 扇形的起始位置
		int offset = (int) (radius - distance) + padding;
		// Steps one pixel at a time along the chord from its left end. The value named x is the
		// vertical coordinate and y the horizontal one, which is why moveTo and quadTo take them
		// swapped.
		int index = 0;
		while (index < distance * 2) {
			// Oscillates around the water line at (2 * radius - rate) + padding. The sine repeats
			// every 4 * radius / 3 pixels, and each 10 added to wavePhase shifts it by about 6.7
			// pixels.
			float x = (float) (waveAmplitude * Math.sin((index * 1.5f + wavePhase) / radius * Math.PI)) + (radius * 2 - rate) + padding;
			float y = index + offset;
			if (index == 0) {
				wavePath.moveTo(y, x);
			} else {
				wavePath.quadTo(y, x, y + 1, x);
			}
			index++;
		}
		RectF circleRect = new RectF(padding, padding, padding + radius * 2, padding + radius * 2); // 绘制圆形
		wavePath.arcTo(circleRect, startAngle, radianAngle);
		wavePath.close();
	}

	private float wavePhase = 0f; // 波相位
	private WeakHandler<WaveBallView> messageHandler = new WeakHandler<WaveBallView>(this) {
		@Override
		public void handleMessage(Message msg) {
			// 累加初相
			wavePhase += 10f;
			// 相位超过10000则初相归零处理
			if (wavePhase > 10000)
				wavePhase = 0;
			invalidate();
		}
	};
	@SuppressLint({ "DrawAllocation", "DrawAllocation", "DrawAllocation" })
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		int mWidth = getWidth();
		int mHeight = getHeight();

		radius = mWidth / 2 - padding;
		// 绘制水珠
		if (status == WaveStatus.RUNNING) {
			// The base disc takes the wave colour only when percent reaches 100, and alarmColor
			// otherwise. Padding is subtracted twice, so the disc sits inside the outline.
			int color = (int) percent >= 100 ? getContext().getResources().getColor(R.color.color_fcb922) : alarmColor;
			fillPaint.setColor(color);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setAntiAlias(true);
			canvas.drawCircle(mWidth / 2, mHeight / 2, (mWidth / 2 - padding) - padding, fillPaint);

			//绘制波浪
			buildWavePath((int) percent);
			canvas.drawPath(wavePath, waveFillPaint);
			
			
			fillPaint.setColor(textColor);
			fillPaint.setTextSize(smallTextSize);
			fillPaint.setStyle(Paint.Style.FILL);
			// Both strings are centred horizontally using measureText. flowDataStr has to be set
			// before the first RUNNING frame, because it is measured and drawn here.
			canvas.drawText(flowTitle,(float) ((getWidth() - fillPaint.measureText(flowTitle)) / 2.0),
					(float) ((getHeight()*2/5) -  largeTextSize / 2.0), fillPaint);

			fillPaint.setColor(textColor);
			fillPaint.setTextSize(largeTextSize);
			fillPaint.setStyle(Paint.Style.FILL);
			canvas.drawText(flowDataStr, (float) ((getWidth() - fillPaint.measureText(flowDataStr)) / 2.0),
			(float) ((getHeight() / 2) + largeTextSize / 2.0), fillPaint);

			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(4f);
			strokePaint.setAntiAlias(true);
			canvas.drawCircle(mWidth / 2, mHeight / 2, mWidth / 2 - padding, strokePaint);
			// Posting from inside the draw keeps the loop going: the handler invalidates, which
			// draws again and posts again.
			messageHandler.sendEmptyMessage(10);
			
			if (flowAlarm) {
				// While the alarm is on, the ring alpha drops by 4 percent per frame with int
				// truncation. It jumps back to 255 once it reaches 5 or less, and takes effect on
				// the next frame.
				alpha = (int) (alpha * 0.96f);
				if (alpha <= 5) {
					alpha = 255;
				}
				strokePaint.setAlpha(alpha);
			}
		}
	}

	public void setFlowAlarm(boolean flowAlarm) {
		this.flowAlarm = flowAlarm;
	}

	public void setFlowDataStr(String flowDataStr) {
		this.flowDataStr = flowDataStr;
	}

	/**
	 * 设置内圈的颜色
	 * 
	 * @param color
	 */
	public void setInnerCicleColor(int color) {
		this.innerCircleColor = color;
		strokePaint.setColor(color);
	}

	/**
	 * 设置进度
	 */
	public void setPercent(double percent) {
		// Expects a fraction from 0 to 1 and stores it as 0 to 100; a value outside that range
		// pushes the asin or acos argument in buildWavePath outside -1 to 1.
		status = WaveStatus.RUNNING;
		this.percent = percent * 100;
		if (status == WaveStatus.RUNNING) {
			messageHandler.sendEmptyMessage(10);
		}
	}

	public void setStatus(WaveStatus status) {
		this.status = status;
	}

	/**
	 * 设置文本颜色
	 * 
	 * @param color
	 */
	public void setTextColor(int color) {
		this.textColor = color;
	}

	/**
	 * 设置文本大小
	 * 
	 * @param size
	 */
	public void setTextSize(int size) {
		this.largeTextSize = size;
	}

}
