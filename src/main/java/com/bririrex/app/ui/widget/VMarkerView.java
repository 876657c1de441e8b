/*
 * Draws a location marker bitmap at the centre of the view, rotated to a GPS point's bearing.
 * updateTrack waits until the attached VTrackView reports ready, then builds a matrix that turns
 * the bitmap about its own centre and moves that centre to the view's centre. onDraw paints the
 * bitmap with this matrix, and a post to the application's UI handler triggers the redraw.
 * setTrackView must be called before updateTrack, and onLayout must have run for the pivot and
 * position to be set.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.callback.ResultCallback;
import com.bririrex.app.sdk.bz.gps.model.GpsPoint;

/**
 * 地图marker显示
 */
public class VMarkerView extends View{
    private int viewWidth,viewHeight;
    private BitmapDrawable markerDrawable;
    /**
     * Half the bitmap's size, filled in by onLayout; both are zero before the first layout.
     */
    private int pivotX = 0, pivotY = 0; //图片中心点（旋转中心）
    /**
     * Centre of the view, where the marker's pivot is placed.
     */
    private Point position = new Point();
    private Matrix matrix = new Matrix();
    private Paint paint = new Paint();
    private Context context;
    private VTrackView trackView;
    private Bitmap markerBitmap;

    public VMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context_){
        context = context_;
        markerDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.widget_location_marker);
    }
    /**
     * 更新航迹
     */
    public void updateTrack(final GpsPoint point){
        if (!trackView.isTrackReady()) {       //地图未初始化完毕
            // Until the map is ready, the point is kept in a callback that retries it when the
            // result is true; a false result drops it.
            trackView.setListener(new ResultCallback() {
                @Override
                public Object onResult(Object value) {
                    if ((Boolean) value) {
                        updateTrack(point);
                    }
                    return null;
                }
            });
            return;
        }
        // A null point clears the bitmap so nothing is drawn; a point whose valid flag is false
        // leaves bitmap and matrix as they were.
        if(point == null) {        //无航迹数据
            markerBitmap = null;
        }else if(point.valid) {
            if(markerBitmap == null){                //首次使用时初始化
                markerBitmap = markerDrawable.getBitmap();
            }
            matrix.reset();
            // Rotating about the pivot and then translating by position minus pivot puts the
            // bitmap's centre on the view's centre: a 64 by 64 bitmap in a 400 by 300 view moves
            // by 168 and 118.
            matrix.postRotate(point.bearing, pivotX, pivotY);
            matrix.postTranslate(position.x - pivotX, position.y - pivotY);
        }
        //在主线程刷新marker (invalidate invoke onDraw,onDraw work with markerBitmap)
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }
    //画marker
    @Override
    protected void onDraw(Canvas canvas) {
        if(markerBitmap != null){
            canvas.drawBitmap(markerBitmap, matrix, paint);
        }
        super.onDraw(canvas);
    }

    //计算坐标
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputed only when the size changes.
        if(viewWidth != getWidth() || viewHeight != getHeight()){
            viewWidth = getWidth();
            viewHeight = getHeight();
            position.set(viewWidth/2, viewHeight/2);
            pivotX = markerDrawable.getBitmap().getWidth()/2;
            pivotY = markerDrawable.getBitmap().getHeight()/2;
        }
    }

    public void setTrackView(VTrackView trackView_){
        trackView = trackView_;
    }
}
