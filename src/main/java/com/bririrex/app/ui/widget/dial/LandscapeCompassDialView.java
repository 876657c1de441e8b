/*
 * Draws a compass dial for a landscape screen: the dial image is turned against the heading under
 * a fixed pointer image, and the direction name and degrees are drawn as text below. setRotate
 * animates rotationAngle toward a new heading over 100 ms. Each frame stores the angle, picks the
 * name and requests a redraw, and onDraw reads those fields. onSizeChanged supplies the rotation
 * center, and setMaxWScale scales the text sizes and offsets.
 */
package com.bririrex.app.ui.widget.dial;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.ui.util.ScreenUtils;

import java.text.DecimalFormat;

/**
 * miniDV横屏罗盘指针
 */
@SuppressWarnings("ReferenceEquality")
public class LandscapeCompassDialView extends View{
    private Drawable dialDrawable;
    private Drawable triangleDrawable;
    private float rotationAngle = 0;//罗盘旋转的角度
    private TextPaint directionPaint;
    private Paint degreePaint;
    private int directionColor = Color.parseColor("#20eefc");
    private int degreeColor = Color.parseColor("#f9f9f9");
    private float centerX, centerY;
    private DecimalFormat degreeFormat;
    private ValueAnimator rotateAnimator;
    private String directionText = "";
    private float scale = 1.0F;  //mini横屏界面的骑行信息适配比例

    /**
     * These are read before the constructor body runs. The array needs at least eight entries,
     * taken in the order north through northwest as below, or construction fails with an index
     * error.
     */
    private final String[] directionDescs = getResources().getStringArray(R.array.compass_direction_desc2);
    private String directionNorth = directionDescs[0];
    private String directionNorthEast = directionDescs[1];
    private String directionEast = directionDescs[2];
    private String directionSouthEast = directionDescs[3];
    private String directionSouth = directionDescs[4];
    private String directionSouthWest = directionDescs[5];
    private String directionWest = directionDescs[6];
    private String directionNorthWest = directionDescs[7];

    public LandscapeCompassDialView(Context context) {
        this(context, null);
    }

    public LandscapeCompassDialView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.DriveScoreCircleProgressStyle);
    }

    public LandscapeCompassDialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The animator starts as a no-op from the current angle to itself, and setRotate later
        // replaces its values, so one animator and listener serve every heading change.
        rotateAnimator = ValueAnimator.ofFloat(rotationAngle, rotationAngle);
        rotateAnimator.setDuration(100L);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The direction name is refreshed before the redraw, so the name and the degree
                // text drawn next come from the same angle.
                rotationAngle = (float) animation.getAnimatedValue();
                updateDirectionText();
                postInvalidate();
            }
        });
        degreeFormat = new DecimalFormat("0.0");
        dialDrawable = getResources().getDrawable(R.drawable.bg_compass_landscape);
        triangleDrawable = getResources().getDrawable(R.drawable.bg_compass_triangle);
        initPaints();
    }

    /**
     * Exact 0, 90, 180 and 270 give the main directions, and the open ranges between them give the
     * diagonals. Anything else, including values above 270, negatives and 360 or more, falls to
     * northwest: 45 gives northeast, 90.0 gives east, 300 gives northwest.
     */
    private void updateDirectionText(){
        String changeText;
        if (0 == rotationAngle) {
            changeText = directionNorth;
        } else if (0 < rotationAngle && rotationAngle < 90) {
            changeText = directionNorthEast;
        } else if (90 == rotationAngle) {
            changeText = directionEast;
        } else if (90 < rotationAngle && rotationAngle < 180) {
            changeText = directionSouthEast;
        } else if (rotationAngle == 180) {
            changeText = directionSouth;
        } else if (180 < rotationAngle && rotationAngle < 270) {
            changeText = directionSouthWest;
        } else if (270 == rotationAngle) {
            changeText = directionWest;
        } else {
            changeText = directionNorthWest;
        }
        directionText = changeText;
    }

    /**
     * <初始化画笔>
     */
    private void initPaints() {
        directionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        directionPaint.setColor(directionColor);
        directionPaint.setStyle(Paint.Style.FILL);
        directionPaint.setTextAlign(Paint.Align.CENTER);
        directionPaint.setTextSize(ScreenUtils.dpToPx(getContext(), 10));

        degreePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        degreePaint.setColor(degreeColor);
        degreePaint.setStyle(Paint.Style.FILL);
        degreePaint.setTextAlign(Paint.Align.CENTER);
        degreePaint.setTextSize(ScreenUtils.dpToPx(getContext(), 20));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //mini横屏界面罗盘
        canvas.save();
        // A negative angle turns the canvas counterclockwise about (centerX, centerY), so a
        // heading of 90 turns the dial a quarter turn counterclockwise. The restore below keeps
        // the pointer and texts upright.
        canvas.rotate(-rotationAngle, centerX, centerY);
        if (dialDrawable != null) {
            dialDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            dialDrawable.draw(canvas);
        }
        canvas.restore();
        //mini横屏界面罗盘上侧指针图片固定位置
        triangleDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        triangleDrawable.draw(canvas);
        // Both texts are centered horizontally, with baselines 60 dp and 37 dp times scale above
        // the bottom edge; at scale 0.5 these become 30 dp and 18.5 dp.
        canvas.drawText(directionText, getWidth() / 2, getHeight()- ScreenUtils.dpToPx(getContext(), 60 * scale),
                directionPaint); //方向文字
        // 123.46 is drawn as 123.5°.
        canvas.drawText(degreeFormat.format(rotationAngle) + "\u00b0", getWidth() / 2,
                getHeight() - ScreenUtils.dpToPx(getContext(), 37 * scale), degreePaint); //度数
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division happens before widening, so a width of 301 gives 150. Until the first
        // size change both centers stay 0.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
    }
    
    /**
     * mini横屏适配比例
     */
    public void setMaxWScale(float scale){
        // The scale is stored for the onDraw offsets; scale 1.5 makes the text sizes 15 dp and 30
        // dp. No redraw is requested, so the change appears on the next draw.
        this.scale = scale;
        directionPaint.setTextSize(ScreenUtils.dpToPx(getContext(), 10 * scale));
        degreePaint.setTextSize(ScreenUtils.dpToPx(getContext(), 20 * scale));
    }
    
    public void setRotate(float rotate){
        // Cancelling leaves rotationAngle at the last frame reached, and the new animation starts
        // from there, so rapid calls do not jump back to an older start.
        rotateAnimator.cancel();
        rotateAnimator.setFloatValues(rotationAngle, rotate);
        rotateAnimator.start();
    }
}
