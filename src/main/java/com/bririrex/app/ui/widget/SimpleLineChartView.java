/*
 * Plots a track's speed (chartType 0) or altitude (chartType 1) over time. It draws a line with a
 * gradient-filled area under it, on horizontal grid lines with value labels on the left. setValue
 * stores the GpsPoint list and calls getDrawValueAndMaxValue, which turns the points into the
 * parallel values and valueTimes lists and sets the scale fields through updateScaleRange. onDraw
 * then maps each value to a y and each time to an x. Values are derived under the chartType
 * current when setValue runs, so setType should come first. The fill gradient is built lazily on
 * the first draw and then cached.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.gps.model.GpsPoint;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.ui.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class SimpleLineChartView extends View {
	// 自定义的属性
	private int lineNum;// 坐标上线的条数
	private int marginLeft;// 视图父容器间的左边距
	private int gridColor;// XY轴的颜色
	private int strokeWidth;// XY轴的宽度
	private int lineDistance;// XY轴每线间的间隔
	private int firstLineMarginTop;// XY轴头部和视图相距的距离
	private int maxValue;// Y轴显示的最大值
	private Paint strokePaint; // 折线描边
	private Paint blueFillPaint;
	private Paint greenFillPaint;
	private int marginRight;// 视图父容器的右边距
	private Paint dotPaint; // 折线上的点
	private Paint labelPaint; // 轨迹标记文字
	private int fontSize;// 字体的大小
	private int textColor;// 字体的颜色
	private Paint textPaint; // 左侧标识区域文字
	private int viewWidth; // 折线统计图宽
	private int viewHeight; // 折线统计图高
	private int borderWidth;//边框线的宽
	private int	lineColor;//边框线的颜色
	private int fillColor;//填充渐变色

	private int chartWidth; // 折线统计图区域的宽
	/**
	 * Derived in onDraw as lineDistance * (lineNum - 1), the distance from the first grid line to
	 * the last.
	 */
	private int chartHeight; // 折线统计图区域的高

	private List<GpsPoint> points = new ArrayList<>();
	/**
	 * Filled in step with valueTimes: entry i of both lists comes from the same accepted point,
	 * and both are cleared together, so their sizes always match.
	 */
	private List<Integer> values = new ArrayList<>(); //线上的点上显示的值
	private List<Long> valueTimes = new ArrayList<>();

	private Paint gridPaint;

	/**
	 * Value span that maps onto chartHeight pixels: maxValue - minValue for altitude, maxValue for
	 * speed.
	 */
	private int valueRange;
	private Paint linePaint;
	private Paint fillPaint;

	private MotionTrack motionTrack;

	private Path linePath;
	private Path fillPath;

	private Context context;

	private int lineScale = 1;//线的放大缩小比例系数

	
	/**
	 * 0 selects speed and 1 altitude; it decides which point field is read, the label and scale
	 * rules, and the gradient and line colours.
	 */
	private int chartType;
	private Shader gradientShader = null;
	/**
	 * Time between the first and last point, the divisor that spreads valueTimes across
	 * chartWidth.
	 */
	private long trackDuration;
	private long trackStartTime;


	private int	minValue;
	/**
	 * Computed with integer division, so labels may not be round numbers: a max of 100 over 3 gaps
	 * gives 33.
	 */
	private int	stepValue; //每单元格的数值
	
	public SimpleLineChartView(Context context) {
		this(context, null);
	}

	public SimpleLineChartView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.SimpleLineChartAttrsStyle);
	}

	/**
	 * Order matters here. context must be stored before readDimensions, which passes it to dp2px.
	 * readDimensions must set the defaults before readAttributes uses them as fallbacks.
	 * initPaints comes last because it reads the resulting colours and sizes.
	 */
	public SimpleLineChartView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.context = context;
		readDimensions();
		readAttributes(context.getTheme().obtainStyledAttributes(attrs, R.styleable.SimpleLineChartAttrs, defStyleAttr, defStyleAttr));
		initPaints();
	}

	private void initPaints() {
		//网格line的画笔
		gridPaint = new Paint();
		gridPaint.setAntiAlias(true);// 设置抗锯齿
		gridPaint.setColor(gridColor);// 网格线的颜色
		gridPaint.setStyle(Paint.Style.STROKE);// 设置为空心画
		gridPaint.setStrokeWidth(strokeWidth);// 设置画笔线条宽度

		//Y轴文字的画笔
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(textColor);// 字体颜色
		textPaint.setTextSize(fontSize);// 字体大小
		textPaint.setTextAlign(Paint.Align.CENTER); // 从中间向两边绘制，不需要再次计算文字

		//线的画笔
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);// 设置为空心画
		linePaint.setStrokeWidth(borderWidth);// 设置画笔线条宽度
		linePaint.setColor(lineColor);// 笔的颜色
		
		//填充色的画笔
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(fillColor);

		//折线描边画笔
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(ScreenUtils.dp2px(context, 2.0F));
		strokePaint.setColor(lineColor);

		//折线上的点的画笔
		dotPaint = new Paint();
		dotPaint.setAntiAlias(true);
		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setColor(getResources().getColor(R.color.white_full));

		blueFillPaint = new Paint();
		blueFillPaint.setAntiAlias(true);
		blueFillPaint.setStyle(Paint.Style.FILL);
		blueFillPaint.setColor(getResources().getColor(R.color.color_blue_18869f));

		greenFillPaint = new Paint();
		greenFillPaint.setAntiAlias(true);
		greenFillPaint.setStyle(Paint.Style.FILL);
		greenFillPaint.setColor(getResources().getColor(R.color.color_green_29a662));

		//折线上的点上侧值的画笔
		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTextSize(fontSize);
		labelPaint.setColor(getResources().getColor(R.color.white_full));
		labelPaint.setTextAlign(Paint.Align.CENTER);

		linePath = new Path();
		fillPath = new Path();

	}

	/**
	 * minValue is assigned only on the altitude path, inside the condition.
	 * getDrawValueAndMaxValue starts its minimum at 0 and only lowers it, so for altitude this
	 * branch is taken and the axis includes 0. For example, max 300 and min -60 with 4 lines give
	 * valueRange 360 and stepValue 120. Speed uses 0 as the bottom, so a max of 126 gives
	 * stepValue 42.
	 */
	private void updateScaleRange(int max, int min) {
		this.maxValue = max;
		if(chartType == 1 && (this.minValue = min) <= 0){
			valueRange = this.maxValue - this.minValue;
			stepValue = valueRange / (lineNum - 1);
		}else {
			stepValue = this.maxValue / (lineNum - 1);
			valueRange = max;
		}
	}

	/**
	 * @Title: drawYLable
	 * @Description: 绘制Y轴刻度值
	 * @param i
	 * @param canvas
	 */
	private void drawYLabel(int i, Canvas canvas) {
		String curLabel = String.valueOf(maxValue - stepValue * i);
		if (i < lineNum - 1) { // 非x轴的刻度
			// Non-bottom labels sit half of firstLineMarginTop below their grid line; textPaint is
			// centre-aligned, so marginLeft / 2 centres the text in the left margin.
			canvas.drawText(curLabel, marginLeft / 2, firstLineMarginTop + lineDistance * i + firstLineMarginTop / 2, textPaint);
		} else { //x轴也就是y为0的轴
			// The bottom line is labelled 0 and the text sits on the line itself rather than below
			// it.
			canvas.drawText("0", marginLeft/2, firstLineMarginTop + lineDistance * i, textPaint);
		}
	}

	/**
	 * Each attribute falls back to the value readDimensions already set; the TypedArray is
	 * recycled here, so it must not be used after this call.
	 */
	private void readAttributes(TypedArray typedArray) {
		lineNum = typedArray.getInt(R.styleable.SimpleLineChartAttrs_line_num, lineNum);

		marginLeft = typedArray.getDimensionPixelSize(R.styleable.SimpleLineChartAttrs_margin_left, marginLeft);
		marginRight = typedArray.getDimensionPixelSize(R.styleable.SimpleLineChartAttrs_margin_right, marginRight);
		lineDistance = typedArray.getDimensionPixelSize(R.styleable.SimpleLineChartAttrs_line_distan, lineDistance);
		typedArray.recycle();
	}

	private void readDimensions() {
		lineNum = 4;// XY轴坐标上线的条数
		maxValue = 100;// Y轴上刻度最大的值，自动划分
		// Uses the default lineNum; updateScaleRange recomputes it once data is set, after any
		// line_num attribute has been applied.
		stepValue = maxValue / (lineNum - 1);
		//得到父容器间的左边距
		marginLeft = getResources().getDimensionPixelSize(R.dimen.track_point_statics_margin_left);
		marginRight = getResources().getDimensionPixelSize(R.dimen.track_point_statics_margin_right);
		strokeWidth = 1;// 画笔线的宽度
		gridColor = getResources().getColor(R.color.color_gray_cc9ca8b6);// X, Y轴颜色
		lineDistance = getResources().getDimensionPixelSize(R.dimen.track_point_statics_line_distance);// X轴Y轴每条线的间隔
		firstLineMarginTop = getResources().getDimensionPixelSize(R.dimen.track_point_statics_first_line_margin_top);// 线头部距离画板的实际距离
		fontSize = getResources().getDimensionPixelSize(R.dimen.font_size_10);// 字体大小
		textColor = getResources().getColor(R.color.color_gray_9ca8b6);// 字体颜色
		borderWidth = ScreenUtils.dp2px(this.context, 1.0F);
		lineColor = getResources().getColor(R.color.color_blue_0bd5fe);
		fillColor = getResources().getColor(R.color.color_green_16e09b);
	}


	/**
	 * The gradient runs vertically from the top grid line to the bottom one at a fixed x, so it
	 * must be built after onDraw computes chartWidth and chartHeight. Once made it is reused,
	 * keeping the colours and bounds of the first draw. For a chartType other than 0 or 1 it stays
	 * null, and fillPaint then paints with fillColor.
	 */
	private Shader createShader() {
		if(gradientShader != null){
			return gradientShader;
		}

		if(chartType == 0) {
			gradientShader = new LinearGradient(marginLeft + chartWidth/2, firstLineMarginTop, marginLeft + chartWidth/2, firstLineMarginTop + chartHeight,
					new int[] { getResources().getColor(R.color.color_blue_660bd5fe),
							getResources().getColor(R.color.color_blue_000bd5fe)},
					null, Shader.TileMode.CLAMP);
		}else if(chartType == 1){
			gradientShader = new LinearGradient(marginLeft + chartWidth/2, firstLineMarginTop, marginLeft + chartWidth/2, firstLineMarginTop + chartHeight,
					new int[] { getResources().getColor(R.color.color_green_6616e09b),
							getResources().getColor(R.color.color_green_0016e09b)},
					null, Shader.TileMode.CLAMP);
		}
		return gradientShader;
	}

	/**
	 * 计算每个点要显示的值以及最大、最小值
	 */
	private void getDrawValueAndMaxValue() {
		// These locals shadow the fields and both start at 0, so the speed scale starts at 0 and
		// the altitude minimum is never above 0; the fields change only through updateScaleRange
		// at the end.
		int maxValue = 0;
		int minValue = 0;
		values.clear();
		valueTimes.clear();
		for (GpsPoint point : points) {
			 if(chartType == 0){
				 if(!point.valid){
				 	continue;
				 }
				int pointValue;
				// Points with valid false were skipped above; the converted speed is rounded up to
				// a whole number, so 12.1 becomes 13.
				pointValue = (int) Math.ceil(LengthUtils.getKmOrMile(point.getSpeed())); //速度
				if(pointValue > maxValue){
					maxValue = pointValue;
				}
				values.add(pointValue);
				valueTimes.add(point.time);
			 }else if(chartType == 1){
				 // Points whose altitude equals 10000 are left out of both lists; the others are
				 // converted with getMeterOrFoot and truncated to int.
				 if(point.altitude != 10000){
					 int pointValue;
					 pointValue = (int) LengthUtils.getMeterOrFoot(point.altitude); //海拔的单位从m 转换到 ft
					 if(pointValue > maxValue){
						 maxValue = pointValue;
					 }
					 if(minValue > pointValue){
						 minValue = pointValue;
					 }
					 values.add(pointValue);
					 valueTimes.add(point.time);
			 	 }
			}
		}
		// With no usable points the axis still gets a scale, and onDraw then draws only the grid.
		if(values.isEmpty()){
			if(chartType == 0){
				maxValue = 126; //一百二十六迈
			}else if(chartType == 1){
				maxValue = 10000;
			}
		}


		// With one or no points trackDuration keeps its previous value, 0 on a fresh view.
		if(points.size() > 1){
			// Duration and start come from the first and last entries of points, including points
			// skipped above, so x positions span the whole track.
			trackDuration = points.get(points.size()-1).time - points.get(0).time; //轨迹总时间
		}

		if(points.size() > 0){
			trackStartTime = points.get(0).time;
		}

		updateScaleRange(maxValue, minValue);
	}




	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		viewWidth = getWidth();
		viewHeight = getHeight();

		// The plot area is the width between the side margins and the height covering the lineNum
		// - 1 gaps below the first grid line.
		chartWidth = viewWidth - marginRight - marginLeft;
		chartHeight = lineDistance * (lineNum -1);

		//画布的box的宽高初始化完成后再画渐变背景。
		createShader();
		fillPaint.setShader(gradientShader);

		// 画网格线和Y轴刻度值
		for (int i = 0; i < lineNum; i++) {
			canvas.drawLine(marginLeft, firstLineMarginTop + lineDistance * i,
					viewWidth - marginRight, firstLineMarginTop + lineDistance * i, gridPaint);// 水平网格线
			// Altitude scales down to minValue, so its bottom line shows minValue instead of the 0
			// that drawYLabel would print.
			if(chartType == 1 && this.minValue <= 0) {
				String curLabel = String.valueOf(maxValue - stepValue * i);
				if (i < lineNum - 1) { // 非x轴的刻度
					canvas.drawText(curLabel, marginLeft / 2, firstLineMarginTop + lineDistance * i + firstLineMarginTop / 2, textPaint);
				} else { //x轴显示最小值
					curLabel = String.valueOf(this.minValue);
					canvas.drawText(curLabel, marginLeft/2, firstLineMarginTop + lineDistance * i, textPaint);
				}
			}else {
				drawYLabel(i, canvas);
			}
		}

		//如果没有数据则不画折线和色块
		if(values.size() <= 0){
			return;
		}

		//画 折线
		int value = values.get(0);

		// Values map linearly: maxValue lands on the top grid line and maxValue - valueRange on
		// the bottom. For example, with top 20, chartHeight 300, maxValue 300 and valueRange 360,
		// a value of 0 gives 20 + 300/360 * 300 = 270.
		int y0 = (int)(firstLineMarginTop + ((maxValue - value)/(double)valueRange) * chartHeight);
		// The paths are reused across draws, so they are cleared before rebuilding.
		linePath.reset();
		fillPath.reset();
		// The first value is placed at marginLeft whatever its time; later values get their x from
		// their time offset.
		linePath.moveTo(marginLeft, y0);
		// A stroke of width w centred on y reaches down to y + w/2, so starting the fill there
		// leaves the line uncovered even though the fill is drawn after it; borderWidth / 2 is
		// integer division.
		fillPath.moveTo(marginLeft, y0 + borderWidth/2); //色块路径向下移半个线宽

		for(int i = 1; i < values.size(); i++){
			// x comes from valueTimes.get(i) and y from values.get(i); both were recorded for the
			// same point when values was built.
			int x1 = (int)(marginLeft + ((valueTimes.get(i) - trackStartTime)/(double)trackDuration) * chartWidth);
			int y1 = (int)(firstLineMarginTop + ((maxValue - values.get(i))/(double)valueRange) * chartHeight);

			linePath.lineTo(x1, y1);
			fillPath.lineTo(x1, y1 + borderWidth/2);
		}

		//线图的右边界和底边界
		fillPath.lineTo(viewWidth - marginRight, chartHeight + firstLineMarginTop);
		// With the previous step this closes the fill down the right edge of the plot area and
		// along its bottom, whatever the last point's x, then back up to the start.
		fillPath.lineTo(marginLeft, chartHeight + firstLineMarginTop);
		fillPath.lineTo(marginLeft, y0 + borderWidth/2); //回到左边界闭合色块路径

		canvas.drawPath(linePath, linePaint);
		canvas.drawPath(fillPath, fillPaint);

	}


	/**
	 * Only the line colour changes here. The gradient cached by createShader keeps the colours it
	 * was built with, and values stay as they are until setValue runs again.
	 */
	public void setType(int type) {
		chartType = type;
		if(chartType == 0){
			lineColor = getResources().getColor(R.color.color_blue_0bd5fe);
		}else if(chartType == 1){
			lineColor = getResources().getColor(R.color.color_green_16e09b);
		}

		linePaint.setColor(lineColor);
	}

	/**
	 * Keeps the caller's list itself rather than a copy, recomputes values and scale at once, and
	 * requests a redraw with postInvalidate, which may be called off the UI thread.
	 */
	public void setValue(List<GpsPoint> historyPoints, MotionTrack motionTrack) {
		this.points = historyPoints;
		this.motionTrack = motionTrack;
		getDrawValueAndMaxValue();
		postInvalidate();
	}
}
