/*
 * Hosts the player's stacked child views (video surface, map, landscape and portrait overlays,
 * status bar and control layer) and keeps their layout in step with the frame mode, the latest
 * device status and the screen orientation. Child views are looked up once, on the first layout
 * pass, and any mode or status set before that is stored and replayed then. Every status change
 * goes through updateFrameView, which picks content modes and map visibility, chooses the one
 * child that fits system windows, and pushes the status to the overlays and the media controller.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.playback.model.DeviceStatus;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.VLog;

import java.util.HashSet;

import org.videolan.libvlc.Util;

public class PlayerFrameLayout extends FrameLayout {
    private MediaControl mediaCtrl;
    private CameraDevice curDevice;

    private FrameMapView mapView;
    private FrameHorizontalShowView horizontalShowView;
    public FrameVerticalShowView verticalShowView;
    public FrameSurfaceView surfaceView;
    private PlayerStatusRelativeLayout statusLayout;
    private MediaCtrlLineLayouter controlLayouter;

    private DeviceStatus frameInfo;
    /**
     * Display mode; only 0, 1 and 2 are acted on, and device status is kept only in mode 2.
     */
    private int frameMode = 0;
    private HashSet<Object> viewSet = new HashSet<>();
    private boolean landscape = true;
    private boolean osdShow = false;
    /**
     * Set once by initViews; until then, methods that touch child views return early after storing
     * their input.
     */
    private boolean initialized = false;
    public WeakHandler<PlayerFrameLayout> postHelper = new WeakHandler<PlayerFrameLayout>(this) {
    };

    public PlayerFrameLayout(Context context) {
        super(context);
    }

    public PlayerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs on every layout pass but does its work only once, and it needs the inflated children,
     * so it cannot run from the constructors.
     */
    private void initViews(Context context) {
        if (initialized)
            return;
        landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        surfaceView = (FrameSurfaceView) findViewById(R.id.surface_view_lay);
        mapView = (FrameMapView) findViewById(R.id.map_view_lay);
        horizontalShowView = (FrameHorizontalShowView) findViewById(R.id.horizontal_show_view);
        verticalShowView = (FrameVerticalShowView) findViewById(R.id.vertical_show_view);
        statusLayout = (PlayerStatusRelativeLayout) findViewById(R.id.status_view);
        controlLayouter = (MediaCtrlLineLayouter) findViewById(R.id.control_surface_view);

        viewSet.add(surfaceView);
        viewSet.add(mapView);
        // Must be set before the two calls below, since both return early while uninitialized;
        // they replay the mode and status stored before the first layout.
        initialized = true;
        setFrameMode(frameMode);
        updateFrameView(frameInfo);
    }

    /**
     * Picks the portrait overlay when the status type is 1 or 2 in portrait, otherwise the control
     * layer; for example, type 2 in landscape selects the control layer.
     */
    private void applyFitsSystemWindows() {
        if (!Util.isICSOrLater()) {
            return;
        }
        if (!initialized) {
            return;
        }
        View topLayer = controlLayouter;
        if (null != frameInfo && frameInfo.type != 0 && frameInfo.type != 3) {
            if (frameInfo.type == 1 || frameInfo.type == 2) {
                if (!landscape) {
                    topLayer = verticalShowView;
                } else {
                    topLayer = controlLayouter;
                }
            }
        } else {
            topLayer = controlLayouter;
        }

        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.equals(topLayer)) {
                child.setFitsSystemWindows(true);
            } else {
                child.setFitsSystemWindows(false);
                // Clears padding that an earlier fitsSystemWindows pass may have applied, so a
                // child that loses the role keeps no stale insets.
                child.setPadding(0, 0, 0, 0);
            }
        }

    }

    public void hideMapView() {
        if (mapView != null) {
            mapView.setVisibility(View.GONE);
            mapView.onPause();
        }
    }


    public void attachView(View view) {

    }

    public void updateFrameView(DeviceStatus newFrameInfo) {
        if (null != newFrameInfo) {
            VLog.v("PlayerFrameLayout", "updateFrameView " + frameMode + " " + initialized + " " + newFrameInfo.type);
        }
        // Modes 0 and 1 discard the status, so the frame is laid out as if no status existed.
        frameInfo = frameMode == 2 ? newFrameInfo : null;
        applyFitsSystemWindows();
        // The status is stored before this check so initViews can replay it.
        if (!initialized)
            return;
        // No status, or type 0 or 3: the map is GONE in landscape or INVISIBLE in portrait, and
        // the video fills the screen or the top half. Types 1 and 2 split portrait into video on
        // top and map below; other type values keep the current content modes.
        if (null == frameInfo || frameInfo.type == 0 || frameInfo.type == 3) {
            mapView.setVisibility(landscape ? View.GONE : View.INVISIBLE);
            surfaceView.setContentMode(landscape ? AbsFrameView.ContentMode.full : AbsFrameView.ContentMode.half_top);
        } else if (frameInfo.type == 1 || frameInfo.type == 2) {
            if (!landscape) {
                mapView.setVisibility(View.VISIBLE);
                surfaceView.setContentMode(AbsFrameView.ContentMode.half_top);
                mapView.setContentMode(AbsFrameView.ContentMode.half_bottom);
            } else {
                mapView.setVisibility(View.GONE);
                surfaceView.setContentMode(AbsFrameView.ContentMode.full);
            }
        }
        mapView.updateGpsStatus(frameInfo);
        horizontalShowView.updateGpsStatus(frameInfo);
        if (null != mediaCtrl) {
            mediaCtrl.onFrameViewUpdate(frameInfo, landscape);
        }
        verticalShowView.onDeviceStateChanged(frameInfo, landscape);
        horizontalShowView.updateGpsStatusVisible(frameInfo, landscape);
        surfaceView.onDeviceStateChanged(frameInfo, landscape);
    }


    /**
     * With pending true the update is queued on postHelper and runs later instead of in this call;
     * releaseViews drops it if it is still queued.
     */
    public void updateFrameViewDelayed(final DeviceStatus newFrameInfo, boolean pending) {
        if (pending) {
            postHelper.post(new Runnable() {
                @Override
                public void run() {
                    updateFrameView(newFrameInfo);
                }
            });
        } else {
            updateFrameView(newFrameInfo);
        }
    }

    /**
     * When the current device's time flag is 1 the overlays stay shown whatever osdShow is;
     * otherwise osdShow true suppresses the landscape overlay and hides the sport info on the
     * surface.
     */
    public void setOsdShow(boolean osdShow) {
        this.osdShow = osdShow;
        VLog.v("PlayerFrameLayout", "updateFrameOsdShow:" + osdShow + " " + curDevice);
        if (null != curDevice && DeviceUtils.getTimeFlag(curDevice.getDeviceParam().playTime) == 1) {
            if (horizontalShowView != null) {
                horizontalShowView.setSuppressed(false);
            }
            if (null != surfaceView) {
                surfaceView.setSportInfoHidden(false);
            }
        } else {
            if (horizontalShowView != null) {
                horizontalShowView.setSuppressed(this.osdShow);
            }
            if (null != surfaceView) {
                surfaceView.setSportInfoHidden(this.osdShow);
            }
        }
    }

    public void refreshMapView() {
        updateFrameView(frameInfo);
        if (mapView != null) {
            mapView.onContentModeChanged();
        }
    }

    /**
     * Pending updates are removed first so none runs against released views.
     */
    public void releaseViews() {
        if (!initialized)
            return;
        postHelper.removeAll();
        surfaceView.release();
        mapView.release();
        horizontalShowView.unregisterListeners();
        verticalShowView.release();
    }

    public void pauseMapView() {
        if (null != mapView) {
            mapView.onPause();
        }
    }

    /**
     * Only forwards the configuration to the media controller; the stored orientation is changed
     * by onOrientationChanged.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != mediaCtrl) {
            mediaCtrl.onConfigChanged(newConfig);
        }
        if (mediaCtrl instanceof ExtendedMediaCtrl) {
            ((ExtendedMediaCtrl) mediaCtrl).refreshOrientation();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        initViews(getContext());
    }

    /**
     * Relays out only when the orientation actually flips, so repeated notifications for the same
     * orientation do nothing.
     */
    public void onOrientationChanged(Configuration newConfig) {
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape != isLandscape) {
            landscape = isLandscape;
            updateFrameView(frameInfo);
        }
    }

    public void setCurOprDevice(CameraDevice device) {
        curDevice = device;
    }

    /**
     * Stored before the initialized check so initViews can apply it later. Mode 2 hides GPS info
     * when the device's time flag is 1 and otherwise follows the global showGpsInfo setting; any
     * mode other than 0, 1 or 2 leaves GPS visibility as it was.
     */
    public void setFrameMode(int mode) {
        this.frameMode = mode;
        if (!initialized)
            return;
        if (frameMode == 0 || frameMode == 1) {
            horizontalShowView.setGpsInfoVisibility(false);
            surfaceView.setGpsInfoVisibility(false);
        } else if (frameMode == 2) {
            if (null != curDevice && DeviceUtils.getTimeFlag(curDevice.playTime) == 1) {
                horizontalShowView.setGpsInfoVisibility(false);
                surfaceView.setGpsInfoVisibility(false);
            } else {
                horizontalShowView.setGpsInfoVisibility(SdkManager.getInstance().settingMgr.playerConfig.showGpsInfo);
                surfaceView.setGpsInfoVisibility(SdkManager.getInstance().settingMgr.playerConfig.showGpsInfo);
            }
        }
    }

    /**
     * Also gives the controller a back-reference to this layout; the argument must be non-null
     * because it is dereferenced at once.
     */
    public void setMediaCtrl(MediaControl mediaCtrl) {
        this.mediaCtrl = mediaCtrl;
        this.mediaCtrl.setFrameLayout(this);
    }
}
