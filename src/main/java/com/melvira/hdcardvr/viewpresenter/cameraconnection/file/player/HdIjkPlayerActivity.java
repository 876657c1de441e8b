/*
 * Plays one recorded video in a JZVD player backed by JZMediaIjkplayer. When a matching .NMEA file
 * exists in local storage, it draws that route on an AMap and moves a marker along it as playback
 * advances. onCreate binds views, injects the domain, reads the extras and starts playback. The
 * first onResume fetches the map, and 500 ms later openGPSData parses the file through
 * GPSDataAnalysis and hands the points to setUpMap, which starts a once-a-second marker update. A
 * layout listener keeps the preview area and the window's full-screen flag in step with
 * orientation.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class HdIjkPlayerActivity extends AppCompatActivity implements AMap.OnMapLoadedListener {
    private static final String TAG = "HdIjkPlayerActivity";
    public static final String MEDIA_URLS_KEY  = "media_urls_key";
    public static final String CURRENT_MEDIA_URL_INDEX_KEY = "current_media_url_index_key";
    public static final String FILE_NAME = "file_name";
    public static final String VIDEO_TYPE = "video_type";

    private List<String> mMediaUrls = null;
    private int mCurrentMediaUrlIndex = 0;
    private String mFileName;
    private String mVideoType;

    /**
     * Filled by the application component in onCreate; it must be set before mLocalStorage is read
     * from it.
     */
    @Inject
    DeviceConnectionDomain mDeviceConnectionDomain;
    private LocalStorage mLocalStorage;

    @BindView(R.id.play_layout)  RelativeLayout mPlayLayout;
    @BindView(R.id.videoplayer)  JzvdStd mJzvdStd;
    @BindView(R.id.preview_surface_layout)  RelativeLayout mPreviewSurfaceLayout;

    //map related
    @BindView(R.id.map_layout) FrameLayout mMapLayout;
    @BindView(R.id.map_view) MapView mMapView;
    private AMap mAmap;
    private ArrayList<GPSDataAnalysis.GPSData> mGPSDataList;
    private Marker mMarker;
    /**
     * Same points as mGPSDataList converted to map coordinates, index for index.
     */
    private ArrayList<LatLng> mLocationList;
    private Subscription mSubscription;
    private MarkerOptions markerOption;
    /**
     * Index into mLocationList for the moving marker, taken from playback time in whole seconds.
     */
    private int mMapListIndex = 0;
    private boolean mGpsExist = false;

    /**
     * Created during construction on the main thread, so posted resize work runs there.
     */
    private Handler mResizeHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hd_ijkplayer);
        // Views must be bound before setPreviewSurfaceResizeCallback, which attaches a listener to
        // mPreviewSurfaceLayout.
        ButterKnife.bind(this);

        setPreviewSurfaceResizeCallback();

        ApplicationComponentContext app = (ApplicationComponentContext) getApplication();
        // Injection has to come before the domain is read just below.
        app.getComponent().inject(this);

        mLocalStorage = mDeviceConnectionDomain.getDeviceInfo().getLocalStorage();
        Bundle extras = getIntent().getExtras();
        mMediaUrls = extras.getStringArrayList(MEDIA_URLS_KEY);
        mCurrentMediaUrlIndex = extras.getInt(CURRENT_MEDIA_URL_INDEX_KEY, 0);
        mFileName = extras.getString(FILE_NAME, " ");
        mVideoType = extras.getString(VIDEO_TYPE, "");

        // The media interface is global to Jzvd and is set before setUp. With SAVE_PROGRESS off,
        // the player does not resume from a stored position.
        Jzvd.setMediaInterface(new JZMediaIjkplayer());
        Jzvd.SAVE_PROGRESS = false;
        Jzvd.setVideoImageDisplayType(1);

        startPlayVideo();

        // The player's own full-screen button is rerouted to the orientation toggle, so full
        // screen on this activity means landscape.
        mJzvdStd.fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: toggleFullScreen()");
                toggleFullScreen();
            }
        });
        // MapView needs every lifecycle call forwarded: onCreate here, and onResume, onPause,
        // onSaveInstanceState and onDestroy below.
        mMapView.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves landscape, then lets Jzvd consume it if it has a state to back out of,
        // and only otherwise closes the activity.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            toggleFullScreen();
            return;
        }
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases every Jzvd player whenever the activity pauses.
        Jzvd.releaseAllVideos();
        mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        // mAmap is null only on the first resume, so the load listener and the GPS load are set up
        // once per activity instance. The timer fires once after 500 ms and runs openGPSData on
        // the main thread, where it touches views and the map.
        if (mAmap == null) {
            mAmap = mMapView.getMap();
            mAmap.setOnMapLoadedListener(this);
            Observable.timer(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            openGPSData(mFileName);
                        }
                    });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the per-second marker updates started by addMarkersToMap before the map view is
        // destroyed.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        mMapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    public void toggleFullScreen() {
        // Portrait variants go to landscape, and anything else, including an unspecified
        // orientation, goes to portrait.
        int current = getRequestedOrientation();
        switch (current) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    public void startPlayVideo () {
        // mCurrentMediaUrlIndex must lie within mMediaUrls or get throws. setUp is given the file
        // name as the title.
        String url = mMediaUrls.get(mCurrentMediaUrlIndex);
        Log.i(TAG, "startPlayVideo: url = " + url);
        mJzvdStd.setUp(url, mFileName, 0);
        mJzvdStd.startButton.performClick();
        mJzvdStd.startVideo();
    }

    /**
     * Only 0 is handled: it centers the player and hides the map. Any other value, such as the 1
     * passed once GPS data loads, leaves the inflated layout as it is.
     */
    public void setGpsLayout(int enable){
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (enable){
            case 0: //video layout
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                mPlayLayout.setLayoutParams(layoutParams);
                mMapLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onMapLoaded() {
        if (mLocationList == null){
            return;
        }

        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(mLocationList.get(0))
                .include(mLocationList.get(mLocationList.size()-1))
                .build();

        mAmap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,150));
    }

    public void openGPSData(String videoFileName){
        // For CLIP0001.MOV this looks for CLIP0001.NMEA. replace is case-sensitive, so a name
        // ending in .mov is looked up unchanged.
        String gpsdataFileName = videoFileName.replace(".MOV", ".NMEA");
        String gpsDir = mLocalStorage.gpsdataDir();

        File mkFile = new File(gpsDir);
        // A missing directory, or a missing or empty file, falls back to the video-only layout.
        if(!mkFile.exists()){
            setGpsLayout(0);
            return;
        }
        File hdfile = new File(mkFile, gpsdataFileName);
        if(!hdfile.exists() || hdfile.length() <= 0){
            Log.d(TAG, "openGPSData: failed !!!");
            setGpsLayout(0);
            return;
        }
        //read NMEA data
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(hdfile);
            // The whole file is read into one buffer sized from its length and decoded with the
            // platform default charset.
            int size = (int) hdfile.length();
            byte[] buffer = new byte[size];
            if (size == inputStream.read(buffer)){
                Log.i(TAG, "openGPSData: read GPSData success");
            }
            inputStream.close();

            String data = new String(buffer);

            // The text must begin with a $GPRMC sentence to count as GPS data; anything else falls
            // back to the video-only layout.
            if (!data.startsWith("$GPRMC")){
                Log.d(TAG, "invalid gps data");
                setGpsLayout(0);
                return;
            }

            /*Store GPS Data*/
            mGPSDataList = new GPSDataAnalysis().analysisGPS(data);
            mGpsExist = true;
            setGpsLayout(1);
            setUpMap();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setUpMap(){
        // Needs both parsed points and the map. The non-empty check also guarantees mLocationList
        // gets at least one point for the markers below.
        if (mGPSDataList==null || mGPSDataList.size()<=0 || mAmap == null) {
            return;
        }

        // One converter, set to take raw GPS coordinates, is reused: each coord call replaces the
        // input, and convert returns it in the map's coordinate system.
        CoordinateConverter converter  = new CoordinateConverter(this);
        converter.from(CoordinateConverter.CoordType.GPS);
        //set start point to map center
        GPSDataAnalysis.GPSData gpsData = mGPSDataList.get(0);
        converter.coord(new LatLng(gpsData.getWeidu(), gpsData.getJingdu()));
        LatLng desLatLng = converter.convert();
        mAmap.moveCamera(CameraUpdateFactory.newLatLngZoom(desLatLng,20));//缩放

        // Built in the same order as mGPSDataList, so index i is the i-th valid record.
        mLocationList = new ArrayList<>();
        for (GPSDataAnalysis.GPSData point:mGPSDataList){
            LatLng latLng = new LatLng(point.getWeidu(), point.getJingdu());
            converter.coord(latLng);
            desLatLng = converter.convert();
            mLocationList.add(desLatLng);
        }

        // A polyline needs at least two points. A single point still gets start and end markers,
        // both at the same place.
        if (mLocationList.size() > 1) {
            /*设置路线*/
            PolylineOptions polylineOptions = new PolylineOptions();
            for (LatLng latLng : mLocationList) {
                polylineOptions.add(latLng);
            }
            polylineOptions.width(5).geodesic(true).color(Color.BLUE);
            mAmap.addPolyline(polylineOptions);
        } else {
            Log.i(TAG, "no point");
        }
        /*设置起点 终点*/
        MarkerOptions startMarkerOptions = new MarkerOptions();
        MarkerOptions endMarkerOptions = new MarkerOptions();
        //设置点的位置，经纬度
        startMarkerOptions.position(mLocationList.get(0));
        startMarkerOptions.draggable(false);//设置Marker不可拖动
        startMarkerOptions.icon(
                BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                        getResources(), R.drawable.start)));
        startMarkerOptions.setFlat(true);//设置marker平贴地图效果

        endMarkerOptions.position(mLocationList.get(mLocationList.size()-1));
        endMarkerOptions.draggable(false);//设置Marker不可拖动
        endMarkerOptions.icon(
                BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                        getResources(), R.drawable.end)));
        endMarkerOptions.setFlat(true);//设置marker平贴地图效果

        mAmap.addMarker(startMarkerOptions);
        mAmap.addMarker(endMarkerOptions);
        addMarkersToMap();
    }

    private void addMarkersToMap() {
        // One MarkerOptions instance is reused for every moving-marker update.
        if (markerOption == null) {
            markerOption = new MarkerOptions();
        }
        if (mSubscription == null) {
            // Only one interval runs per activity: the first tick comes after 200 ms, then one
            // every second, delivered on the main thread.
            mSubscription = Observable.interval(200, 1000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            // The previous moving marker is removed before a new one is added, so
                            // at most one shows.
                            if (mMarker != null) mMarker.remove();
                            if (markerOption != null && mLocationList!= null) {
                                if (mMapListIndex < mLocationList.size() && mLocationList.get(mMapListIndex)!=null) {
                                    markerOption.position(mLocationList.get(mMapListIndex));
                                    markerOption.draggable(true);
                                    markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                                            getResources(), R.drawable.poi_marker_pressed)));
                                    markerOption.setFlat(true);
                                    mMarker = mAmap.addMarker(markerOption);

                                    mAmap.moveCamera(CameraUpdateFactory.changeLatLng(mLocationList.get(mMapListIndex)));
                                    // The index for the next tick comes from playback time. At
                                    // 12,345 ms it becomes 12, so the marker drawn one second
                                    // later sits on the thirteenth point, lagging playback by one
                                    // tick.
                                    mMapListIndex = (int) (mJzvdStd.getCurrentPositionWhenPlaying() / 1000);
                                }
                            }
                        }
                    });
        }
    }

    private void setPreviewSurfaceResizeCallback() {
        mPreviewSurfaceLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Keeping the runnable as a field lets removeCallbacks match the pending post.
            private final Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    setPreviewSurfaceSize();
                }
            };
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A burst of layout passes collapses into one setPreviewSurfaceSize call on a
                // later loop of the main thread.
                mResizeHandler.removeCallbacks(mRunnable);
                mResizeHandler.post(mRunnable);
            }
        });
    }

    /**
     * Landscape hides the status bar with FLAG_FULLSCREEN; any other orientation clears it.
     */
    private void adaptOrientationView(int newConfig){
        switch (newConfig) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                Window window = getWindow();
                if (window == null) return;
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            }
            default: {
                Window window = getWindow();
                if (window == null) return;
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            }
        }
    }

    private void setPreviewSurfaceSize() {
        adaptOrientationView(getResources().getConfiguration().orientation);

        boolean fullscreen = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        if (fullscreen) {
            ViewGroup.LayoutParams layoutParams = mPreviewSurfaceLayout.getLayoutParams();
            // Height is only changed when it differs, because setLayoutParams triggers another
            // layout change, which posts this again. Without the check the two would keep
            // re-triggering each other.
            if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mPreviewSurfaceLayout.setLayoutParams(layoutParams);
                mPreviewSurfaceLayout.invalidate();
            }
        } else {
            ViewGroup.LayoutParams layoutParams = mPreviewSurfaceLayout.getLayoutParams();
            if (layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mPreviewSurfaceLayout.setLayoutParams(layoutParams);
                mPreviewSurfaceLayout.invalidate();
            }
        }
    }
}
