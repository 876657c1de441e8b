/*
 * Draws a line chart of storage sizes on a grid of 7 vertical and 9 horizontal lines. Each entry
 * of the list passed to setShowInfos becomes one point, with a size label above it, a trimmed date
 * label under its column and a centred title below the chart. Each onDraw recomputes the geometry
 * from the current view size, draws the grid, builds points scaled against the largest size and
 * then draws points and labels. The paint field is shared by every step, so each step sets its own
 * colour and text size first.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.device.model.StorageStat;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义绘制折线图控件
 *
 */
public class LineChartView extends View {

	private int viewHeight;
	private int viewWidth;
	private int chartHeight;
	private int chartWidth;
	private String tag = "LineChartView";
	/**
	 * Margins, radius and label sizes are given in dp here and replaced by their pixel values in
	 * init, so init must run exactly once per instance.
	 */
	private int topMargin = 32;
	private int bottomMargin = 48;
	private Paint paint;
	private Paint textPaint;
	/**
	 * Top of the vertical scale. It stays 32 until computeMaxValue finds a positive size, and it
	 * keeps its last value when a later list is empty or has no positive size.
	 */
	private long maxValue = 32;
	private Resources resources;
	private int leftMargin = 24;
	/**
	 * columnCount and rowCount must each be at least 2, because onDraw divides by one less than
	 * each of them.
	 */
	private int columnCount = 7;
	private int rowCount = 9;
	private int columnSpacing;
	private int rowSpacing;
	private Point[] points;
	private int pointRadius = 3;
	private int labelWidth = 34;
	private int labelOffset = 16;
	private int labelMargin = 7;
	private int titleOffset = 30;
	/**
	 * Holds a color resource id, not a color value; drawDataPoints resolves it through
	 * resources.getColor.
	 */
	private int paintColor = R.color.color_f36959;
	private List<StorageStat.PieInfo> infos = new ArrayList<>();
	private Context context;

	public LineChartView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init();
	}

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public LineChartView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setAntiAlias(true);
		resources = context.getResources();
		topMargin = ScreenUtils.dp2px(context, topMargin);
		bottomMargin = ScreenUtils.dp2px(context, bottomMargin);
		leftMargin = ScreenUtils.dp2px(context, leftMargin);
		pointRadius = ScreenUtils.dp2px(context, pointRadius);
		labelWidth = ScreenUtils.dp2px(context, labelWidth);
		labelOffset = ScreenUtils.dp2px(context, labelOffset);
		labelMargin = ScreenUtils.dp2px(context, labelMargin);
		titleOffset = ScreenUtils.dp2px(context, titleOffset);
	}

	private void drawHorizontalLines(Canvas canvas) {
		paint.setColor(resources.getColor(R.color.line_chart_color));
		for ( int i = 0 ; i < rowCount ; i++ ) {
			// Horizontal lines span the full view width, while the vertical lines stay inside
			// leftMargin on both sides.
			canvas.drawLine(0, topMargin + i * rowSpacing, viewWidth,
					topMargin + i * rowSpacing, paint);
		}
	}

	private void computeMaxValue() {
		if ( infos.size() == 0 )
			return;
		long max = infos.get(0).size;
		for ( int i = 0 ; i < infos.size() ; i++ ) {
			if ( infos.get(i).size > max )
				max = infos.get(i).size;
		}
		// A zero or negative maximum is ignored, so maxValue never becomes zero and getPointS
		// never divides by zero.
		if ( max > 0 )
			maxValue = max;
	}

	private void drawVerticalLines(Canvas canvas) {
		paint.setColor(resources.getColor(R.color.line_chart_color));
		for ( int i = 0 ; i < columnCount ; i++ ) {
			canvas.drawLine(leftMargin + i * columnSpacing, topMargin,
					leftMargin + i * columnSpacing,
					topMargin + (rowCount - 1) * rowSpacing, paint);
		}
	}

	// 画点
	private void drawDataPoints(Canvas canvas) {
		VLog.d(tag, "drawAllPoints:");
		paint.setColor(resources.getColor(paintColor));
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(ScreenUtils.dp2px(context, 10f));
		textPaint.setColor(resources.getColor(R.color.comm_text_color_white));
		textPaint.setStyle(Paint.Style.FILL);

		// infos.get(i) is read alongside points[i], so points must have been rebuilt by getPointS
		// from the same list.
		for ( int i = 0 ; i < points.length ; i++ ) {
			canvas.drawCircle(points[i].x, points[i].y, pointRadius, paint);

			// 画数字背景
			int left = points[i].x - labelWidth/2;
			// The label box is labelWidth wide, centred on the point, and ends pointRadius above
			// the point so it clears the circle. It is filled with the same colour as the point.
			int top = points[i].y - pointRadius - labelOffset;
			int right = points[i].x + labelWidth/2;
			int bottom = points[i].y - pointRadius;
			canvas.drawRect(left, top, right, bottom, paint);

			VLog.d(tag,
					"FileUtils.showFileSizeForStorage(showInfos.get(i).size):"
							+ FileUtils.showFileSizeForStorage(infos.get(i).size)
							+ " i:" + i + "  showInfos.get(i).size:"
							+ infos.get(i).size);
			// 画数字
			String str = FileUtils.showFileSizeForStorage(infos.get(i).size);
			Rect bounds = new Rect();
			textPaint.getTextBounds(str, 0, str.length(), bounds);
			int textRectHeight = bounds.bottom - bounds.top;
			int textRectWidth = bounds.right - bounds.left;
			Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
			float fontHeight = fontMetrics.bottom - fontMetrics.top;
			// textBaseX is half the measured text width, and textBaseY is the offset from the
			// box's vertical centre to the baseline, taken from the text bounds and the font
			// metrics. Adding both to the box centre centres the text inside the box.
			float textBaseX = textRectWidth / 2;
			float textBaseY = textRectHeight / 2 - (fontMetrics.bottom - (fontHeight - textRectHeight) / 2);
			textBaseX = left + (right - left) / 2 - textBaseX;
			textBaseY = top + (bottom - top) / 2 + textBaseY;
			canvas.drawText(str, textBaseX, textBaseY, textPaint);

			// Each point except the last is joined to the next one, so a single entry shows only
			// its point and its label.
			if ( i < points.length - 1 ) {
				canvas.drawLine(points[i].x, points[i].y, points[i + 1].x,
						points[i + 1].y, paint);
			}
		}
	}

	private void drawLabels(Canvas canvas) {
		paint.setTextSize(ScreenUtils.dp2px(context, 10f));
		paint.setColor(resources.getColor(R.color.gray_80));
		for ( int i = 0 ; i < infos.size() ; i++ ) {
			String str = infos.get(i).date;
			// Keeps the text after the first '-', so 'a-b-c' becomes 'b-c'. A value with no '-'
			// gives index -1 + 1 = 0 and is shown whole.
			str = str.substring(str.indexOf("-") + 1, str.length());
			// 获取文本的宽度
			Rect bounds = new Rect();
			paint.getTextBounds(str, 0, str.length(), bounds);
			int textRectHeight = bounds.bottom - bounds.top;;
			int textRectWidth = bounds.right - bounds.left;
			// 获取字体度量
			Paint.FontMetrics fontMetrics = paint.getFontMetrics();
			//绘制文本
			float fontHeight = fontMetrics.bottom - fontMetrics.top;
			float textBaseX = textRectWidth / 2;
			float textBaseY = textRectHeight / 2 - (fontMetrics.bottom- (fontHeight - textRectHeight) / 2);
			// Each date is centred on its column's vertical line and placed labelMargin below the
			// chart area.
			textBaseX = leftMargin + columnSpacing * i - textBaseX;
			textBaseY = topMargin + chartHeight + labelMargin + textBaseY;
			canvas.drawText(str, textBaseX, textBaseY, paint);
		}
		paint.setTextSize(ScreenUtils.dp2px(context, 14f));
		paint.setColor(resources.getColor(R.color.color_54637d));
		String str = resources.getString(R.string.tfcard_used_frequency);
		Rect bounds = new Rect();
		paint.getTextBounds(str, 0, str.length(), bounds);
		int textRectHeight = bounds.bottom - bounds.top;;
		int textRectWidth = bounds.right - bounds.left;
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		//绘制文本
		float fontHeight = fontMetrics.bottom - fontMetrics.top;
		float textBaseX = textRectWidth / 2;
		float textBaseY = textRectHeight / 2 - (fontMetrics.bottom- (fontHeight - textRectHeight) / 2);
		// The title is centred on the whole view width and placed titleOffset below the chart
		// area.
		textBaseX = viewWidth / 2 - textBaseX;
		textBaseY = topMargin + chartHeight + titleOffset + textBaseY;
		canvas.drawText(str, textBaseX, textBaseY, paint);

	}

	private void getPointS() {
		computeMaxValue();
		Point[] points = new Point[infos.size()];
		for ( int i = 0 ; i < infos.size() ; i++ ) {
			Point point = new Point();
			// x follows the vertical grid lines, so entries at index 7 and above fall to the right
			// of the last line.
			point.x = leftMargin + columnSpacing * i;
			// The largest size maps to topMargin and size 0 maps to topMargin + chartHeight. For
			// example, maxValue 100, size 25, chartHeight 400 and topMargin 32 px give 32 + 75 /
			// 100 * 400 = 332.
			point.y = (int) (topMargin
					+ ((double) maxValue - infos.get(i).size)
					/ maxValue * chartHeight);
			points[i] = point;
		}
		this.points = points;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Geometry is recomputed on every draw from the current size, so onSizeChanged needs no
		// extra work.
		viewHeight = getHeight();
		viewWidth = getWidth();
		chartHeight = viewHeight - topMargin - bottomMargin;
		chartWidth = viewWidth - leftMargin * 2;
		columnSpacing = chartWidth / (columnCount - 1);
		// rowSpacing is an integer quotient, so the bottom grid line can sit a few pixels above
		// the zero line at topMargin + chartHeight. For example, chartHeight 403 gives rowSpacing
		// 50, and the grid ends 400 px below topMargin.
		rowSpacing = chartHeight / (rowCount - 1);
		super.onDraw(canvas);
		drawHorizontalLines(canvas);
		drawVerticalLines(canvas);
		// getPointS must run before drawDataPoints, which reads the points array it builds.
		getPointS();
		drawDataPoints(canvas);
		drawLabels(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Takes a color resource id. No redraw is requested, so the change shows on the next draw.
	 */
	public void setPaintColor(int paintColor) {
		this.paintColor = paintColor;
	}

	public void setShowInfos(List<StorageStat.PieInfo> showInfos) {
		// showInfos must not be null, because toString is called on it here.
		VLog.d(tag, "setShowInfos:showInfos:" + showInfos.toString());
		// The list is kept by reference, so later changes to it appear on the next draw.
		this.infos = showInfos;
		// postInvalidate schedules a redraw and may be called from a thread other than the UI
		// thread.
		postInvalidate();
	}

}
