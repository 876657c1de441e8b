/*
 * Plays one camera recording with LibVLC in a SurfaceView and, when a matching GPS track file
 * exists, draws its route on an AMap map with a marker that follows playback. onCreateView binds
 * the views, reads the media list, index, name and type from DeviceVideoPlayerActivity and starts
 * playback; a 500 ms timer then copies the player's time, length and state into the seek bar and
 * labels. onResume loads the GPS file once the map exists, and setUpMap starts a second timer that
 * moves the marker by playback seconds. MediaControllerHandler shows and hides the controls,
 * layout changes resize the surface, and onDestroyView releases the player, LibVLC and both
 * timers.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.melvira.hdcardvr.ApplicationComponentContext;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.hdcardvr.domain.storage.LocalStorage;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;



public class DeviceVideoPlayerFragment extends RxFragment implements IVLCVout.Callback,
		IVLCVout.OnNewVideoLayoutListener, AMap.OnMapLoadedListener {
	/**
	 * Only LOCAL_TYPE is checked in this class, where it selects the file URI prefix.
	 */
	public static final String HTTP_TYPE = "HTTP";
	public static final String LOCAL_TYPE = "LOCAL";
	public static final String KEY_CAPTURE = "key_capture";
	private static final String TAG = "DeviceVideoPlayerFragme";
	SurfaceView mVideoSurface;
	LinearLayout mMediaController;
	SeekBar mMediaSeekBar;
	TextView mCurrentTime;
	TextView mTotalTime;
	LinearLayout mPauseLayout;
	ImageView mPause;
	ImageView mCaptureImageView;
	FrameLayout mMapLayout;
	MapView mMapView;
	LinearLayout mBackLayout;
	ImageView mBackImage;
	TextView mFileNameTv;
	ImageView mFullImage;
	RelativeLayout mPreviewSurfaceLayout;
	RelativeLayout mPlayLayout;

	private List<String> mMediaList;
	private String mFileName;
	private String mVideoType;
	private String mSuffix = "";
	/**
	 * Position in mMediaList of the entry that startPlayVideo opens.
	 */
	private int mMediaIndex;

	private SurfaceHolder mSurfaceHolder;

	/**
	 * Message codes handled by MediaControllerHandler; MEDIA_CONTROLLER_DELAY is the hide delay in
	 * milliseconds.
	 */
	public static final int MEDIA_CONTROLLER_PROCESS = 0;
	public static final int MEDIA_CONTROLLER_HIDE = 1;
	public static final int MEDIA_CONTROLLER_SHOW = 2;
	public static final int MEDIA_CONTROLLER_DELAY = 3000;

	/**
	 * Mirrors whether the controls are visible; set only through the handler in this class, and
	 * read by requestMediaController to skip redundant messages.
	 */
	private boolean mMediaControllerShow = false;
	private MediaControllerHandler mMediaControllerHandler;

	private LibVLC mLibVLC;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * True while the user drags the seek bar, so the progress timer leaves the thumb where the
	 * finger put it.
	 */
	private boolean mSeekBarOnSeek = false;
	private boolean mVideoPlayerNeedsPrepare = true;
	private Subscription mVideoProgressTimerSubscription = null;
	private boolean mPlaying = false;
	private long mVideoPlayerPosition = 0;
	/**
	 * Last player state read by the progress timer; -1 until the first tick, then compared with
	 * the state numbers below.
	 */
	private int mPlayState = -1;

	private boolean mCapture = false;

	/**
	 * State numbers matched against MediaPlayer.getPlayerState(); of these, only Ended is tested
	 * in this class.
	 */
	private int Opening = 1;
	private int Buffering = 2;
	private int Playing = 3;
	private int Paused = 4;
	private int Stoped = 5;
	private int Ended = 6;
	private int Error = 7;

	private DeviceVideoPlayerActivity mActivity;

	/**
	 * Index into mLocationList of the fix the moving marker shows; each marker tick sets it to the
	 * playback time in whole seconds.
	 */
	private int mMapListIndex = 0;

	private AMap mAmap;
	private MarkerOptions markerOption;
	private ArrayList<LatLng> mLocationList;
	private ArrayList<GPSDataAnalysis.GPSData> mGPSDataList;
	private boolean mGpsExist = false;
	private Marker mMarker;

	private Handler mResizeHandler = new Handler();

	public int mHeight;
	public int mWidth;

	@Inject
	DeviceConnectionDomain mDeviceConnectionDomain;

	private LocalStorage mLocalStorage;

	/**
	 * Video pixel size; setPreviewSurfaceSize leaves the surface untouched while their product is
	 * not positive.
	 */
	private volatile int mVideoWidth = 0;
	private volatile int mVideoHeight = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_video_player, container, false);
		// Binding must come first, because the resize callback and setVideoPlayer dereference the
		// bound views.
		ButterKnife.bind(this, rootView);
		setPreviewSurfaceResizeCallback();
		((ApplicationComponentContext) getActivity().getApplication()).getComponent().inject(this);

		// Relies on the injection just above having filled mDeviceConnectionDomain.
		mLocalStorage = mDeviceConnectionDomain.getDeviceInfo().getLocalStorage();
		mActivity = (DeviceVideoPlayerActivity) getActivity();
		mMediaList = mActivity.getMediaUrls();
		mMediaIndex = mActivity.getCurrentMediaUrlIndex();
		mFileName = mActivity.getFileName();

		mVideoType = mActivity.getVideoType();
		if (mVideoType.equals(LOCAL_TYPE)) {
			mSuffix = "file:///";
		}

		// Installs the controller handler and all touch, seek and button listeners before playback
		// starts.
		setVideoPlayer(rootView);
		mFileNameTv.setText(mFileName);
		mSurfaceHolder = mVideoSurface.getHolder();
		// Keeps the display on while the surface exists and requests a 32-bit RGBX buffer format
		// for the video.
		mSurfaceHolder.setKeepScreenOn(true);
		mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
		startPlayVideo();
		// AMap's MapView needs the fragment lifecycle forwarded to it; onResume, onPause,
		// onDestroy and onSaveInstanceState forward the remaining calls.
		mMapView.onCreate(savedInstanceState);
		return rootView;
	}



	/**
	 * Only logs the geometry LibVLC reports; the surface size is not changed here.
	 */
	@Override
	public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum,
			int sarDen) {
		Log.d(TAG, "onNewVideoLayout: width = " + width);
		Log.d(TAG, "onNewVideoLayout: height = " + height);
		Log.d(TAG, "onNewVideoLayout: visibleWidth = " + visibleWidth);
		Log.d(TAG, "onNewVideoLayout: visibleHeight = " + visibleHeight);

	}

	@Override
	public void onSurfacesCreated(IVLCVout vout) {
		Log.d(TAG, "onSurfacesCreated: =====");
	}

	@Override
	public void onSurfacesDestroyed(IVLCVout vout) {
		Log.d(TAG, "onSurfacesDestroyed: =====");
	}

	public LinearLayout getMediaController() {
		return mMediaController;
	}

	public LinearLayout getPauseLayout() {
		return mPauseLayout;
	}

	public LinearLayout getBackLayout() {
		return mBackLayout;
	}

	public void setMediaControllerShow(boolean mediaControllerShow) {
		mMediaControllerShow = mediaControllerShow;
	}

	public SeekBar getMediaSeekBar() {
		return mMediaSeekBar;
	}

	public TextView getCurrentTime() {
		return mCurrentTime;
	}

	public TextView getTotalTime() {
		return mTotalTime;
	}

	/**
	 * Show cancels any pending hide and posts a show only if the controls are hidden; hide cancels
	 * any pending show and schedules a hide after MEDIA_CONTROLLER_DELAY ms only if they are
	 * shown. A tap therefore shows the controls on press and hides them 3 s after release, and a
	 * new press within those 3 s cancels the hide.
	 */
	private void requestMediaController(boolean showController) {
		if (showController) {
			mMediaControllerHandler.removeMessages(MEDIA_CONTROLLER_HIDE);
			if (!mMediaControllerShow) {
				mMediaControllerHandler.sendEmptyMessage(MEDIA_CONTROLLER_SHOW);
			}
		} else {
			mMediaControllerHandler.removeMessages(MEDIA_CONTROLLER_SHOW);
			if (mMediaControllerShow) {
				mMediaControllerHandler.sendEmptyMessageDelayed(MEDIA_CONTROLLER_HIDE, MEDIA_CONTROLLER_DELAY);
			}
		}
	}

	public void setVideoPlayer(View view) {
		mMediaControllerHandler = new MediaControllerHandler(this);

		// Returning true consumes the gesture, which is what lets this listener receive the
		// matching UP or CANCEL that schedules the hide.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						requestMediaController(true);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						requestMediaController(false);
						break;
				}
				return true;
			}
		});

		mMediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Holds the controls visible while dragging; releasing the thumb re-arms the
				// delayed hide.
				mSeekBarOnSeek = true;
				requestMediaController(true);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// After playback has ended, the player is stopped and restarted so that the seek
				// which follows applies to running media.
				if (mPlayState == Ended) {
					mMediaPlayer.stop();
					mMediaPlayer.play();
				}
				if (mMediaPlayer != null) {
					if (mMediaPlayer.isSeekable()) {
						// Progress is in milliseconds, because the timer sets the bar's max to the
						// media length in ms, so it goes straight to setTime.
						mMediaPlayer.setTime(mMediaSeekBar.getProgress());
					}

				}
				mSeekBarOnSeek = false;
				requestMediaController(false);
			}
		});

		mPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mMediaPlayer != null) {
					if (mPlaying) {
						mMediaPlayer.pause();
						mPlaying = false;
						mPause.setImageResource(R.drawable.media_button_play);
					} else {
						// Once ended, the player and its LibVLC are detached and released, and
						// startPlayVideo builds a new LibVLC and player for the same entry.
						if (mPlayState == Ended) {
							mMediaPlayer.getVLCVout().detachViews();
							mMediaPlayer.stop();
							mMediaPlayer.release();
							mLibVLC.release();
							mMediaPlayer = null;
							startPlayVideo();
						}
						mMediaPlayer.play();
						mPlaying = true;
						mPause.setImageResource(R.drawable.media_button_pause);
					}
				}
			}
		});

		mCaptureImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Observable.create(new Observable.OnSubscribe<Void>() {
					@Override
					public void call(Subscriber<? super Void> subscriber) {
					}
				}).subscribeOn(Schedulers.io()).subscribe();

			}

		});

		// Back finishes the hosting activity; onDestroyView then releases the player.
		mBackImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		mFullImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DeviceVideoPlayerActivity) getActivity()).toggleFullScreen();
			}
		});
	}

	/**
	 * Builds a fresh LibVLC and MediaPlayer for mMediaList[mMediaIndex], attaches the surface,
	 * starts playback and the progress timer. It overwrites mLibVLC and mMediaPlayer without
	 * releasing them, so a caller releases the previous pair first, as the Ended branch of the
	 * pause button does.
	 */
	public void startPlayVideo() {
		try {
			final ArrayList<String> args = new ArrayList<>();
			// Selects LibVLC's android-display video output module.
			args.add("--vout=android-display");
			mLibVLC = new LibVLC(getContext(), args);

			mMediaPlayer = new MediaPlayer(mLibVLC);
			Media media = new Media(mLibVLC, Uri.parse(mSuffix + mMediaList.get(mMediaIndex)));
			// Disables hardware decoding, so the stream is decoded in software.
			media.setHWDecoderEnabled(false, false);
			mMediaPlayer.setMedia(media);

			final IVLCVout vout = mMediaPlayer.getVLCVout();
			// Attaching passes this fragment as the OnNewVideoLayoutListener, which routes size
			// reports to onNewVideoLayout.
			if (!vout.areViewsAttached()) {
				vout.setVideoView(mVideoSurface);
				vout.addCallback(this);
				vout.attachViews(this);
			}

			mMediaPlayer.play();
			mPlaying = true;

			startVideoProgressTimerIfNeed();
		} catch (Exception e) {
			Log.i(TAG, "onCreateView: error play vlc");
			e.printStackTrace();
		}
	}

	/**
	 * Ticks every 500 ms on the main thread, so the callback can touch views directly. The null
	 * guard makes repeated calls, such as the rebuild after Ended, keep the timer already running.
	 */
	private void startVideoProgressTimerIfNeed() {
		if (mVideoProgressTimerSubscription == null) {

			mVideoProgressTimerSubscription = Observable.interval(500, 500, TimeUnit.MILLISECONDS)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Long>() {
						@Override
						public void call(Long aLong) {

							// Skips ticks while the player is being rebuilt or after it was
							// released.
							if (mMediaPlayer == null) {
								return;
							}

							final int currentTime;
							int totalTime;
							totalTime = (int) mMediaPlayer.getLength();
							currentTime = (int) mMediaPlayer.getTime();
							mPlayState = mMediaPlayer.getPlayerState();
							Media currentMedia = mMediaPlayer.getMedia();
							currentMedia.getState();
							currentMedia.release();

							// Reaching the end flips the button back to play, and the next press
							// then rebuilds the player in the pause click handler.
							if (mPlayState == Ended) {
								mPause.setImageResource(R.drawable.media_button_play);
								mPlaying = false;
							}

							// Max and progress are both in milliseconds, which the seek handler
							// relies on.
							mMediaSeekBar.setMax(totalTime);
							mTotalTime.setText(durationToString(mMediaPlayer.getLength()));

							// A negative time means the player has no position yet; the label then
							// shows the invalid-time text and the bar rests at 0.
							if (currentTime >= 0) {
								mCurrentTime.setText(durationToString(currentTime));
								if (!mSeekBarOnSeek) {
									mMediaSeekBar.setProgress(currentTime);
								}
								mCurrentTime.getText().toString().equals(mTotalTime.getText().toString());

							} else {
								mCurrentTime.setText(R.string.player_invalid_time);
								if (!mSeekBarOnSeek) {
									mMediaSeekBar.setProgress(0);
								}
							}

						}
					});
		}
	}

	private void stopVideoProgressTimerIfNeed() {
		if (mVideoProgressTimerSubscription != null) {
			if (!mVideoProgressTimerSubscription.isUnsubscribed()) {
				mVideoProgressTimerSubscription.unsubscribe();
			}
			mVideoProgressTimerSubscription = null;
		}
	}

	/**
	 * Formats milliseconds as MM:SS, padding both parts to two digits; sub-second remainders are
	 * dropped and minutes are not folded into hours. Examples: 125000 ms is 125 s, 2 min remainder
	 * 5, giving "02:05"; 754000 ms gives "12:34"; 3700000 ms gives "61:40".
	 */
	public String durationToString(long duration) {
		String result = "";
		long second = duration / 1000;
		long minute = second / 60;
		long remainderSecond = second % 60;

		if (minute > 9) {
			if (remainderSecond > 9) {
				result = minute + ":" + remainderSecond;
			}
			if (remainderSecond <= 9) {
				result = minute + ":0" + remainderSecond;
			}
		}
		if (minute <= 9) {
			if (remainderSecond > 9) {
				result = "0" + minute + ":" + remainderSecond;
			}
			if (remainderSecond <= 9) {
				result = "0" + minute + ":0" + remainderSecond;
			}
		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();

		// The map object is fetched once, and the GPS file is loaded only after mAmap is set,
		// because setUpMap draws nothing while mAmap is null.
		if (mAmap == null) {
			mAmap = mMapView.getMap();
			openGPSData(mFileName);
		}


		// Reattaches the surface and resumes playback only if the vout has lost its views; while
		// the attachment made in startPlayVideo is still in place, nothing happens here.
		final IVLCVout vout = mMediaPlayer.getVLCVout();
		if (!vout.areViewsAttached()) {
			vout.setVideoView(mVideoSurface);
			vout.addCallback(this);
			vout.attachViews();
			mMediaPlayer.play();
			mPlaying = true;
		}
	}

	@Override
	public void onDestroyView() {

		// The player is stopped and released before its LibVLC instance, and both are nulled so
		// any timer tick still arriving returns early.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		if (mLibVLC != null && !mLibVLC.isReleased()) {
			Log.i(TAG, "onDestroyView: ****");
			mLibVLC.release();
			mLibVLC = null;
		}

		Log.i(TAG, "onDestroyView: -----");

		// Both interval timers are cancelled so that no tick touches views after they are gone.
		stopVideoProgressTimerIfNeed();

		if (mSubscription != null && !mSubscription.isUnsubscribed()) {
			mSubscription.unsubscribe();
		}

		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the video while the fragment is not in the foreground.
		mMediaPlayer.pause();
		mMapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	/**
	 * Loads the GPS track stored for this video: the name with ".MOV" replaced by ".NMEA" (for
	 * example "A.MOV" becomes "A.NMEA") inside the storage's gpsdata directory. A missing
	 * directory returns without touching the layout; a missing or empty file hides the map through
	 * setGpsLayout(0).
	 */
	public void openGPSData(String mediaName) {
		mediaName = mediaName.replace(".MOV", ".NMEA");
		String parent = mLocalStorage.gpsdataDir();
		File parentFile = new File(parent);
		if (!parentFile.exists()) {
			return;
		}
		File file = new File(parentFile, mediaName);
		if (file.exists() && file.length() > 0) {
			try {
				FileInputStream fis = new FileInputStream(file);
				// The whole file is read into one buffer sized from its length and decoded with
				// the platform default charset.
				int length = (int) file.length();
				byte[] temp = new byte[length];
				if (length == fis.read(temp)) {
					Log.i(TAG, "openGPSData: read GPSData success");
				}
				fis.close();
				String res = new String(temp);

				GPSDataAnalysis gpsDataAnalysis = new GPSDataAnalysis();
				// GPSDataAnalysis turns the text into fixes; setUpMap then converts and draws
				// them.
				mGPSDataList = gpsDataAnalysis.analysisGPS(res);
				mGpsExist = true;
				// setGpsLayout acts only on 0, so passing 1 leaves the layout as inflated, with
				// the map shown.
				setGpsLayout(1);
				setUpMap();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			setGpsLayout(0);

		}
	}


	/**
	 * For 0, makes the play area full width, centres it in the parent and hides the map; any other
	 * value changes nothing.
	 */
	public void setGpsLayout(int i) {
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (i == 0) {
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mPlayLayout.setLayoutParams(rlp);
			mMapLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Draws the recorded route: each fix is converted from raw GPS coordinates to the map's
	 * coordinate system and the camera jumps to the first fix at zoom 20. A blue 5 px line joins
	 * the fixes when there are two or more, and start and end markers go on the first and last fix
	 * (the same point when there is only one). Then the moving marker starts.
	 */
	public void setUpMap() {

		if (mGPSDataList != null && mGPSDataList.size() > 0 && mAmap != null) {

			CoordinateConverter converter = new CoordinateConverter(getContext());
			converter.from(CoordinateConverter.CoordType.GPS);

			GPSDataAnalysis.GPSData gpsData = mGPSDataList.get(0);
			// getWeidu() is used as latitude and getJingdu() as longitude.
			converter.coord(new LatLng(gpsData.getWeidu(), gpsData.getJingdu()));
			LatLng latlon = converter.convert();

			mAmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlon, 20));

			mLocationList = new ArrayList<>();
			// The converter is reused; each coord call replaces its input before convert runs.
			for (GPSDataAnalysis.GPSData gpsdata : mGPSDataList) {
				double weidu = gpsdata.getWeidu();
				double jingdu = gpsdata.getJingdu();
				converter.coord(new LatLng(weidu, jingdu));
				latlon = converter.convert();
				mLocationList.add(latlon);
			}



			if (mLocationList.size() > 1) {
				PolylineOptions mp = new PolylineOptions();
				for (LatLng latLng : mLocationList) {
					mp.add(latLng);
				}
				mp.width(5).geodesic(true).color(Color.BLUE);
				mAmap.addPolyline(mp);
			} else {
				Log.i(TAG, "no point");
			}

			MarkerOptions staratMarkerOption = new MarkerOptions();
			MarkerOptions endMarkerOption = new MarkerOptions();
			staratMarkerOption.position(mLocationList.get(0));
			staratMarkerOption.draggable(false);
			staratMarkerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.start)));
			staratMarkerOption.setFlat(true);
			endMarkerOption.position(mLocationList.get(mLocationList.size() - 1));
			endMarkerOption.draggable(false);
			endMarkerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.end)));
			endMarkerOption.setFlat(true);
			mAmap.addMarker(staratMarkerOption);
			mAmap.addMarker(endMarkerOption);

			addMarkersToMap();

		}
	}

	/**
	 * Subscription of the marker timer; null until addMarkersToMap runs, and checked there so only
	 * one marker timer exists.
	 */
	private Subscription mSubscription;

	/**
	 * After 200 ms, then every 1000 ms, replaces the moving marker and centres the camera on
	 * mLocationList[mMapListIndex]. The index is the playback time in whole seconds (12345 ms
	 * gives 12), which pairs one fix with each second. Ticks are observed on the main thread, so the
	 * callback runs there.
	 */
	private void addMarkersToMap() {

		if (markerOption == null) {
			markerOption = new MarkerOptions();
		}

		if (mSubscription == null) {
			mSubscription = Observable.interval(200, 1000, TimeUnit.MILLISECONDS)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Long>() {
						@Override
						public void call(Long aLong) {
							if (mMarker != null) {
								// The previous marker is removed first on every tick, so at most
								// one moving marker is on the map.
								mMarker.remove();
							}
							if (mMediaPlayer == null) {
								Log.i(TAG, "call: null");
								return;
							}
							// Once mMapListIndex reaches the list size, the marker removed above
							// is not redrawn, so it vanishes after the last fix.
							if (markerOption != null && mLocationList != null && mMapListIndex < mLocationList.size() && mLocationList.get(mMapListIndex) != null) {

								markerOption.position(mLocationList.get(mMapListIndex));

								markerOption.draggable(true);
								markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.poi_marker_pressed)));
								markerOption.setFlat(true);

								mMarker = mAmap.addMarker(markerOption);
								mAmap.moveCamera(CameraUpdateFactory.changeLatLng(mLocationList.get(mMapListIndex)));
								if (mMediaPlayer != null) {
									int time = (int) mMediaPlayer.getTime();

									if (time >= 0) {
										// The index is updated after drawing, so each tick shows
										// the fix chosen on the previous tick.
										mMapListIndex = time / 1000;
									}
								}
							}
						}
					});
		}
	}

	@Override
	public void onMapLoaded() {
		if (mLocationList == null) {
			return;
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		LatLngBounds bounds = builder.include(mLocationList.get(0))
				.include(mLocationList.get(mLocationList.size() - 1)).build();
		mAmap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
	}

	/**
	 * Static, with a weak reference, so delayed messages such as the 3 s hide do not keep a
	 * destroyed fragment alive; messages for a collected fragment are dropped.
	 */
	static class MediaControllerHandler extends Handler {

		WeakReference<DeviceVideoPlayerFragment> mFragmentWeakReference;

		public MediaControllerHandler(DeviceVideoPlayerFragment fragment) {
			mFragmentWeakReference = new WeakReference<DeviceVideoPlayerFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceVideoPlayerFragment fragment = mFragmentWeakReference.get();
			if (fragment != null) {
				switch (msg.what) {
					case MEDIA_CONTROLLER_PROCESS:
						int totalTime = msg.arg1;
						int currentTime = msg.arg2;
						fragment.getCurrentTime().setText(currentTime);
						fragment.getTotalTime().setText(totalTime);
						fragment.getMediaSeekBar().setMax(totalTime);
						fragment.getMediaSeekBar().setProgress(currentTime);
						break;
					// Hide and show switch the control bar, pause button and back bar together and
					// update the flag that requestMediaController reads.
					case MEDIA_CONTROLLER_HIDE:
						fragment.getMediaController().setVisibility(View.GONE);
						fragment.getPauseLayout().setVisibility(View.GONE);
						fragment.getBackLayout().setVisibility(View.GONE);
						fragment.setMediaControllerShow(false);
						break;
					case MEDIA_CONTROLLER_SHOW:
						fragment.getMediaController().setVisibility(View.VISIBLE);
						fragment.getPauseLayout().setVisibility(View.VISIBLE);
						fragment.getBackLayout().setVisibility(View.VISIBLE);
						fragment.setMediaControllerShow(true);
						break;
				}
			}
		}
	}

	/**
	 * Each layout change of the preview container cancels any queued resize and posts a new one,
	 * so a burst of changes produces a single setPreviewSurfaceSize after the current layout pass
	 * rather than changing layout params inside it.
	 */
	private void setPreviewSurfaceResizeCallback() {
		mPreviewSurfaceLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			private final Runnable mRunnable = new Runnable() {
				@Override
				public void run() {
					setPreviewSurfaceSize();
				}
			};

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				mResizeHandler.removeCallbacks(mRunnable);
				mResizeHandler.post(mRunnable);
			}
		});
	}

	/**
	 * Landscape adds the window fullscreen flag, which hides the status bar; any other orientation
	 * clears it.
	 */
	private void adaptOrientationView(int orientation) {
		switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				Window window = getActivity().getWindow();
				if (null == window) {
					return;
				}
				window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				break;
			default:
				window = getActivity().getWindow();
				if (null == window) {
					return;
				}
				window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				break;
		}
	}

	private void setPreviewSurfaceSize() {

		adaptOrientationView(getResources().getConfiguration().orientation);

		boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

		if (isLandscape) {
			ViewGroup.LayoutParams lp = mPreviewSurfaceLayout.getLayoutParams();
			// Params are set only when they differ, because setLayoutParams triggers another
			// layout and thus another posted resize; without this check the two would keep
			// re-triggering each other.
			if (lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				mPreviewSurfaceLayout.setLayoutParams(lp);
				mPreviewSurfaceLayout.invalidate();
			}
			mFullImage.setImageResource(R.drawable.ic_unfullscreen);
		} else {
			ViewGroup.LayoutParams lp = mPreviewSurfaceLayout.getLayoutParams();
			if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				mPreviewSurfaceLayout.setLayoutParams(lp);
				mPreviewSurfaceLayout.invalidate();
			}
			mFullImage.setImageResource(R.drawable.ic_fullscreen);
		}

		if (null == getActivity()) {
			return;
		}

		// The surface is not resized until the video size is known.
		if (mVideoWidth * mVideoHeight <= 0) {
			return;
		}

		if (mVideoSurface == null || mSurfaceHolder == null) {
			return;
		}

		double surface_width, surface_height;
		if (isLandscape) {
			Window window = getActivity().getWindow();
			if (null == window) {
				return;
			}
			View decorView = window.getDecorView();
			if (null == decorView) {
				return;
			}
			decorView.invalidate();
			surface_width = decorView.getWidth();
			surface_height = decorView.getHeight();
			// In landscape the width is taken as the longer side, swapping the values if the decor
			// view still reports portrait sizes.
			if (surface_width < surface_height) {
				Log.i(TAG, "exchange surface_width and surface_height, why this happen in LANDSCAPE?");
				final double temp = surface_width;
				surface_width = surface_height;
				surface_height = temp;
			}
		} else {
			View container = mPreviewSurfaceLayout;
			if (null == container) {
				return;
			}
			surface_width = container.getWidth();
			surface_height = container.getHeight();
		}
		if (surface_width * surface_height <= 0) {
			return;
		}
		double displayWidth, displayHeight;

		double viewWidth = surface_width;
		double viewHeight = surface_height;
		// fit a 16:9 frame into the available area
		double ar = 16.0 / 9.0;
		// An area wider than 16:9 fills the height, and a narrower one fills the width. For
		// example, a 1080×800 portrait container has a ratio of 1.35, below 1.78, so the box is
		// 1080×607; a 2340×1080 landscape screen has a ratio of 2.17, so the box is 1920×1080.
		if (viewWidth / viewHeight < ar) {
			displayHeight = viewWidth / ar;
			displayWidth = viewWidth;
		} else {
			displayWidth = viewHeight * ar;
			displayHeight = viewHeight;
		}

		// The buffer keeps the video's pixel size while the view is laid out at the fitted box, so
		// each frame is scaled into that box.
		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();
		lp.width = (int) displayWidth;
		lp.height = (int) displayHeight;
		mVideoSurface.setLayoutParams(lp);
		mVideoSurface.invalidate();
	}
}
