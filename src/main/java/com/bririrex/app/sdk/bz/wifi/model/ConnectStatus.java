package com.bririrex.app.sdk.bz.wifi.model;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.devicemanager.DeviceEventListener;
import com.bririrex.app.sdk.config.Hosts;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The phone's Wi-Fi as the module sees it: the access point joined (ssid, bssid, password), the
 * scan results, and joining a camera's access point.
 */
public class ConnectStatus {
    public static final ConnectStatus instance = new ConnectStatus();
    private static final String TAG = "ConnectStatus";

    public String ssid;
    public String bssid;
    public String password;
    private boolean switching;

    /** One access point seen in a scan. */
    public static class ApInfo implements Comparable<ApInfo> {
        public String ssid;
        public String bssid;
        public String password;
        public int level;
        public String capabilities;

        public ApInfo() {
        }

        public ApInfo(String ssid, String bssid, int level) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.level = level;
        }

        /** Strongest first. */
        @Override
        public int compareTo(ApInfo o) { return o.level - level; }
    }

    private static WifiManager wifi() {
        Context c = SdkManager.getInstance().context;
        return c == null ? null : (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiEnabled() {
        WifiManager w = wifi();
        return w != null && w.isWifiEnabled();
    }

    public boolean startScan() {
        WifiManager w = wifi();
        return w != null && w.startScan();
    }

    public void stopScan() {
    }

    /** The access points of the last scan, strongest first, without empty names. */
    public List<ApInfo> getApList() {
        List<ApInfo> list = new ArrayList<ApInfo>();
        WifiManager w = wifi();
        if (w == null) return list;
        List<ScanResult> results = w.getScanResults();
        if (results == null) return list;
        for (ScanResult r : results) {
            if (StringUtils.isEmpty(r.SSID)) continue;
            ApInfo a = new ApInfo(r.SSID, r.BSSID, r.level);
            a.capabilities = r.capabilities;
            list.add(a);
        }
        Collections.sort(list, new Comparator<ApInfo>() {
            @Override
            public int compare(ApInfo a, ApInfo b) { return b.level - a.level; }
        });
        return list;
    }

    /** Updates ssid and bssid from the access point the phone is on. */
    public ConnectStatus refresh() {
        WifiManager w = wifi();
        WifiInfo info = w == null ? null : w.getConnectionInfo();
        ssid = info == null ? null : StringUtils.removeDoubleQue(info.getSSID());
        bssid = info == null ? null : info.getBSSID();
        return this;
    }

    /** Asks the phone to join the access point (WPA, or open with an empty password); tries times times. */
    @SuppressWarnings("deprecation")
    public boolean connectWifi(String ssid, String pwd, int tries) {
        WifiManager w = wifi();
        if (w == null || ssid == null) return false;
        switching = true;
        this.password = pwd;
        for (int i = 0; i < Math.max(1, tries); i++) {
            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = "\"" + ssid + "\"";
            if (StringUtils.isEmpty(pwd)) conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            else conf.preSharedKey = "\"" + pwd + "\"";
            int id = w.addNetwork(conf);
            if (id >= 0 && w.enableNetwork(id, true)) {
                VLog.v(TAG, "joining " + ssid);
                return true;
            }
        }
        return false;
    }

    /** Waits until the phone is on the access point and the camera answers at ip (or the time is up). */
    public boolean waitForConnected(String ssid, long timeoutMs, String ip) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            refresh();
            if (ssid != null && ssid.equals(this.ssid) && isReachable(ip)) return true;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Whether the phone is on ssid (any when null) and the camera answers at ip. */
    public boolean isWifiConnected(String ssid, long timeoutMs, String ip) {
        return waitForConnected(ssid == null ? refresh().ssid : ssid, timeoutMs, ip);
    }

    public boolean checkConnected(String ssid, long timeoutMs, String ip) {
        return isWifiConnected(ssid, timeoutMs, ip);
    }

    public ConnectStatus connectStatus = this;
    private final List<DeviceEventListener> listeners = new ArrayList<DeviceEventListener>();

    public synchronized void addListener(DeviceEventListener l) { if (!listeners.contains(l)) listeners.add(l); }

    public synchronized void removeListener(DeviceEventListener l) { listeners.remove(l); }

    /** Tells the listeners the phone's Wi-Fi came or went. */
    public void notifyWifiState(boolean connected) {
        List<DeviceEventListener> copy;
        synchronized (this) {
            copy = new ArrayList<DeviceEventListener>(listeners);
        }
        for (DeviceEventListener l : copy) l.onWifiStateChanged(connected);
    }

    public List<ApInfo> getScanResults() { return getApList(); }

    /** The access point is in the last scan. */
    public boolean isApAvailable(String ssid) {
        if (ssid == null) return false;
        for (ApInfo a : getApList()) if (ssid.equals(a.ssid)) return true;
        return false;
    }

    /** Scans and waits up to timeoutMs for the results. */
    public List<ApInfo> scanWifi(long timeoutMs) {
        startScan();
        long end = System.currentTimeMillis() + Math.min(timeoutMs, 3000);
        List<ApInfo> l = getApList();
        while (l.isEmpty() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                break;
            }
            l = getApList();
        }
        return l;
    }

    public void finishSwitch() {
        switching = false;
    }

    public boolean isSwitching() { return switching; }

    /** An HTTP answer of any kind from the camera's address (through the camera-host setting). */
    public static boolean isReachable(String ip) {
        return isReachable(ip, 80);
    }

    /** The same on the camera's HTTP port (its commands' port). */
    public static boolean isReachable(String ip, int port) {
        if (ip == null) return true;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + Hosts.camera(ip) + (port == 80 ? "" : ":" + port) + "/").openConnection();
            c.setConnectTimeout(1500);
            c.setReadTimeout(1500);
            c.getResponseCode();
            c.disconnect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
