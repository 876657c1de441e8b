/*
 * Draws a speed gauge: a faint 240-degree track, a coloured arc over the same angles whose sweep
 * grows with the speed, and the speed as a whole number in the centre. setSpeed converts, stores
 * and redraws; onMeasure narrows the width by maxWScale.
 */
package com.bririrex.app.ui.widget.dial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bririrex.app.ui.util.UnitFormatter;

import java.util.Locale;

/**
 * The landscape speed dial: a 240-degree arc filled up to the speed (full at 260 in the shown
 * unit) with the number in the middle. maxWScale shrinks it to a share of the width.
 */
public class LandscapeDriveSpeedDialView extends View {
    private static final float MAX_SPEED = 260f;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private float speed;
    private float maxWScale = 1f;

    public LandscapeDriveSpeedDialView(Context context) {
        this(context, null);
    }

    public LandscapeDriveSpeedDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(6 * d);
        track.setColor(Color.argb(0x60, 0xFF, 0xFF, 0xFF));
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(6 * d);
        arc.setColor(Color.rgb(0x0B, 0xD5, 0xFE));
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(24 * d);
    }

    /** km/h; shown in the unit the user chose. */
    public void setSpeed(double kmh) {
        // Negative speeds are clamped to 0 before conversion, so the arc sweep is never negative.
        speed = (float) UnitFormatter.convertSpeed(Math.max(0, kmh));
        invalidate();
    }

    public void setMaxWScale(float scale) {
        // Zero or negative scales fall back to 1; requestLayout makes onMeasure apply the new
        // width.
        maxWScale = scale > 0 ? scale : 1f;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Scales above 1 are capped, so the view can only narrow; 0.5 on a 400 px measure gives
        // 200 px.
        int w = (int) (getMeasuredWidth() * Math.min(1f, maxWScale));
        setMeasuredDimension(w, getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The box is the smaller side minus one stroke width, so the stroke, centred on the box
        // edge, stays inside the view.
        float size = Math.min(getWidth(), getHeight()) - track.getStrokeWidth();
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        box.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        canvas.drawArc(box, 150, 240, false, track);
        // Angles run clockwise from three o'clock, so starting at 150 leaves the gap at the
        // bottom; 130 gives a sweep of 240 * 130 / 260 = 120 degrees, and anything over 260 fills
        // the arc.
        canvas.drawArc(box, 150, 240 * Math.min(speed, MAX_SPEED) / MAX_SPEED, false, arc);
        canvas.drawText(String.format(Locale.US, "%.0f", speed), cx, cy + text.getTextSize() / 3, text);
    }
}
