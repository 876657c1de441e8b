/*
 * Draws a circular progress ring: a half-transparent white full circle as the track, and on top of
 * it a blue arc that starts at the top and sweeps clockwise in proportion to progress.
 */
package com.bririrex.app.ui.widget.progresswheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A download's progress as a ring filling clockwise, 0..100. */
public class SimpleDownProgress extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private int progress;

    public SimpleDownProgress(Context context) {
        this(context, null);
    }

    public SimpleDownProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 3 dp converted to pixels, so the ring is equally thick at any screen density.
        float w = 3 * getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(w);
        track.setColor(Color.argb(0x80, 0xFF, 0xFF, 0xFF));
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(w);
        arc.setColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    public void setProgress(int progress) {
        // Clamped, so 150 shows a full ring and -5 an empty one.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = track.getStrokeWidth() / 2;
        // Inset by half the stroke so the stroke stays inside the view; in a view that is not
        // square the ring becomes an oval.
        box.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawOval(box, track);
        // -90 degrees is the top; a progress of 25 gives a 90-degree sweep, a quarter ring.
        canvas.drawArc(box, -90, 360f * progress / 100f, false, arc);
    }
}
