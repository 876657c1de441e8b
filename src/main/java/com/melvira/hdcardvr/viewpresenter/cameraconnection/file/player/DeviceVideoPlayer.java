/*
 * A FrameLayout that plays one video URL through VideoPlayer on a SurfaceView, with a touch-driven
 * media controller and a frame capture to JPEG. Every constructor inflates and binds the layout,
 * then wires the touch, seek-bar, pause-button and surface listeners. startPlayer registers for
 * audio capability changes, releases any old player and prepares a new one; stopPlayer unregisters
 * and releases. Player state callbacks go through syncPlayerStateWithUi, which starts or stops a
 * 500 ms Rx timer that refreshes the seek bar and time text. startPlayer must run before
 * capturePhoto, since it stores the URL and the LocalStorage that the capture reads.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.PlayerControl;
import com.google.android.exoplayer.util.Util;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.domain.storage.LocalStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The view is its own listener for surface, player state, caption, ID3 and audio capability
 * callbacks; the caption and ID3 callbacks do nothing.
 */
public class DeviceVideoPlayer extends FrameLayout implements SurfaceHolder.Callback, VideoPlayer.Listener, VideoPlayer.CaptionListener, VideoPlayer.Id3MetadataListener, AudioCapabilitiesReceiver.Listener {

	private static final String TAG = "DeviceVideoPlayer";

	/**
	 * Set by startPlayer and read in three places: the renderer builder, the permission check and
	 * capturePhoto, where an "http" prefix selects the retriever overload that takes headers.
	 */
	private String mPlayerUrl;
	private AudioCapabilitiesReceiver mAudioCapabilitiesReceiver;

	/**
	 * These fields are package-private because the generated binder in this package assigns and
	 * clears them directly.
	 */
	AspectRatioFrameLayout mVideoFrame; 	  //Video Display Area
	SurfaceView            mSurfaceView; 	  //Video SurfaceView
	LinearLayout           mMediaController;  //Media Control Layout
	SeekBar                mMediaSeekBar;     //Video Process SeekBar
	TextView               mCurrentTime;      //Video Current Time
	TextView               mTotalTime;		  //Video Total Time
	LinearLayout           mPauseLayout;
	ImageView              mPause;

	/**
	 * Holds the last state applied by syncPlayerStateWithUi, so a repeated callback with the same
	 * state changes nothing.
	 */
	private int mVideoPlayerState = ExoPlayer.STATE_IDLE;

	public static final int MEDIA_CONTROLLER_PROCESS = 0;
	public static final int MEDIA_CONTROLLER_HIDE    = 1;
	public static final int MEDIA_CONTROLLER_SHOW    = 2;
	/**
	 * Milliseconds between the end of a touch or seek-bar drag and the HIDE message.
	 */
	public static final int MEDIA_CONTROLLER_DELAY   = 3000;  //Hide Media Controller Message Delay Time

	private MediaControllerHandler mMediaControllerHandler;
	/**
	 * Changed only by the handler when it applies SHOW or HIDE; requestMediaController reads it to
	 * avoid sending a message for a state the controller is already in.
	 */
	private boolean mMediaControllerShow = false;
	/**
	 * True while the user drags the seek bar; the timer and the READY sync then skip setProgress,
	 * so the thumb is not moved under the finger.
	 */
	private boolean mSeekBarOnSeek = false;    //Video Process Bar Seek

	/**
	 * Set when a new player is built and when onError fires; cleared right after prepare().
	 */
	private boolean mVideoPlayerNeedsPrepare = true;
	/**
	 * Non-null while the progress timer runs, so start and stop each act at most once and there is
	 * never more than one subscription.
	 */
	private Subscription mVideoProgressTimerSubscription = null;

	private VideoPlayer mVideoPlayer;                       //Player
	/**
	 * Assigned with mVideoPlayer in prepareVideoPlayer and nulled with it in releaseVideoPlayer,
	 * so the methods below use its null check to mean no player exists.
	 */
	private PlayerControl    mVideoPlayerControl;           //Player Control
	private boolean          mPlaying = false;				//Player Play
	/**
	 * Start position in ms that the next new player seeks to; release resets it to 0 and
	 * onAudioCapabilitiesChanged restores it afterwards.
	 */
	private long             mVideoPlayerPosition = 0;  	//Player Position

	private LocalStorage   mLocalStorage = null;

	/**
	 * All three constructors end in initVideoPlayer, so the view is bound whether it is built in
	 * code or inflated from XML.
	 */
	public DeviceVideoPlayer(Context context) {
		super(context);
		initVideoPlayer();
	}

	public DeviceVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVideoPlayer();
	}

	public DeviceVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initVideoPlayer();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//							Initialze Player View
	//////////////////////////////////////////////////////////////////////////////////////////////

	private void initVideoPlayer() {

		// With this view as the root, inflate attaches the layout and returns this view, so the
		// binding and the touch listener apply to the player itself.
		View view = inflate(getContext(), R.layout.view_device_video_player, this); //Inflate Player View
		// Binding has to come first: setVideoPlayer dereferences mSurfaceView, mMediaSeekBar and
		// mPause.
		ButterKnife.bind(this, view);  //Bind Player View's Component

		setVideoPlayer(view);

	}

	//Start Player
	public void startPlayer(final String url, final LocalStorage localStorage, final Context context) {

		// The receiver reports to onAudioCapabilitiesChanged, which rebuilds the player;
		// stopPlayer unregisters it.
		mAudioCapabilitiesReceiver = new AudioCapabilitiesReceiver(context, this);
		mAudioCapabilitiesReceiver.register();

		mPlayerUrl = url;
		mLocalStorage = localStorage;

		// After the release mVideoPlayer is null, so a new player is built, and it starts at 0
		// because the release reset the saved position.
		releaseVideoPlayer();  //Release Player First
		if (mVideoPlayer == null) {
			// When the URL is a local file that the app cannot read on API 23 or later, this returns
			// true and the player is not prepared here.
			if (!maybeRequestPermission()) //Permission
				prepareVideoPlayer(true);

		}else { mVideoPlayer.setBackgrounded(false); }

		// The timer may start before the player is ready; its ticks do nothing while the control
		// is null, and later IDLE or PREPARING states stop it again.
		startVideoProgressTimerIfNeed();
	}

	//Stop Player
	public void stopPlayer() {

		// The null check and reset let stopPlayer run twice without unregistering twice.
		if (mAudioCapabilitiesReceiver != null) {
			mAudioCapabilitiesReceiver.unregister();
			mAudioCapabilitiesReceiver = null;
		}

		stopVideoProgressTimerIfNeed();  //Stop Video Process
		releaseVideoPlayer();            //Release Player
	}

	/**
	 * Toggles play and pause, the same way the pause button does; the icon shows what the next tap
	 * will do, so a paused player shows the play image.
	 */
	public void pausePlayer() {
		if(mVideoPlayerControl != null && mVideoPlayerControl.canPause()){
			if(mPlaying){
				mVideoPlayerControl.pause();
				mPlaying = false;
				mPause.setImageResource(R.drawable.media_button_play);
			}else{
				mVideoPlayerControl.start();
				mPlaying = true;
				mPause.setImageResource(R.drawable.media_button_pause);
			}
		}
	}

	//Capture Photo
	public boolean capturePhoto() {

		// With no player the method returns false before pausing anything.
		if (mVideoPlayerControl == null) return false;

		// Playback is paused while the frame is grabbed. The finally block restarts it, if it was
		// playing, after closing the file and releasing the retriever.
		mVideoPlayerControl.pause();

		MediaMetadataRetriever media = new MediaMetadataRetriever();
		FileOutputStream fos = null;
		try {
			String path = mPlayerUrl;
			Log.i(TAG, "capture path: " + path);

			// Paths starting with "http" use the overload with a header map (empty here); any
			// other value is treated as a local file path.
			if(path.startsWith("http"))
				media.setDataSource(path, new HashMap<String, String>());
			else
				media.setDataSource(path);

			// The duration is in ms as text; if it is null, parseLong throws and the catch returns
			// false.
			String duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); //duration is from 0 to this.

			// The player's position is scaled into the retriever's timeline in microseconds,
			// multiplying before dividing to keep precision: with a retriever duration of 60000
			// and a position of 15000 of 60000, the result is 60000*1000*15000/60000 = 15000000 µs
			// (15 s). A player duration of 0 throws ArithmeticException, which is caught and gives
			// false. CLOSEST_SYNC may return the nearest key frame rather than the exact frame on
			// screen.
			Bitmap bitmap = media.getFrameAtTime(Long.parseLong(duration) * 1000 * mVideoPlayer.getCurrentPosition() / mVideoPlayer.getDuration(),
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC); //capture current video position;
			Log.i(TAG, "capture bitmap: " + bitmap);

			//Save Current Frame Bitmap

			//Save File
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, hence the +1.
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH);
			int hour =c.get(Calendar.HOUR_OF_DAY);
			int mint = c.get(Calendar.MINUTE);
			int second = c.get(Calendar.SECOND);

			String yearStr = String.valueOf(year);
			String monthStr = String.valueOf(month);
			String dayStr = String.valueOf(day);
			String hourStr = String.valueOf(hour);
			String mintStr = String.valueOf(mint);
			String secondStr = String.valueOf(second);
			// Each field below 10 gets a leading zero, so month 3 becomes "03" and minute 7
			// becomes "07", which keeps the name a fixed 14 digits that sort in time order.
			if(month<10){
				monthStr = "0" + monthStr;
			}
			if(day<10){
				dayStr = "0" + dayStr;
			}
			if(hour<10){
				hourStr = "0" + hourStr;
			}
			if(mint<10){
				mintStr = "0" + mintStr;
			}
			if(second<10){
				secondStr = "0" + secondStr;
			}
			String time = yearStr + monthStr + dayStr +  hourStr + mintStr + secondStr;
			Log.i(TAG, "time--: " + time);

			// A null mLocalStorage (startPlayer not called) throws here, and the catch returns
			// false.
			String imgPath = new File(mLocalStorage.imageDir(), "capture_" + time + ".jpg").getAbsolutePath();
			Log.i(TAG, "filePath : " + imgPath);

			File file = new File(imgPath);
			File fileParent = new File(file.getParent());

			synchronized (this) {
				boolean exist = fileParent.exists();
				boolean create = false;
				if(!exist) {
					create = fileParent.mkdirs();
				}
				// A directory that cannot be created is only logged; the FileOutputStream below
				// then fails, and the catch returns false.
				if (!exist && !create) {
					Log.i(TAG, "ERROR: FILE NO EXIST");
				}
			}

			fos = new FileOutputStream(file);
			// A null bitmap (no frame found) throws here and also ends in false.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

			return true;

		}catch(Exception e) {
			e.printStackTrace();
			return false;

		}finally {
			try {
				// If close throws, the release and the restart are skipped; the exception is only
				// logged and the try block's return value stands.
				if (fos != null) fos.close();
				media.release();
				if (mPlaying) mVideoPlayerControl.start();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	//Set Player
	public void setVideoPlayer(View view) {

		// The handler holds this view through a weak reference, so delayed HIDE messages do not
		// keep the view reachable.
		mMediaControllerHandler = new MediaControllerHandler(this);

		//View OnTouch Listener
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// While a finger is down the pending hide is cancelled; lifting or cancelling
				// schedules a new one. Returning true keeps the rest of the gesture coming to this
				// listener.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						requestMediaController(true);

					}break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:   {
						requestMediaController(false);

					}break;
				}
				return true;  //Consumed
			}
		});

		//SurfaceView
		mSurfaceView.getHolder().addCallback(this);

		//SeekBar Listener
		mMediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The flag is set before showing the controller, so the next timer tick already
				// leaves the thumb alone.
				mSeekBarOnSeek = true;
				requestMediaController(true);
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
                // The progress is in ms because the READY sync sets the seek bar max to the
                // duration in ms; the seek happens only when the player allows seeking both ways.
                if((mVideoPlayerControl != null) && mVideoPlayerControl.canSeekBackward() && mVideoPlayerControl.canSeekForward()){
                    mVideoPlayer.seekTo(mMediaSeekBar.getProgress());
                }
				// Clearing the flag after the seek lets the next tick move the thumb again.
				mSeekBarOnSeek = false;
				requestMediaController(false);
			}
		});

		//Pause Video Player
		mPause.setOnClickListener(new OnClickListener() {
			// Same toggle as pausePlayer, kept in step with mPlaying and the icon.
			@Override
			public void onClick(View v) {
				if(mVideoPlayerControl != null && mVideoPlayerControl.canPause()){
					if(mPlaying){
						mVideoPlayerControl.pause();
						mPlaying = false;
						mPause.setImageResource(R.drawable.media_button_play);
					}else{
						mVideoPlayerControl.start();
						mPlaying = true;
						mPause.setImageResource(R.drawable.media_button_pause);
					}
				}
			}
		});

	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//							Player Process
	//////////////////////////////////////////////////////////////////////////////////////////////

	private void prepareVideoPlayer(boolean playWhenReady) {

		// Listeners are registered and the saved position applied before prepare(), so the state
		// changes that prepare causes reach onStateChanged.
		if (mVideoPlayer == null) {
			mVideoPlayer = new VideoPlayer(getRendererBuilder());

			mVideoPlayerControl = mVideoPlayer.getPlayerControl();

			mVideoPlayer.addListener(this);
			mVideoPlayer.setCaptionListener(this);
			mVideoPlayer.setMetadataListener(this);
			mVideoPlayer.seekTo(mVideoPlayerPosition);

			mVideoPlayerNeedsPrepare = true;
		}

		// An existing player is prepared again only when onError has set the flag.
		if (mVideoPlayerNeedsPrepare) {
			mVideoPlayer.prepare();
			mVideoPlayerNeedsPrepare = false;
		}

		// surfaceCreated sets the surface again once it exists, and surfaceDestroyed clears it.
		mVideoPlayer.setSurface(mSurfaceView.getHolder().getSurface());
		mVideoPlayer.setPlayWhenReady(playWhenReady);  //Ready To Play

		// mPlaying mirrors playWhenReady, so the next pause tap pauses rather than starts.
		mPlaying = playWhenReady;
	}

	private void releaseVideoPlayer() {
		if (mVideoPlayer != null) {

			mVideoPlayerPosition = 0;

			mVideoPlayerControl = null;

			mVideoPlayer.release();
			mVideoPlayer = null;

			mPlaying = false;
			// The icon goes back to the pause image, the one shown while playing, in line with
			// mPlaying being cleared.
			mPause.setImageResource(R.drawable.media_button_pause);
		}
	}

	//Renderer Builder For Current Url
	private VideoPlayer.RendererBuilder getRendererBuilder() {
		Uri uri = Uri.parse(mPlayerUrl);
		// The user agent combines the app context with the given name; the URL decides what the
		// builder reads.
		String userAgent = Util.getUserAgent(getContext(), "DeviceVideoPlayer");
		return new ExtractorRendererBuilder(getContext(), userAgent, uri);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//							Player Getter
	//////////////////////////////////////////////////////////////////////////////////////////////

	//Media Controller
	public LinearLayout getMediaController() {
		return mMediaController;
	}
	public LinearLayout getPauseLayout() { return mPauseLayout; }

	public void setMediaControllerShow(boolean show) {
		mMediaControllerShow = show;
	}

	//SeekBar
	public SeekBar getMediaSeekBar() {
		return mMediaSeekBar;
	}

	//Current Time Text
	public TextView getCurrentTime() {
		return mCurrentTime;
	}

	//Total Time Text
	public TextView getTotalTime() {
		return mTotalTime;
	}

	public int getVideoPlayerState() {
		return mVideoPlayerState;
	}

	/**
	 * Returns -1 when there is no player, the same sentinel the timer treats as an invalid time.
	 */
	public int getCurrentPosition() {
		if (mVideoPlayerControl != null) return mVideoPlayerControl.getCurrentPosition();
		return -1;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//							Util
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Request Show or Hide Media Controller
	 * Media Controller Would Disappear If Not Requesting Show In a While
	 */
	private void requestMediaController(boolean showIt) {
		// Show cancels a pending HIDE and sends SHOW only if the controller is hidden; hide
		// cancels a pending SHOW and queues HIDE after 3000 ms only if it is shown. Example: a tap
		// lifted at 0.2 s hides the controller at 3.2 s, and a new touch at 2 s cancels that hide.
		if (showIt) {
			mMediaControllerHandler.removeMessages(MEDIA_CONTROLLER_HIDE);
			if (!mMediaControllerShow) mMediaControllerHandler.sendEmptyMessage(MEDIA_CONTROLLER_SHOW);

		} else {
			mMediaControllerHandler.removeMessages(MEDIA_CONTROLLER_SHOW);
			if (mMediaControllerShow) mMediaControllerHandler.sendEmptyMessageDelayed(MEDIA_CONTROLLER_HIDE, MEDIA_CONTROLLER_DELAY);
		}
	}

	//Media Controller Handler
	static class MediaControllerHandler extends Handler {

		WeakReference<DeviceVideoPlayer> mFragmentWeakReference;

		public MediaControllerHandler(DeviceVideoPlayer fragment) {
			mFragmentWeakReference = new WeakReference<DeviceVideoPlayer>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {

			// Once the view has been collected, the message is dropped.
			DeviceVideoPlayer player = mFragmentWeakReference.get();
			if (player != null) {

				switch (msg.what) {
					case MEDIA_CONTROLLER_HIDE: {
						player.getMediaController().setVisibility(GONE);  //Hide
						player.getPauseLayout().setVisibility(GONE);
						player.setMediaControllerShow(false);
					}break;

					case MEDIA_CONTROLLER_SHOW: {
						player.getMediaController().setVisibility(VISIBLE); //Show
						player.getPauseLayout().setVisibility(VISIBLE);
						player.setMediaControllerShow(true);
					}break;

					case MEDIA_CONTROLLER_PROCESS: {
						int totalTime   = msg.arg1;
						int currentPos  = msg.arg2;
						player.getCurrentTime().setText(currentPos);
						player.getTotalTime().setText(totalTime);
						player.getMediaSeekBar().setMax(totalTime);
						player.getMediaSeekBar().setProgress(currentPos);
					}break;
				}
			}
		}
	}

	//Update Media Process
	private void startVideoProgressTimerIfNeed() {
		if (mVideoProgressTimerSubscription == null) {
			// Ticks start after 500 ms and repeat every 500 ms on the main thread. The buffer bar
			// is the percentage of the seek bar max: 40 % of 60000 gives 24000.
			mVideoProgressTimerSubscription = Observable.interval(500, 500, TimeUnit.MILLISECONDS)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Long>() {
						@Override
						public void call(Long aLong) {
							if (mVideoPlayerControl != null) {

								int percentage = mVideoPlayerControl.getBufferPercentage();
								int totalSeconds = mMediaSeekBar.getMax();
								int secondaryProgress = (int) (percentage / 100f * totalSeconds);
								mMediaSeekBar.setSecondaryProgress(secondaryProgress);// Set secondary progress

								int currentPosition = mVideoPlayerControl.getCurrentPosition();
								if (currentPosition >= 0) {
									mCurrentTime.setText(durationToString(currentPosition)); // Set current time
									if (!mSeekBarOnSeek) mMediaSeekBar.setProgress(currentPosition); // Set current progress
									if (mCurrentTime.getText().toString().equals(mTotalTime.getText().toString())) {
									}
								} else {
									mCurrentTime.setText(R.string.player_invalid_time);
									if (!mSeekBarOnSeek) mMediaSeekBar.setProgress(0);
								}
							}
						}
					});
		}
	}

	private void stopVideoProgressTimerIfNeed() {
		// The field is nulled after unsubscribing, so startVideoProgressTimerIfNeed can create a
		// fresh subscription.
		if (mVideoProgressTimerSubscription != null) {
			if (!mVideoProgressTimerSubscription.isUnsubscribed())
				mVideoProgressTimerSubscription.unsubscribe();
			mVideoProgressTimerSubscription = null;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//					Player Listener(VideoPlayer.Listener)
	//////////////////////////////////////////////////////////////////////////////////////////////

	//Video Size Changed
	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		// The pixel ratio corrects for non-square pixels: 1280x720 at ratio 1.0 gives 1.778. A
		// height of 0 falls back to 1 (square) instead of dividing by zero.
		float viewPortRatio = (height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
		mVideoFrame.setAspectRatio(viewPortRatio);
	}

	//Player State Changed
	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {
		switch (playbackState) {
			case ExoPlayer.STATE_BUFFERING:{ Log.i(TAG, "<<STATE>>: STATE_BUFFERING");   }break;
			case ExoPlayer.STATE_ENDED:    { Log.i(TAG, "<<STATE>>: STATE_ENDED"); }break;
			case ExoPlayer.STATE_IDLE:     { Log.i(TAG, "<<STATE>>: STATE_IDLE");    }break;
			case ExoPlayer.STATE_PREPARING:{ Log.i(TAG, "<<STATE>>: STATE_PREPARING");   }break;
			case ExoPlayer.STATE_READY: {
				Log.i(TAG, "<<STATE>>: STATE_READY");
			}break;
			default: {
				Log.i(TAG, "<<STATE>>: STATE_OTHER..., " + playbackState); break;
			}
		}

		syncPlayerStateWithUi(playbackState);  //Sync
	}

	//Player Error
	@Override
	public void onError(Exception e) {
		// The player is kept but marked for a new prepare; IDLE is forced so the UI sync stops the
		// timer.
		mVideoPlayerNeedsPrepare = true;
		syncPlayerStateWithUi(ExoPlayer.STATE_IDLE);
	}

	@Override
	public void onCues(List<Cue> cues) {}
	@Override
	public void onId3Metadata(List<Id3Frame> id3Frames) {}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//					Surface Listener(SurfaceHolder.Callback)
	//////////////////////////////////////////////////////////////////////////////////////////////

	//Surface Created
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mVideoPlayer != null) mVideoPlayer.setSurface(holder.getSurface());
	}

	//Surface Changed
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	//Surface Destroyed
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The player lets go of the surface before it is destroyed.
		if (mVideoPlayer != null) mVideoPlayer.blockingClearSurface();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//					Player Audio Listener(AudioCapabilitiesReceiver.Listener)
	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
		if (mVideoPlayer == null) return;
		// These values are read before the release, because the release nulls the player and
		// resets the saved position.
		boolean backgrounded = mVideoPlayer.getBackgrounded();
		boolean playWhenReady = mVideoPlayer.getPlayWhenReady();
		long position = mVideoPlayer.getCurrentPosition();
		releaseVideoPlayer();
		mVideoPlayerPosition = position;
		// prepareVideoPlayer always builds a new player after the release, so mVideoPlayer is
		// non-null on the next line. The position is restored after the release, so the rebuilt
		// player seeks to it.
		prepareVideoPlayer(playWhenReady);
		mVideoPlayer.setBackgrounded(backgrounded);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//					Player Util
	//////////////////////////////////////////////////////////////////////////////////////////////

	//Sync Player UI Update
	private void syncPlayerStateWithUi(int playbackState) {
		// Only a change of state does anything. IDLE and PREPARING stop the timer, and PREPARING
		// also resets the bar and time text. ENDED and BUFFERING only record the state, so the
		// timer keeps running. READY fills in the duration and restarts the timer.
		switch (playbackState) {
			case ExoPlayer.STATE_IDLE: {

				if (mVideoPlayerState != playbackState) {
					mVideoPlayerState = playbackState;
					stopVideoProgressTimerIfNeed();
				}

			} break;

			case ExoPlayer.STATE_PREPARING: {

				if (mVideoPlayerState != playbackState) {
					mMediaSeekBar.setMax(0);
					mMediaSeekBar.setProgress(0);
					mCurrentTime.setText(R.string.player_invalid_time);
					mTotalTime.setText(R.string.player_invalid_time);
					mVideoPlayerState = playbackState;
					stopVideoProgressTimerIfNeed();
				}

			} break;

			case ExoPlayer.STATE_ENDED:
			case ExoPlayer.STATE_BUFFERING: {

				if (mVideoPlayerState != playbackState) {
					mVideoPlayerState = playbackState;
				}

			} break;

			case ExoPlayer.STATE_READY: {
				if (mVideoPlayerState != playbackState) {
					mVideoPlayerState = playbackState;
					if (mVideoPlayer != null) {
						long totalDu = mVideoPlayer.getDuration();
						// A negative duration means it is unknown: the total shows the
						// invalid-time text and the seek bar keeps its old max, which is 0 after
						// PREPARING.
						if (totalDu >= 0) {
							mTotalTime.setText(durationToString(totalDu));  // Set total time
							// The int cast keeps ms values exact only up to Integer.MAX_VALUE,
							// about 24.8 days.
							mMediaSeekBar.setMax((int) totalDu);            // Set seek bar max

							long currentPosition = mVideoPlayer.getCurrentPosition();
							if (currentPosition >= 0) {
								mCurrentTime.setText(durationToString(currentPosition)); // Set current time
								if (!mSeekBarOnSeek) mMediaSeekBar.setProgress((int) currentPosition); // Set current progress
							} else {
								mCurrentTime.setText(R.string.player_invalid_time);
								if (!mSeekBarOnSeek) mMediaSeekBar.setProgress(0);
							}
						} else {
							mTotalTime.setText(R.string.player_invalid_time);
						}
					}
					startVideoProgressTimerIfNeed();
				}
			}break;

			default:{}break;
		}

	}

	// A local file needs the storage permission only while the app cannot read it: the app's own
	// files (LocalStorage) never do, and on API 33 and later, which the app targets, that
	// permission is not granted at all.
	private boolean requiresPermission(Uri uri) {
		return Util.SDK_INT >= 23 && Util.isLocalFileUri(uri) && !new File(uri.getPath()).canRead();
	}

	private boolean maybeRequestPermission() {
		if (requiresPermission(Uri.parse(mPlayerUrl))) return true;
        return false;
	}

	//Media Process Time Format
	public String durationToString(long duration){

		// Sub-second ms are dropped and minutes are not wrapped into hours: 754321 ms gives
		// "12:34", 65000 gives "01:05" and 3725000 gives "62:05".
		duration /= 1000;

		long min = duration / 60;
		long sec = duration % 60;

		String str = "";
		// In each branch the two sec tests cover every value, so str is always replaced.
		if(min > 9){
			if(sec > 9)
				str = min + ":" + sec;
			if(sec <= 9)
				str = min + ":0" + sec;
		}else{
			if(sec > 9)
				str = "0" + min + ":" + sec;
			if(sec <= 9)
				str = "0" + min + ":0" + sec;
		}

		return str;
	}

}
