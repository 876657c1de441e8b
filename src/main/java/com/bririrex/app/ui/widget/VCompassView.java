/*
 * Shows a compass. setDirection stores a target heading and a step of one fortieth of the
 * remaining turn, then starts a pool thread that sends message 6688 to handler every 40 ms while
 * the shown heading differs from the target. Each message moves currentDegree one step toward the
 * target without overshoot and calls updateDial, which rotates the dial opposite the heading and
 * writes a direction name and the rounded degrees. The thread keeps polling and ends after 10
 * seconds without change, and the animating flag limits it to one thread at a time.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

/**
 * 指南针
 *
 */
public class VCompassView extends LinearLayout {
    private ImageView dialImage;
    private ImageView pointerImage;
    private TextView descText;

    private float step;
    private float targetDegree = 0;
    private float currentDegree = targetDegree;
    private boolean animating = false;
    private String[] directionDesc;

    private Context context;

    public VCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 启动线程
     */
    private synchronized void startAnimation() {
        if (animating) {
            return ;
        }
        animating = true;
        VThreadPool.start(new VRunnable("view_degress") {
            int limit = 10000;
            int count = 0;

            @Override
            protected void onEnd() {
                super.onEnd();
                synchronized (VCompassView.this) {
                    animating = false;
                }
                if (currentDegree != targetDegree) {
                    startAnimation();
                }
            }

            @Override
            public void vrun() {
                while (count < limit) {
                    while (currentDegree != targetDegree) {
                        handler.sendEmptyMessage(6688);
                        TimeUtils.sleep(40);
                        // Each move resets the idle count, so the thread ends only after 50 quiet
                        // polls of 200 ms.
                        count = 0;
                    }
                    count += 200;
                    TimeUtils.sleep(200);
                }
            }
        });

    }

    public void setDirection(float degree) {
        targetDegree = degree;
        // There is no wrap-around: going from 350 to 10 gives a step of -8.5 and turns back
        // through 340 degrees in 40 ticks.
        step = (targetDegree - currentDegree) / 40;
        startAnimation();
    }

    public WeakHandler<VCompassView> handler = new WeakHandler<VCompassView>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6688:
                    // Clamps at the target whichever way the step points, and a zero step snaps
                    // straight to it, so the polling loop sees the two values meet.
                    currentDegree += step;
                    if (step == 0) {
                        currentDegree = targetDegree;
                    }
                    if (step > 0) {
                        if (currentDegree > targetDegree) {
                            currentDegree = targetDegree;
                        }
                    } else {
                        if (currentDegree < targetDegree) {
                            currentDegree = targetDegree;
                        }
                    }
                    updateDial();
                    break;
            }
        }
    };

    private void init(Context context) {
        this.context = context;
        inflate(this.context, R.layout.widget_compass_layout, this);
        pointerImage = (ImageView) findViewById(R.id.pointer_img);
        dialImage = (ImageView) findViewById(R.id.dial_img);
        descText = (TextView) findViewById(R.id.desc_text);
        directionDesc = this.context.getResources().getStringArray(R.array.compass_direction_desc);
        updateDial();
    }

    private void updateDial() {
        if (null != dialImage) {
            dialImage.setRotation(-currentDegree);
            // Maps the rounded heading to eight entries of directionDesc. Exact 0, 90, 180 and 270
            // use even indexes and the arcs between them odd ones; for example, 45 gives 1, and
            // 359.6 rounds to 360 and wraps to 0.
            int degreeRounded = Math.round(currentDegree) % 360;
            int directionType = 0;
            if (degreeRounded != 0) {
                if (degreeRounded < 90) {
                    directionType = 1;
                } else if (degreeRounded == 90) {
                    directionType = 2;
                } else if (degreeRounded < 180) {
                    directionType = 3;
                } else if (degreeRounded == 180) {
                    directionType = 4;
                } else if (degreeRounded < 270) {
                    directionType = 5;
                } else if (degreeRounded == 270) {
                    directionType = 6;
                } else if (degreeRounded < 360) {
                    directionType = 7;
                }
            }
            descText.setText(new StringBuilder().append(directionDesc[directionType]).append(degreeRounded).append("°"));
        }
    }
}
