/*
 * Shows a speedometer. setDriveSpeed converts the speed, caps the pointer target at 260, and
 * either jumps or animates the pointer in ten steps, using the compass view's pool-thread and
 * handler scheme with 10 ms ticks. The pointer's rotation in degrees equals the shown speed value,
 * while the text shows the uncapped speed once the pointer settles. init picks the layout by
 * device type, and only the Custom_roadeyes layout binds the latitude, longitude and time-unit
 * fields, which other methods check for null. Total time, mileage and a parsed location fill the
 * remaining fields, and the dial image follows the app language.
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
import com.bririrex.app.sdk.bz.gps.model.GpsPoint;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.ui.util.UnitFormatter;

/**
 * 速度表
 *
 */
public class VDriveDialView extends LinearLayout {
    private ImageView dialImage;
    private ImageView pointerImage;
    public TextView odographText, totalRunText, totalRunTimeUnitText;
    private TextView speedText;

    private float actualSpeed = 0;
    private float speedStep = 0;
    private float targetSpeed = 0;
    private float displaySpeed = 0;
    private boolean animating = false;
    private int skinType = 0;

    public TextView latitudeText;
    public TextView longitudeText;

    private Context context;

    public VDriveDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 启动线程
     */
    private synchronized void startAnimation() {
        if (animating) {
            return;
        }
        animating = true;
        VThreadPool.start(new VRunnable("view_drive") {
            int limit = 10000;
            int count = 0;

            @Override
            protected void onEnd() {
                super.onEnd();
                synchronized (VDriveDialView.this) {
                    animating = false;
                }
                if (displaySpeed != targetSpeed) {
                    startAnimation();
                }
            }

            @Override
            public void vrun() {
                while (count < limit) {
                    // Sends a step every 10 ms while the pointer moves and restarts the 10000 ms
                    // idle count.
                    while (displaySpeed != targetSpeed) {
                        handler.sendEmptyMessage(6688);
                        TimeUtils.sleep(10);
                        count = 0;
                    }
                    count += 200;
                    TimeUtils.sleep(200);
                }
            }
        });

    }

    public void setDriveSpeed(float speed, boolean needAnimation) {
        // 实际速度
        actualSpeed = (float) UnitFormatter.convertSpeed(speed);
        // Capping keeps the pointer within 260 degrees: at 300 the pointer stops at 260, but the
        // text shows 300 once displaySpeed reaches the target.
        targetSpeed = Math.min(actualSpeed, 260);
        // Ten equal steps from where the pointer is now, so from 40 to 100 the step is 6. Without
        // animation the pointer jumps and no thread starts.
        speedStep = (targetSpeed - displaySpeed) / 10;
        if (needAnimation) {
            startAnimation();
        } else {
            displaySpeed = targetSpeed;
            updateDial();
        }

        // 类型变化时更新表盘图片
        if (skinType != AppConfig.getLanguageType()) {
            skinType = AppConfig.getLanguageType();
            updateDialSkin();
        }
    }

    private void updateDialSkin() {
        if (AppConfig.isChinese()) {
            dialImage.setImageResource(R.drawable.widget_drive_dial);
        } else if (AppConfig.isEnglish()) {
            dialImage.setImageResource(R.drawable.widget_drive_dial_english);
        }
    }

    public void setDriveTotalInfo(long totalSecond, long totalMileage) {
        // totalRunTimeUnitText is bound only in the Custom_roadeyes layout. Without it, time and
        // mileage with unit go into single fields; with it, value and unit are split. totalSecond
        // is converted to milliseconds in both.
        if (totalRunTimeUnitText == null) {
            totalRunText.setText(TimeUtils.formatDurationTime(totalSecond * 1000L));
            odographText.setText(new StringBuilder()
                    .append(MapUtils.formatMileage(totalMileage)).append(" ")
                    .append(getContext().getResources().getString(UnitFormatter.getMileageUnitResId())));
        } else {
            String[] totalRunArray = TimeUtils.formatDuration(totalSecond * 1000L);
            totalRunText.setText(totalRunArray[0]);
            totalRunTimeUnitText.setText(totalRunArray[1]);
            odographText.setText(MapUtils.formatMileage(totalMileage));
        }
    }

    public void setDriveLocation(String location) {
        if (StringUtils.isEmpty(location)) {
            return;
        }

        if (latitudeText != null) {
            // GpsPoint parses the string, and the fields change only when it reports a valid
            // point, so an unparseable string leaves the previous coordinates shown.
            GpsPoint gpsPoint = new GpsPoint(location);
            if (gpsPoint.valid) {
                latitudeText.setText(gpsPoint.latitudeDesc);
                longitudeText.setText(gpsPoint.longitudeDesc);
            }
        }
    }

    public WeakHandler<VDriveDialView> handler = new WeakHandler<VDriveDialView>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6688:
                    // A step that passes the target is clamped to it: from 95 with step 10 toward
                    // 100, the result is 100. A zero step snaps to the target.
                    displaySpeed += speedStep;

                    if (speedStep == 0) {
                        displaySpeed = targetSpeed;
                    }
                    if (speedStep > 0) {
                        if (displaySpeed > targetSpeed) {
                            displaySpeed = targetSpeed;
                        }
                    } else {
                        if (displaySpeed < targetSpeed) {
                            displaySpeed = targetSpeed;
                        }
                    }
                    updateDial();
                    break;
            }
        }
    };

    private void init(Context context) {
        this.context = context;
        // Fields bound only in this branch stay null under the other layout.
        if (AppConfig.deviceType == AppConfig.DeviceType.Custom_roadeyes) {
            inflate(this.context, R.layout.widget_drive_dial_layout_re, this);
            latitudeText = (TextView) findViewById(R.id.latitude_text);
            longitudeText = (TextView) findViewById(R.id.longitude_text);
            totalRunTimeUnitText = (TextView) findViewById(R.id.total_run_time_unit_text);
        } else {
            inflate(this.context, R.layout.widget_drive_dial_layout, this);
        }
        pointerImage = (ImageView) findViewById(R.id.pointer_img);
        dialImage = (ImageView) findViewById(R.id.dial_img);
        speedText = (TextView) findViewById(R.id.speed_text);
        totalRunText = (TextView) findViewById(R.id.total_run_text);
        odographText = (TextView) findViewById(R.id.total_odograph_text);
        updateDial();
    }

    private void updateDial() {
        if (null != pointerImage) {
            pointerImage.setRotation(displaySpeed);
            // While the pointer moves, the text follows it; once settled, the text shows
            // actualSpeed.
            float speed = displaySpeed != targetSpeed ? displaySpeed : actualSpeed;
            // The speed is multiplied by 1000 and truncated before formatting, so 88.5 is passed
            // as 88500.
            speedText.setText(MapUtils.formatSpeed((int) (speed * 1000), true));
        }
    }
}
