/*
 * Shows a swipeable, zoomable viewer for a list of local image paths passed in the launching
 * intent, with a bottom menu for share, favorite, delete, filter and play actions. An inner
 * adapter inflates a PhotoView for each page and fills it from loadBitmap. loadBitmap records the
 * pages whose thumbnail or file is missing in two shared position sets, and the share, filter and
 * page-selection code check those sets. updatePageInfo runs on create, resume, page change and
 * delete: it looks up the current database record and refreshes the favorite button, the play
 * button and the title. When an alarm object is passed, most actions are hidden and a download
 * button connects to the gateway and fetches a high-definition picture, which then becomes the
 * only page.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.bz.alarm.model.JacAlarm;
import com.bririrex.app.sdk.bz.download.downloadtask.ImageFile;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;
import com.bririrex.app.sdk.bz.album.service.MediaManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.connect.ConnectListener;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.core.FeatureChecks;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.util.MemoryHelper;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.ShareHelper;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.DialogHelper;
import com.bririrex.app.ui.widget.dialog.DownloadDialog;
import com.bririrex.app.ui.widget.dialog.ProgressDialog;
import com.bririrex.app.ui.widget.loading.LoadingOverlay;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;
import com.bririrex.app.ui.widget.photoviewer.PhotoViewPager;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.videolan.libvlc.Util;

/**
 * Implements OnClickListener for the bottom menu buttons, and TouchInterceptListener so the pager
 * can ask hitTestSide which horizontal edges of the current photo the touch point has reached.
 */
public class ImagePagerActivity extends AbsMediaPageActivity implements OnClickListener, PhotoViewPager.TouchInterceptListener{
	private MediaManager mediaManager;
	/**
	 * Paths shown by the pager, one per page; getCount reads its length. Delete, download and
	 * state restore replace the whole array rather than editing it.
	 */
	private String[] imageUrls;
    /**
     * Record for the page last passed to updatePageInfo. It is null when the path has no database
     * row, and then playVideo and openFilter return without doing anything.
     */
    private ImageFile currentMedia;
	private View rootView;
	private DisplayMetrics displayMetrics;
	/**
	 * When true, the bottom menu stays gone even in the branch of setControlsVisible that shows
	 * the action bar.
	 */
	private boolean hideCtrlMenu = false;
	/**
	 * When true, setTitleText always writes an empty title.
	 */
	private boolean hideTitle = false;
	private PhotoViewPager pager;
	private ActionBar actionBar = null;

	/**
	 * Page view the adapter last made primary; its tag holds the PhotoView used for edge hit tests
	 * and for resetting zoom when the page is left.
	 */
	private View currentView = null;
	private View controlMenu;
	
	// How long to hide the system UI after user interaction occurs.
    private static final long HIDE_DELAY_MILLIS = 4000;
    private LoadingOverlay loadingOverlay;
    
    /**
     * True means full-screen mode, with the action bar and menu hidden, as set by
     * setControlsVisible; toggleControls flips it.
     */
    private boolean controlsVisible = false;
    /**
     * Last system UI flags the visibility listener handled; it starts at -1, so the first callback
     * is never skipped as a repeat.
     */
    private int lastUiVisibility = -1;
    
    /**
     * True unless the from_page extra equals AlbumThumbActivity, which is also its default; when
     * true, confirming delete only toggles the favorite flag.
     */
    private boolean fromOtherPage = false;
    /**
     * Set from is_from_cloud_album; when true, onCreate hides the delete button.
     */
    private boolean fromCloudAlbum = false;
    
    private DialogHelper deleteDialog;
    /**
     * Page indices for which loadBitmap got no thumbnail. They are wrapped as synchronized sets
     * because loadBitmap adds and removes entries from the image task while the UI thread reads
     * them.
     */
    private Set<Integer> missingThumbPositions;
    /**
     * Page indices whose image path does not exist on disk; setPrimaryItem, shareCurrent and
     * openFilter check this set after the thumbnail set.
     */
    private Set<Integer> missingFilePositions;
    /**
     * Alarm detail from the intent; when it is non-null, the screen runs in single-picture
     * download mode.
     */
    private JacAlarm jacAlarm;

    /**
     * Local target path for the alarm's high-definition picture; it stays null when no alarm is
     * passed.
     */
    private String hdPicLocalUrl;
    private LinearLayout downloadLayout;
	
	/**
	 * handleMessage ignores every message; the handler only posts and cancels hideControlsTask,
	 * and onDestroy releases it.
	 */
	public WeakHandler<ImagePagerActivity> uiHandler = new WeakHandler<ImagePagerActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
		    
		}
    };
    
    /**
     * Attached to every photo, so a tap switches between full-screen and controls and arms the
     * auto-hide timer.
     */
    private OnClickListener clickListener = new OnClickListener() {
        public void onClick(View v) {
            toggleControls();
        }
    };

    /**
     * Runs HIDE_DELAY_MILLIS after scheduleHide and returns to full-screen; the autoHide argument
     * has no effect in that branch of setControlsVisible.
     */
    private Runnable hideControlsTask = new Runnable() {
        public void run() {
            setControlsVisible(true, true);
        }
    };
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		// Taken first because the alarm branch below and updatePageInfo query its DAOs.
		mediaManager = SdkManager.getInstance().mediaManager;
		
		setContentView(R.layout.image_activity_pager_layout);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        displayMetrics = ScreenUtils.getDisplayMetrics(this);
        missingThumbPositions = Collections.synchronizedSet(new HashSet<Integer>());
        missingFilePositions = Collections.synchronizedSet(new HashSet<Integer>());
		rootView = findViewById(R.id.root);
		
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras holding imgs_extr; the alarm branch and the
		// length checks below index this array without a null check.
		imageUrls = bundle.getStringArray("imgs_extr");
		int pagerPosition = bundle.getInt("img_pos", 0);
		hideCtrlMenu = bundle.getBoolean("hide_ctrlmenu", false);
		hideTitle = bundle.getBoolean("hide_title", false);
		// Example: a missing from_page falls back to "AlbumThumbActivity", equals succeeds, and
		// fromOtherPage becomes false.
		fromOtherPage = !bundle.getString("from_page", "AlbumThumbActivity")
				.equals("AlbumThumbActivity");
		fromCloudAlbum = bundle.getBoolean("is_from_cloud_album", false);
		downloadLayout = (LinearLayout) findViewById(R.id.ll_download_img);

		jacAlarm = (JacAlarm) getIntent().getSerializableExtra("jac_alarm_detail");
		// In alarm mode the filter, favorite, share, delete and play buttons and their separators
		// are hidden, leaving only the download button.
		if (jacAlarm != null){
			VLog.v("ImagePagerActivity","jacAlarm != null");
			findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
			findViewById(R.id.filter_share_line_img).setVisibility(View.GONE);
			findViewById(R.id.file_fave_btn_lay).setVisibility(View.GONE);
			findViewById(R.id.fave_delete_line_img).setVisibility(View.GONE);
			findViewById(R.id.file_share_btn_lay).setVisibility(View.GONE);
			findViewById(R.id.file_delete_btn_lay).setVisibility(View.GONE);
			findViewById(R.id.file_play_btn_lay).setVisibility(View.GONE);
			downloadLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					connectAndLoad();
				}
			});
			// Uses the first device in the camera manager's list, so at least one device must be
			// registered before this screen opens with an alarm.
			hdPicLocalUrl = PathUtils.getLocalDir(SdkManager.getInstance().cameraManager.getDevices().get(0),0)
					+ FileUtils.getFileName(jacAlarm.getHdPicRemoteUrl());
			VLog.v("ImagePagerActivity","hdPicLocalUrl:"+hdPicLocalUrl);
			MediaFile mediaFile = mediaManager.imageDao.queryByPath(hdPicLocalUrl);
			// The download button is hidden only when a record exists, is not still downloading,
			// and the file exists on disk; any other case shows it.
			if (mediaFile!=null && !mediaFile.isDownloading
					&& FileUtils.isFileExist(hdPicLocalUrl)){
				downloadLayout.setVisibility(View.GONE);
			}else {
				downloadLayout.setVisibility(View.VISIBLE);
			}
			// 高清图不存在时先显示缩略图
			if (!(new File(hdPicLocalUrl).exists())){
				// Example: for a path ending in a.jpg, the first page becomes the thumbnail
				// directory from getThumbDir plus a_thumb.JPG. This overwrites index 0, so the
				// array must not be empty.
				String fileName= FileUtils.getFileName(hdPicLocalUrl);
				String fileDir = PathUtils.getThumbDir(hdPicLocalUrl);
				fileName = FileUtils.getFileNameNoEx(fileName);
				fileName = fileDir + fileName + "_thumb.JPG";
				imageUrls[0] = fileName;
			}
		}else {
			downloadLayout.setVisibility(View.GONE);
		}

		if(fromCloudAlbum){
			findViewById(R.id.file_delete_btn_lay).setVisibility(View.GONE);
		}

		// With a single page, a high-definition file that already exists replaces whatever path
		// was passed in.
		if (imageUrls.length == 1){
			if (hdPicLocalUrl!=null && (new File(hdPicLocalUrl).exists())) {
				imageUrls[0] = hdPicLocalUrl;
			}
		}

		int index = pagerPosition;
		// The saved position and list override the intent, so pages deleted before a configuration
		// change stay removed.
		if (savedInstanceState != null) {
		    index = savedInstanceState.getInt("STATE_POSITION");
			String[] urls = savedInstanceState.getStringArray("STATE_URLS");
			if (urls != null) {
				imageUrls = urls;
			}
		}

		// The activity theme must provide a support action bar; it is used here without a null
		// check.
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		updateActionBarStyle();
		controlMenu = findViewById(R.id.img_ctrl_menu);
		controlMenu.setVisibility(hideCtrlMenu ? View.GONE : View.VISIBLE);
		faveImage = (ImageView) findViewById(R.id.file_fave_btn_img);
        faveText = (TextView) findViewById(R.id.file_fave_btn_text);
        findViewById(R.id.file_filter_btn_lay).setOnClickListener(this);
		findViewById(R.id.file_share_btn_lay).setOnClickListener(this);
		findViewById(R.id.file_fave_btn_lay).setOnClickListener(this);
		findViewById(R.id.file_delete_btn_lay).setOnClickListener(this);
		findViewById(R.id.file_play_btn_lay).setOnClickListener(this);
		
		// This separator is hidden in every mode.
		findViewById(R.id.fave_delete_line_img).setVisibility(View.GONE);

		pager = (PhotoViewPager)findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.setOnPageChangeListener(pageChangeListener);
        pager.setOnInterceptTouchListener(this);
        // The page is set before updatePageInfo, and updatePageInfo clamps an index past the end
        // to the last page.
        pager.setCurrentItem(index);
        
        updatePageInfo(index);
        
        deleteDialog = DialogFactory.createConfirmDialog(this, getString(R.string.album_con_confirm_delete_file));
        deleteDialog.cancelable = true;
        // The listener is registered only where immersive mode is supported, the same condition
        // setControlsVisible uses to enter full-screen.
        if(Util.isICSOrLater() && ScreenUtils.isImmersiveSupported()){
			VLog.v("ImagePagerActivity", "set setOnSystemUiVisibilityChangeListener.");
    		rootView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					/**
					 * 当两次的visibility值相同时，直接return
					 */
					if (lastUiVisibility == visibility) {
						return;
					}
					
					// When the system bars reappear during full-screen mode, the auto-hide timer
					// is restarted, so the screen returns to full-screen HIDE_DELAY_MILLIS later.
					if(visibility == View.SYSTEM_UI_FLAG_VISIBLE && controlsVisible) {
						// showed
						cancelHide();
						scheduleHide();
					}
					lastUiVisibility = visibility;
				}
			});
    	}
    	
		// 判断硬件是否支持滤镜
		if (!SystemUtils.supportsOpenGLES2(this)
				|| !FeatureChecks.DeviceCapability.isFilterSupported(null)) {
			// The filter action needs OpenGL ES 2 and the filter capability check; either one
			// failing hides the button and its separator.
			findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
			findViewById(R.id.filter_share_line_img).setVisibility(View.GONE);
		}
        isAutoGrivate = true;

		// For this device type the menu shrinks to the delete button alone.
		if (AppConfig.deviceType == AppConfig.DeviceType.Custom_suning_app){
			findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
			findViewById(R.id.filter_share_line_img).setVisibility(View.GONE);
			findViewById(R.id.file_fave_btn_lay).setVisibility(View.GONE);
			findViewById(R.id.fave_delete_line_img).setVisibility(View.GONE);
			findViewById(R.id.file_share_btn_lay).setVisibility(View.GONE);
			findViewById(R.id.file_delete_btn_lay).setVisibility(View.VISIBLE);
			findViewById(R.id.file_play_btn_lay).setVisibility(View.GONE);
			findViewById(R.id.fave_delete_line_img).setVisibility(View.GONE);
		}
    }

    private ImageView faveImage;
    private TextView faveText;

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the position and the current, possibly shortened, list that onCreate restores.
		outState.putInt("STATE_POSITION", pager.getCurrentItem());
		outState.putStringArray("STATE_URLS", imageUrls);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onResume() {
	    super.onResume();

		// Refreshes after returning from the filter or player screens, where the favorite or crop
		// state may have changed; it then enters full-screen without a timer.
		updatePageInfo(pager.getCurrentItem());
		setControlsVisible(true, false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles the bitmap of each remaining page and releases its PhotoView. It then clears
		// pager and rootView, so any later setControlsVisible call returns at its rootView check.
		if (pager != null) {
		    pager.destroyDrawingCache();
	        for (int i = 0, count = pager.getChildCount(); i < count; i++) {
	            Object tag = pager.getChildAt(i).getTag();
	            if (tag != null && tag instanceof PhotoView) {
	                PhotoView pv = (PhotoView) tag;
	                if (pv.getPhoto() != null && !pv.getPhoto().isRecycled()) {
	                    pv.getPhoto().recycle();
	                }
	                pv.release();
	            }
	        }
	        pager.removeAllViews();
	        pager = null;
		}
        rootView = null;
		uiHandler.release();
	}

	/**
	 * Only onPageSelected acts; each newly selected page refreshes the menu and title.
	 */
	private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updatePageInfo(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int position) {}
    };

	private void updatePageInfo(int position) {
	    // An empty list leaves the UI unchanged. Example: with three paths and position 5, the
	    // position is clamped to 2.
	    if (imageUrls.length == 0)
            return;
	    if (position >= imageUrls.length)
            position = imageUrls.length - 1;
		String currentUrl = imageUrls[position];
		currentMedia = mediaManager.imageDao.queryByPath(currentUrl);
		if (currentMedia != null) {
            // Clearing isNew is written back through mediaManager, so opening a page marks it as
            // seen permanently.
            if (currentMedia.isNew) {//更新新视频/图像状态
                currentMedia.isNew = false;
                mediaManager.update(currentMedia);
            }
			if (currentMedia.isFavorite) {
	            faveImage.setImageResource(R.drawable.comm_fave_btn);
	            faveText.setText(getString(R.string.comm_btn_unfave));
			} else {
	            faveImage.setImageResource(R.drawable.comm_unfave_btn);
	            faveText.setText(getString(R.string.comm_btn_fave));
			}
            // cropFile is cleared and then set only when a crop record exists and its local file
            // is still on disk; a record without a file ends as null.
            currentMedia.cropFile = null;
            CropFileInfo cropInfo = mediaManager.cropFileDao.queryByPath(currentMedia.cropFilePath);
            if (cropInfo != null) {
                File file = new File(cropInfo.localPath);
                if (!file.exists()) {
                    cropInfo = null;
                }
                currentMedia.cropFile = cropInfo;
            }
            // The play button shows only for a resolved crop file outside alarm mode. The
            // separator is hidden in both branches.
            if (currentMedia.cropFile != null && jacAlarm == null) {
				findViewById(R.id.delete_play_line_img).setVisibility(View.GONE);
				findViewById(R.id.file_play_btn_lay).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.delete_play_line_img).setVisibility(View.GONE);
				findViewById(R.id.file_play_btn_lay).setVisibility(View.GONE);
			}
			String title;
			// Example: current item 1 of 4 gives "2/4". This reads the pager's current item rather
			// than the position argument.
			if (AppConfig.deviceType == AppConfig.DeviceType.Custom_NE && imageUrls.length > 0) {
				title = (pager.getCurrentItem() + 1) + "/" + imageUrls.length;
			} else {
				title = FileUtils.getFileName(currentMedia.localPath);
			}
            actionBar.setTitle(title);
		} else {
			// A path with no record falls back to the high-definition path's file name, through
			// setTitleText and its hideTitle rule.
			setTitleText(hdPicLocalUrl);
		}
	}
	
	private void updateActionBarStyle(){
		// The themed background applies only when themes are enabled and for this one device type.
		if(SdkManager.getInstance().config.themeEnabled && AppConfig.deviceType == AppConfig.DeviceType.DDPai){
			actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this,R.color.theme_menu_color));	
		}
	}
	
	
	@Override
	protected boolean isAutoRestoreAPDeviceWifi() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Pages are keyed by position in imageUrls; each page view's tag holds its PhotoView.
     */
    private class ImagePagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;
        
		ImagePagerAdapter() {
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		    // Recycles the page's bitmap before removing the view, so memory is freed as soon as a
		    // page leaves the pager's window.
		    View imageLayout = (View) object;
			Object tag = imageLayout.getTag();
            if (tag != null && tag instanceof PhotoView) {
                PhotoView pv = ((PhotoView) tag);
                if (pv.getPhoto() != null && !pv.getPhoto().isRecycled()) {
                    pv.getPhoto().recycle();
                }
                pv.release();
            }
            ((ViewPager) container).removeView(imageLayout);
		}
		
        @Override
        public void finishUpdate(View container) {}

		@Override
		public int getCount() {
			return imageUrls == null ? 0 : imageUrls.length;
		}
		
		@Override
		public int getItemPosition(Object object) {
		    // Returning POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page,
		    // which is needed after imageUrls is replaced.
		    return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			View imageLayout = inflater.inflate(
					R.layout.image_listitem_pager_image, view, false);
			final PhotoView photoView = (PhotoView) imageLayout.findViewById(R.id.image);
			photoView.setMaxInitialScale(1.0F);//设置最大的初始缩放倍数
			photoView.setZoomEnabled(true);
			photoView.setOnClickListener(clickListener);
 
			// doBackground catches an out-of-memory error and returns null; doPost sets the photo
			// only when a bitmap arrived, so a failed load leaves the page blank.
			new VTask(){

				@Override
				protected Object doBackground(Object separator) {
					Bitmap bitmap = null;
					try {
						bitmap = loadBitmap(position);
					} catch (OutOfMemoryError e) {
						System.gc();
					}
					return bitmap;
				}

                @Override
                protected void doPost(Object bitmap){
                	Bitmap bt = (Bitmap)bitmap;
                	if (bt != null){
						photoView.setPhoto(bt);
					}

				}
			};
			// The tag is how destroyItem, onDestroy, setPrimaryItem and hitTestSide reach the
			// PhotoView.
			imageLayout.setTag(photoView);
			((ViewPager) view).addView(imageLayout, 0);
			return imageLayout;
		}

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            // Resets zoom on the page being left, so a revisited page starts unzoomed.
            if (currentView != null && currentView.getTag()!=null
                    && currentView.getTag() instanceof PhotoView) {
                ((PhotoView)currentView.getTag()).resetScale();
            }
            currentView = (View) object;
            // For the new page, a missing thumbnail takes precedence over a missing file for the
            // toast; a page in neither set shows no toast.
            if (position < imageUrls.length) {
                int id = 0;
                if (missingThumbPositions.contains(position)) {
                    id = R.string.album_thumb_not_exsit;
                } else if (missingFilePositions.contains(position)) {
                    id = R.string.album_con_deleted_file;
                } else {
                    return;
                }
                ToastUtils.showShort(id);
            }
        }

        @Override
        public void startUpdate(View container) {}
	}
    
    /**
     * Decodes at screen size first. On null, it falls back to the record's thumbnail and marks
     * missing thumbnail or file positions; on success it clears both marks for that position.
     */
    protected Bitmap loadBitmap(int position) {
        Bitmap bitmap = null;
        try {
        	bitmap = ImgUtils.getImageThumbnail(imageUrls[position], displayMetrics.widthPixels, displayMetrics.heightPixels,
					false);
        	if (bitmap == null) {
        		String imgUrl = imageUrls[position];
        		MediaFile file = mediaManager.imageDao.queryByPath(imgUrl);
            	if (file == null) {
            	    VLog.v("ImagePagerActivity", "getBitmapLocal file ==null");
            	} else {
            		// loadThumb runs before hasThumb is read, so the flag reflects this load
            		// attempt.
            		file.loadThumb();
            		bitmap = BitmapFactory.decodeFile(file.thumbPath);
            		/**thumb do not exist, and can not load thumb from file**/
            		if (!file.hasThumb) {
            		    missingThumbPositions.add(position);
            		}
				}
            	// The file check does not depend on the record, so a path with no database row can
            	// still be marked missing.
            	if (!FileUtils.isFileExist(imageUrls[position])) {
            		missingFilePositions.add(position);
            	}
			} else {
			    missingFilePositions.remove(position);
			    missingThumbPositions.remove(position);
        	}
        }catch (OutOfMemoryError e) {
			if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
			}
			MemoryHelper.INSTANCE.clearCache();
			System.gc();
			try {
	            bitmap = ImgUtils.getImageThumbnail(imageUrls[position],
						displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2,
						false);
			} catch (OutOfMemoryError e2) {
			}
        }
        return bitmap;
    }
    
    @Override
	public PhotoViewPager.TouchArea hitTestSide(float x, float y) {
    	// With no primary page both flags stay false and the result is NONE; true left and right
    	// together give BOTH.
    	boolean left = false, right = false;
    	if(currentView != null){
    		left = ((PhotoView)currentView.getTag()).isAtLeftEdge(x, y);
    		right = ((PhotoView)currentView.getTag()).isAtRightEdge(x, y);
    	}
        if (left) {
            if (right) {
            	return PhotoViewPager.TouchArea.BOTH;
            } else {
            	return PhotoViewPager.TouchArea.LEFT;
            }
        } else if (right) {
        	return PhotoViewPager.TouchArea.RIGHT;
        } else {
        	return PhotoViewPager.TouchArea.NONE;
        }
    }
    
    public void toggleControls() {
        setControlsVisible(!controlsVisible, true);
    }
    
    protected void setTitleText(String imgUrl) {
        if (hideTitle) {
            actionBar.setTitle("");
        } else {
            // A title that is null or empty according to StringUtils clears the action bar title
            // instead of showing a name.
            String name = "";
            if (StringUtils.isEmpty(imgUrl)) {
                actionBar.setTitle("");
            } else {
                name = FileUtils.getFileName(imgUrl);
                actionBar.setTitle(name);
            }
        }
    }
    
    /*动态切换全屏模式*/
    protected void setControlsVisible(boolean visible, boolean autoHide) {
    	// After onDestroy clears rootView, calls from the timer or onResume stop here.
    	if(rootView == null){
    		return;
    	}
        controlsVisible = visible;
        // Passing true enters full-screen mode: it hides the action bar and menu and cancels any
        // pending timer. Passing false leaves full-screen, shows the bars, and schedules auto-hide
        // when asked.
        if (controlsVisible) {
            actionBar.hide();
            if(Util.isICSOrLater() && ScreenUtils.isImmersiveSupported()){
            	ScreenUtils.setFullScreen(this, pager, true, true);//恢复全屏状态
            }  
            // The fade-out plays only if the menu was showing, so repeated calls or a menu hidden
            // by hideCtrlMenu are not animated again.
            if (controlMenu.getVisibility() != View.GONE) {
                controlMenu.setVisibility(View.GONE);
            	controlMenu.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out_bottom));
            }
            if(loadingOverlay != null)loadingOverlay.hide();
            cancelHide();
        } else {
        	if(Util.isICSOrLater() && ScreenUtils.isImmersiveSupported()){
        		ScreenUtils.setFullScreen(this, pager, false, true);//取消全屏状态
        	}     	
        	actionBar.show();
            if (!hideCtrlMenu) {
                controlMenu.setVisibility(View.VISIBLE);
            	controlMenu.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_bottom));
            }
            if (autoHide) {
            	scheduleHide();
            }
        }
    }
    
    private void scheduleHide() {
        // Removing first keeps at most one pending hide, so each interaction restarts the full
        // delay.
        uiHandler.removeCallbacks(hideControlsTask);
        uiHandler.postDelayed(hideControlsTask, HIDE_DELAY_MILLIS);
    }
    
    private void cancelHide() {
        uiHandler.removeCallbacks(hideControlsTask);
    }

	@Override
    public void onClick(View v) {
		if (v.getId() == R.id.file_share_btn_lay) {
            shareCurrent();
		} else if (v.getId() == R.id.file_fave_btn_lay) {
            toggleFave();
		} else if (v.getId() == R.id.file_delete_btn_lay) {
            confirmDelete();
        } else if (v.getId() == R.id.file_play_btn_lay) {
            playVideo();
        } else if (v.getId() == R.id.file_filter_btn_lay) {
            openFilter();
        }
    }

    private void shareCurrent() {
        // Sharing is refused with the same toasts as setPrimaryItem when the current page's
        // thumbnail or file is missing.
        if (missingThumbPositions.contains(pager.getCurrentItem())) {
            ToastUtils.showShort(R.string.album_thumb_not_exsit);
            return;
        } else if (missingFilePositions.contains(pager.getCurrentItem())) {
            ToastUtils.showShort(R.string.album_con_deleted_file);
            return;
        }
		ShareHelper.getInstance().share(this, false, "", Uri.parse(ImageFile.toShareUri(imageUrls[pager.getCurrentItem()])), ShareHelper.TYPE_IMAGE);
	}

    private void toggleFave() {
    	// A path with no record does nothing; otherwise the button shows the new state before
    	// setFavorite writes the flipped flag.
    	String url = imageUrls[pager.getCurrentItem()];
    	MediaFile mediaFile = mediaManager.imageDao.queryByPath(url);
    	if (mediaFile == null)
    		return;
        if (!mediaFile.isFavorite) {
            faveImage.setImageResource(R.drawable.comm_fave_btn);
            faveText.setText(getString(R.string.comm_btn_unfave));
        } else {
            faveImage.setImageResource(R.drawable.comm_unfave_btn);
            faveText.setText(getString(R.string.comm_btn_fave));
        }
        mediaManager.setFavorite(url, !mediaFile.isFavorite);
	}
    
	private void confirmDelete() {
		// A new dialog is built on each request.
		final ConfirmDialog getConfirmDlg = DialogFactory.createConfirmDialog(this,
        		getString(R.string.album_con_confirm_delete_file));
		getConfirmDlg.cancelable = true;
        getConfirmDlg.setOnConfirmListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String imgUrl = imageUrls[pager.getCurrentItem()];
                int msgId = 0;
                if (fromOtherPage) {
                    // not opened from the album: removing only toggles the favorite flag
                    toggleFave();
                    msgId = R.string.album_msg_all_file_deleted;
                } else {
                    // A failed delete still removes the page from the viewer below, showing only a
                    // failure toast.
                    if (!mediaManager.deleteFile(imgUrl)) {
                        msgId = R.string.comm_file_del_failed;
                    } else {
                        msgId = R.string.album_msg_all_file_deleted;
                    }
                }
                ToastUtils.showShort(msgId);
                // Example: with paths [a,b,c] and pos 1, the first copy takes a and the second
                // copies the 1 item c, giving [a,c]. Deleting the last page (pos 2) leaves length
                // 2, so the info refreshes at index 1. A list of one closes the screen.
                if (imageUrls.length <= 1) {
                    finish();
                } else {
                    int pos = pager.getCurrentItem();
                    String[] temp = new String[imageUrls.length - 1];
                    System.arraycopy(imageUrls, 0, temp, 0, pos);
                    System.arraycopy(imageUrls, pos + 1, temp, pos,
                            imageUrls.length - pos - 1);
                    imageUrls = temp;
                    pager.getAdapter().notifyDataSetChanged();
                    if (pos >= temp.length) {
                        updatePageInfo(pos - 1);
                    } else {
                        updatePageInfo(pos);
                    }
                }
                getConfirmDlg.dismiss();
            }
        });
		getConfirmDlg.cancelable = true;
        getConfirmDlg.show();
	}

    private void playVideo() {
        // Only a page whose crop file was resolved by updatePageInfo can be played; the player
        // gets that one path at position 0.
        if (currentMedia == null || currentMedia.cropFile == null) {
            return;
        }
        Intent intent = new Intent(this, LocalPlayerActivity.class);
        intent.putExtra("extra", new String[] { currentMedia.cropFilePath });
        intent.putExtra("position", 0);
        startActivity(intent);
        VLog.v("ImagePagerActivity", "start to play :" + currentMedia.cropFilePath);
    }

    private void openFilter() {
        if (currentMedia == null) {
            return;
        }
        // Like shareCurrent, this refuses missing pages, then opens the filter on the record's
        // local path.
        if (missingThumbPositions.contains(pager.getCurrentItem())) {
            ToastUtils.showShort(R.string.album_thumb_not_exsit);
            return;
        } else if (missingFilePositions.contains(pager.getCurrentItem())) {
            ToastUtils.showShort(R.string.album_con_deleted_file);
            return;
        }
        Intent intent = new Intent(this, ImgFilterActivity.class);
        intent.putExtra("img_url", currentMedia.localPath);
        startActivity(intent);
        VLog.v("ImagePagerActivity", "start to filter :" + currentMedia.thumbPath);
    }

    private void downloadHdPic(){

		// This is reachable only from the alarm-mode download button, so jacAlarm is non-null
		// here; an empty remote URL only logs.
		if (!StringUtils.isEmpty(jacAlarm.getHdPicRemoteUrl())){
			showDownloadCapture(jacAlarm.getHdPicRemoteUrl());
		}else {
			VLog.v("ImagePagerActivity","StringUtils.isEmpty(hdPicRemoteUrl)");
		}
	}

	public void connectAndLoad(){
		// The outcome arrives through conListener, which starts the download once the gateway is
		// connected.
		SdkManager.getInstance().gatewayManager.connector.connect(conListener);
	}

	private ConnectListener conListener = new ConnectListener() {
		@Override
		public boolean onConnecting() {
			return false;
		}

		@Override
		public boolean onPreConn(boolean gwConned, boolean isManual) {
			// If already connected, the download starts at once and true is returned. Otherwise
			// the waiting dialog is dismissed and a five-second notice shown, and onConnectResult
			// later decides.
			if (gwConned) {
				downloadHdPic();
			} else {
				DialogHelper.dismissWaiting();
				ProgressDialog.create(ImagePagerActivity.this, getString(R.string.comm_con_wait_internet_switch)).showFor(5000);
			}
			return gwConned;
		}

		@Override
		public void onConnectResult(boolean gwConned, boolean isNetOK) {
			// On success this starts the download; on failure it only shows a toast.
			DialogHelper.dismissWaiting();
			if (!gwConned) {
				ToastUtils.showShort(R.string.comm_msg_net_connected_fail);
			} else {
				downloadHdPic();
			}
		}

		@Override
		public void onException(int what) {
		}
	};

	private void showCaptureDownloadDialog(String imgUrl) {
		VLog.d("ImagePagerActivity", "createDownDlgCapture():");
		String title = getString(R.string.down_capture_progress_ing);
		DisplayMetrics dm = ScreenUtils.getDisplayMetrics(this);
		DownloadDialog downDlgCamera = new DownloadDialog(this, 100, title);
		int w = 0;
		int h = 0;
		// Portrait example: 1080x1920 gives 1010x480 (93.6% width, 25% height); landscape uses
		// half the width and 40% of the height.
		if(dm.widthPixels < dm.heightPixels){
			w = (int)(dm.widthPixels*0.936);
			h = (int)(dm.heightPixels*0.25);
		}
		else{
			w = (int)(dm.widthPixels*0.5);
			h = (int)(dm.heightPixels*0.4);
		}
		downDlgCamera.setSize(w, h);
		downDlgCamera.setMax(100);
		downDlgCamera.downloadListener = new DownloadDialog.OnDownloadListener() {
            @Override
            public void onDownloaded(String url) {
                VLog.d("ImagePagerActivity", "downed:" + url.toString());
                // The downloaded path becomes the only page, the adapter rebuilds it, and the
                // download button is hidden.
                imageUrls = new String[] {url};
                pager.getAdapter().notifyDataSetChanged();
                downloadLayout.setVisibility(View.GONE);
            }
        };
		// The download into hdPicLocalUrl starts only while the activity is shown and not
		// finishing.
		if(isActivityShow() && !isFinishing())downDlgCamera.startDownload(imgUrl, hdPicLocalUrl, false, null);			
	}

    protected void showDownloadCapture(String imgUrl) {
    	VLog.d("ImagePagerActivity", "showDownloadCapture url :" + imgUrl);
        // An empty URL only logs; any other URL opens the progress dialog and starts the download.
        if (StringUtils.isEmpty(imgUrl)) {
            VLog.v("ImagePagerActivity", "showDownloadCapture showDownloadCapture");
        } else {
            showCaptureDownloadDialog(imgUrl);
        }
    }
}
