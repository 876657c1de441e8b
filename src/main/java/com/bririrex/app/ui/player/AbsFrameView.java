/*
 * Lays out a content container whose size and position follow a ContentMode, with a pull bar that
 * toggles the container between a collapsed strip and a small top-right window. init inflates the
 * given layout, or a default one when -1 is passed, looks up the child views and computes the
 * small-window size from the display metrics. setContentMode is the public entry point: it sets up
 * the pull bar, calls the subclass hook onLayoutChanged, applies new layout params through
 * applyContentMode, then calls onContentModeChanged. contentMode holds the last applied mode;
 * applyContentMode reads it to choose a transition animation before overwriting it.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.playback.model.DeviceStatus;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.ui.util.ScreenUtils;

/**
 * 自定义presentation绘制框架
 */
public abstract class AbsFrameView<T extends View> extends RelativeLayout implements View.OnTouchListener{
	/**
	 * Display modes for the content container; a new instance starts in full.
	 */
	public static enum ContentMode{
		hide,small_right_top,full,half_top,half_bottom
	}
	protected Context context;
	protected Resources resources;
	/**
	 * Worked example: on a 1080x1920 portrait screen smallWidth = 0.35*1920 = 672 and smallHeight
	 * = 0.40*1080 = 432, so the small window has the same size in either orientation.
	 */
	int smallWidth,smallHeight;
	private ContentMode contentMode = ContentMode.full;
	protected RelativeLayout contentLay;
	private T contentView;
	private ImageView pullBar;
	private View centerHorizontalLine,centerVerticalLine;
	
	/**
	 * No message handling is overridden here; release() releases this handler.
	 */
	public WeakHandler<AbsFrameView<T>> handler = new WeakHandler<AbsFrameView<T>>(this) {
    };
    
	public AbsFrameView(Context context,int layoutId) {
		super(context);
		init(context, layoutId);
	}
	public AbsFrameView(Context context, AttributeSet attrs, int layoutId) {
		super(context, attrs);
		init(context, layoutId);
	}
	public AbsFrameView(Context context, AttributeSet attrs, int defStyle,int layoutId) {
		super(context, attrs, defStyle);
		init(context, layoutId);
	}
	
	private void init(Context ctx, int layoutId) {
		// Inflation has to come first, because every findViewById below looks inside the inflated
		// children.
		inflate(ctx, layoutId == -1 ? R.layout.frame_map_view_lay : layoutId, this);
		context = ctx;
		resources = ctx.getResources();
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// 小窗宽取屏幕长边的35%，高取短边的40%
		if(dm.heightPixels>dm.widthPixels){
			smallWidth = (int) (0.35f*dm.heightPixels);
			smallHeight = (int) (0.40f* dm.widthPixels);
		}else{
			smallWidth = (int) (0.35f*dm.widthPixels);
			smallHeight = (int) (0.40f* dm.heightPixels);
		}

		contentLay = (RelativeLayout)findViewById(R.id.content_lay);
		// The cast to T is unchecked and erased, so a content_view of the wrong type fails only
		// where getContentView's result is assigned to a concrete type.
		contentView = (T) findViewById(R.id.content_view);
		pullBar = (ImageView)findViewById(R.id.pull_bar);
		centerHorizontalLine = findViewById(R.id.center_horizontal_line);
		centerVerticalLine = findViewById(R.id.center_vertical_line);
		// The pull bar toggles only between hide and small_right_top; in full, half_top or
		// half_bottom a click does nothing.
		pullBar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (contentMode == ContentMode.hide) {
                    setContentMode(ContentMode.small_right_top);
                } else if (contentMode == ContentMode.small_right_top) {
                    setContentMode(ContentMode.hide);
                }

            }
        });
	}
	
	/**
	 * 设置控件尺寸约束
	 * @param mode
	 */
	private void applyContentMode(ContentMode mode){
		// Assumes contentLay's parent is a RelativeLayout, otherwise this cast throws.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLay.getLayoutParams();
		Animation anim = null;
		// Each call starts from a zero margin so full and the half modes don't keep the 50-pixel
		// offset that hide and small_right_top set.
		params.topMargin = 0;
		params.addRule(RelativeLayout.ABOVE, -1);
        params.addRule(RelativeLayout.BELOW, -1);
        contentLay.clearAnimation();
		if (mode == ContentMode.hide) {
			params.topMargin = 50;
			// In hide the container shrinks to the pull bar's width; getWidth() is 0 if the bar
			// has not been laid out yet.
			params.width = pullBar.getWidth();
            params.height = smallHeight;

		} else {
			if (mode == ContentMode.small_right_top) {
				params.topMargin = 50;
	            params.width = smallWidth + pullBar.getWidth();
	            params.height = smallHeight;
	            // The fade-out plays only when going from full to small, and the scale-to-full
	            // animation only from small back to full.
	            if (contentMode == ContentMode.full) {
                    anim = AnimationUtils.loadAnimation(context,
                            R.anim.player_alpha_fade_out);
                }
			} else if (mode == ContentMode.full) {
                params.width = LayoutParams.MATCH_PARENT;
                params.height = LayoutParams.MATCH_PARENT;
                if (contentMode == ContentMode.small_right_top) {
                    anim = AnimationUtils.loadAnimation(context,
                            R.anim.player_scale_full);
                }
            } else if (mode == ContentMode.half_top) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // Uses the shorter screen side, e.g. 1920x1080 gives width 1080 and height
                // 1080*9/16 = 607 (integer division) plus 20dp.
                params.width = dm.widthPixels > dm.heightPixels ? dm.heightPixels
                        : dm.widthPixels;
                params.height = params.width * 9 / 16
                        + ScreenUtils.dip2px(context, 20.0F);

            } else if (mode == ContentMode.half_bottom) {
                params.width = LayoutParams.MATCH_PARENT;
                params.height = LayoutParams.MATCH_PARENT;
                params.addRule(RelativeLayout.BELOW,
                        centerVerticalLine.getId());
            }

		}
		if(anim!=null)
			contentLay.setAnimation(anim);
		contentLay.setLayoutParams(params);
		contentMode = mode;
	}
	/**
	 * 设置显示模式
	 */
	public void setContentMode(ContentMode mode) {
		// Repeating the current mode or passing null returns early, so neither hook fires.
		if(contentMode==mode || mode==null)
			return;
		if (mode == ContentMode.hide) {
			pullBar.setVisibility(VISIBLE);
			pullBar.setImageResource(R.drawable.pull_point_left);
		} else if(mode == ContentMode.small_right_top){
			pullBar.setVisibility(VISIBLE);
			pullBar.setImageResource(R.drawable.pull_point_right);
		}else {
			pullBar.setVisibility(GONE);
		}
		// onLayoutChanged runs while getContentMode still returns the old mode;
		// onContentModeChanged runs after the new params and mode are stored.
		onLayoutChanged();
		applyContentMode(mode);
		onContentModeChanged();
	}
	
	/**
	 * 设备状态更新接口
	 * @param status
	 * @param is_horizontal
	 */
	public void onStatusChanged(DeviceStatus status,boolean is_horizontal){
	  //nothing
	}
	/***
	 * 当控件排版变更通知
	 */
	public abstract void onLayoutChanged();
	
	/**显示模式改变通知*/
	public abstract void onContentModeChanged();
	
	public void release(){
	    handler.release();
	}
	
	public ContentMode getContentMode() {
		return contentMode;
	}
	public T getContentView() {
		return contentView;
	}
	
	/**触碰拖动事件处理*/
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Both branches are empty and the method returns false, so the touch is never consumed and
		// normal dispatch continues.
		if ((event.getAction() == MotionEvent.ACTION_DOWN)||(MotionEvent.ACTION_MOVE == event.getAction())) {
			
		}else if (event.getAction() == MotionEvent.ACTION_UP) {
			
		}
		return false;
	}
}
