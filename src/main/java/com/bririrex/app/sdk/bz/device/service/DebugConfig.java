/*
 * Sends camera control commands through CommandSender and folds successful replies back into the
 * CameraDevice passed in: settings into state and param, storage into storageStat, running time
 * into systemInfo, logons into logonInfo, and account changes into the password and ssid fields. A
 * reply counts only when faultNo is 0, and reads that need the body also require a CmdResponse.
 * Some reads and the format announce their result through notifyMessage from MessageDispatcher.
 * The device-list methods answer null or an empty list here, and the static flags are shared by
 * every instance.
 */
package com.bririrex.app.sdk.bz.device.service;

import com.bririrex.app.sdk.bz.device.dao.DeviceDao;
import com.bririrex.app.sdk.bz.device.model.CameraCommand;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.model.LogonInfo;
import com.bririrex.app.sdk.bz.device.model.StorageStat;
import com.bririrex.app.sdk.cmd.CommandSender;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.message.MessageDispatcher;
import com.bririrex.app.sdk.transport.model.CmdResponse;
import com.bririrex.app.sdk.transport.model.CmdResult;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera control commands (settings, storage, system, account), and the module's debug
 * switches as static flags. The device service is this with the device list on top.
 */
public class DebugConfig extends MessageDispatcher {
    /** Storage figures arrived (263170) / changed by a format (263171). */
    public static final int MSG_STORAGE_STAT = 263170;
    /**
     * Sent with the device as its payload, whereas MSG_STORAGE_STAT carries the StorageStat
     * itself.
     */
    public static final int MSG_STORAGE_FORMATTED = 263171;

    /**
     * Static, so one value holds for every instance and a change applies to all of them at once.
     */
    public static boolean debugMode;
    public static boolean verbose;
    public static boolean autoConnectEnabled = true;

    public DeviceDao deviceDao;
    public boolean isModifyingAccount;

    /** The current camera (the device service answers it). */
    public CameraDevice getDevice() { return null; }

    /**
     * Returns null for any arguments in this class, and listDevices returns a new empty list on
     * each call.
     */
    public CameraDevice getDevice(String uuid, String bssid) { return null; }

    public List<CameraDevice> listDevices() { return new ArrayList<CameraDevice>(); }

    public CmdResult sendCommand(CameraDevice device, CameraCommand cmd) {
        // The body is cmd.toJson(): text params first, then intParams, so an int entry with the
        // same key as a text one replaces it.
        return CommandSender.send(device, CommandType.DEV_SET_SETTINGS, cmd.toJson());
    }

    public CmdResult sendAuthCommand(CameraDevice device, CameraCommand cmd) {
        // Same body as sendCommand, sent as DEV_SET_AUTH instead of DEV_SET_SETTINGS.
        return CommandSender.send(device, CommandType.DEV_SET_AUTH, cmd.toJson());
    }

    /** Reads the camera's settings into device.state and device.param; the reply's JSON, or null. */
    public JSONObject queryParams(CameraDevice device, boolean notify) {
        CmdResult r = CommandSender.send(device, CommandType.DEV_GET_SETTINGS, null);
        // A fault or a reply without a JSON body returns null and leaves the device untouched.
        if (r.faultNo != 0 || !(r instanceof CmdResponse)) return null;
        JSONObject j = ((CmdResponse) r).json;
        // optInt falls back to the current value, so a key missing from the reply keeps what was
        // read before.
        device.state.displayMode = j.optInt("display_mode", device.state.displayMode);
        // under the key and words the settings screen writes
        if (j.has("image_quality")) device.state.graphicQuality = JsonUtils.turnString2Int(j, "image_quality", new String[]{"high", "middle", "low"}, new int[]{0, 1, 2});
        device.state.voice = j.optInt("voice", device.state.voice);
        // Unlike the keys above, a missing video_codec is not kept: anything but the exact text
        // h265 sets all three codec fields to 0, e.g. H265 gives 0.
        device.state.videoCodec = device.param.videoCodec = device.param.video_codec = "h265".equals(j.optString("video_codec")) ? 1 : 0;
        device.param.displayMode = device.state.displayMode;
        // The notification carries the device, and is sent only after both state and param are
        // updated.
        if (notify) notifyMessage(262145, device);
        return j;
    }

    /** Reads the settings with these keys from the camera. */
    public CmdResult queryParams(CameraDevice device, String[] keys) {
        // Keys a and b are sent as the text ["a","b"]; the reply is returned as it is and nothing
        // is written into the device.
        return CommandSender.send(device, CommandType.DEV_GET_SETTINGS, keys == null ? null : new JSONArray(Arrays.asList(keys)).toString());
    }

    public StorageStat queryStorageStat(CameraDevice device) {
        CmdResult r = CommandSender.send(device, CommandType.STORAGE_GET_STAT, null);
        // On failure the earlier figures are returned unchanged and no message is sent; the return
        // value is the same storageStat object either way.
        if (r.faultNo == 0 && r instanceof CmdResponse) {
            JSONObject j = ((CmdResponse) r).json;
            StorageStat s = device.storageStat;
            s.totalSize = j.optLong("total", s.totalSize);
            s.videoSize = j.optLong("video", s.videoSize);
            s.picSize = j.optLong("picture", s.picSize);
            s.eventSize = j.optLong("event", s.eventSize);
            // Unlike the sizes, formatting resets to false when the reply lacks it.
            s.isFormatting = j.optBoolean("formatting", false);
            notifyMessage(MSG_STORAGE_STAT, s);
        }
        return device.storageStat;
    }

    public StorageStat queryStorageDetail(CameraDevice device) { return queryStorageStat(device); }

    public StorageStat queryStorageUsage(CameraDevice device) { return queryStorageStat(device); }

    public CmdResult formatSdcard(CameraDevice device) {
        CmdResult r = CommandSender.send(device, CommandType.STORAGE_FORMAT, null);
        if (r.faultNo == 0) {
            // totalSize is kept and the used sizes are zeroed, so afterwards isSpaceLow is false
            // and the free slice covers the whole card.
            device.storageStat.videoSize = device.storageStat.picSize = device.storageStat.eventSize = 0;
            notifyMessage(MSG_STORAGE_FORMATTED, device);
        }
        return r;
    }

    public CmdResult reboot(CameraDevice device) { return CommandSender.send(device, CommandType.DEV_REBOOT, null); }

    /** Reads the running time into device.systemInfo. */
    public CmdResult querySystemInfo(CameraDevice device) {
        CmdResult r = CommandSender.send(device, CommandType.DEV_GET_SYSTEM_INFO, null);
        if (r.faultNo == 0 && r instanceof CmdResponse) {
            // Kept at its earlier value when running_time is absent from the reply.
            device.systemInfo.runningTime = ((CmdResponse) r).json.optLong("running_time", device.systemInfo.runningTime);
        }
        return r;
    }

    public List<LogonInfo> queryLogonList(CameraDevice device) {
        List<LogonInfo> list = new ArrayList<LogonInfo>();
        CmdResult r = CommandSender.send(device, CommandType.DEV_GET_LOGON_LIST, null);
        // A failure yields an empty list rather than null, and device.logonInfo is left as it was.
        if (r.faultNo != 0 || !(r instanceof CmdResponse)) return list;
        JSONArray arr = ((CmdResponse) r).json.optJSONArray("logons");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Non-object entries are skipped; fields missing from an object become empty strings
            // through optString.
            if (o == null) continue;
            LogonInfo l = new LogonInfo();
            l.clientId = o.optString("client_id");
            l.name = o.optString("name");
            l.time = o.optString("time");
            list.add(l);
        }
        // The first logon in the reply's order becomes the device's logonInfo.
        if (!list.isEmpty()) device.logonInfo = list.get(0);
        return list;
    }

    /** Writes the device's Wi-Fi name and password to the camera. */
    public CmdResult applyWifiSetting(CameraDevice device) {
        JSONObject o = new JSONObject();
        try {
            // the name and password as the account screen has just set them (under the iov names for a camera whose
            // name does not start with iov, as that screen keeps them)
            boolean iov = IOVWifiUtils.isSsidStartsWithIOV(device);
            String name = iov ? device.iovWifiName : device.wifiName, pwd = iov ? device.iovWifiPwd : device.wifiPwd;
            // A null chosen field falls back to ssid and getWifiPwd, but an empty one is sent as
            // it is; if a put throws, the object sent may lack one or both keys.
            o.put("ssid", name != null ? name : device.ssid).put("password", pwd != null ? pwd : device.getWifiPwd());
        } catch (Exception ignored) {
        }
        return CommandSender.send(device, CommandType.DEV_SET_WIFI, o);
    }

    /**
     * json is sent as given; updatePassword and updateUserName build it with JSONObject.quote, so
     * quotes and backslashes in the value are escaped.
     */
    public CmdResult updateAccount(CameraDevice device, String json) { return CommandSender.send(device, CommandType.DEV_SET_AUTH, json); }

    public CmdResult updatePassword(CameraDevice device, String pwd) {
        CmdResult r = updateAccount(device, "{\"password\":" + JSONObject.quote(pwd) + "}");
        // All three password fields take the new value only after the camera accepts it, so
        // getWifiPwd answers it whichever field was set before.
        if (r.faultNo == 0) device.wifiPwd = device.pwd = device.password = pwd;
        return r;
    }

    public CmdResult updateUserName(CameraDevice device, String name) {
        CmdResult r = updateAccount(device, "{\"ssid\":" + JSONObject.quote(name) + "}");
        // Only ssid changes, which getSsid reads first; wifiName and remoteSsid keep their values.
        if (r.faultNo == 0) device.ssid = name;
        return r;
    }

    public void releaseConnection(CameraDevice device) {
        // Clears only the login flag; sessionId and the link flags stay, unlike resetConnection,
        // which also empties sessionId.
        if (device != null) device.loggedIn = false;
    }

    /** Starts pairing a remote control; the camera answers with its wait time. */
    public CmdResult startRemotePair(CameraDevice device) {
        CameraCommand c = new CameraCommand();
        // Sent through sendCommand as a settings write, so the body is the single pair
        // remote_pair: start.
        c.params.put("remote_pair", "start");
        return sendCommand(device, c);
    }

    /** The devices that can report an event with one key press. */
    public List<CameraDevice> filterOnekeyReportDevices(List<CameraDevice> devices) {
        List<CameraDevice> l = new ArrayList<CameraDevice>();
        // A null list gives an empty result; CameraDevice's own isOnekeyReportEnabled answers
        // true, so plain devices all pass.
        if (devices != null) for (CameraDevice d : devices) if (d.isOnekeyReportEnabled()) l.add(d);
        return l;
    }
}
