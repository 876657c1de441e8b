/*
 * Shows one of four load states inside a layout inflated from widget_load_status_layout. State 1
 * shows only the progress bar; states 0, 2 and 3 hide the bar and show the image with the none,
 * error or finish drawable. The starting state can come from the status XML attribute, which is
 * read before init so init can apply it.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cam.cre_app.R;

/**
 * 加载状态指示
 * 包含：状态图片(status_img)
 *       加载条(status_bar)
 *
 */
public class VLoadStatusView extends FrameLayout {
    /**
     * Holds 0 unless the XML attribute sets another value; only 0 to 3 are applied.
     */
    private int status = 0;
    private ImageView statusImage;
    private ProgressBar statusBar;

    public VLoadStatusView(Context context) {
        super(context);
        init(context);
    }

    public VLoadStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.VLoadStatusView);
        status = array.getInt(R.styleable.VLoadStatusView_status, status);
        array.recycle();
        init(context);
    }

    void init(Context context) {
        inflate(context, R.layout.widget_load_status_layout, this);
        statusImage = (ImageView) findViewById(R.id.status_img);
        statusBar = (ProgressBar) findViewById(R.id.status_bar);
        setStatus(status);
    }

    /**
     * Values outside 0 to 3 leave the current state unchanged. statusImage and statusBar are set
     * in init, so this must run after inflation.
     */
    public void setStatus(int status_){
        if(status_ != 0 &&
                status_ != 1 &&
                status_ != 2 &&
                status_ != 3) return ;
        status = status_;
        switch (status){
            case 0:     //无状态
                statusImage.setImageResource(R.drawable.load_status_none);
                statusImage.setVisibility(VISIBLE);
                statusBar.setVisibility(GONE);
                break;
            case 1:     //加载中
                // The image keeps its last drawable and is only hidden.
                statusImage.setVisibility(GONE);
                statusBar.setVisibility(VISIBLE);
                break;
            case 2:     //加载失败
                statusImage.setImageResource(R.drawable.load_status_error);
                statusImage.setVisibility(VISIBLE);
                statusBar.setVisibility(GONE);
                break;
            case 3:     //加载完成
                statusImage.setImageResource(R.drawable.load_status_finish);
                statusImage.setVisibility(VISIBLE);
                statusBar.setVisibility(GONE);
                break;
        }
    }
}
