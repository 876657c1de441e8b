/*
 * Shows a Gallery whose children are tilted and pushed along z by a shared 3D camera according to
 * their distance from the view's centre, with the selected child drawn on top. For each child,
 * getChildStaticTransformation works out a rotation angle, plus a normalized offset when an
 * unselected scale is set, and transformChild turns these into the child's matrix. Both depend on
 * center, which onSizeChanged sets. Touch scrolling can be switched off, scroll callbacks go to a
 * listener, and selection is clamped to the adapter size, optionally after a delay.
 */
package com.bririrex.app.ui.widget.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

import com.bririrex.app.sdk.handler.WeakHandler;

public class CoverFlow extends Gallery{
    public interface OnScrollListener{
        void onScrolled();
    }
        
    /**
     * Shared by all children. transformChild saves and restores it around each use, so one child's
     * translations and rotation do not carry over to the next.
     */
    private Camera camera = new Camera();
    private int maxRotationAngle = 60;
    private int maxZoom = -380;
    /**
     * Horizontal middle of the padded content area; a child centred exactly here gets no rotation.
     */
    private int center;
    private boolean alphaMode = false;
    private boolean circleMode = false;
    private boolean scrollEnabled = true ;
    private SpinnerAdapter spinnerAdapter;
    private float unselectedScale;
    /**
     * Written by getChildStaticTransformation just before transformChild reads it, in the range -1
     * to 1. It is only updated and used while unselectedScale is in (0, 1].
     */
    float normalizedOffset;

    public OnScrollListener scrollListener;

    public CoverFlow(Context context) {
        super(context);
        this.setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setStaticTransformationsEnabled(true);
    }
    
    protected WeakHandler<CoverFlow> handler = new WeakHandler<CoverFlow>(this) {
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            
        }
    };
    
    private static int getViewCenter(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }

    /**
     * Applies, in order: a z offset, an optional y shift and alpha, the Y rotation, an optional
     * scale, and a shift that makes the rotation and scale pivot on the child's centre. That
     * centre comes from the layout params size.
     */
    private void transformChild(ImageView child, Transformation t, int rotationAngle) {
        camera.save();
        int imageWidth = child.getLayoutParams().width;
        int imageHeight = child.getLayoutParams().height;

        Matrix imageMatrix = t.getMatrix();

        int rotation = Math.abs(rotationAngle);
        camera.translate(0.0F, 0.0F, 0.0F);

        if (rotation <= maxRotationAngle) {
            float zoomAmount;
            if (unselectedScale > 0 && unselectedScale <= 1) {
                // The z offset moves toward zero as rotation grows. With maxZoom -380 and rotation
                // 30 it is -305 here and -335 in the other branch.
                zoomAmount = (float) (maxZoom + rotation * 2.5);
            }
            else {
                zoomAmount = (float) (maxZoom + rotation * 1.5);
            }
            camera.translate(0.0F, 0.0F, zoomAmount);
            if (circleMode) {
                // Rotation below 40 gets a fixed 155 y shift. From 40 up, the shift drops by 2.5
                // per degree, so 60 gives 105.
                if (rotation < 40)
                    camera.translate(0.0F, 155.0F, 0.0F);
                else
                    camera.translate(0.0F, 255.0F - rotation * 2.5F, 0.0F);
            }
            if (alphaMode) {
                child.setAlpha(255 - rotation * 1);
            }
        }
        camera.rotateY(rotationAngle);
        camera.getMatrix(imageMatrix);
        if (unselectedScale > 0 && unselectedScale <= 1) {
            float value = unselectedScale;
            // Blends from full size at the centre to unselectedScale at the edges. Scale 0.8 with
            // offset 0.5 gives 0.9.
            value = (value - 1) * Math.abs(normalizedOffset) + 1;
            imageMatrix.postScale(value, value);
        }

        imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
        imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));
        camera.restore();
    }

    private int getCenterOfCoverflow() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }
    
    private int getSize() {
        return spinnerAdapter == null ? 0 : spinnerAdapter.getCount();
    }
    
    public boolean getAlphaMode() {
        return alphaMode;
    }
    
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Draws the selected child last, so it is on top, and draws the children right of it from
        // the farthest inward. With 5 children and selected index 1, the order is 0, 4, 3, 2, 1.
        // When the selection is before the first visible position, the default order is kept.
        int selectedIndex = getSelectedItemPosition() - getFirstVisiblePosition();
        if (selectedIndex < 0) {
            return i;
        }
        if (i == childCount - 1) {
            return selectedIndex;
        }
        if (i >= selectedIndex) {
            return childCount - 1 - (i - selectedIndex);
        }
        return i;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            child.invalidate();
        }
        final int childCenter = getViewCenter(child);
        final int childWidth = child.getWidth();
        int rotationAngle = 0;

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        // Distance of the child's centre from the view's middle, divided by half of the view width
        // plus the child width. Width 1000, child centre 800 and child width 200 give 0.5.
        if (unselectedScale > 0 && unselectedScale <= 1) {
            normalizedOffset = childCenter;
            normalizedOffset = (normalizedOffset - getWidth() / 2) / ((getWidth() + childWidth) / 2);
            normalizedOffset = Math.max(-1, Math.min(1, normalizedOffset));
        }
        // Every child is cast to ImageView, so an adapter supplying other views throws here.
        if (childCenter == center) {
            rotationAngle = 0;
            transformChild((ImageView)child, t, rotationAngle);
        }
        else {
            // The distance from center is measured in half-child-widths and multiplied by
            // maxRotationAngle, then capped at plus or minus that angle. With center 500 and child
            // width 200, a child centre of 450 gives 30, and 350 gives 90, which is capped to 60.
            // The angle is positive for children left of centre.
            rotationAngle = (int) (((float) center - childCenter)
                    / (childWidth / 2.0f) * maxRotationAngle);
            if (Math.abs(rotationAngle) > maxRotationAngle) {
                rotationAngle = (rotationAngle < 0) ? -maxRotationAngle
                        : maxRotationAngle;
            }
            transformChild((ImageView)child, t, rotationAngle);
        }
        return true;
    }
    
    public boolean getCircleMode() {
        return circleMode;
    }

    public int getMaxRotationAngle() {
        return maxRotationAngle;
    }

    public int getMaxZoom() {
        return maxZoom;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
    	// With scrolling off, returns false, so touches are neither intercepted nor consumed by
    	// the gallery.
    	return scrollEnabled ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean isFling = super.onScroll(e1, e2, distanceX, distanceY);
        if (scrollListener != null)
        	scrollListener.onScrolled();
        return isFling;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        center = getCenterOfCoverflow();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
    	return scrollEnabled ? super.onTouchEvent(event) : false;
    }
    
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // A null adapter is ignored, which keeps the previous adapter and spinnerAdapter.
        if (adapter != null) {
            spinnerAdapter = adapter;
            super.setAdapter(adapter);
        }
    }

    public void setAlphaMode(boolean alphaMode) {
        this.alphaMode = alphaMode;
    }

    public void setCircleMode(boolean circleMode) {
        this.circleMode = circleMode;
    }

    public void setMaxRotationAngle(int maxRotationAngle) {
        this.maxRotationAngle = maxRotationAngle;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }
    
    public void setScrollEnable(boolean scrollEnable){
    	this.scrollEnabled = scrollEnable;
    }

    @Override
    public void setSelection(int position) {
        // Negative positions and an empty or missing adapter are ignored. Positions past the end
        // select the last item, so 9 with 5 items selects 4.
        int size = getSize();
        if ((position >= 0) && (size > 0)) {
            super.setSelection((position >= size) ? size - 1 : position);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        int size = getSize();
        if ((position >= 0) && (size > 0)) {
            super.setSelection((position >= size) ? size - 1 : position, animate);
        }
    }
    
    public void setSelection(final int position, final boolean animate, long delayTime) {
        // A delay of zero or less selects at once. Otherwise the clamping runs when the posted
        // Runnable fires, against the adapter size at that moment.
        if (delayTime <= 0) {
            setSelection(position, animate);
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setSelection(position, animate);
            }
        }, delayTime);
    }
    
    public void setUnselectedScale(float unselectedScale) {
        this.unselectedScale = unselectedScale;
    }
}
