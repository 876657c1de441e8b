package com.bririrex.app.sdk.bz.device.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.config.db.ConfigContract;
import com.bririrex.app.sdk.bz.config.model.DeviceInfo2;
import com.bririrex.app.sdk.bz.device.DeviceListener;
import com.bririrex.app.sdk.bz.devicemanager.ConnectionManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.model.CloudDevice;
import com.bririrex.app.sdk.bz.download.manager.DownloadManager;
import com.bririrex.app.sdk.bz.localres.CropFileDao;
import com.bririrex.app.sdk.bz.wifi.model.ConnectStatus;
import com.bririrex.app.sdk.cmd.CommandSender;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.bz.device.dao.DeviceDao;
import com.bririrex.app.sdk.service.RecordManager;
import com.bririrex.app.sdk.transport.model.CmdResult;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The cameras the user has added (kept in the module's preferences), the current one, logging in
 * to it, and the device listeners. Reached as devMgr, deviceManager, deviceMgr, deviceService and
 * cameraManager; deviceManager here names the Wi-Fi scanning side of the same service.
 */
public class DeviceService extends DebugConfig {
    private static final String TAG = "DeviceService";
    private static final String PREFS = "module_devices";

    private final List<CameraDevice> devices = new ArrayList<CameraDevice>();
    private final List<DeviceListener> deviceListeners = new ArrayList<DeviceListener>();
    private CameraDevice current;
    private Context context;
    public boolean isSwitching;
    public final RecordManager recordMgr = new RecordManager();
    public DeviceService deviceManager = this;
    public DeviceService deviceStore = this;
    public DownloadManager downloadManager;
    public DownloadManager downloadMgr;
    public CropFileDao fileStore;
    public CropFileDao downloadStore;
    public DeviceListener listener;
    public DeviceListener devStateListener;

    /** Reads the saved cameras. */
    public synchronized void load(Context ctx) {
        context = ctx;
        deviceDao = new DeviceDao(ctx);
        devices.clear();
        try {
            JSONArray arr = new JSONArray(prefs().getString("devices", "[]"));
            for (int i = 0; i < arr.length(); i++) devices.add(fromJson(arr.getJSONObject(i)));
        } catch (Exception e) {
            VLog.e(TAG, "load devices", e);
        }
        String cur = prefs().getString("current", null);
        for (CameraDevice d : devices) if (d.getDeviceKey() != null && d.getDeviceKey().equals(cur)) current = d;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private synchronized void save() {
        if (context == null) return;
        JSONArray arr = new JSONArray();
        for (CameraDevice d : devices) arr.put(toJson(d));
        prefs().edit().putString("devices", arr.toString())
                .putString("current", current == null ? null : current.getDeviceKey()).apply();
        keepBound();
    }

    /** The background download reads the bound cameras from the provider: the device table, and the last in the list as the last bound (vconfig). */
    private void keepBound() {
        deviceDao.deleteAll();
        for (CameraDevice d : devices) deviceDao.update(d);
        ConfigContract configs = new ConfigContract(context);
        configs.deleteAll();
        if (devices.isEmpty()) return;
        CameraDevice d = devices.get(devices.size() - 1);
        DeviceInfo2 first = new DeviceInfo2();
        first.ssid = d.ssid;
        first.bssid = d.bssid;
        first.password = d.getWifiPwd();
        first.ip = d.getIpAddr();
        first.isValid = true;
        first.autoDownload = d.autoDownload;
        configs.insert(first);
    }

    private static JSONObject toJson(CameraDevice d) {
        JSONObject o = new JSONObject();
        try {
            o.put("uuid", d.uuid).put("name", d.getName()).put("ssid", d.ssid).put("bssid", d.bssid)
                    .put("pwd", d.getWifiPwd()).put("ip", d.getIpAddr()).put("port", d.port).put("model", d.model)
                    .put("version", d.version).put("autoDownload", d.autoDownload);
        } catch (Exception ignored) {
        }
        return o;
    }

    private static CameraDevice fromJson(JSONObject o) {
        CameraDevice d = new CloudDevice(); // as the search binds it
        d.uuid = d.devUuid = o.optString("uuid", null);
        d.setName(o.optString("name", null));
        d.ssid = o.optString("ssid", null);
        d.bssid = d.macAddr = o.optString("bssid", null);
        d.wifiPwd = d.pwd = d.password = o.optString("pwd", null);
        d.setAddress(o.optString("ip", CameraDevice.DEFAULT_IP));
        d.port = o.optInt("port", 80);
        d.model = o.optString("model", null);
        d.firmwareVersion = d.version = o.optString("version", null);
        d.autoDownload = d.autoDown = o.optBoolean("autoDownload", true);
        return d;
    }

    // the list
    public synchronized List<CameraDevice> getDevices() { return new ArrayList<CameraDevice>(devices); }
    public List<CameraDevice> getDeviceList() { return getDevices(); }

    public synchronized List<CameraDevice> getConnectedDevices() {
        List<CameraDevice> l = new ArrayList<CameraDevice>();
        for (CameraDevice d : devices) if (d.isConnected()) l.add(d);
        return l;
    }

    /** The saved camera with that key (uuid or bssid), or null. */
    public synchronized CameraDevice getDevice(String key) {
        if (key == null) return null;
        for (CameraDevice d : devices) {
            if (key.equals(d.getDeviceKey()) || key.equals(d.bssid) || key.equals(d.uuid) || key.equals(d.ssid)) return d;
        }
        return null;
    }

    @Override
    public CameraDevice getDevice() { return getCurrentDevice(); }

    /** The saved camera with the uuid, else with the bssid (or ssid). */
    @Override
    public CameraDevice getDevice(String uuid, String bssid) {
        CameraDevice d = getDevice(uuid);
        return d != null ? d : getDevice(bssid);
    }

    @Override
    public List<CameraDevice> listDevices() { return getDevices(); }

    /** A picture taken from the camera goes to the album. */
    public void saveSnapshot(File file, boolean favorite, CameraDevice d) {
        SdkManager.getInstance().localResMgr.addCaptureFile(file, favorite, d);
    }

    /** Adds or replaces the camera (by key) and saves the list. */
    public synchronized void addDevice(CameraDevice d) {
        if (d == null) return;
        // the camera's MAC is its access point's BSSID (the screens match cameras by macAddr)
        if (d.macAddr == null) d.macAddr = d.bssid;
        // its identity (uuid, and devUuid as the screens and the cloud name it) is the key it is kept under
        if (d.uuid == null) d.uuid = d.getDeviceKey();
        if (d.devUuid == null) d.devUuid = d.uuid;
        CameraDevice old = getDevice(d.getDeviceKey());
        if (old != null) devices.remove(old);
        devices.add(d);
        save();
    }

    public void saveDevice(CameraDevice d) { addDevice(d); }
    public void updateDevice(CameraDevice d) { addDevice(d); notifyChange(d); }

    /** Removes the camera with that key (bssid or uuid). */
    public synchronized void remove(String key) {
        CameraDevice d = getDevice(key);
        if (d != null) deleteDevice(d);
    }

    public synchronized void deleteDevice(CameraDevice d) {
        devices.remove(d);
        if (current == d) current = null;
        save();
    }

    public void releaseDevice(CameraDevice d) { disconnect(d); }

    // the current camera
    public synchronized CameraDevice getCurrentDevice() { return current; }
    public CameraDevice getCurrentDev() { return getCurrentDevice(); }
    public CameraDevice getCurrentCamera() { return getCurrentDevice(); }

    public synchronized CameraDevice getCurConnectDev() {
        return current != null && current.isConnected() ? current : null;
    }

    public synchronized void setCurrentDevice(CameraDevice d) {
        current = d;
        save();
    }

    public void setCurrentDev(CameraDevice d) { setCurrentDevice(d); }

    // connecting
    /** Logs in to the camera; 0 on success (the camera is then connected and current). */
    public int login(CameraDevice d, int loginNo, boolean assoc) {
        CmdResult r = CommandSender.send(d, CommandType.DEV_LOGIN_SESSION_REQ, null);
        if (r.faultNo == 0) {
            d.loggedIn = true;
            // the camera's base info, which the screens show and the update compares
            CmdResult b = CommandSender.send(d, CommandType.HOSTSPOT_GET_BASE_INFO, null);
            try {
                JSONObject j = b.faultNo == 0 && b.dataStr != null ? new JSONObject(b.dataStr) : new JSONObject();
                d.firmwareVersion = d.version = j.optString("version", d.version);
                d.model = j.optString("model", d.model);
                // its name as it tells it, which the name screen compares; the account screen
                // keeps a camera's name and password under the iov names too, see IOVWifiUtils
                d.wifiName = d.iovWifiName = j.optString("nickname", d.wifiName);
                if (d.iovWifiPwd == null) d.iovWifiPwd = d.getWifiPwd();
                // its e-dog version and lenses as it tells them (the update offers the e-dog file by that version, and the
                // update screen sends firmware to a camera with a further lens only)
                d.edogVersion = j.optString("edog_version", d.edogVersion);
                JSONArray lenses = j.optJSONArray("lenses");
                for (int i = d.slaveDevices.size() + 1; lenses != null && i < lenses.length(); i++) d.addSlave(new CameraDevice());
                while (lenses != null && d.slaveDevices.size() > Math.max(0, lenses.length() - 1)) d.slaveDevices.remove(d.slaveDevices.size() - 1);
            } catch (JSONException ignored) {
            }
            queryParams(d, false); // its settings, which the settings page shows
            boolean was = d.isConnected();
            // online is what the crop screen reads of a connected camera: kept with connected.
            d.connected = d.isConnected = d.online = true;
            ConnectionManager.setDeviceConnected(true);
            if (!assoc) setCurrentDevice(d);
            if (!was) fireConnected(d);
        }
        return r.faultNo;
    }

    public int connect(CameraDevice d, Object authInfo, boolean assoc) { return login(d, 0, assoc); }

    public int connectDevice(CameraDevice d, int connectType, boolean assoc) {
        d.connectType = connectType;
        return login(d, 0, assoc);
    }

    public int reconnect(CameraDevice d) { return login(d, 0, false); }

    public void disconnect(CameraDevice d) {
        if (d == null || !d.isConnected()) return;
        d.connected = d.isConnected = d.loggedIn = d.online = false;
        ConnectionManager.setDeviceConnected(false);
        fireDisconnected(d);
    }

    /** The keep-alive found the camera gone. */
    public void handleShakeHandsInterrupt(CameraDevice d) { disconnect(d); }

    /** A periodic check that the camera still answers. */
    public void periodicSync(CameraDevice d) {
        if (d == null) return;
        if (CommandSender.send(d, CommandType.HOSTSPOT_GET_BASE_INFO, null).faultNo != 0) disconnect(d);
    }

    public void modifyDeviceIp(CameraDevice d, String ip) { d.setAddress(ip); save(); }
    public void modifyDevicePort(CameraDevice d, int port) { d.port = port; save(); }

    public CmdResult sendCommand(CameraDevice d, CommandType type, Object params) { return CommandSender.send(d, type, params); }

    public CmdResult deleteFile(CameraDevice d, String fileName) { return CommandSender.send(d, CommandType.FILE_DELETE, "{\"name\":" + JSONObject.quote(fileName) + "}"); }

    /** Super download while a screen downloads (its own flag, apart from the background auto-download). */
    public void setSuperDownloadEnable(CameraDevice d, boolean enable) { if (d != null) d.isSuperDownload = enable; save(); }
    public void setSuperDownload(CameraDevice d, boolean enable) { setSuperDownloadEnable(d, enable); }

    /** Super download (both lenses at once) for the camera with that key or address; false when none. */
    public boolean setSuperDownload(String key, boolean enable) {
        CameraDevice d = getDevice(key);
        if (d == null) {
            for (CameraDevice x : getDevices()) if (key != null && key.equals(x.getIpAddr())) d = x;
        }
        if (d == null) return false;
        d.isSuperDownload = enable;
        setSuperDownloadEnable(d, enable);
        return true;
    }

    public boolean setSuperDownloadEnable(String key, boolean enable) { return setSuperDownload(key, enable); }

    /** Deletes the phone's copy of a camera's file (its path) and its row; true when it did. */
    public boolean deleteFile(String path) { return SdkManager.getInstance().fileMgr.deleteFile(path); }

    /** Saves the camera's current address. */
    public void modifyDeviceIp(CameraDevice d) { save(); }

    public void modifyDevicePort(CameraDevice d) { save(); }

    /** Tells the message listeners of the camera's change (msgId) and the device listeners. */
    public void notifyChange(int msgId, CameraDevice d) {
        notifyMessage(msgId, d);
        notifyChange(d);
    }

    // listeners
    public synchronized void addDeviceListener(DeviceListener l) { if (l != null && !deviceListeners.contains(l)) deviceListeners.add(l); }
    public void addListener(DeviceListener l) { addDeviceListener(l); }
    public void registerDeviceListener(DeviceListener l) { addDeviceListener(l); }
    public void register(DeviceListener l) { addDeviceListener(l); }
    public synchronized void removeDeviceListener(DeviceListener l) { deviceListeners.remove(l); }
    public void removeListener(DeviceListener l) { removeDeviceListener(l); }
    public void unregisterDeviceListener(DeviceListener l) { removeDeviceListener(l); }
    public void unregister(DeviceListener l) { removeDeviceListener(l); }

    private synchronized List<DeviceListener> listeners() {
        List<DeviceListener> l = new ArrayList<DeviceListener>(deviceListeners);
        if (listener != null) l.add(listener);
        if (devStateListener != null) l.add(devStateListener);
        return l;
    }

    public void fireConnected(CameraDevice d) {
        for (DeviceListener l : listeners()) {
            l.onDeviceConnected(d);
            l.onDeviceReconnect(d);
        }
    }

    public void fireDisconnected(CameraDevice d) {
        for (DeviceListener l : listeners()) {
            l.onDeviceDisconnected(d);
            l.onDeviceDisconnect(d);
            l.onDeviceOffline(d);
        }
    }

    /** The camera's facts changed. */
    public void notifyChange(CameraDevice d) {
        for (DeviceListener l : listeners()) {
            l.onDeviceUpdated(d);
            l.onDeviceUpdate(d);
            l.onDeviceStateChanged(d);
            l.onDeviceChanged(d);
        }
    }

    public void notifyEvent(int msgId, Object data) { notifyMessage(msgId, data); }

    // the Wi-Fi side
    public boolean startScan() { return ConnectStatus.instance.startScan(); }
    public void stopScan() { ConnectStatus.instance.stopScan(); }
    public List<ConnectStatus.ApInfo> getApInfoList() { return ConnectStatus.instance.getApList(); }

    public synchronized void release() {
        for (CameraDevice d : devices) if (d.isConnected()) disconnect(d);
        deviceListeners.clear();
    }
}
