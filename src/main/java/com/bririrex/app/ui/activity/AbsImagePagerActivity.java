/*
 * Base for full-screen image viewers. It reads a URL list and a start position from the launching
 * intent and shows them in a swipeable PhotoViewPager, leaving each picture's loading to the
 * subclass's loadImage. A tap toggles the action bar and system UI. After a tap shows them, a
 * runnable posted on the shared handler hides them again after hideDelay, and page changes or the
 * system bars reappearing restart that countdown. The adapter tracks the primary page in
 * currentView so edge hit tests and zoom resets reach its PhotoView. Bitmaps are recycled when
 * pages are dropped and on destroy.
 */
package com.bririrex.app.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.DialogHelper;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;
import com.bririrex.app.ui.widget.photoviewer.PhotoViewPager;

import java.util.ArrayList;

import org.videolan.libvlc.Util;

/**
 * 图片查看模块页面基类
 */
public abstract class AbsImagePagerActivity extends AbsMediaPageActivity implements View.OnClickListener,PhotoViewPager.TouchInterceptListener {

	/** 图片浏览器 */
	protected PhotoViewPager pager;
	/** 图片地址列表 */
	protected ArrayList<String> imageUrls;
	/** 屏幕显示信息，包括界面宽高 */
	protected DisplayMetrics displayMetrics;
	/**
	 * Layout root. onDestroy sets it to null, and setControlsVisible checks for that before
	 * touching any view.
	 */
	private View rootView;
	/** 确认对话框 */
	private DialogHelper deleteConfirmDialog;
	
	/**
	 * Set in onCreate. The control and title methods dereference it, so they must not run before
	 * onCreate.
	 */
	private ActionBar actionBar = null; 
	/** 当前视图 */
	private View currentView = null;
	/** 控件隐藏的延迟时间 */
	private long hideDelay = 6 * 1000;
	/** 控件是否隐藏 */
	private boolean controlsHidden = false;
	/** 上次系统UI显示标志 */
	private int lastUiVisibility = -1;
	
	/** 图片显示选项 */
	protected int imageOption = 0;
	
	/**
	 * Used for posting and removing hideControlsRunnable; its handleMessage ignores messages.
	 */
	public WeakHandler<AbsImagePagerActivity> handler = new WeakHandler<AbsImagePagerActivity>(AbsImagePagerActivity.this) {
		@Override
		public void handleMessage(Message msg) {
        }
    };
	
	/**
	 * 屏幕的点击监听器
	 */
	private View.OnClickListener tapListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each tap on an image flips between shown and hidden controls.
			toggleControls();
		}

	};

	/**
	 * 自动隐藏控件的Task
	 */
	private Runnable hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			// Passing true hides the action bar and system UI; autoHide has no effect on that
			// branch.
			setControlsVisible(true, true);
		}
	};

	/**
	 * 页面滑动的监听器
	 * 
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// The subclass hook runs first. Then, if the controls are showing, the countdown
			// restarts so they stay up for a full hideDelay after each swipe.
			onPageChanged(position);
			if (!controlsHidden) {
				cancelAutoHide();
				scheduleAutoHide();
			}
		}
	};
	
	/**
	 * 隐藏控件时首先要保证没有正在进行的任务，先取消之前的任务，然后重新进行
	 */
	private void scheduleAutoHide() {
		// Removing first keeps at most one pending hide, so rescheduling restarts the six-second
		// countdown instead of stacking a second one.
		handler.removeCallbacks(hideControlsRunnable);
		handler.postDelayed(hideControlsRunnable, hideDelay);
	}
	
	/**
	 * 取消控件隐藏的任务
	 */
	private void cancelAutoHide() {
		handler.removeCallbacks(hideControlsRunnable);
	}
	
	/**
	 * 通过触摸位置查看该位置是否需要进行图片切换的判断
	 */
	@Override
	public PhotoViewPager.TouchArea hitTestEdges(float touchX, float touchY) {
		boolean left = false;
		boolean right = false;
		
		// currentView's tag is the PhotoView stored by instantiateItem. With no primary page yet,
		// both flags stay false and NONE is returned.
		if (currentView != null) {
			left = ((PhotoView) currentView.getTag()).hitLeftEdge(touchX, touchY);
			right = ((PhotoView) currentView.getTag()).hitRightEdge(touchX, touchY);
		}

		// Both flags true gives BOTH, left alone gives LEFT, and right alone gives RIGHT.
		if (left) {
			if (right)
				return PhotoViewPager.TouchArea.BOTH;

			return PhotoViewPager.TouchArea.LEFT;
		} else if (right)
			return PhotoViewPager.TouchArea.RIGHT;

		return PhotoViewPager.TouchArea.NONE;
	}
	
	
	@Override
	protected boolean isAutoRestoreAPDeviceWifi() {
		return false;
	}
	
	/**
	 * 实现OnClick监听接口
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 设置toolbar的背景色
	 */
	private void setupActionBarColor(){
		// The bar is recolored only when theming is enabled and the configured device type
		// matches; otherwise it keeps its theme background.
		if(SdkManager.getInstance().themeConfig.enabled){
			if (AppConfig.deviceType == AppConfig.DeviceType.DDPai) {
				actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.theme_menu_color));
			}
		}
	}
	
	/**
	 * 初始化页面信息
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_activity_pager_layout);
		displayMetrics = ScreenUtils.getDisplayMetrics(this);
		rootView = findViewById(R.id.root);
		// The launching intent must carry extras. img_pos and img_opt default to 0, and imgs_extr
		// must hold the URL list the adapter indexes.
		Bundle extraBun = getIntent().getExtras();
		
		int pagerPosition = extraBun.getInt("img_pos", 0);
		imageUrls = extraBun.getStringArrayList("imgs_extr");
		imageOption = extraBun.getInt("img_opt", 0);
		
		// Saved state wins over the intent, so recreation returns to the page that was showing.
		// imageOption still comes from the intent.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt("STATE_POSITION");
			imageUrls = savedInstanceState.getStringArrayList("STATE_URLS");
		}

		actionBar = getSupportActionBar(); 
		// Must follow the actionBar assignment, since it dereferences the bar.
		setupActionBarColor();
		pager = (PhotoViewPager) findViewById(R.id.pager);
		// The adapter is set before setCurrentItem so the position refers to a populated list.
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(pageChangeListener);
		pager.setOnInterceptTouchListener(this);
		pager.setCurrentItem(pagerPosition);
		
		deleteConfirmDialog = DialogFactory.createConfirmDialog(this, getString(R.string.album_con_confirm_delete_file));
		deleteConfirmDialog.autoDismiss=true;
		
		// The listener is registered only where immersive mode is supported. Elsewhere, hiding
		// affects only the action bar.
		if (Util.isICSOrLater() && ScreenUtils.isImmersiveSupported()) {
			VLog.v("AbsImagePagerActivity", "set setOnSystemUiVisibilityChangeListener.");
			rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {						
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// Repeated reports of the same flags are ignored. lastUiVisibility
							// starts at -1, so the first report always passes.
							if (lastUiVisibility == visibility) {
								return;
							}
							// If the system bars come back while the controls are meant to be
							// hidden, a hide is scheduled so they go away again after hideDelay.
							if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
								if (controlsHidden) {
									cancelAutoHide();
									scheduleAutoHide();
								}
							}
							lastUiVisibility = visibility;
						}
					});
		}
		isAutoGrivate = true;
	}

	/**
	 * 浏览器适配器
	 * 
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;

		ImagePagerAdapter() {
			inflater = getLayoutInflater();
		}
		
		/**
		 * 初始化
		 */		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View imageLayout = inflater.inflate(R.layout.image_listitem_pager_image, container,
					false);
			PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
			// Caps the initial scale at 1 and allows zooming.
			imageView.setMaxInitialScale(1f);
			imageView.setScaleEnabled(true);
			imageView.setOnClickListener(tapListener);

			// An OutOfMemoryError while loading only requests a GC. The page is still added,
			// without its picture.
			try {
				loadImage(imageUrls.get(position), imageView);
			} catch (OutOfMemoryError e) {
				System.gc();
			}
			// The PhotoView is kept as the layout's tag, which is how hitTestEdges,
			// setPrimaryItem, destroyItem and onDestroy find it.
			imageLayout.setTag(imageView);
			container.addView(imageLayout, 0);
			return imageLayout;
		}

		/**
		 * 绑定控件
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		/**
		 * 删除绑定
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			Object tag = view.getTag();
			// Recycles the bitmap only when shouldRecycleBitmaps allows it and the bitmap isn't
			// already recycled; the PhotoView is released either way.
			if (tag != null && tag instanceof PhotoView) {
				PhotoView p = (PhotoView) tag;
				if (p.getPhoto() != null) {
					if (!p.getPhoto().isRecycled() && shouldRecycleBitmaps()) {
						p.getPhoto().recycle();
					}
				}
				p.release();
			}
			((ViewPager) container).removeView(view);
		}

		
		/**
		 * 设置主View
		 */
		@Override
		public void setPrimaryItem(View container, int position, Object object) {
			// The page being left has its zoom reset before currentView moves to the new primary
			// page.
			if (currentView != null && currentView.getTag() != null && currentView.getTag() instanceof PhotoView) {
				((PhotoView) currentView.getTag()).resetScale();
			}
			currentView = (View) object;
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
			// so all pages are rebuilt from imageUrls.
			return POSITION_NONE;
		}

		
		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved; position and URLs go through onSaveInstanceState instead.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	/**
	 * 切换控件的显示与隐藏
	 */
	public void toggleControls() {
		// controlsHidden true means hidden, so passing its negation shows hidden controls and
		// hides shown ones. Auto-hide is requested, which only matters when showing.
		setControlsVisible(!controlsHidden, true);
	}

	/**
	 * 切换到另一张图
	 * @param position
	 */
	protected void onPageChanged(int position) {
	}

	protected void setActionBarTitle(String title) {
		// Equal value and mask turn those option bits on and leave all others unchanged.
		actionBar.setDisplayOptions(8, 8);
		// A title that StringUtils.isEmpty accepts is replaced by an empty string, clearing any
		// earlier title.
		if (StringUtils.isEmpty(title)) {
			actionBar.setTitle("");
		} else {
			actionBar.setTitle(title);
		}
	}

	/**
	 * 显示图片，子类编写
	 * @param url
	 * @param view
	 */
	protected abstract void loadImage(String url,PhotoView view);

	/**
	 * 第一个参数为 true 时隐藏控件并进入全屏，为 false 时显示控件；autoHide 为 true 时显示后延迟自动隐藏
	 */
	protected void setControlsVisible(boolean visible, boolean autoHide) {
		// After onDestroy sets rootView to null, late calls such as a pending hide do nothing.
		if (rootView == null) {
			return;
		}
		// controlsHidden takes the first argument directly, so true here means hidden.
		controlsHidden = visible;

		if (controlsHidden) {
			actionBar.hide();
			if (Util.isICSOrLater() && ScreenUtils.isImmersiveSupported()) {
				ScreenUtils.setSystemUiHidden(this,
					pager, true, true);
			}
			// Any scheduled hide is dropped because the controls are already hidden.
			cancelAutoHide();
		} else {
			if (Util.isICSOrLater() && ScreenUtils.isImmersiveSupported()) {
				ScreenUtils.setSystemUiHidden(this,
					pager, false, true);
			}
			actionBar.show();
			if (autoHide) {
				scheduleAutoHide();
			}
		}
	}

	/**
	 * Subclasses return false to keep bitmaps when a page is destroyed or the activity ends;
	 * PhotoViews are still released.
	 */
	protected boolean shouldRecycleBitmaps(){
		return true;
	}

	/**
	 * 点击返回键
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 销毁页面
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pages still attached at teardown never pass through destroyItem, so their bitmaps and
		// PhotoViews are released here in the same way.
		if (pager != null) {
			pager.destroyDrawingCache();
			int childCount = pager.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = pager.getChildAt(i);
				Object tag = child.getTag();
				if (tag != null && tag instanceof PhotoView) {
					PhotoView p = (PhotoView) tag;
					if (p.getPhoto() != null) {
						if (!p.getPhoto().isRecycled() && shouldRecycleBitmaps()) {
							p.getPhoto().recycle();
						}
					}
					p.release();
				}
			}
			pager.removeAllViews();
			pager = null;
		}
		rootView = null;
		handler.release();
	}

	/**
	 * 选择返回按钮就关闭当前Activity
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home arrow closes the viewer.
		case android.R.id.home:
			finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts with the controls hidden and full screen, with no auto-hide
		// scheduled.
		setControlsVisible(true, false);
	}

	/**
	 * 保存当前位置和图片列表
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same keys in onCreate.
		outState.putInt("STATE_POSITION", pager.getCurrentItem());
		outState.putStringArrayList("STATE_URLS", imageUrls);
	}

}
