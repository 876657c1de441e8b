/*
 * Displays an average speed value inside a circle image that spins for as long as its timer runs.
 * init inflates the layout, finds the views and starts a VTimer whose ticks go to messageHandler,
 * which turns the image; the timer is stopped when the view is detached. Speed text comes from
 * updateSpeedData or setAverageSpedTv, and setMaxWScale resizes the root view, speed text size and
 * margins by one factor.
 */
package com.bririrex.app.ui.widget.dial;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.playback.model.PlaybackInfo;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VTimer;

import java.util.TimerTask;

public class LandscapeAverageSpeedCircleView extends LinearLayout {

    private View rootView;
    private TextView speedText;
    private ImageView circleImage;
    private VTimer rotateTimer;
    /**
     * Rotation is applied on the handler's thread, not the timer's, since each tick only sends
     * what 0.
     */
    WeakHandler<LandscapeAverageSpeedCircleView> messageHandler = new WeakHandler<LandscapeAverageSpeedCircleView>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The modulo keeps the angle between 0 and 350, so 350 plus 10 wraps to 0; a
                    // full turn takes 36 ticks, 7.2 seconds.
                    circleImage.setRotation((circleImage.getRotation() + 10) % 360);
                    break;
                default:
                    break;
            }
        }
    };

    public LandscapeAverageSpeedCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public LandscapeAverageSpeedCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LandscapeAverageSpeedCircleView(Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRotateTimer();
    }

    /**
     * Every 200 ms, starting at once, the handler turns the circle a further 10 degrees.
     */
    private void startRotateTimer() {
        stopRotateTimer();
        rotateTimer = new VTimer("speed_circle_rotate");
        rotateTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                messageHandler.sendEmptyMessage(0);
            }

        }, 0, 200);
    }

    private void init(Context context) {
        inflate(context, R.layout.widget_average_speed_cricle_view, this);
        rootView = this.findViewById(R.id.root);
        speedText = (TextView) this.findViewById(R.id.tv_max_speed);
        circleImage = (ImageView) this.findViewById(R.id.iv_circle_rotate);
        // Rotation starts during construction, before the view is attached to a window.
        startRotateTimer();
    }

    private void stopRotateTimer() {
        if (rotateTimer != null) {
            rotateTimer.cancel();
            rotateTimer.purge();
            rotateTimer = null;
        }
    }

    public void updateSpeedData(PlaybackInfo info) {
        // A null info leaves the text already shown.
        if (info != null) {
            // The value is divided by 1000, passed through LengthUtils.getKmOrMile and formatted
            // by StringUtils.getOnePointNum; setAverageSpedTv does the same for a bare double.
            speedText.setText(StringUtils.getOnePointNum(LengthUtils.getKmOrMile(info.averageSpeed / 1000)));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAverageSpedTv(double pAverSpeed) {
        speedText.setText(StringUtils.getOnePointNum(LengthUtils.getKmOrMile(pAverSpeed/1000)));
    }

    /**
     * Multiplies the current sizes, so calls compound: a 20 px margin becomes 30 px at scale 1.5
     * and 45 px if called again with 1.5; each int cast drops the fraction.
     */
    public void setMaxWScale(float widthScale) {
        LinearLayout.LayoutParams rootParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();
        rootParams.leftMargin = (int) (rootParams.leftMargin * widthScale);
        rootParams.rightMargin = (int) (rootParams.rightMargin * widthScale);
        rootParams.topMargin = (int) (rootParams.topMargin * widthScale);
        rootParams.bottomMargin = (int) (rootParams.bottomMargin * widthScale);
        rootParams.width = (int) (rootParams.width * widthScale);
        rootParams.height = (int) (rootParams.height * widthScale);
        rootView.setLayoutParams(rootParams);

        // getTextSize returns pixels, so setting the size in COMPLEX_UNIT_PX scales it with no
        // unit conversion; for example, 30 px at 1.5 becomes 45 px.
        speedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, speedText.getTextSize() * widthScale);
        // The cast needs speedText's parent to be a RelativeLayout; only its margins are scaled,
        // not its width or height.
        RelativeLayout.LayoutParams speedTextParams = (RelativeLayout.LayoutParams) speedText.getLayoutParams();
        speedTextParams.leftMargin = (int) (speedTextParams.leftMargin * widthScale);
        speedTextParams.rightMargin = (int) (speedTextParams.rightMargin * widthScale);
        speedTextParams.topMargin = (int) (speedTextParams.topMargin * widthScale);
        speedTextParams.bottomMargin = (int) (speedTextParams.bottomMargin * widthScale);

        speedText.setLayoutParams(speedTextParams);
    }
}
