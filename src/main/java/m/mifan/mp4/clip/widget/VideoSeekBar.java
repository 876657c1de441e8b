/*
 * Draws a seek track with translucent segment bands keyed by id and a draggable vertical handle
 * whose left edge sits at progressX. Progress maps linearly onto the width minus the handle width
 * and half the stroke, both in setProgress and in the value reported on release. A touch starting
 * near the handle moves it while dragging is set, and setProgress calls are ignored during that
 * drag.
 */
package m.mifan.mp4.clip.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import app.playback.ViewUtilsKt;

public class VideoSeekBar extends View {

    public interface OnDragListener{
        void onDrag(boolean pressDown,boolean pressUp,float dragProgress);
    }

    public VideoSeekBar(Context context) {
        super(context);
        initPaints(context);
    }

    public VideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public int primaryColor;
    public int secondaryColor;
    public boolean dragLineEnable;
    public Paint fillPaint;
    public Paint linePaint;
    public float progressX;
    public boolean dragging;
    public int dragLineWidth = 10;
    public int strokeWidth = 3;
    public OnDragListener dragListener;
    public Paint trackPaint;
    public SparseArray<PointF> segments;

    public final void initPaints(Context context) {
        primaryColor = Color.parseColor("#0963cc");
        secondaryColor = Color.WHITE;
        dragLineWidth = ViewUtilsKt.dpToPx(this, dragLineWidth);
        strokeWidth = ViewUtilsKt.dpToPx(this, strokeWidth);
        fillPaint = new Paint();
        linePaint = new Paint();
        trackPaint = new Paint();
        // Same RGB as primaryColor with alpha 0x50, so segments are drawn translucent.
        trackPaint.setColor(Color.parseColor("#500963cc"));
        fillPaint.setColor(primaryColor);
        linePaint.setColor(secondaryColor);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        setDragLineEnable(true);
    }

    /**
     * Stores the PointF itself, so updateSegment changes it in place; no redraw is requested here.
     */
    public void putSegment(int id, PointF rect){
        if(segments == null){
            segments = new SparseArray<>();
        }
        segments.put(id,rect);
    }
    public void removeSegment(int id){
        if(segments != null){
            segments.remove(id);
            invalidate();
        }
    }

    public void updateSegment(int id, float left, float right) {
        PointF rectF = segments.get(id);
        if(rectF != null){
            rectF.x = left;
            // y holds a width, not a right edge, since onDraw spans each segment from x to x + y.
            rectF.y = right;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(segments != null && segments.size() > 0){
            for (int i = 0; i < segments.size(); i++) {
                PointF valueAt = segments.valueAt(i);
                canvas.drawRect(valueAt.x, 0, valueAt.x + valueAt.y, getHeight(), trackPaint);
            }
        }
        if (dragLineEnable) {
            // The handle is filled with the primary color, then outlined with the white stroke,
            // inset by strokeWidth top and bottom.
            canvas.drawRect(progressX, strokeWidth, progressX + dragLineWidth, getHeight() - strokeWidth, fillPaint);
            canvas.drawRect(progressX, strokeWidth, progressX + dragLineWidth, getHeight() - strokeWidth, linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The hit zone runs from one handle width left of progressX to two widths right of it;
            // with a 30 px handle at 100 that is 70 to 160.
            dragging = event.getX() >= progressX - dragLineWidth && event.getX() <= progressX + (dragLineWidth << 1);
            if (dragListener != null) {
                dragListener.onDrag(dragging, false, 0f);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && dragging) {
            progressX = event.getX();
            // 拖动区域被限制
            progressX = Math.max(strokeWidth / 2, Math.min(progressX, getWidth() - dragLineWidth - strokeWidth / 2));
            invalidate();
        }else {
            dragging = false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if(dragListener != null){
                // Reported on every release, even when the touch missed the handle. With width
                // 1000, handle 30 and stroke 9, the divisor is 1000 - 30 - 4 = 966, so progressX
                // 483 gives 0.5.
                float progress = progressX / (getWidth() - dragLineWidth - strokeWidth / 2);
                dragListener.onDrag(false, true, progress);
            }
        }
        // Returning true for ACTION_DOWN is what lets this view receive the following MOVE and UP
        // events.
        return true;
    }

    public void setDragLineEnable(boolean dragLineEnable) {
        this.dragLineEnable = dragLineEnable;
        invalidate();
    }

    public void setOnDragListener(OnDragListener listener) {
        this.dragListener = listener;
    }

    public void setProgress(float progress) {
        // Skipped while dragging so outside updates do not pull the handle away from the finger.
        if(dragging){
            return;
        }
        progressX = progress * (getWidth() - dragLineWidth - strokeWidth / 2);
        invalidate();
    }
}
