/*
 * Draws six points, parsed by setPis from an "x,y;x,y" string, as a closed blue outline, scaling
 * every y by scaleX and shifting it by offsetY. In edit mode a yellow line joins the sixth and
 * fifth points. A vertical drag that starts near the sixth point then moves the whole shape by
 * changing offsetY, and getPis folds that offset back into unscaled coordinates. setMax must
 * supply scaleX before drawing or reading points.
 */
package com.pribelio.alglib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

public class DotView extends View {
    public Context context;
    public Paint pointPaint;
    public Paint editPaint;
    /**
     * Twelve slots that hold x and y of six points in order; null until setPis runs.
     */
    public Integer[] points;
    /**
     * Vertical shift in view pixels, applied after scaling. downOffset keeps its value from
     * touch-down, so a drag adds to it.
     */
    public int offsetY = 0;
    public int downOffset = 0;
    public int touchStartY = 0;
    public int moveY = 0;
    public int touchMode = 0;
    public float scaleX;
    public float ratio;/*宽度缩放平衡*/

    /*编辑标记*/
    public boolean editMode = false;


    public DotView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public DotView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }
    public DotView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }
    private void init() {
        /*基础点*/
        pointPaint = new Paint();
        pointPaint.setStyle(Paint.Style.STROKE);
        pointPaint.setColor(Color.parseColor("#3600FF"));
        pointPaint.setStrokeWidth(4);

        /*编辑点*/
        editPaint = new Paint();
        editPaint.setColor(Color.YELLOW);
        editPaint.setStyle(Paint.Style.STROKE);
        editPaint.setStrokeWidth(6);
        ratio = 0.9112504F;
    }

    public boolean isEditMode(){
        return editMode;
    }

    private boolean isInPointArea(MotionEvent event) {
        int y = (int) event.getY();
        Log.i("sanmu", "isPosArea: " + y);
        if (points == null) {
            return false;
        }
        // Compares against the sixth point's drawn y, so a touch within 29 pixels above or below
        // it starts a drag.
        int top = (int) (points[11] * scaleX + offsetY);
        return Math.abs(y - top) < 30;
    }

    public String getPis(){
        int x1,y1,x2,y2,x3,y3,x4,y4,x5,y5,x6,y6;
        x1 = points[0];
        // Each y becomes y + offsetY/scaleX, truncated: with scaleX 0.5 and offsetY 40, a stored
        // 500 comes back as 580. x values are returned as stored, in the same format setPis reads.
        y1 = (int)((points[1] * scaleX + offsetY)/ scaleX);
        x2 = points[2];
        y2 = (int)((points[3] * scaleX + offsetY)/ scaleX);
        x3 = points[4];
        y3 = (int)((points[5] * scaleX + offsetY)/ scaleX);
        x4 = points[6];
        y4 = (int)((points[7] * scaleX + offsetY)/ scaleX);
        x5 = points[8];
        y5 = (int)((points[9] * scaleX + offsetY)/ scaleX);
        x6 = points[10];
        y6 = (int)((points[11] * scaleX + offsetY)/ scaleX);
        return x1 +"," + y1 + ";" +
                x2 +"," + y2 + ";" +
                x3 +"," + y3 + ";" +
                x4 +"," + y4 + ";" +
                x5 +"," + y5 + ";" +
                x6 +"," + y6;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(points == null)
            return;

        Path path = new Path();
        path.moveTo(points[0], identity((float) points[1]) * scaleX + offsetY);
        // Only the x of the second to fifth points is scaled, by scaleX times ratio; the first and
        // sixth x are used unscaled.
        path.lineTo(points[2] * scaleX * ratio,identity((float) points[3]) * scaleX + offsetY);
        path.lineTo(points[4] * scaleX  * ratio,identity((float) points[5]) * scaleX + offsetY);
        path.lineTo(points[6] * scaleX  * ratio,identity((float) points[7]) * scaleX + offsetY);
        path.lineTo(points[8] * scaleX  * ratio,identity((float) points[9]) * scaleX + offsetY);
        path.lineTo(points[10],identity((float) points[11]) * scaleX + offsetY);
        path.lineTo(points[0],identity((float) points[1]) * scaleX + offsetY);
        path.close();
        canvas.drawPath(path,pointPaint);

        if(editMode) {
            canvas.drawLine(points[10], points[11] * scaleX + offsetY,
                    points[8] * scaleX * ratio, points[9] * scaleX + offsetY, editPaint);
        }
    }

    public final Float identity(Float x)
    {
        return x;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("sanmu", "event.getAction(): " + event.getAction());
        // Returning editMode from ACTION_DOWN means that outside edit mode the view gets no
        // further events of the gesture, so dragging works only while editing.
        switch (event.getAction()){
            case MotionEvent.ACTION_MOVE:
                Log.i("sanmu", "moveType: " + touchMode);
                int y = (int)(event.getY() - touchStartY);
                moveY = (int)(event.getY() - touchStartY);
                if(touchMode == 1 ){
                    // The new offset is the offset at touch-down plus the finger's travel since
                    // then.
                    int p = downOffset + y;
                    // The move is refused if the second point's y would go under 120 or the sixth
                    // point's above 960, in unscaled units. For example, scaleX 0.5, stored y 200
                    // and p -50 give (100-50)/0.5 = 100, so the shape stays put.
                    if ((points[3]  * scaleX + p ) / scaleX < 120
                    || (points[11] * scaleX + p ) / scaleX > 960){
                        return editMode;
                    }
                    Log.i("sanmu", "p: " + p);
                    moveY = y;
                    offsetY = p;
                    postInvalidate();

                }
                break;
            case MotionEvent.ACTION_DOWN:
                touchStartY = (int) event.getY();
                if(isInPointArea(event)){
                    touchMode = 1;
                    downOffset = offsetY;
                } else {
                    touchMode = 0;
                }
                break;
            case MotionEvent.ACTION_UP:
                touchMode = 0;
                break;
        }
        return editMode;
    }

    public void setEditState(boolean edit){
        editMode = edit;
        postInvalidate();
    }

    public void setMax(float max){
        scaleX = max;
        Log.i("sanmu", "max: " + max);
        postInvalidate();
    }

    public void setPis(String pis){
            // Expects exactly six pairs: a seventh overruns the 12-slot array, and fewer leave
            // null slots that drawing unboxes. Offsets are reset so a new shape starts undragged.
            points = new Integer[12];
            offsetY = 0;
            downOffset = 0;
            touchStartY = 0;
            moveY = 0;
            int pointIndex = 0;
            String [] pairs = pis.split(";");
            for (int i = 0; i < pairs.length;  i++)
            {
                String[] pair = pairs[i].split(",");
                points[pointIndex] = Integer.parseInt(pair[0]);
                pointIndex++;
                points[pointIndex] = Integer.parseInt(pair[1]);
                pointIndex++;
            }
        postInvalidate();
    }

}
