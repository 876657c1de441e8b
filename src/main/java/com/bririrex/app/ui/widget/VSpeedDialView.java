/*
 * Animates a dial pointer toward the latest speed. setSpeed converts the value with LengthUtils,
 * caps it at 260 as targetSpeed and starts one VThreadPool worker. Every 40 ms the worker posts
 * message 6688 to uiHandler until displayedSpeed equals the target. Each handled message moves
 * displayedSpeed by speedStep, and updateView rotates the pointer by that many degrees. The
 * animating flag keeps only one worker running; it idles in 200 ms sleeps and ends after about 10
 * s without change.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

/**
 * Description:  速度表盘的custom view
 */
public class VSpeedDialView extends LinearLayout {

    private Context context;

    private ImageView dialImage;
    private ImageView pointerImage;
    private TextView descText;

    private float currentSpeed = 0; //当前速度
    /**
     * Per-tick increment, one fortieth of the distance left when setSpeed ran; negative when the
     * speed falls.
     */
    private float speedStep = 0;//移动指针的步长
    /**
     * Written by setSpeed and read by the worker thread, hence volatile.
     */
    private volatile float targetSpeed = 0; //目标指针的位置
    /**
     * Used directly as the pointer rotation in degrees, in the same units as targetSpeed.
     */
    private float displayedSpeed = 0;//表盘当前的速度
    private volatile boolean animating = false;


    /**
     * 当前表盘皮肤类型
     */
    private int dialType = 0;

    public VSpeedDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WeakHandler<VSpeedDialView> uiHandler = new WeakHandler<VSpeedDialView>(this) {

        @Override
        public void handleMessage(Message msg) {
            // Runs on the UI thread and moves the shown value one step toward the target.
            if (msg.what == 6688) {
                displayedSpeed += speedStep;
                // A zero step means the target equalled the shown value when setSpeed ran, so jump
                // to it and let the worker's inner loop end.
                if (speedStep == 0) {
                    displayedSpeed = targetSpeed;
                }
                // Clamps overshoot in the step's direction: shown 95, step 10, target 100 gives
                // 105, which is cut to 100. This exact equality is what ends the worker's loop.
                if (speedStep > 0 ? (displayedSpeed > targetSpeed) : (displayedSpeed < targetSpeed))
                    displayedSpeed = targetSpeed;
                updateView();
            }
        }
    };

    /**
     * Synchronized together with the animating check, so concurrent setSpeed calls cannot start
     * two workers.
     */
    private synchronized void startAnimation() {
        if (animating) return;
        animating = true;
        VThreadPool.start(new VRunnable("view_speed") {
            // count adds up idle milliseconds; at 10000 the worker returns.
            int limit = 10000, count = 0;

            @Override
            protected void onEnd() {
                super.onEnd();
                animating = false;
                // Checks again after the flag is cleared, so a target set while the worker was
                // ending is still animated.
                if (displayedSpeed != targetSpeed) startAnimation();
            }

            @Override
            public void vrun() {
                while (count < limit) {
                    while (displayedSpeed != targetSpeed) {
                        uiHandler.sendEmptyMessage(6688);
                        TimeUtils.sleep(40);
                        // Any movement resets the idle timer.
                        count = 0;
                    }
                    count += 200;
                    TimeUtils.sleep(200);
                }

            }
        });
    }

    private void initView(Context context) {
        this.context = context;
        inflate(this.context, R.layout.widget_speed_dial_layout, this);
        pointerImage = (ImageView) this.findViewById(R.id.pointer_img);
        dialImage = (ImageView) this.findViewById(R.id.dial_img);
        descText = (TextView) this.findViewById(R.id.desc_text);
        updateView();

        // 初始化表盘皮肤
        if (dialType != AppConfig.getDialType()) {
            dialType = AppConfig.getDialType();
            updateDialImage();
        }
    }

    private void updateView() {
        if (pointerImage == null) return;
        //表盘数据
        pointerImage.setRotation(displayedSpeed);
        float speed = currentSpeed;
        // While the pointer moves, the text follows it. Otherwise it shows the uncapped current
        // speed, so 300 still reads 300 with the pointer stopped at 260.
        if (displayedSpeed != targetSpeed) speed = displayedSpeed;
        // The speed is scaled by 1000 and truncated, e.g. 72.5 becomes 72500.
        descText.setText(MapUtils.formatSpeed((int) (speed * 1000), true));
    }


    private void updateDialImage() {
        if (AppConfig.isDefaultDial()) {
            dialImage.setImageResource(R.drawable.widget_speed_dial);
        } else if (AppConfig.isEnglishDial()) {
            dialImage.setImageResource(R.drawable.widget_speed_dial_english);
        }
    }

    public void setSpeed(float speed) {
        currentSpeed = (float) LengthUtils.getKmOrMile(speed);
        targetSpeed = Math.min(currentSpeed, 260f);

        // From 0 to 100 this gives 2.5 per 40 ms tick, about 1.6 s. A later call recomputes the
        // step from wherever the pointer is.
        speedStep = (targetSpeed - displayedSpeed) / 40;
        startAnimation();
        // dialType is not changed here, so while it differs from the config every call reloads the
        // image.
        if (dialType != AppConfig.getDialType()) {
            updateDialImage();
        }
    }
}
