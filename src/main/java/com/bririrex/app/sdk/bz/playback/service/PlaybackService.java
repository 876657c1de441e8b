package com.bririrex.app.sdk.bz.playback.service;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.playback.cropfile.CropFileListener;
import com.bririrex.app.sdk.bz.playback.cropfile.CropVideoHelper;
import com.bririrex.app.sdk.bz.playback.mgr.Callback;
import com.bririrex.app.sdk.bz.playback.model.DateRange;
import com.bririrex.app.sdk.bz.playback.model.PlaybackFile;
import com.bririrex.app.sdk.cmd.CommandSender;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.message.MessageDispatcher;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.transport.model.CmdResponse;
import com.bririrex.app.sdk.transport.model.CmdResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A camera's recordings and live stream: the playback list read from the camera (its "files":
 * name, size, start, end), one crop helper per camera, and starting the live view. Reached as
 * deviceDownloadMgr, playbackService, playbackFileService, playbackManager and liveMgr.
 */
public class PlaybackService extends MessageDispatcher {
    /** The playback list of a camera was read (data: the device). */
    public static final int MSG_PLAYBACK_LIST = 265218;
    private final Map<String, CropVideoHelper> helpers = new HashMap<String, CropVideoHelper>();
    private final Map<String, List<PlaybackFile>> lists = new HashMap<String, List<PlaybackFile>>();
    private final Map<String, CropFileListener> cropListeners = new HashMap<String, CropFileListener>();
    private final List<MessageListener> playbackCallbacks = new ArrayList<MessageListener>();

    private static String key(CameraDevice d) { return d == null ? "" : String.valueOf(d.getDeviceKey()); }

    public synchronized CropVideoHelper getCropHelper(CameraDevice d) {
        CropVideoHelper h = helpers.get(key(d));
        if (h == null) helpers.put(key(d), h = new CropVideoHelper(d));
        return h;
    }

    public synchronized CropVideoHelper getCropHelper(String deviceKey) {
        CropVideoHelper h = helpers.get(deviceKey);
        if (h == null) helpers.put(deviceKey, h = new CropVideoHelper(null));
        return h;
    }

    public CropVideoHelper getCropVideoHelper(CameraDevice d) { return getCropHelper(d); }

    /** The camera's recordings as spans of a time line (ms). */
    public List<DateRange> getCropDataSource(CameraDevice d) {
        List<DateRange> l = new ArrayList<DateRange>();
        for (CropVideoHelper.Item i : getCropHelper(d).getItems()) l.add(new DateRange(i.time, Math.max(i.time, i.endTime)));
        return l;
    }

    /** Reads the camera's playback list (and lays it out for cropping); null when it can't be read. */
    public List<PlaybackFile> queryPlaybackList(CameraDevice d) {
        CmdResult r = CommandSender.send(d, CommandType.PLAYBACK_FILE_LIST_QUERY, null);
        if (r.faultNo != 0 || !(r instanceof CmdResponse)) return null;
        JSONArray arr = ((CmdResponse) r).json.optJSONArray("files");
        List<PlaybackFile> list = new ArrayList<PlaybackFile>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            list.add(new PlaybackFile(o.optString("name"), o.optLong("size"), o.optLong("start"), o.optLong("end")));
        }
        synchronized (this) {
            lists.put(key(d), list);
        }
        getCropHelper(d).refresh(list);
        notifyMessage(MSG_PLAYBACK_LIST, d);
        return list;
    }

    /** The last list read from the camera (read now when there is none). */
    public List<PlaybackFile> getPlaybackFiles(CameraDevice d) {
        List<PlaybackFile> l;
        synchronized (this) {
            l = lists.get(key(d));
        }
        if (l == null) l = queryPlaybackList(d);
        return l == null ? new ArrayList<PlaybackFile>() : new ArrayList<PlaybackFile>(l);
    }

    public synchronized void addCropFileListener(String deviceId, CropFileListener l) { cropListeners.put(deviceId, l); }

    public synchronized void removeCropFileListener(String deviceId) { cropListeners.remove(deviceId); }

    public void registerListener(String deviceId, CropFileListener l) { addCropFileListener(deviceId, l); }

    public void unregisterListener(String deviceId) { removeCropFileListener(deviceId); }

    public void notifyCropFile(String deviceId, int action, Object file) {
        CropFileListener l;
        synchronized (this) {
            l = cropListeners.get(deviceId);
        }
        if (l != null) l.onCropFileChanged(action, file);
    }

    public synchronized void registerPlaybackCallback(MessageListener l) { if (!playbackCallbacks.contains(l)) playbackCallbacks.add(l); }

    public synchronized void unregisterPlaybackCallback(MessageListener l) { playbackCallbacks.remove(l); }

    private final Map<String, Callback> deviceCallbacks = new HashMap<String, Callback>();

    /** The camera's playback command answers go to the callback. */
    public synchronized void registerPlaybackCallback(String deviceUuid, Callback cb) { deviceCallbacks.put(deviceUuid, cb); }

    public synchronized void unregisterPlaybackCallback(String deviceUuid) { deviceCallbacks.remove(deviceUuid); }

    /** Asks the camera to start its live stream; true when it agreed. */
    public boolean startLive(CameraDevice d, int channel, String param) {
        JSONObject o = new JSONObject();
        try {
            o.put("channel", channel).put("param", param == null ? "" : param);
        } catch (Exception ignored) {
        }
        CmdResult r = CommandSender.send(d, CommandType.DEV_START_LIVE, o);
        // the stream the camera names, which the player opens
        if (r.faultNo == 0 && r.dataStr != null) {
            try {
                d.rtspUrl = new JSONObject(r.dataStr).optString("rtsp", null);
            } catch (Exception ignored) {
            }
        }
        return r.faultNo == 0;
    }

    public boolean startApiLive(CameraDevice d, int channel) { return startLive(d, channel, "api"); }
}
