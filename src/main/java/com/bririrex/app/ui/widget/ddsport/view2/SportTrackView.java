/*
 * Draws a driving track as a scaled line in a view, with a dot for the current position and bitmap
 * icons at turn, lane-change and speed-event points. setTrackData finds the track's bounding box,
 * derives one scale factor from it and builds a Path in view coordinates. mapToView uses those
 * same shared bounds and scale for the current point and, at each draw, for every event point.
 * Layout must come first: onLayout sets drawWidth and drawHeight from the view size minus padding,
 * and setTrackData ignores data while either is zero. setMaxWScale and setTotalTrack change the
 * stroke, dot, halo and padding sizes that the paints use.
 */
package com.bririrex.app.ui.widget.ddsport.view2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.cam.cre_app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 轨迹地图
 */
public class SportTrackView extends View {
    /**
     * Adds bitmap filtering to every draw in onDraw, so event icons enlarged or shrunk by scale
     * are smoothed.
     */
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0 , Paint.FILTER_BITMAP_FLAG);

    //轨迹画笔
    private Paint trackPaint ;

    //轨迹阴影画笔
    private Paint shadowPaint;
    //dot画笔
    private Paint dotPaint ;
    //halo画笔
    private Paint haloPaint ;

    //画笔轨迹宽
    private int trackStrokeWidth  = 16;
    //点半径
    private int dotRadius = 9;
    //halo半径
    private int haloRadius = dotRadius *2;
    //halo画笔宽
    private int haloStrokeWidth = 4;

    //view的padding
    public int padding =haloRadius*2;
    //未缩放的尺寸
    private final int baseDotRadius = dotRadius;
    /**
     * Base values are the unscaled sizes; onSizeChanged multiplies each by scale into the working
     * field, so repeated scaling never compounds, e.g. scale 1.5 gives dotRadius 13 (13.5
     * truncated) and padding 54.
     */
    private final int baseHaloStrokeWidth = haloStrokeWidth;
    private final int basePadding = padding;
    /**
     * Not final because setTotalTrack replaces them with 5 and 13 for the whole-track mode.
     */
    private int baseTrackStrokeWidth = trackStrokeWidth;
    private int baseHaloRadius = haloRadius;
    //当前点坐标
    private PointF currentPoint;
    //路径
    private Path trackPath = new Path();

    /**
     * Smallest x and y of the current track; null from setTrackData until the first point is
     * added, and mapToView does nothing while it is null.
     */
    private PointF minPoint;

    /**
     * Largest x and y of the track; with minPoint it forms the box that getPointScale fits into
     * the drawing area.
     */
    private PointF maxPoint;

    //图像宽
    private float drawWidth;
    //图像高
    private float drawHeight;

    //坐标缩放倍数
    private float pointScale;

    /**
     * Multiplier from setMaxWScale for sizes and icon bitmaps; 1 by default.
     */
    private float scale = 1;

    //右转弯
    private List<PointF> turnRightPoints;
    //左转弯
    private List<PointF> turnLeftPoints;
    //右变道
    private List<PointF> shiftRightPoints;
    //左变道
    private List<PointF> shiftLeftPoints;
    //加速
    private List<PointF> speedUpPoints;
    //减速
    private List<PointF> speedDownPoints;
    //是否显示轨迹
    private boolean needShowTrack = true;
    //是否是所有行车轨迹
    private boolean totalTrack;
    //宽度缩放
    private float scaledWidth;
    //高度缩放
    private float scaledHeight;
    public SportTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Paints start from the unscaled sizes; onSizeChanged later sets their widths again.
     */
    private void init() {
        trackPaint = new Paint();
        trackPaint.setColor(Color.parseColor("#00f6ff"));
        trackPaint.setStrokeWidth(trackStrokeWidth);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setDither(true);
        trackPaint.setStrokeJoin(Paint.Join.ROUND);
        // BUTT caps end the line exactly at the first and last points, while ROUND joins keep
        // sharp turns from spiking.
        trackPaint.setStrokeCap(Paint.Cap.BUTT);
        //轨迹阴影
        shadowPaint = new Paint();
        // Drawn over the track at 0.8 of its width, so the default 16 px stroke gets a 12.8 px
        // dark translucent centre with a 1.6 px band of track colour on each side.
        shadowPaint.setColor(Color.parseColor("#bb000000"));
        shadowPaint.setStrokeWidth(trackStrokeWidth *0.8f);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setDither(true);
        shadowPaint.setStrokeJoin(Paint.Join.ROUND);
        shadowPaint.setStrokeCap(Paint.Cap.BUTT);
        //dot
        dotPaint = new Paint();
        dotPaint.setColor(Color.parseColor("#ffffff"));
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
        //halo 笔
        haloPaint = new Paint();
        haloPaint.setStyle(Paint.Style.STROKE);
        haloPaint.setColor(Color.parseColor("#66ffffff"));
        haloPaint.setStrokeWidth(haloStrokeWidth);
        // The view owns these lists; setters copy into them, so later changes to a caller's list
        // do not show.
        turnLeftPoints = new ArrayList<>();
        turnRightPoints = new ArrayList<>();
        shiftLeftPoints = new ArrayList<>();
        shiftRightPoints = new ArrayList<>();
        speedUpPoints = new ArrayList<>();
        speedDownPoints = new ArrayList<>();
    }

    /** 绘制当前点 */
    private void drawCurrentPoint(Canvas canvas) {
        // No dot exists until setCurrentPoint or a rough track creates currentPoint.
        if (currentPoint == null) {
            return;
        }
        canvas.drawCircle(currentPoint.x, currentPoint.y, dotRadius, dotPaint);
        if (haloPaint != null) {
            canvas.drawCircle(currentPoint.x, currentPoint.y, haloRadius, haloPaint);
        }
    }

    /**创建轨迹 */
    private void buildPath(List<PointF> positions, PointF point, Path p) {
        // point holds the already mapped first position and is reused as scratch for each later
        // one, so on return it holds the last mapped position.
        float preX = point.x;
        float preY = point.y;
        p.moveTo(point.x, point.y);
        int size = positions.size();
        for (int i = 1; i < size; i++) {
            mapToView(positions.get(i), point);
            // Consecutive positions that land on the same view coordinate are skipped, so repeated
            // samples add no zero-length segments.
            if (preX != point.x || preY != point.y) {
                preX = point.x;
                preY = point.y;
                p.lineTo(point.x, point.y);
            }
        }
    }

    /**更新轨迹*/
    private void updateTrack(List<PointF> positions, boolean isTrackDataRough) {
        // With fewer than two positions, no bounds or path are built.
        if (positions.size() < 2) return;
        // Every point must enter the bounds before any mapping, because scale and centring depend
        // on the full box.
        for (PointF point : positions) {
            expandBounds(point);
        }
        PointF point = new PointF();
        mapToView(positions.get(0), point);
        trackPath = new Path();
        buildPath(positions, point, trackPath);
        // currentPoint is created only for rough data; otherwise, if none was ever set, the
        // mapToView call below returns at its null check and no dot is drawn.
        if(currentPoint == null && isTrackDataRough){
            currentPoint = new PointF();
        }
        // An existing current point is moved back to the track's first position.
        mapToView(positions.get(0), currentPoint);
    }

    /** 绘制左转弯标志*/
    private void drawTurnLeftIcons(Canvas canvas) {
        if (canvas == null || turnLeftPoints.isEmpty()) return ;
        for(PointF point : turnLeftPoints){
            PointF turnLeftP = new PointF();
            mapToView(point, turnLeftP);

            // The icon is decoded from resources for each point on every draw.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_turn_left);
            Drawable icon = new BitmapDrawable(bitmap);
            // Bounds put the icon's bottom-right corner on the point; a 40x40 bitmap at scale 1.5
            // covers 60x60 up and to the left.
            icon.setBounds((int) (turnLeftP.x - bitmap.getWidth() * scale), (int) (turnLeftP.y - bitmap.getHeight() * scale)
                    , (int) (turnLeftP.x ), (int) turnLeftP.y);
            icon.draw(canvas);
        }
    }

    /** 更新坐标的最大最小边界并计算缩放 */
    private void expandBounds(PointF point) {
        if (point == null) return;
        // The first point seeds both corners and returns before any scale is computed; the scale
        // comes from the second point on.
        if (maxPoint == null) {
            maxPoint = new PointF();
            minPoint =new  PointF();
            maxPoint.x = point.x;
            maxPoint.y = point.y;
            minPoint.x = point.x;
            minPoint.y = point.y;
            return;
        }
        maxPoint.x = Math.max(maxPoint.x, point.x);
        maxPoint.y = Math.max(maxPoint.y, point.y);
        minPoint.x = Math.min(minPoint.x, point.x);
        minPoint.y = Math.min(minPoint.y, point.y);
        // Recomputed on every point, so after the loop it matches the full box.
        getPointScale();
        // One of these equals drawWidth or drawHeight and the other is no larger than its side,
        // e.g. range 100x50 in a 200x200 area gives pointScale 0.5, scaledWidth 200 and
        // scaledHeight 100.
        scaledWidth = (maxPoint.x- minPoint.x)/pointScale;
        scaledHeight = (maxPoint.y- minPoint.y)/pointScale;

    }

    /** 绘制转右弯标志*/
    private void drawTurnRightIcons(Canvas canvas) {
        if (canvas == null || turnRightPoints.isEmpty()) return ;
        for(PointF point : turnRightPoints){
            PointF turnRightP = new PointF();
            mapToView(point, turnRightP);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_turn_right);
            Drawable icon = new BitmapDrawable(bitmap);
            // Bottom-left corner on the point, so the icon extends up and to the right.
            icon.setBounds((int) (turnRightP.x ), (int) (turnRightP.y - bitmap.getHeight()*scale)
                    , (int) ((turnRightP.x + bitmap.getWidth()*scale)), (int) (turnRightP.y));
            icon.draw(canvas);
        }
    }

    /** 绘制左变道标志*/
    private void drawShiftLeftIcons(Canvas canvas) {
        if (canvas == null || shiftLeftPoints.isEmpty()) return ;
        for(PointF point : shiftLeftPoints){
            PointF shiftLeftP = new PointF();
            mapToView(point, shiftLeftP);

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_shift_left);
            Drawable icon = new BitmapDrawable(bitmap);
            icon.setBounds((int) (shiftLeftP.x - bitmap.getWidth() * scale), (int) (shiftLeftP.y - bitmap.getHeight() * scale)
                    , (int) (shiftLeftP.x ), (int) shiftLeftP.y);
            icon.draw(canvas);
        }
    }

    /** 绘制右变道标志*/
    private void drawShiftRightIcons(Canvas canvas) {
        if (canvas == null || shiftRightPoints.isEmpty()) return ;
        for(PointF point : shiftRightPoints){
            PointF shiftRightP = new PointF();
            mapToView(point, shiftRightP);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_shift_right);
            Drawable icon = new BitmapDrawable(bitmap);
            icon.setBounds((int) (shiftRightP.x ), (int) (shiftRightP.y - bitmap.getHeight()*scale)
                    , (int) ((shiftRightP.x + bitmap.getWidth()*scale)), (int) (shiftRightP.y));
            icon.draw(canvas);
        }
    }

    /** 绘制加速标志*/
    private void drawSpeedUpIcons(Canvas canvas) {
        if (canvas == null || speedUpPoints.isEmpty()) return ;
        for(PointF point : speedUpPoints){
            PointF speedUpP = new PointF();
            mapToView(point, speedUpP);

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_speed_up);
            Drawable icon = new BitmapDrawable(bitmap);
            // Centred horizontally, with its bottom edge on the point.
            icon.setBounds((int) (speedUpP.x - bitmap.getWidth() * scale/2), (int) (speedUpP.y - bitmap.getHeight() * scale)
                    , (int) (speedUpP.x + bitmap.getWidth()*scale/2), (int) speedUpP.y);
            icon.draw(canvas);
        }
    }

    /** 绘制减速标志*/
    private void drawSpeedDownIcons(Canvas canvas) {
        if (canvas == null || speedDownPoints.isEmpty()) return ;
        for(PointF point : speedDownPoints){
            PointF speedDownP = new PointF();
            mapToView(point, speedDownP);

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_speed_down);
            Drawable icon = new BitmapDrawable(bitmap);
            icon.setBounds((int) (speedDownP.x - bitmap.getWidth() * scale/2), (int) (speedDownP.y - bitmap.getHeight() * scale)
                    , (int) (speedDownP.x + bitmap.getWidth()*scale/2), (int) (speedDownP.y));
            icon.draw(canvas);
        }
    }

    /** 获得x、y轴最大缩放比例 */
    private float getPointScale() {
        // The larger ratio wins, so the box fits both sides; all-equal points give 0, which stops
        // mapToView and onDraw. setTrackData ensures both divisors are nonzero.
        pointScale = Math.max((maxPoint.x - minPoint.x) / drawWidth, (maxPoint.y - minPoint.y) / drawHeight);
       return pointScale;
    }

    /**
     * Maps through the current track's bounds, so it must follow setTrackData; before that the
     * point keeps its old value, or (0,0) if newly created.
     */
    public void setCurrentPoint(PointF point) {
        if (currentPoint == null){
            currentPoint = new PointF();
        }
        mapToView(point, currentPoint);
        postInvalidate();
    }

    public void mapToView(PointF p,PointF retureP) {
        if (p == null  || retureP==null || minPoint == null || pointScale <= 0 )  {
            return ;
        }
        float representx = (p.x - minPoint.x)/ pointScale ;
        float representy = drawHeight - (p.y - minPoint.y)/pointScale ;

        // The axis with spare room is shifted by half of it: with scaledWidth 200, scaledHeight
        // 100 and a 200x200 area, 2 > 1, so representy drops by 50.
        if(scaledWidth/scaledHeight > drawWidth/drawHeight){
            representy= representy -(drawHeight - scaledHeight)/2;
        }else if(scaledWidth/scaledHeight <  drawWidth/drawHeight){
            representx= representx+(drawWidth - scaledWidth)/2;
        }
        // Axes swap here: data y drives view x, and data x, inverted, drives view y. With area
        // 200x100, min (0,0) and pointScale 0.5, data (100,50) maps to (200+padding, padding) and
        // (0,0) to (padding, 100+padding).
        retureP.x = ((drawHeight - representy)*(drawWidth/drawHeight)) + padding;
        retureP.y = ((drawWidth - representx)/(drawWidth/drawHeight)) + padding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A hidden track draws nothing, including the dot and icons.
        if(!needShowTrack){
            return;
        }
        // pointScale 0 means there is no track with extent yet.
        if (pointScale <= 0) return;
        canvas.setDrawFilter(drawFilter);
        canvas.drawPath(trackPath, trackPaint);
        //如果是所有行车轨迹不画轨迹阴影
        if(!totalTrack){
            canvas.drawPath(trackPath, shadowPaint);
        }
        // Drawing order puts the dot and icons above the track.
        drawCurrentPoint(canvas);
        drawTurnLeftIcons(canvas);
        drawTurnRightIcons(canvas);
        drawShiftLeftIcons(canvas);
        drawShiftRightIcons(canvas);
        drawSpeedUpIcons(canvas);
        drawSpeedDownIcons(canvas);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // padding is already scaled here, since onSizeChanged runs before onLayout in the same
        // layout pass; a 400x300 view with padding 36 gives a 328x228 area.
        drawWidth = getWidth() - padding * 2;
        drawHeight = getHeight() -  padding * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        setMeasuredDimension(widthMeasureSpec ,heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h,  int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputed from the base values each time, which is where a scale from setMaxWScale
        // reaches the sizes.
        haloRadius = (int) (baseHaloRadius * scale);
        dotRadius = (int) (baseDotRadius * scale);
        padding = (int) (basePadding * scale);
        trackStrokeWidth = (int) (baseTrackStrokeWidth * scale);
        trackPaint.setStrokeWidth(trackStrokeWidth);
        haloStrokeWidth= (int)(baseHaloStrokeWidth*scale);
        haloPaint.setStrokeWidth(haloStrokeWidth);
        shadowPaint.setStrokeWidth(trackStrokeWidth *0.8f);
    }

    /**
     * Only stores the value; sizes follow at the next onSizeChanged and icons at the next draw, so
     * call it before layout for the sizes to match.
     */
    public void setMaxWScale(float scale) {
        this.scale = scale;
    }

    public void setNeedShowTrack(boolean need) {
        needShowTrack = need;
        postInvalidate();
    }

    /**
     * Copies the points without redrawing; they appear on the next invalidate, mapped through the
     * track bounds at that time.
     */
    public void setShiftLeftPoints(List<PointF> l) {
        shiftLeftPoints.clear();
        shiftLeftPoints.addAll(l);
    }

    public void setShiftRightPoints(List<PointF> l) {
        shiftRightPoints.clear();
        shiftRightPoints.addAll(l);
    }

    public void setSpeedDownPoints(List<PointF> l) {
        speedDownPoints.clear();
        speedDownPoints.addAll(l);
    }

    public void setSpeedUpPoints(List<PointF> l) {
        speedUpPoints.clear();
        speedUpPoints.addAll(l);
    }

    /**
     * true thins the track to 5 and sets the halo base to 9 + 9/2 = 13 (integer division) before
     * scaling; false only clears the flag.
     */
    public void setTotalTrack(boolean is) {
        totalTrack = is;
        if(totalTrack){
            baseTrackStrokeWidth = 5;
            trackStrokeWidth = (int) (baseTrackStrokeWidth * scale);
            trackPaint.setStrokeWidth(trackStrokeWidth);
            baseHaloRadius = baseDotRadius+baseDotRadius/2;
            haloRadius = (int)(baseHaloRadius * scale);
            postInvalidate();
        }
    }

    public void setTrackData(List<PointF> track, boolean isTrackDataRough) {
        if(track == null){
            Log.v("DDVTrackView", "isInitData == null");
            return;
        }
        // Data that arrives before layout has set the drawing size is dropped, not queued.
        if(drawWidth ==0 || drawHeight == 0){
            return;
        }
        // Clearing the bounds makes the new track's box independent of the previous one.
        maxPoint = null;
        minPoint = null;
        updateTrack(track, isTrackDataRough);
        postInvalidate();
    }

    public void setTurnLeftPoints(List<PointF> l) {
        turnLeftPoints.clear();
        turnLeftPoints.addAll(l);
    }

    public void setTurnRightPoints(List<PointF> l) {
        turnRightPoints.clear();
        turnRightPoints.addAll(l);
    }
}
