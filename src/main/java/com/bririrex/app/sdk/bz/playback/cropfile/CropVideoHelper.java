package com.bririrex.app.sdk.bz.playback.cropfile;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.playback.model.PlaybackFile;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.utils.FileUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A camera's recordings laid out on a time line for cropping: one Item (with its thumbnail) per
 * recording, found by time; listeners hear when the list or the thumbnails change.
 */
public class CropVideoHelper {
    /** One recording on the time line: its start (ms) and thumbnail. */
    public static class Item {
        public long time;
        public long endTime;
        public String name;
        public String thumbPath;
    }

    /** A thumbnail made for a time. */
    public static class ThumbFile {
        public long time;
        public String path;
    }

    public interface Listener {
        void onFileListUpdated(List<Item> items);
    }

    public interface UpdateThumbListener {
        void updateThumb(List<ThumbFile> thumbs);
    }

    private final CameraDevice device;
    public final String coverDir;
    private final List<Item> items = new ArrayList<Item>();
    private final Map<Listener, Boolean> listeners = new LinkedHashMap<Listener, Boolean>();
    private final Map<Object, UpdateThumbListener> thumbListeners = new LinkedHashMap<Object, UpdateThumbListener>();
    private volatile boolean running;

    public CropVideoHelper(CameraDevice device) {
        this.device = device;
        coverDir = PathUtils.getDeviceFileDir(device, 2);
    }

    /** A new crop file of the camera, named by the time (the small stream's when smallStream). */
    public static CropFileInfo createCropFile(CameraDevice device, boolean smallStream) {
        String name = "crop_" + System.currentTimeMillis() + (smallStream ? "_S" : "") + ".mp4";
        CropFileInfo f = new CropFileInfo(PathUtils.getDeviceFileDir(device, 1) + name);
        f.device = device;
        f.isCrop = true;
        return f;
    }

    public static CropFileInfo createDefaultCropFile(CameraDevice device) { return createCropFile(device, false); }

    /** Lays the recordings out and tells the listeners. */
    public synchronized void refresh(List<PlaybackFile> files) {
        items.clear();
        if (files != null) {
            for (PlaybackFile f : files) {
                Item i = new Item();
                i.name = f.name;
                i.time = f.startTime * 1000;
                i.endTime = f.endTime * 1000;
                i.thumbPath = coverDir + FileUtils.getFileNameNoEx(f.name) + "_T.jpg";
                items.add(i);
            }
        }
        List<Item> copy = new ArrayList<Item>(items);
        for (Listener l : new ArrayList<Listener>(listeners.keySet())) l.onFileListUpdated(copy);
    }

    /** Reads the camera's list again and lays it out. */
    public void refresh(CameraDevice d) {
        refresh(SdkManager.getInstance().playbackService.queryPlaybackList(d));
    }

    /** The index of the recording that holds the time (ms), or of the nearest one; -1 when empty. */
    public synchronized int indexOfTime(long time) {
        int best = -1;
        long bestDist = Long.MAX_VALUE;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (time >= it.time && time <= Math.max(it.time, it.endTime)) return i;
            long d = Math.min(Math.abs(time - it.time), Math.abs(time - it.endTime));
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    public synchronized List<Item> getItems() { return new ArrayList<Item>(items); }

    public synchronized void addListener(Listener l, boolean notifyNow) {
        listeners.put(l, notifyNow);
        if (notifyNow) l.onFileListUpdated(new ArrayList<Item>(items));
    }

    public synchronized void removeListener(Listener l) { listeners.remove(l); }

    public synchronized void registerUpdateThumbListener(Object key, UpdateThumbListener l) { thumbListeners.put(key, l); }

    /** The listener hears of new thumbnails (now, when notifyNow). */
    public synchronized void registerUpdateThumbListener(UpdateThumbListener l, boolean notifyNow) {
        thumbListeners.put(l, l);
        if (notifyNow) {
            List<ThumbFile> t = new ArrayList<ThumbFile>();
            for (Item i : items) {
                ThumbFile f = new ThumbFile();
                f.time = i.time;
                f.path = i.thumbPath;
                t.add(f);
            }
            l.updateThumb(t);
        }
    }

    public synchronized void unregisterUpdateThumbListener(Object key) { thumbListeners.remove(key); }

    public void start(CameraDevice d) { running = true; }

    public void stop() { running = false; }

    /** Goes back to the camera's own list after a lens switch. */
    public void restore(CameraDevice d) { running = true; }

    public boolean isRunning() { return running; }

    public CameraDevice getDevice() { return device; }
}
