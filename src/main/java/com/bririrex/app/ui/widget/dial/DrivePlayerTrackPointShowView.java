/*
 * Shows a row of animated icons for track-point events from the SDK message center, one icon per
 * event type, each removed after a countdown. msgArrival posts each incoming TrackPointData to
 * messageHandler, whose thread runs handleTrackPoint to add an icon or extend its countdown. A
 * per-type VTimer lowers that countdown once a second and, at zero, sends messageHandler a what
 * code that stops the timer and removes the icon. Countdowns are shared between timer threads and
 * the handler thread, so both sides lock this view's monitor. Registration is dropped when the
 * view is detached and made again when it is attached.
 */
package com.bririrex.app.ui.widget.dial;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;

import java.util.TimerTask;

/**
 * 轨迹点播放view
 */
public class DrivePlayerTrackPointShowView extends LinearLayout implements MessageListener {
    /**
     * Holds the event icons in the order they arrive; found in init, it is where every icon is
     * added and removed.
     */
    private LinearLayout iconContainer;
    /**
     * Each icon field is null while its event type is not shown; handleTrackPoint uses null to
     * choose between creating the icon and extending its countdown, and messageHandler sets it
     * back to null on removal.
     */
    private ImageView    accelerateIcon;
    private ImageView    brakeIcon;
    private ImageView    turnIcon;
    private ImageView    captureIcon;
    private ImageView    propertyIcon;
    /**
     * Seconds left before each icon is removed, read and changed only while holding this view's
     * monitor, by handleTrackPoint and by the timer tasks.
     */
    private long         accelerateCountdown;
    private long         brakeCountdown;
    private long         turnCountdown;
    private long         captureCountdown;
    private long         propertyCountdown;
    /**
     * One timer per type, live only while its icon is shown; each start method stops any earlier
     * timer first, so a type never has two running at once.
     */
    private VTimer       accelerateTimer;
    private VTimer       brakeTimer;
    private VTimer       turnTimer;
    private VTimer       captureTimer;
    private VTimer       propertyTimer;

    /**
     * Runs both the posted track points and the removal messages, so icon fields and iconContainer
     * are changed from one thread; what codes 0 to 4 map to accelerate, brake, turn, capture and
     * property.
     */
    WeakHandler<DrivePlayerTrackPointShowView> messageHandler = new WeakHandler<DrivePlayerTrackPointShowView>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Stopping the timer first ends the ticks that keep sending this code once the
                    // countdown is at zero; clearing the field afterwards lets the next event of
                    // this type build a new icon with a fresh six-second countdown.
                    stopAccelerateTimer();
                    iconContainer.removeView(accelerateIcon);
                    accelerateIcon = null;
                    break;
                case 1:
                    stopBrakeTimer();
                    iconContainer.removeView(brakeIcon);
                    brakeIcon = null;
                    break;
                case 2:
                    stopTurnTimer();
                    iconContainer.removeView(turnIcon);
                    turnIcon = null;
                    break;
                case 3:
                    stopCaptureTimer();
                    iconContainer.removeView(captureIcon);
                    captureIcon = null;
                    break;
                case 4:
                    stopPropertyTimer();
                    iconContainer.removeView(propertyIcon);
                    propertyIcon = null;
                    break;
                default:
                    break;
            }
        }
    };

    public DrivePlayerTrackPointShowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public DrivePlayerTrackPointShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrivePlayerTrackPointShowView(Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Unregistering first clears the registration made in init, so after attach the view holds
        // just the one registration made here.
        SdkManager.getInstance().messageCenter.unregister(this);
        SdkManager.getInstance().messageCenter.register(721157, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Undoes the registration made in init or onAttachedToWindow.
        SdkManager.getInstance().messageCenter.unregister(this);
    }

    private void init(Context context) {
        // Inflates the layout into this view itself, so findViewById below finds the container
        // among its children.
        inflate(context, R.layout.widget_player_track_point_layout, this);
        iconContainer    = (LinearLayout) findViewById(R.id.track_ponint_ll);
        // 721157: track point message
        SdkManager.getInstance().messageCenter.register(721157, this);
    }

    /**
     * Type codes pick the icon: 2 property, 3 capture, 4 turn, 5 accelerate, 6 brake; any other
     * type is ignored. Synchronized so a countdown change cannot interleave with a timer tick
     * lowering the same field.
     */
    private synchronized void handleTrackPoint(TrackPointData point) {
        switch (point.type) {
            case 2:
                if (propertyIcon == null) {
                    // The countdown is set before the timer starts because the first tick runs at
                    // once. Trace: ticks at 0 to 5 s take it from 6 to 0, and the tick at 6 s
                    // sends the removal, so the icon stays about six seconds.
                    propertyCountdown = 6;
                    propertyIcon = new ImageView(getContext());
                    propertyIcon.setImageResource(R.drawable.sport_player_property_anim);
                    // The cast needs the drawable resource to be an animation list, and start is
                    // needed for the frames to play.
                    AnimationDrawable drawable = (AnimationDrawable) propertyIcon.getDrawable();
                    drawable.start();
                    iconContainer.addView(propertyIcon);
                    startPropertyTimer();
                } else {
                    // A repeat event while the icon is shown extends it instead of adding a second
                    // icon; for example, with 3 seconds left the countdown becomes 9, so the icon
                    // lasts about nine more seconds.
                    propertyCountdown += 6;
                }
                       break;
            case 3:
                if (captureIcon == null) {
                    captureCountdown = 6;
                    captureIcon = new ImageView(getContext());
                    captureIcon.setImageResource(R.drawable.sport_player_capture_anim);
                    AnimationDrawable drawable = (AnimationDrawable) captureIcon.getDrawable();
                    drawable.start();
                    iconContainer.addView(captureIcon);
                    startCaptureTimer();
                } else {
                    captureCountdown += 6;
                }
                         break;
            case 5:
                if (accelerateIcon == null) {
                    accelerateCountdown = 6;
                    accelerateIcon = new ImageView(getContext());
                    accelerateIcon.setImageResource(R.drawable.sport_player_accelerate_anim);
                    AnimationDrawable drawable = (AnimationDrawable) accelerateIcon.getDrawable();
                    drawable.start();
                    iconContainer.addView(accelerateIcon);
                    startAccelerateTimer();
                } else {
                    accelerateCountdown += 6;
                }
                         break;
            case 6:
                if (brakeIcon == null) {
                    brakeCountdown = 6;
                    brakeIcon = new ImageView(getContext());
                    brakeIcon.setImageResource(R.drawable.sport_player_brake_anim);
                    AnimationDrawable drawable = (AnimationDrawable) brakeIcon.getDrawable();
                    drawable.start();
                    iconContainer.addView(brakeIcon);
                    startBrakeTimer();
                } else {
                    brakeCountdown += 6;
                }
                         break;
            case 4:
                if (turnIcon == null) {
                    turnCountdown = 6;
                    turnIcon = new ImageView(getContext());
                    turnIcon.setImageResource(R.drawable.sport_player_turn_anim);
                    AnimationDrawable drawable = (AnimationDrawable) turnIcon.getDrawable();
                    drawable.start();
                    iconContainer.addView(turnIcon);
                    startTurnTimer();
                } else {
                    turnCountdown += 6;
                }
                         break;
            default:
                break;
        }
    }

    /**
     * Each tick runs on the timer's thread and touches only the countdown, leaving every view
     * change to messageHandler.
     */
    private void startAccelerateTimer() {
        stopAccelerateTimer();
        accelerateTimer = new VTimer("sport_acc_");
        accelerateTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                synchronized (DrivePlayerTrackPointShowView.this) {
                    // At or below zero the tick sends what 0 and returns without lowering the
                    // count; later ticks send it again until the handler stops this timer.
                    if (accelerateCountdown <= 0) {
                        messageHandler.sendEmptyMessage(0);
                        return;
                    }
                    accelerateCountdown--;
                }
            }

        }, 0, 1000);
    }

    /**
     * Same scheme as startAccelerateTimer for the brake icon, sending what 1 at zero; the turn,
     * capture and property timers below send 2, 3 and 4.
     */
    private void startBrakeTimer() {
        stopBrakeTimer();
        brakeTimer = new VTimer("sport_brake_");
        brakeTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                synchronized (DrivePlayerTrackPointShowView.this) {
                    if (brakeCountdown <= 0) {
                        messageHandler.sendEmptyMessage(1);
                        return;
                    }
                    brakeCountdown--;
                }
            }

        }, 0, 1000);
    }

    private void  startTurnTimer(){
        stopTurnTimer();
        turnTimer = new VTimer("sport_turn_");
        turnTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                synchronized (DrivePlayerTrackPointShowView.this) {
                    if (turnCountdown <= 0) {
                        messageHandler.sendEmptyMessage(2);
                        return;
                    }
                    turnCountdown--;
                }
            }

        }, 0, 1000);
    }

    private void startCaptureTimer() {
        stopCaptureTimer();
        captureTimer = new VTimer("sport_capture_");
        captureTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                synchronized (DrivePlayerTrackPointShowView.this) {
                    if (captureCountdown <= 0) {
                        messageHandler.sendEmptyMessage(3);
                        return;
                    }
                    captureCountdown--;
                }
            }

        }, 0, 1000);
    }

    private void startPropertyTimer() {
        stopPropertyTimer();
        propertyTimer = new VTimer("sport_property_");
        propertyTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                synchronized (DrivePlayerTrackPointShowView.this) {
                    if (propertyCountdown <= 0) {
                        messageHandler.sendEmptyMessage(4);
                        return;
                    }
                    propertyCountdown--;
                }
            }

        }, 0, 1000);
    }

    /**
     * The null check and the cleared field make extra calls do nothing, as when a start method
     * calls this before any timer exists or messageHandler stops an already stopped timer.
     */
    private void stopAccelerateTimer() {
        if (accelerateTimer != null) {
            accelerateTimer.cancel();
            accelerateTimer.purge();
            accelerateTimer = null;
        }
    }

    private void stopBrakeTimer() {
        if (brakeTimer != null) {
            brakeTimer.cancel();
            brakeTimer.purge();
            brakeTimer = null;
        }
    }

    private void stopTurnTimer() {
        if (turnTimer != null) {
            turnTimer.cancel();
            turnTimer.purge();
            turnTimer = null;
        }
    }

    private void stopCaptureTimer() {
        if (captureTimer != null) {
            captureTimer.cancel();
            captureTimer.purge();
            captureTimer = null;
        }
    }

    private void stopPropertyTimer() {
        if (propertyTimer != null) {
            propertyTimer.cancel();
            propertyTimer.purge();
            propertyTimer = null;
        }
    }

    @Override
    public boolean msgArrival(final int what, final Object data) {
        // Only the track-point code is handled; the data goes to messageHandler so
        // handleTrackPoint runs on its thread rather than the caller's.
        if (what == 721157) {
            messageHandler.post(new Runnable() {
                public void run() {
                    // A payload that is not a TrackPointData, or an icon drawable that is not an
                    // AnimationDrawable, throws inside this block and is logged rather than thrown
                    // out of the posted Runnable.
                    try {
                        handleTrackPoint((TrackPointData)data);
                    } catch (Exception e) {
                        VLog.e("DrivePlayerTrackPointShowView",e);
                    }
                }
            });
        }
        // Returns false for every code, the handled one included.
        return false;
    }
}
