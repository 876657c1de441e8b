/*
 * Wraps a SurfaceView in a control layer and forwards user actions to an OperateBean and its
 * VideoPlayer. The layer holds a seek bar, a pause button, a full-screen button and a sport-data
 * switch, plus a loading overlay. Clicks do nothing until setOperateBean supplies the bean and,
 * through its playerHelper, the player. osdHandler repeats message 2 to sync the pause icon and
 * seek bar while the OSD is visible, and hides it after more than ten ticks without input.
 * Pressing the load view may first load sport data through SportDataHandler; only then is playback
 * started through operateBean.onPlayClick.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.sdk.player.VideoPlayer.PlayerStatus;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.bean.OperateBean;
import com.bririrex.app.ui.handlerview.ddsport.SportDataHandler;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;

public class VVideoView extends FrameLayout implements View.OnClickListener {

	public LinearLayout surfaceParent;
	public SurfaceView surfaceView;
	private View coverView;
	public VNetworkImageView coverImage;
	private View inflatedView;

	public RelativeLayout infoLayout;
	private TextView resolutionText;
	private TextView compressText;
	public TextView timeText;
	private TextView hdTipText;

	public ImageView fullButton;

	private View cacheButtonLayout;
	private ProgressBar waitProgress;
	private CircleLoadPlayView loadView;

	private View controlBar;
	private SeekBar seekBar;
	private ImageView pauseButton;
	private SportHandlerView sportView;
	protected SportDataHandler sportHandler;
	private ImageView sportSwitch;
	private Context context;
	/**
	 * Null until setOperateBean; onClick returns early without it.
	 */
	private OperateBean operateBean;
	/**
	 * Taken from the bean's playerHelper and used by the seek bar, pause button and refresh loop.
	 */
	private VideoPlayer player;

	/**
	 * Records whether surfaceView is a child of surfaceParent, so setSurfaceViewEnable adds or
	 * removes it only once.
	 */
	private boolean surfaceAttached = true;
	private boolean supportPause = true;
	/**
	 * Passed to sportHandler each time the load view starts sport playback.
	 */
	public boolean fullScreen;
	private boolean supportFullPlay = true;
	/**
	 * Copied into operateBean.stopResetCover whenever either the flag or the bean is set.
	 */
	private boolean supportStopResetCover = true;
	/**
	 * Selects the circular progress view rather than the indeterminate spinner while loading.
	 */
	private boolean supportCacheProgress = false;
	/**
	 * Milliseconds between progress refresh ticks.
	 */
	protected int refreshDelay = 500;
	/**
	 * Ticks since the last user input. The OSD hides on the 11th, about 5 s after showOsd at the
	 * default 500 ms.
	 */
	protected int refreshCount = 0;
	/**
	 * True while the seek bar is dragged. updateProgress then returns without rescheduling, which
	 * stops the refresh chain until onStopTrackingTouch sends message 2.
	 */
	protected boolean seeking = false;
    /**
     * 当前视频的osd是否需要绘制运动轨迹
     */
    private boolean sportDataOn = true;
	/**
	 * When false, the load view starts playback directly and hides the sport UI.
	 */
	private boolean supportSport = true;
	public boolean supportShowOsd = true;
	
	/**
	 * Fixed sport view size, applied on inflation or at once if the view exists; 0 keeps the
	 * layout's size.
	 */
	private int sportWidth;
	private int sportHeight;

	public VVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VVideoView(Context context) {
		super(context);
		init(context);
	}

	public VVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		// inflate attaches the layout to this view, so the findViewById calls below search it.
		inflatedView = inflate(this.context, R.layout.widget_video_view_layout, this);

		surfaceParent = (LinearLayout) findViewById(R.id.surface_parent_layout);
		resolutionText = (TextView) findViewById(R.id.resolution_text);
		compressText = (TextView) findViewById(R.id.compress_text);
		hdTipText = (TextView) findViewById(R.id.hdvideo_tip);

		infoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
		surfaceView = (SurfaceView) findViewById(R.id.surface_view);
		coverView = findViewById(R.id.surface_cover_view);
		coverImage = (VNetworkImageView) findViewById(R.id.cover_img);
		timeText = (TextView) findViewById(R.id.time_text);
		fullButton = (ImageView) findViewById(R.id.full_btn);

		cacheButtonLayout = findViewById(R.id.play_cache_btn_layout);
		loadView = (CircleLoadPlayView) findViewById(R.id.paly_load_view);
		waitProgress = (ProgressBar) findViewById(R.id.wait_progress);
		controlBar = findViewById(R.id.controlbar_bottom);
		seekBar = (SeekBar) findViewById(R.id.timeseek_bar);
		pauseButton = (ImageView) findViewById(R.id.pause);
		sportSwitch = (ImageView) findViewById(R.id.sport_data_switch);

		surfaceParent.setOnClickListener(this);
		fullButton.setOnClickListener(this);
		loadView.setOnClickListener(this);

		surfaceView.setBackgroundResource(R.drawable.comm_empty_inexist);
		// Running the setters with the default flags brings the views in line with the fields.
		setSupportPause(supportPause);
		setSupportFullPlay(supportFullPlay);
		setSupportStopResetCover(supportStopResetCover);
		setSupportCacheProgress(supportCacheProgress);
		// Starts with the play/load overlay shown and the OSD hidden.
		updatePlayCacheView(true, -1);

		initListeners();
	}

	private void startSportView(final View anchorView) {
		// Needs operateBean to be set. Without sport or OSD support, or without a sport data path,
		// the sport UI is hidden and playback starts at once. Otherwise playback starts only from
		// the load callback.
		if(!supportSport || !supportShowOsd || StringUtils.isEmpty(operateBean.sportDataPath)) {
            if (null != sportView) sportView.setVisibility(View.GONE);
            sportSwitch.setVisibility(View.GONE);
            operateBean.onPlayClick(anchorView, this);
            return;
        }
        ensureSportView();
		if (sportHandler == null) {
			// Created once and reused, bound to the player current at that time.
			sportHandler = new SportDataHandler(sportView, null, operateBean.playerHelper.getPlayer());
		}
		sportHandler.setFullScreen(fullScreen);
		// Playback start and the switch visibility are posted to the SDK UI handler. hasSportData is
		// read as a Boolean telling whether sport data is available. The return value passes the
		// current switch state back to the handler.
		sportHandler.loadSportData(operateBean.videoSource, operateBean.sportDataPath, operateBean.sportParams, new VCallBack() {
			@Override
			public Object callBack(final Object hasSportData) {
				SdkManager.getInstance().uiHandler.post(new Runnable() {
					@Override
					public void run() {
						operateBean.onPlayClick(anchorView, VVideoView.this);
						sportSwitch.setVisibility((Boolean) hasSportData ? View.VISIBLE : View.GONE);
					}
				});
				return sportDataOn;
			}
		});
	}

	private void ensureSportView() {
		if (sportView == null) {
			ViewStub scroTipStub = (ViewStub) findViewById(R.id.widget_sport_handle_view_id);
			// A ViewStub inflates only once; the null check on sportView keeps this from running
			// twice.
			scroTipStub.inflate();
			sportView = (SportHandlerView) findViewById(R.id.sport_view_water_lay_id);
            if(sportHeight != 0 && sportWidth != 0) {
                // LayoutParams resolves to FrameLayout.LayoutParams, inherited by this class.
                FrameLayout.LayoutParams linearParams = (LayoutParams) sportView.getLayoutParams();
                linearParams.height = sportHeight;
                linearParams.width = sportWidth;
                sportView.setLayoutParams(linearParams);
                sportView.setFixationView(true);
            }
        }
	}

	private void initListeners() {
		pauseButton.setOnClickListener(this);
		sportSwitch.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
				// Only user drags while the OSD shows reset the hide counter and notify the sport
				// handler.
				if (fromuser && isOsdVisible()) {
					refreshCount = 0;
					if(sportHandler != null){
						sportHandler.onSeekChanged();
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekbar) {
				seeking = true;
				refreshCount = 0;
			}

			public void onStopTrackingTouch(SeekBar seekbar) {
				int seek = seekbar.getProgress();
				// Remove-then-send leaves exactly one immediate tick to restart the loop that
				// stopped while seeking. It runs after this method returns, when seeking is
				// already false.
				osdHandler.removeMessages(2);
				osdHandler.sendEmptyMessage(2);
                // Progress is in the player's position units, since updateProgress sets the
                // maximum from getDuration.
                player.seekTo(seek);
				seeking = false;
				if(sportHandler!=null){
					sportHandler.onSeekStop();
				}
			}
		});
	}

	public void hideOsd() {
		// Also removes pending ticks, which ends the refresh loop until showOsd.
		findViewById(R.id.control_osd).setVisibility(View.GONE);
		if (osdHandler != null)
			osdHandler.removeMessages(2);
	}

	public void updatePlayerStatus(PlayerStatus status) {
		Log.v("VVideoView", "playerStatus:" + status);
		// Idle, paused, ended and error show the play icon, while prepared and playing show pause.
		// Any other status leaves the button as it was.
		if (status == PlayerStatus.PLAYER_IDLE) {
			pauseButton.setEnabled(true);
			pauseButton.setImageResource(getPlayBtnPlayId());
		} else if (status == PlayerStatus.PLAYER_PREPARED || status == PlayerStatus.PLAYER_PLAYING) {
			pauseButton.setEnabled(true);
			pauseButton.setImageResource(getPlayBtnPauseId());
		} else if (status == PlayerStatus.PLAYER_PAUSE || status == PlayerStatus.PLAYER_END || status == PlayerStatus.PLAYER_ERR) {
			pauseButton.setEnabled(true);
			pauseButton.setImageResource(getPlayBtnPlayId());
		}
	}

	/**
	 * preprocess -1 resets and shows the circular view and hides the OSD. Any other value is a
	 * load progress, shown on the circular view when supportCacheProgress is set and as the
	 * spinner otherwise.
	 */
	public void updatePlayCacheView(boolean show, int preprocess) {
		VLog.v("VVideoView", "updatePlayCacheView:" + show + " " + preprocess);
		if (show) {
			cacheButtonLayout.setVisibility(View.VISIBLE);
			if (preprocess == -1) {
				loadView.setResume();
				loadView.setVisibility(View.VISIBLE);
				waitProgress.setVisibility(View.GONE);
				hideOsd();
			} else {
				loadView.setLoadProgress(preprocess);
				if (supportCacheProgress) {
					loadView.setVisibility(View.VISIBLE);
					waitProgress.setVisibility(View.GONE);
				} else {
					loadView.setVisibility(View.GONE);
					waitProgress.setVisibility(View.VISIBLE);
				}
			}
		} else {
			cacheButtonLayout.setVisibility(View.GONE);
		}
	}

	public void showOsd() {
		// The immediate message 2 starts the refresh loop.
		findViewById(R.id.control_osd).setVisibility(View.VISIBLE);
		if (osdHandler != null)
			osdHandler.sendEmptyMessage(2);
	}

	public boolean isOsdVisible() {
		return findViewById(R.id.control_osd).getVisibility() == View.VISIBLE;
	}

	protected void updateProgress() {
		if (seeking)
			return;

		// The next tick is scheduled before updating, so the loop keeps running while playing.
		osdHandler.sendEmptyMessageDelayed(2, refreshDelay);
		if (player.getDuration() != seekBar.getMax())
			seekBar.setMax((int) player.getDuration());

		long curpos_long = player.getCurrentPosition();
		// Caps the shown position at the duration, e.g. position 10200 with duration 10000 shows
		// 10000.
		if (curpos_long > player.getDuration())
			curpos_long = player.getDuration();
		seekBar.setProgress((int) curpos_long);
	}

	public void release() {
		if (sportHandler != null) {
            // Resets the handler's play time to 0 before it is released and dropped.
            sportHandler.updatePlayTime(0l);
			sportHandler.release();
			sportHandler = null;
		}
		osdHandler.release();
	}

	// 1: 隐藏OSD, 2: 刷新播放进度
	private WeakHandler<VVideoView> osdHandler = new WeakHandler<VVideoView>(this) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				hideOsd();
				break;

			case 2:
				// Drops queued duplicate ticks so only one chain runs, e.g. when showOsd fires
				// while a delayed tick is pending.
				removeMessages(2);
				refreshCount++;

				// When the OSD is hidden nothing is rescheduled, so the loop stops here.
				if (isOsdVisible()) {
					// 需要刷新的通用处理
					updatePlayerStatus(player.getStatus());
					// hideOsd removes pending ticks, but the branch below schedules one more. That
					// tick then finds the OSD hidden and stops.
					if (refreshCount > 10) {
						VLog.v("VVideoView", "mRefreshCount hide OSD.");
						hideOsd();
						refreshCount = 0;
					}

					// When not playing it only polls again; when playing, updateProgress
					// reschedules and moves the seek bar.
					if (player != null && player.getStatus() != PlayerStatus.PLAYER_PLAYING) {
                        sendEmptyMessageDelayed(2, refreshDelay);
					} else {
						updateProgress();
					}
				}

				break;

			default:
				break;
			}
		}
	};

	/**
	 * Protected, so a subclass can return other drawables for the pause and play icons.
	 */
	protected int getPlayBtnPauseId() {
		return R.drawable.player_sel_pause;
	}

	protected int getPlayBtnPlayId() {
		return R.drawable.player_sel_play;
	}

	public void setCompressTvTitle(String title) {
		if (!StringUtils.isEmpty(title)) {
			compressText.setVisibility(View.INVISIBLE);
			compressText.setText(title);
		} else {
			compressText.setVisibility(View.INVISIBLE);
		}
	}

	public void setCoverImage(int resourceid) {
		coverImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), resourceid));
	}

	public void setHdVideoPlayTipVisiable(boolean show) {
		if (show) {
			hdTipText.setVisibility(View.INVISIBLE);
		} else {
			hdTipText.setVisibility(View.INVISIBLE);
		}
	}

	public void setIsSuportSportView(boolean canSuport) {
		// Changes visibility only; the switch icon is set in onClick.
		sportSwitch.setVisibility(canSuport ? View.VISIBLE : View.GONE);
	}

	public void setIsSupportSeekBar(boolean isSupport) {
		// INVISIBLE keeps the control bar's space in the layout.
		controlBar.setVisibility(isSupport ? View.VISIBLE : View.INVISIBLE);
	}

	public void setOperateBean(OperateBean operateBean) {
		// Pushes the current stopResetCover flag into the bean. If the bean has no playerHelper,
		// player keeps its previous value.
		this.operateBean = operateBean;
		this.operateBean.stopResetCover = supportStopResetCover;
		if (this.operateBean.playerHelper != null) {
			player = this.operateBean.playerHelper.getPlayer();
		}
	}

	public void setResolutionTitle(String title) {
		if (!StringUtils.isEmpty(title)) {
			resolutionText.setVisibility(View.INVISIBLE);
			resolutionText.setText(title);
		} else {
			resolutionText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Stores the size for a later ensureSportView and applies it now if the sport view exists,
	 * marking it fixed.
	 */
	public void setSportViewLayout(int width, int height) {
	    sportWidth = width;
	    sportHeight = height;
		if (sportView != null) {
		    FrameLayout.LayoutParams linearParams = (LayoutParams) sportView.getLayoutParams();
		    linearParams.height = sportHeight;
		    linearParams.width = sportWidth;
		    sportView.setLayoutParams(linearParams);
		    sportView.setFixationView(true);
		}
	}

	public void setSupportCacheProgress(boolean supportCacheProgress) {
		this.supportCacheProgress = supportCacheProgress;
		if (this.supportCacheProgress) {
			// Sets the initial overlay widget; updatePlayCacheView makes the same choice for
			// progress values.
			loadView.setVisibility(View.VISIBLE);
			waitProgress.setVisibility(View.GONE);
		} else {
			loadView.setVisibility(View.GONE);
			waitProgress.setVisibility(View.VISIBLE);
		}
	}

	public void setSupportFullPlay(boolean supportFullPlay) {
		this.supportFullPlay = supportFullPlay;
		findViewById(R.id.full_btn).setVisibility(this.supportFullPlay ? View.VISIBLE : View.GONE);
	}

	public void setSupportPause(boolean supportPause) {
		this.supportPause = supportPause;
	}


    public void setSupportShowOsd(boolean canShow) {
        // Read by onClick and startSportView; an OSD that is already shown stays visible.
        this.supportShowOsd = canShow;
    }

	/**
	 * 设置是否支持运动数据
	 */
	public void setSupportSport(boolean supportSport) {
		this.supportSport=supportSport;
		if(operateBean!=null){
			// onClick passes the flag again before going full screen, so a bean set later still
			// receives it.
			operateBean.setSupportSport(this.supportSport);
		}
	}

	public void setSupportStopResetCover(boolean supportStopResetCover) {
		this.supportStopResetCover = supportStopResetCover;
		if (operateBean != null) {
			operateBean.stopResetCover = this.supportStopResetCover;
		}
	}

	/**
	 * Fits the video inside the view at its own aspect ratio. A 1920x1080 view (1.78) with 4:3
	 * video (1.33) is wider, giving 1440x1080. A 2.35 video in the same view gives 1920x817.
	 */
	public void setSurfaceParams(int videoWidth, int videoHeight) {
		int viewWidth = getWidth();
		int viewHeight = getHeight();

		// Returns before the ratios are computed when either height is 0.
		if (viewHeight == 0 || videoHeight == 0)
			return;

		float viewWHRatio = viewWidth / (float) viewHeight;
		float videoWHRatio = videoWidth / (float) videoHeight;

		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		if (viewWHRatio > videoWHRatio) {
			lp.width = (int) (viewHeight * videoWHRatio);
			lp.height = viewHeight;
		} else {
			lp.width = viewWidth;
			if (viewWHRatio < videoWHRatio) {
				lp.height = (int) (viewWidth / videoWHRatio);
			} else {
				lp.height = viewHeight;
			}
		}
		surfaceView.setLayoutParams(lp);
	}

	public void setSurfaceViewEnable(boolean enable) {
		// Locks on surfaceView, so the check of surfaceAttached and the add or remove happen
		// together.
		synchronized (surfaceView) {
			if (enable) {
				if (!surfaceAttached) {
					surfaceParent.addView(surfaceView, 0);
					surfaceAttached = true;
				}
			} else {
				if (surfaceAttached) {
					surfaceParent.removeView(surfaceView);
					surfaceAttached = false;
				}
			}
			// The cover is shown whenever the surface is detached.
			coverView.setVisibility(enable ? View.GONE : View.VISIBLE);
		}
	}

	public void setvideoInfoLayoutVisiable(boolean isVisiable) {
		// INVISIBLE keeps the info area's space in the layout.
		infoLayout.setVisibility(isVisiable ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Any click resets the auto-hide counter, even before a bean is set.
		this.refreshCount = 0;

		if (operateBean == null)
			return;

		if (v.getId() == R.id.surface_parent_layout) {
			if (cacheButtonLayout.getVisibility() == View.VISIBLE || 
					cacheButtonLayout.getVisibility() == View.VISIBLE) {
				return;
			}
			// A surface tap toggles the OSD. With the OSD unsupported, it goes to the bean
			// instead, if pausing is supported.
			if (supportShowOsd) {
				if (isOsdVisible())
					hideOsd();
				else
					showOsd();
			} else if (supportPause) {
				operateBean.onSurfaceClick(v, this);
			}
		} else if (v.getId() == R.id.full_btn) {
			// Passes the current sport flag before the bean switches to full screen.
			operateBean.setSupportSport(supportSport);
			operateBean.onFullClick(v, this);
		} else if (v.getId() == R.id.paly_load_view) {
			// Ignored while the indeterminate spinner shows.
			if (waitProgress.getVisibility() == View.VISIBLE) return;
			startSportView(v);
		} else if (v.getId() == R.id.pause) {
			// Only the playing and paused states toggle; other states do nothing.
			if (player.getStatus() == PlayerStatus.PLAYER_PLAYING) {
				player.pause();
			} else if (player.getStatus() == PlayerStatus.PLAYER_PAUSE) {
				player.resume();
			}
		} else if (v.getId() == R.id.sport_data_switch) {
			if (sportHandler != null) {
				// The switch state belongs to sportHandler; the stored copy is what the
				// loadSportData callback returns.
				sportDataOn = sportHandler.switchSportData();
				sportSwitch.setImageResource(sportDataOn? R.drawable.btn_player_sr_review_open:R.drawable.btn_player_sr_review_close);
			}
		}
	}

}
