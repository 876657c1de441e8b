package com.bririrex.app.sdk.bz.devicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.bz.config.model.DeviceInfo2;
import com.bririrex.app.sdk.bz.connect.net.NetManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.wifi.model.ConnectStatus;
import com.bririrex.app.sdk.message.MessageDispatcher;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection to the cameras: the download mode (direct from the camera or through the
 * module's DDS port), the phone's H.265 decoding support, the bound cameras and the phone's
 * state (battery, connection).
 */
public class ConnectionManager extends MessageDispatcher {
    public static final int DIRECT_MODE = 0;
    public static final int DDS_MODE = 1;
    public static final int DECODE_NOT_SUPPORT_H265 = 0;
    public static final int DECODE_SUPPORT_H265 = 1;
    public static final int DISCONNECTED = 0;
    public static final int CONNECTED = 1;
    public static volatile int currentMode = DIRECT_MODE;
    public static volatile int targetMode = DIRECT_MODE;
    public static volatile int hardDecodeState = DECODE_NOT_SUPPORT_H265;
    public static volatile int state = DISCONNECTED;
    public static boolean isTallScreen;

    private final Context context;
    public final NetManager netManager;
    public final ConnectStatus wifiHandler = ConnectStatus.instance;
    public final List<CameraDevice> boundDevices = new ArrayList<CameraDevice>();
    public DeviceInfo2 mainDevice;
    public final StateMonitor stateMonitor = new StateMonitor();
    public final StateMonitor deviceStateMgr = stateMonitor;
    public final StateMonitor batteryService = stateMonitor;
    public final StateMonitor storageService = stateMonitor;
    public ConnectionTask connectionTask;
    /** The managers watching the phone's state (init): told when a camera logs in or goes. */
    private static final List<WeakReference<ConnectionManager>> watching = new CopyOnWriteArrayList<WeakReference<ConnectionManager>>();
    /** The power receiver registered by init, until release. */
    private BroadcastReceiver powerReceiver;

    public ConnectionManager() {
        this(null);
    }

    public ConnectionManager(Context context) {
        this.context = context;
        this.netManager = new NetManager();
    }

    public static int getCpuCount() { return Runtime.getRuntime().availableProcessors(); }

    /** The access point of the camera being set up. */
    public String apBssid, apSsid;

    public void recordTargetAp(String bssid, String ssid) { setApInfo(bssid, ssid); }

    public void setApInfo(String bssid, String ssid) {
        apBssid = bssid;
        apSsid = ssid;
    }

    /** Watches the phone's power (131073 on each change) and the camera's connection (131074, see setDeviceConnected). */
    public void init() {
        stateMonitor.checkState();
        stateMonitor.deviceState.connected = state == CONNECTED;
        watching.add(new WeakReference<ConnectionManager>(this));
        if (context == null) return;
        IntentFilter power = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        power.addAction(Intent.ACTION_POWER_CONNECTED);
        power.addAction(Intent.ACTION_POWER_DISCONNECTED);
        if (powerReceiver != null) context.unregisterReceiver(powerReceiver);
        powerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                stateMonitor.checkState();
                // posted: the sticky state comes at registering, before the owner has registered its listeners
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyMsg(131073, stateMonitor.batteryState);
                    }
                });
            }
        };
        context.registerReceiver(powerReceiver, power);
    }

    /** Stops watching the phone's state (see init). */
    public void release() {
        for (WeakReference<ConnectionManager> r : watching) if (r.get() == this) watching.remove(r);
        if (powerReceiver != null) {
            context.unregisterReceiver(powerReceiver);
            powerReceiver = null;
        }
    }

    /** A camera logged in (true) or went (false): each watching manager keeps it and tells its listeners (131074). */
    public static void setDeviceConnected(boolean connected) {
        state = connected ? CONNECTED : DISCONNECTED;
        for (WeakReference<ConnectionManager> r : watching) {
            ConnectionManager m = r.get();
            if (m == null) {
                watching.remove(r);
            } else if (m.stateMonitor.deviceState.connected != connected) {
                m.stateMonitor.deviceState.connected = connected;
                m.notifyMsg(131074, connected);
            }
        }
    }

    public void updateMainDevice(DeviceInfo2 info) { mainDevice = info; }

    /** Replaces the bound cameras; with autoDownloadOnly, keeps those with auto-download on. */
    public synchronized void updateDevices(List<CameraDevice> devices, boolean autoDownloadOnly) {
        boundDevices.clear();
        if (devices == null) return;
        for (CameraDevice d : devices) if (!autoDownloadOnly || d.autoDownload) boundDevices.add(d);
    }

    public void disconnect() {
        state = DISCONNECTED;
        if (connectionTask != null) connectionTask.stop();
        stateMonitor.deviceState.connected = false;
    }

    /** A running connection attempt. */
    public static class ConnectionTask {
        private volatile boolean stopped;

        public void stop() { stopped = true; }

        public boolean isStopped() { return stopped; }
    }

    /** The phone's battery and the camera connection, as last checked. */
    public class StateMonitor {
        public final BatteryState batteryState = new BatteryState();
        public final DeviceState deviceState = new DeviceState();

        public void checkState() {
            if (context == null) return;
            Intent b = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (b != null) {
                int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                batteryState.level = level < 0 ? 100 : level * 100 / Math.max(1, scale);
                int st = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                batteryState.charging = st == BatteryManager.BATTERY_STATUS_CHARGING || st == BatteryManager.BATTERY_STATUS_FULL;
            }
        }

        public BatteryState getBatteryState() { return batteryState; }
        public BatteryState getBatteryInfo() { return batteryState; }
        public DeviceState getDeviceState() { return deviceState; }

        /** Whether the phone has room for a download (200 MB free). */
        public boolean hasEnoughSpace() {
            File dir = context == null ? null : context.getExternalFilesDir(null);
            if (dir == null && context != null) dir = context.getFilesDir();
            return dir == null || dir.getUsableSpace() > 200L * 1024 * 1024;
        }
    }

    public static class BatteryState {
        public int level = 100;
        public boolean charging;

        public int getLevel() { return level; }
        public boolean isCharging() { return charging; }
        /** Below 20 % and not charging. */
        public boolean isLow() { return level < 20 && !charging; }
    }

    public static class DeviceState {
        public boolean connected;

        public boolean isConnected() { return connected; }
    }
}
