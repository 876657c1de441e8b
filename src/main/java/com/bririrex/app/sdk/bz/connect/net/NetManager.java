package com.bririrex.app.sdk.bz.connect.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.connect.ConnectListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.model.CloudDevice;
import com.bririrex.app.sdk.bz.devicemanager.ConnectResultListener;
import com.bririrex.app.sdk.bz.devicemanager.DeviceEventListener;
import com.bririrex.app.sdk.bz.user.UserHelper;
import com.bririrex.app.sdk.bz.wifi.model.ConnectStatus;
import com.bririrex.app.sdk.message.MessageDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's network side: the Wi-Fi handler, joining a camera's access point for a task
 * (connect ... endCycle), and the network messages. Its other names (netModule.netManager,
 * connectService.netManager) are this same object.
 */
public class NetManager extends MessageDispatcher {
    public final NetManager netManager = this;
    public final ConnectStatus wifiHandler = ConnectStatus.instance;
    public final NetManager connMgr = this;
    public final NetState netState = new NetState();
    public final UserHelper userHelper = new UserHelper();
    private final List<Object> listeners = new ArrayList<Object>();
    private String previousSsid;
    private boolean cycling;

    /** Whether commands go over the camera's Wi-Fi (true) or the cloud. */
    public static class NetState {
        public volatile boolean cmdChannel = true;

        public volatile boolean remoteMode;

        public boolean isCmdChannel() { return cmdChannel; }

        /** Commands go through the cloud (4G). */
        public boolean isRemoteMode() { return remoteMode; }
    }

    /** Whether a VPN is up (a VPN would route the camera's address away from its access point). */
    public static boolean isVpnActive() {
        Context c = SdkManager.getInstance().context;
        if (c == null) return false;
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true;
        }
        return false;
    }

    /** Starts a task's cycle: remembers the access point to go back to. */
    public void beginCycle() {
        cycling = true;
        previousSsid = wifiHandler.refresh().ssid;
    }

    /** Ends the cycle; with restore, rejoins the access point the phone was on. */
    public void endCycle(boolean restore) {
        cycling = false;
        if (restore && previousSsid != null && !previousSsid.equals(wifiHandler.refresh().ssid)) {
            wifiHandler.connectWifi(previousSsid, null, 1);
        }
    }

    /** Joins the camera's access point and reports to the listener. */
    public void connect(CameraDevice dev, ConnectListener l) {
        boolean open = dev.ssid != null && dev.ssid.equals(wifiHandler.refresh().ssid) && ConnectStatus.isReachable(dev.getIpAddr(), dev.port);
        if (l.onPreConn(open, false) && open) return;
        if (!wifiHandler.connectWifi(dev.ssid, dev.getWifiPwd(), 3)) {
            l.onException(-1);
            l.onConnectResult(false, true);
            return;
        }
        long end = System.currentTimeMillis() + 20000;
        boolean ok = false;
        while (!ok && System.currentTimeMillis() < end && !l.onConnecting()) {
            ok = wifiHandler.waitForConnected(dev.ssid, 1000, dev.getIpAddr());
        }
        l.onConnectResult(ok, true);
    }

    public final NetworkState networkState = new NetworkState();
    private final List<DeviceEventListener> switchListeners = new ArrayList<DeviceEventListener>();
    private ConnectResultListener connectListener;
    private int userHashcode;

    /** Whether the phone has an internet connection. */
    public static class NetworkState {
        public boolean isAvailable() {
            Context c = SdkManager.getInstance().context;
            if (c == null) return false;
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network n = cm.getActiveNetwork();
            NetworkCapabilities nc = n == null ? null : cm.getNetworkCapabilities(n);
            return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
    }

    public boolean isMobileAvailable() {
        Context c = SdkManager.getInstance().context;
        if (c == null) return false;
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return true;
        }
        return false;
    }

    public synchronized void addSwitchListener(DeviceEventListener l) { if (!switchListeners.contains(l)) switchListeners.add(l); }

    public synchronized void removeSwitchListener(DeviceEventListener l) { switchListeners.remove(l); }

    public List<ConnectStatus.ApInfo> getScanResults() { return wifiHandler.getApList(); }

    public boolean isCameraWifiConnected(CameraDevice dev) { return isConnected(dev); }

    public boolean isDeviceConnected(CameraDevice dev) { return dev != null && dev.isConnected() && isConnected(dev); }

    public void setConnectListener(ConnectResultListener l) { connectListener = l; }

    public void updateUserHashcode(int hash) { userHashcode = hash; }

    /** The cameras found on an access point (the saved one of that network, or a new one for it). */
    public List<CameraDevice> searchDevices(boolean includeSaved, ConnectStatus.ApInfo ap) {
        List<CameraDevice> l = new ArrayList<CameraDevice>();
        if (ap == null) return l;
        CameraDevice d = SdkManager.getInstance().deviceService.getDevice(ap.bssid);
        if (d == null) {
            // a camera the module binds is one that the alarm detail can take as its cloud device
            d = new CloudDevice();
            d.ssid = ap.ssid;
            d.bssid = ap.bssid;
            d.setName(ap.ssid);
        } else if (!includeSaved) {
            return l;
        }
        if (ConnectStatus.isReachable(d.getIpAddr(), d.port)) l.add(d);
        return l;
    }

    /** Makes sure the phone can reach the internet (leaving a camera's access point), and reports. */
    public void connect(final ConnectListener l) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = networkState.isAvailable();
                if (l != null && l.onPreConn(ok, true)) return;
                if (!ok) {
                    releaseApWifi();
                    ok = networkState.isAvailable();
                }
                if (l != null) l.onConnectResult(ok, true);
            }
        }, "net_connect").start();
    }

    public void connect(final ConnectResultListener l) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = networkState.isAvailable();
                final ConnectResultListener cb = l != null ? l : connectListener;
                if (cb != null) onUi(new Runnable() {
                    @Override
                    public void run() {
                        if (!cb.onPreConn(ok, false)) cb.onConnectResult(ok, ok);
                    }
                });
            }
        }, "net_connect").start();
    }

    public void connectInternet(ConnectResultListener l) { connect(l); }

    public boolean isInternetAvailable() { return networkState.isAvailable(); }

    public boolean isMobileNetwork() { return isMobileAvailable() && !wifiHandler.isWifiEnabled(); }

    public boolean isWifiEnabled() { return wifiHandler.isWifiEnabled(); }

    public boolean hasAp(String ssid) { return wifiHandler.isApAvailable(ssid); }

    public List<ConnectStatus.ApInfo> scan(long timeoutMs) { return wifiHandler.scanWifi(timeoutMs); }

    public boolean connectAp(String ssid, String pwd, int tries) { return wifiHandler.connectWifi(ssid, pwd, tries); }

    public boolean checkConnected(String ssid, long timeoutMs, String ip) { return wifiHandler.checkConnected(ssid, timeoutMs, ip); }

    /** The phone is on the camera's own access point (same BSSID). */
    public boolean isConnectedByBssid(CameraDevice dev) {
        String b = wifiHandler.refresh().bssid;
        return dev != null && b != null && b.equalsIgnoreCase(dev.bssid);
    }

    /** The Wi-Fi connection's state. */
    @SuppressWarnings("deprecation")
    public NetworkInfo.DetailedState getWifiDetailedState() {
        Context c = SdkManager.getInstance().context;
        WifiManager w = c == null ? null : (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = w == null ? null : w.getConnectionInfo();
        return info == null ? NetworkInfo.DetailedState.DISCONNECTED : WifiInfo.getDetailedStateOf(info.getSupplicantState());
    }

    public NetworkInfo.DetailedState getNetworkState() { return getWifiDetailedState(); }

    /** A hash of the camera's Wi-Fi account (bssid), to see later whether it changed. */
    public int getUserHashcode(String bssid) {
        CameraDevice d = SdkManager.getInstance().deviceService.getDevice(bssid);
        return d == null ? 0 : (String.valueOf(d.ssid) + "/" + d.getWifiPwd()).hashCode();
    }

    /** Checks the internet on a worker thread and hands the answer to compareTo on the UI thread. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void checkNetwork(final Comparable result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = networkState.isAvailable();
                onUi(new Runnable() {
                    @Override
                    public void run() { result.compareTo(ok); }
                });
            }
        }, "net_check").start();
    }

    /**
     * The network checks answer on the UI thread: their callers (alarms, update, home, events)
     * open dialogs and change views in the answer, which a worker thread may not do.
     */
    private static void onUi(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void checkInternet(Comparable<Boolean> result) { checkNetwork(result); }

    public void checkInternetAvailable(Comparable<Boolean> result) { checkNetwork(result); }

    /** Hands whether the Wi-Fi is on to compareTo, on the caller's thread. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void checkWifi(Comparable result) {
        result.compareTo(wifiHandler.isWifiEnabled());
    }

    /** Joins the camera's access point again (the current camera). */
    public void reconnectDevice(ConnectListener l) {
        CameraDevice d = SdkManager.getInstance().deviceService.getCurrentDevice();
        if (d == null) {
            l.onException(-1);
            l.onConnectResult(false, true);
            return;
        }
        connectDevice(d, l);
    }

    public void connectDevice(final CameraDevice d, final ConnectListener l) {
        new Thread(new Runnable() {
            @Override
            public void run() { connect(d, l); }
        }, "device_connect").start();
    }

    public boolean isConnected(CameraDevice dev) {
        return dev != null && dev.ssid != null && dev.ssid.equals(wifiHandler.refresh().ssid);
    }

    /** Leaves the camera's access point so the phone can reach the internet, and comes back. */
    public void releaseApWifi() { beginCycle(); }

    public void restoreApWifi() { endCycle(true); }

    public void refresh() { wifiHandler.refresh(); }

    public synchronized void addListener(Object l) { if (!listeners.contains(l)) listeners.add(l); }

    public synchronized void removeListener(Object l) { listeners.remove(l); }

    public boolean isCycling() { return cycling; }

    /** No task holds the network. */
    public boolean isIdle() { return !cycling; }
}
