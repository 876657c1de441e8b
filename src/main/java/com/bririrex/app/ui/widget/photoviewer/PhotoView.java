/*
 * Displays one bitmap through an image matrix built from two parts: base fits and centres the
 * photo in the view, user holds the pinch, double-tap and drag changes, and draw is their product.
 * fit recomputes base whenever the photo, the view size or maxInitialScale changes. Every gesture
 * edits user and then calls apply, which clamps the result and records the photo's on-screen
 * rectangle in bounds. The edge queries read bounds so a pager can decide whether a drag pans the
 * photo or turns the page, and single taps go to the listener stored here instead of the view's
 * own click handling.
 */
package com.bririrex.app.ui.widget.photoviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A photo that fits the view (never enlarged past maxInitialScale at first), zooms by pinch or
 * double tap and pans when zoomed. The pager asks whether the photo shows its left or right edge.
 */
public class PhotoView extends ImageView {
    /**
     * Upper limit on user's scale, relative to the fitted size; the lower limit is 1, the fitted
     * size itself.
     */
    private static final float MAX_ZOOM = 4f;
    private Bitmap photo;
    private final Matrix base = new Matrix();
    private final Matrix user = new Matrix();
    private final Matrix draw = new Matrix();
    private final RectF bounds = new RectF();
    private float maxInitialScale = 1f;
    private boolean zoomEnabled = true;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private OnClickListener clickListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At fitted size, with 0.01 of slack for float error, a drag does not pan.
                if (currentZoom() <= 1.01f) return false;
                user.postTranslate(-dx, -dy);
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!zoomEnabled) return false;
                // Toggles between states: when zoomed, it returns to the fit; otherwise it doubles
                // around the tap point, clamped by zoomBy to MAX_ZOOM.
                if (currentZoom() > 1.01f) resetZoom();
                else zoomBy(2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (clickListener != null) clickListener.onClick(PhotoView.this);
                return true;
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Kept here rather than passed to super, so only taps confirmed by the gesture detector
        // click, and a double tap never does.
        clickListener = l;
    }

    public void setPhoto(Bitmap bitmap) {
        photo = bitmap;
        super.setImageBitmap(bitmap);
        // A new photo starts at the fitted size, without the previous zoom or pan.
        user.reset();
        fit();
    }

    public void showBitmap(Bitmap bitmap) {
        setPhoto(bitmap);
    }

    public Bitmap getPhoto() {
        return photo;
    }

    /** Drops the photo; the caller recycles it. */
    public void release() {
        photo = null;
        super.setImageDrawable(null);
    }

    public void setMaxInitialScale(float scale) {
        maxInitialScale = scale;
        fit();
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setZoomable(boolean enabled) {
        setZoomEnabled(enabled);
    }

    public void setScaleEnabled(boolean enabled) {
        setZoomEnabled(enabled);
    }

    public void resetZoom() {
        user.reset();
        apply();
    }

    public void resetScale() {
        resetZoom();
    }

    private float currentZoom() {
        float[] v = new float[9];
        user.getValues(v);
        // Scaling is always uniform, so the x scale alone gives the zoom; translations do not
        // change it.
        return v[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float fx, float fy) {
        if (!zoomEnabled) return;
        float zoom = currentZoom();
        // Example: at zoom 3 with factor 2, the target of 6 is clamped to 4, so the matrix scales
        // by 4/3 around the focus; at zoom 1 with factor 0.5, the target is 1 and nothing changes.
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        user.postScale(target / zoom, target / zoom, fx, fy);
        apply();
    }

    private void fit() {
        // Before layout the size is 0; onSizeChanged calls fit again once the size is known.
        if (photo == null || getWidth() == 0 || getHeight() == 0) return;
        // Example: a 2000x1000 photo in a 1000x1000 view gives min(0.5, 1) = 0.5 and a top offset
        // of (1000 - 500) / 2 = 250; a 200x100 photo would give 5, capped to maxInitialScale.
        float s = Math.min((float) getWidth() / photo.getWidth(), (float) getHeight() / photo.getHeight());
        s = Math.min(s, maxInitialScale);
        base.reset();
        base.postScale(s, s);
        base.postTranslate((getWidth() - photo.getWidth() * s) / 2f, (getHeight() - photo.getHeight() * s) / 2f);
        apply();
    }

    /** Keeps the zoomed photo covering the view where it is larger than the view, centred where smaller. */
    private void apply() {
        if (photo == null) return;
        draw.set(base);
        draw.postConcat(user);
        bounds.set(0, 0, photo.getWidth(), photo.getHeight());
        draw.mapRect(bounds);
        float dx = 0, dy = 0;
        // Example: a photo 800 wide in a 1000-wide view with left at 50 gets dx = 100 - 50 = 50,
        // which centres it; a wider photo is shifted so that no gap shows at either side.
        if (bounds.width() <= getWidth()) dx = (getWidth() - bounds.width()) / 2f - bounds.left;
        else if (bounds.left > 0) dx = -bounds.left;
        else if (bounds.right < getWidth()) dx = getWidth() - bounds.right;
        if (bounds.height() <= getHeight()) dy = (getHeight() - bounds.height()) / 2f - bounds.top;
        else if (bounds.top > 0) dy = -bounds.top;
        else if (bounds.bottom < getHeight()) dy = getHeight() - bounds.bottom;
        if (dx != 0 || dy != 0) {
            // The correction also goes into user, so the next gesture starts from the clamped
            // position, and bounds is shifted to match what is drawn.
            user.postTranslate(dx, dy);
            draw.postTranslate(dx, dy);
            bounds.offset(dx, dy);
        }
        setImageMatrix(draw);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always true so the view keeps receiving the rest of the gesture.
        return true;
    }

    /** The photo's left edge is on screen: a drag to the right may turn the page. */
    public boolean isAtLeftEdge(float x, float y) {
        // One pixel of slack absorbs float error; with no photo both edges report true, so the
        // pager may always turn.
        return photo == null || bounds.left >= -1f;
    }

    public boolean isAtRightEdge(float x, float y) {
        return photo == null || bounds.right <= getWidth() + 1f;
    }

    public boolean isLeftEdge(float x, float y) {
        return isAtLeftEdge(x, y);
    }

    public boolean isRightEdge(float x, float y) {
        return isAtRightEdge(x, y);
    }

    public boolean hitLeftEdge(float x, float y) {
        return isAtLeftEdge(x, y);
    }

    public boolean hitRightEdge(float x, float y) {
        return isAtRightEdge(x, y);
    }
}
