/*
 * Lays a shaded overlay over a row of equally wide thumbnails to pick a kept span of a video in
 * milliseconds, with an optional spinner above both. setVideo must come first: it sets the
 * duration that every position-to-x mapping divides by, and until that duration is positive
 * touches are refused. A touch moves whichever handle is nearer, keeps start at or before end,
 * redraws the overlay and reports the start, each change and the stop to the listener.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * The share crop bar: a strip of the video's thumbnails with two handles choosing the part to
 * keep (start..end ms) and a line at the playing position. The listener hears drags and their end.
 */
public class VideoCropSeekBar extends FrameLayout {

    public interface SeekListener {
        void onSeekStart(VideoCropSeekBar seekBar);

        void onSeekStop(VideoCropSeekBar seekBar, long startSeek, long endSeek);

        void onSeekChanged(VideoCropSeekBar seekBar, long startSeek, long endSeek, boolean isDrag);
    }

    private final LinearLayout thumbs;
    private final ProgressBar waiting;
    private final Overlay overlay;
    private SeekListener listener;
    private String videoPath;
    private long duration;
    private long start, end, progress;
    private boolean seekEnabled = true;
    private int dragging = 0; // 1 start handle, 2 end handle

    public VideoCropSeekBar(Context context) {
        this(context, null);
    }

    public VideoCropSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbs = new LinearLayout(context);
        // Added first, so it draws beneath the overlay; the spinner, added last, sits on top of
        // both.
        addView(thumbs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlay = new Overlay(context);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        waiting = new ProgressBar(context);
        waiting.setVisibility(GONE);
        addView(waiting, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setSeekListener(SeekListener l) {
        listener = l;
    }

    public LinearLayout getCropThumbnailView() {
        return thumbs;
    }

    /** The video to crop: the whole of it is chosen at first. */
    public void setVideo(String path, long durationMs) {
        videoPath = path;
        // A negative duration becomes 0, which leaves the bar refusing touches.
        duration = Math.max(0, durationMs);
        start = 0;
        end = duration;
        progress = 0;
        overlay.invalidate();
    }

    public void reset() {
        setVideo(videoPath, duration);
    }

    public void addThumbnail(String path) {
        // BitmapFactory returns null for a file it cannot decode, and that still adds an empty
        // slot to the row.
        addThumbnail(BitmapFactory.decodeFile(path));
    }

    public void addThumbnail(Bitmap bitmap) {
        ImageView iv = new ImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageBitmap(bitmap);
        // Zero width with weight 1 gives every thumbnail an equal share of the row, however many
        // are added.
        thumbs.addView(iv, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    /** The playing position in ms; beyond the end hides the line. */
    public void setProgress(long ms) {
        progress = ms;
        overlay.invalidate();
    }

    public void setSeekEnable(boolean enable) {
        seekEnabled = enable;
    }

    public void setWaiting(boolean wait) {
        waiting.setVisibility(wait ? VISIBLE : GONE);
    }

    private float xOf(long ms) {
        // Maps ms to x in proportion to the width: with width 1000 and duration 20000, 5000 ms
        // lands at x 250.
        return duration == 0 ? 0 : getWidth() * (float) ms / duration;
    }

    private long msAt(float x) {
        if (getWidth() == 0) return 0;
        // The inverse of xOf, clamped to 0..duration so a drag past either edge pins the handle
        // there.
        return Math.max(0, Math.min(duration, (long) (duration * (x / getWidth()))));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false refuses the gesture, so its later events do not arrive here either.
        if (!seekEnabled || duration == 0) return false;
        float x = e.getX();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer handle is taken and a tie goes to start; when both handles sit at the
                // same x, start is taken, and since it cannot pass end it can only move left.
                dragging = Math.abs(x - xOf(start)) <= Math.abs(x - xOf(end)) ? 1 : 2;
                if (listener != null) listener.onSeekStart(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                long t = msAt(x);
                // Each handle is clamped against the other, so start never passes end.
                if (dragging == 1) start = Math.min(t, end);
                else end = Math.max(t, start);
                overlay.invalidate();
                if (listener != null) listener.onSeekChanged(this, start, end, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel both clear the handle and report the final span.
                dragging = 0;
                if (listener != null) listener.onSeekStop(this, start, end);
                return true;
            default:
                return super.onTouchEvent(e);
        }
    }

    private class Overlay extends View {
        private final Paint shade = new Paint();
        private final Paint handle = new Paint();
        private final Paint line = new Paint();

        Overlay(Context c) {
            super(c);
            shade.setColor(Color.argb(0x99, 0, 0, 0));
            handle.setColor(Color.rgb(0x0B, 0xD5, 0xFE));
            line.setColor(Color.WHITE);
            line.setStrokeWidth(2 * c.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Handles are 4 dp wide and drawn inside the kept span: the start handle to the right
            // of its x, the end handle to the left of its x.
            float s = xOf(start), e = xOf(end), w = 4 * getResources().getDisplayMetrics().density;
            canvas.drawRect(0, 0, s, getHeight(), shade);
            canvas.drawRect(e, 0, getWidth(), getHeight(), shade);
            canvas.drawRect(s, 0, s + w, getHeight(), handle);
            canvas.drawRect(e - w, 0, e, getHeight(), handle);
            // A position before 0 or past the duration draws no line.
            if (progress >= 0 && progress <= duration) {
                float p = xOf(progress);
                canvas.drawLine(p, 0, p, getHeight(), line);
            }
        }
    }
}
