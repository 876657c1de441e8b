/*
 * Shows a maximum speed as text in an inflated layout that also holds an image. Every constructor
 * inflates the layout and finds the root, text and image children. The setters pass a value
 * divided by 1000 through LengthUtils and StringUtils into the text, and setMaxWScale multiplies
 * sizes by a factor.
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

/**
 * miniDV最大时速控件
 */
@SuppressWarnings({"deprecation", "ReferenceEquality"})
public class LandscapeMaxSpeedCircleView extends LinearLayout{

    private Context context;
    private VTimer timer;
    private View rootView;
    private TextView maxSpeedText;
    private ImageView rotateImage;

    // Message code 0 sets the image rotation to an absolute 30 degrees; other codes are ignored.
    WeakHandler<LandscapeMaxSpeedCircleView> handler = new WeakHandler<LandscapeMaxSpeedCircleView>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    rotateImage.setRotation(30);
                    break;
                default:
                    break;
            }
        }
    };

    public LandscapeMaxSpeedCircleView(Context context) {
        super(context);
        initViews(context);
    }

    public LandscapeMaxSpeedCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LandscapeMaxSpeedCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    // Nulling the field after cancel lets repeated calls skip the already-cancelled timer.
    private void cancelTimer(){
        if (null != timer) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void initViews(Context context){
        this.context = context;
        // Inflating with this as parent makes the layout's views children, so the lookups below
        // can find them.
        inflate(context, R.layout.widget_max_speed_cricle_view, this);
        rootView = findViewById(R.id.root);
        maxSpeedText = (TextView) findViewById(R.id.tv_max_speed);
        rotateImage = (ImageView) findViewById(R.id.iv_circle_rotate);
    }

    /**
     * 设置最大速度的数据
     * */
    public void setMaxSpeed(PlaybackInfo playbackInfo) {
        if (null != playbackInfo) {
            // A null playbackInfo leaves the current text unchanged.
            maxSpeedText.setText(StringUtils.getOnePointNum(LengthUtils.getKmOrMile(playbackInfo.maxSpeed / 1000)));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelTimer();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * 设置maxSpeedText值
     */
    public void setMaxSpedTv(double value){
        // The value is a double, so 12345 becomes 12.345 without truncation.
        maxSpeedText.setText(StringUtils.getOnePointNum(LengthUtils.getKmOrMile(value / 1000)));
    }
    
    /**
     * mini横屏骑行界面控件适配比例
     * @param scale 整体缩放的比例
     */
    public void setMaxWScale(float scale){
        // This cast needs rootView's parent to be this LinearLayout, and the text cast below needs
        // a RelativeLayout parent, or ClassCastException is thrown.
        LayoutParams rootParams = (LayoutParams) rootView.getLayoutParams();
        // Values are multiplied in place and truncated to int, so a 15 px margin at 0.5 becomes 7,
        // and two calls at 0.5 leave a quarter.
        rootParams.leftMargin *= scale;
        rootParams.rightMargin *= scale;
        rootParams.topMargin *= scale;
        rootParams.bottomMargin *= scale;
        rootParams.width *= scale;
        rootParams.height *= scale;
        rootView.setLayoutParams(rootParams);

        // getTextSize returns pixels, hence COMPLEX_UNIT_PX: 24 px at 1.5 becomes 36 px.
        maxSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSpeedText.getTextSize() * scale);
        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) maxSpeedText.getLayoutParams();
        textParams.leftMargin *= scale;
        textParams.rightMargin *= scale;
        textParams.topMargin *= scale;
        textParams.bottomMargin *= scale;
        maxSpeedText.setLayoutParams(textParams);
    }
}
