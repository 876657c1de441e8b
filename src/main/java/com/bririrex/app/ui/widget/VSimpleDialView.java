/*
 * Draws a speed dial: ticks every 3 degrees from 135 to 405 and a triangular needle, with ticks
 * from the needle to the zero end in the speed colour. setSpeed turns a speed into a target angle
 * and starts a background thread that sends a handler message every 40 ms. Each message moves
 * currentAngle by one fortieth of the distance first measured and redraws. When idle, the thread
 * polls every 200 ms and ends after about 10 s without change through stopIdle, which shares the
 * object lock with startAnimation so a new target is never lost between the two.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

/**
 * 简单仪表视图
 */
public class VSimpleDialView extends View {
    //仪表刻度范围（135到405度）
    private final static int dialRange[] = {135,405};
    private Paint speedPaint = new Paint();     //当前速度画笔
    private Paint normalPaint = new Paint();    //普通画笔
    private Point center;
    private int radius;
    private int viewWidth,viewHeight;
    private boolean running = false;
    /**
     * The needle starts at 405, which is zero speed.
     */
    private float currentAngle = dialRange[1];
    private float targetAngle = dialRange[1];

    public VSimpleDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //载入画笔参数
        int speedColor = context.getResources().getColor(R.color.widget_trackmap_dial_speed);
        int normalColor = context.getResources().getColor(R.color.widget_trackmap_dial_normal);
        speedPaint.setColor(speedColor);
        speedPaint.setStrokeWidth(2);
        speedPaint.setAntiAlias(true);
        speedPaint.setStyle(Paint.Style.FILL);
        normalPaint.setColor(normalColor);
        normalPaint.setStrokeWidth(2);
        normalPaint.setAntiAlias(true);
        normalPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Angle change per frame, set by setSpeed to a fortieth of the distance, so a move takes about
     * 40 frames, roughly 1.6 s at 40 ms each.
     */
    private float speedStep;
    //速度动画变化

   public WeakHandler<VSimpleDialView> animHandler = new WeakHandler<VSimpleDialView>(VSimpleDialView.this){
       @Override
       public void handleMessage(Message msg) {
           switch (msg.what){
               case 6688:
                   // Float steps can pass the whole-number target, so the angle is clamped onto it
                   // once it goes past in the direction of travel.
                   currentAngle += speedStep;
                   if(speedStep == 0){ //无步长时直接到位
                       currentAngle = targetAngle;
                   }
                   if(speedStep > 0 && currentAngle > targetAngle
                           || speedStep < 0 && currentAngle < targetAngle){ //超出控制
                       currentAngle = targetAngle;
                   }
                   invalidate();
                   break;
           }
       }
   };

    //动画循环
    private synchronized void startAnimation(){
        // The running flag keeps only one animation thread at a time; onEnd clears it whenever the
        // thread finishes.
        if(running) return;
        running = true;
        VThreadPool.start(new VRunnable("view_speed") {
            @Override
            protected void onEnd() {
                super.onEnd();
                VSimpleDialView.this.running = false;
            }

            int limit = 10000;
            int timeout = 0;
            @Override
            public void vrun() {
                // stopIdle is checked only once timeout reaches 10000, that is after 50 idle
                // sleeps of 200 ms, and any frame resets timeout to 0.
                while(timeout < limit || !stopIdle()){      //长时间无变化则停止刷新
                    while(currentAngle != targetAngle) {
                        animHandler.sendEmptyMessage(6688);
                        TimeUtils.sleep(40);
                        timeout = 0;
                    }
                    timeout += 200;
                    TimeUtils.sleep(200);
                }
            }
        });
    }

    //无新目标时结束动画线程，与startAnimation互斥
    private synchronized boolean stopIdle(){
        // If setSpeed changes the target first, startAnimation sees running still true and
        // returns, and this check then fails so the old thread keeps going; if this runs first,
        // running is cleared and startAnimation starts a new thread.
        if(currentAngle != targetAngle) return false;
        running = false;
        return true;
    }

    //绘制仪表
    private void drawDial(Canvas canvas){
        //画刻度
        for(int idx = dialRange[0];idx <= dialRange[1]; idx++){
            if(idx%3 == 0){
                float px_ra = (float)Math.cos(Math.toRadians(idx))*radius;
                float py_ra = (float)Math.sin(Math.toRadians(idx))*radius;
                float px_rb = (float)Math.cos(Math.toRadians(idx))*radius * 0.9f; //刻线内端为半径0.9
                float py_rb = (float)Math.sin(Math.toRadians(idx))*radius * 0.9f;
                // Angles at or above the needle run toward 405, the zero end, so the ticks from
                // zero up to the current speed get the speed colour.
                if(idx >= currentAngle) {    //当前速度以内使用速度颜色
                    canvas.drawLine(center.x - px_ra, center.y + py_ra,
                            center.x - px_rb, center.y + py_rb, speedPaint);
                }else
                    canvas.drawLine(center.x - px_ra, center.y + py_ra,
                            center.x - px_rb, center.y + py_rb, normalPaint);
            }
        }
        //画当前速度指针
        float curr_a = - currentAngle + 90;
        float width_half = 5;
        float pta1x = (float)Math.sin(Math.toRadians(curr_a))*radius*0.89f; //指针外侧坐标粗略为0.89倍半径
        float pta1y = (float)Math.cos(Math.toRadians(curr_a))*radius*0.89f;
        float pta2x = (float)Math.sin(Math.toRadians(curr_a -width_half))*radius*0.81f; //指针内侧粗略为0.81*半径
        float pta2y = (float)Math.cos(Math.toRadians(curr_a -width_half))*radius*0.81f;
        float pta3x = (float)Math.sin(Math.toRadians(curr_a +width_half))*radius*0.81f;
        float pta3y = (float)Math.cos(Math.toRadians(curr_a +width_half))*radius*0.81f;
        Path trianglePath = new Path();
        trianglePath.moveTo(center.x - pta1x, center.y + pta1y);
        trianglePath.lineTo(center.x - pta2x, center.y + pta2y);
        trianglePath.lineTo(center.x - pta3x, center.y + pta3y);
        trianglePath.close();
        canvas.drawPath(trianglePath,speedPaint);
    }

    //绘制仪表
    @Override
    protected void onDraw(Canvas canvas) {
        drawDial(canvas);
        super.onDraw(canvas);
    }

    //测量布局
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(viewWidth != getWidth() || viewHeight != getHeight()){
            viewWidth = getWidth();
            viewHeight = getHeight();
            center = new Point(viewWidth/2, viewHeight/2);
            //半径取宽高较小值的一半
            radius = Math.min(viewWidth,viewHeight)/2;
        }
    }

    public void setSpeed(float speed){
        // Speeds above 270 are capped at 270; speed 60 gives an angle of 345 and 300 gives 135,
        // and the cast drops any fraction.
        float angle = (int)(dialRange[1] - Math.min(speed,dialRange[1] - dialRange[0]));
        if(targetAngle == angle) return;
        targetAngle = angle;
        // From 405 to 345 the step is -1.5 per frame.
        speedStep = (targetAngle-currentAngle)/40f; //按照40帧移动
        startAnimation();
    }
}
