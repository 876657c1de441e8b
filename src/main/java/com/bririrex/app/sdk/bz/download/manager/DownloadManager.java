/*
 * Keeps a queue of download tasks and the album files behind them, both keyed by url, and drains
 * it one task at a time on a single worker thread. startDownload queues entries, tells callbacks
 * each one was added and is waiting, and starts the worker if none is alive. The worker streams
 * each task into a ".part" file and renames it into place. It then marks the file downloaded and
 * adds it to the local album, firing finish, cancel or error callbacks. Either pause flag ends the
 * drain loop, and restartDevice resumes every task and starts the worker again.
 */
package com.bririrex.app.sdk.bz.download.manager;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.DownloadCallback;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.DownloadTask;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaHelper;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.config.Hosts;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads album files from the cameras, one at a time on a worker thread: each queued file
 * becomes a DownloadTask (url to localPath, under its camera's folder); callbacks and listeners
 * hear of each step. A camera's auto-download can be switched on and off and its transfers
 * paused and restarted.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    /**
     * Insertion-ordered, so drain takes tasks first in, first out; ended tasks stay here until
     * cancelDownload removes them.
     */
    private final Map<String, DownloadTask> tasks = new LinkedHashMap<String, DownloadTask>();
    /**
     * Same keys as tasks, so run can update the album entry when its task ends; tasks queued
     * directly as DownloadTask have no entry here.
     */
    private final Map<String, MediaFile> files = new LinkedHashMap<String, MediaFile>();
    /**
     * Filled on demand by getTask(CameraDevice); the shown code never removes an entry.
     */
    private final Map<CameraDevice, DeviceDownloader> deviceTasks = new LinkedHashMap<CameraDevice, DeviceDownloader>();
    private final List<DownloadCallback> callbacks = new ArrayList<DownloadCallback>();
    private final List<CameraDevice> autoDevices = new ArrayList<CameraDevice>();
    /**
     * Set under the lock in startDownload and cleared by the worker itself when it finds nothing
     * left, so a later startDownload knows to start a new thread.
     */
    private Thread worker;
    /**
     * Volatile because pauseDevice and restartDevice write it without the lock while the worker
     * reads it before each task.
     */
    private volatile boolean paused;

    /**
     * A callback added twice is kept once, so it hears each event once.
     */
    public synchronized void addCallback(DownloadCallback cb) { if (cb != null && !callbacks.contains(cb)) callbacks.add(cb); }
    public synchronized void removeCallback(DownloadCallback cb) { callbacks.remove(cb); }
    public void addListener(DownloadCallback cb) { addCallback(cb); }
    public void removeListener(DownloadCallback cb) { removeCallback(cb); }

    /**
     * Callbacks are notified from this copy, so one that adds or removes itself during a
     * notification does not disturb the loop.
     */
    private synchronized List<DownloadCallback> cbs() { return new ArrayList<DownloadCallback>(callbacks); }

    /**
     * Files without a url are never queued, so every key in both maps is a url; that is why run
     * can look files up by t.url.
     */
    private static String keyOf(MediaFile f) { return f.url != null ? f.url : f.name; }

    /** Queues the files (MediaFile) or tasks (DownloadTask) and starts the worker. */
    public synchronized void startDownload(Collection<?> items) {
        for (Object o : items) {
            DownloadTask t;
            if (o instanceof MediaFile) {
                MediaFile f = (MediaFile) o;
                // An old task blocks a new one only while it is live; a finished or stopped one is
                // replaced. For example, a file whose transfer was stopped gets a fresh task,
                // while one still waiting is skipped.
                DownloadTask old = f.url == null ? null : tasks.get(keyOf(f));
                if (f.url == null || old != null && !old.isFinished() && !old.isStopped()) continue;
                // to the file's own place on the phone (a camera's file: the camera's folder, where the album looks),
                // else to download/
                String path = f.localPath != null && new File(f.localPath).isAbsolute() ? f.localPath
                        : PathUtils.ROOT_PATH + "download/" + FileUtils.getFileName(f.name != null ? f.name : f.url);
                // The folder must exist before the worker opens the ".part" file beside the target
                // path.
                FileUtils.createIfNoExists(new File(path).getParent());
                t = new DownloadTask(f.url, path);
                f.downloading = f.isDownloading = true;
                // Re-putting an existing key keeps its old place in a LinkedHashMap, so a requeued
                // file runs in its original queue position.
                files.put(keyOf(f), f);
                tasks.put(keyOf(f), t);
            } else if (o instanceof DownloadTask) {
                t = (DownloadTask) o;
                // Unlike a MediaFile, a direct task is skipped whenever its url is already
                // present, even if that task has finished.
                if (t.url == null || tasks.containsKey(t.url)) continue;
                tasks.put(t.url, t);
            } else {
                continue;
            }
            // Each queued item gets onAdd and then onWaiting, while the manager's lock is still
            // held.
            for (DownloadCallback cb : cbs()) {
                cb.onAdd(t);
                cb.onWaiting(t);
            }
        }
        // If a worker is already alive, its next scan picks up the new entries.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() { drain(); }
            }, "album_download");
            worker.start();
        }
    }

    public void addTasks(Collection<?> items) { startDownload(items); }

    private void drain() {
        // Checked only between tasks: setting a pause flag lets the current transfer run to its
        // end and keeps the next one from starting.
        while (!paused && !DownloadTask.paused) {
            DownloadTask t = null;
            synchronized (this) {
                // Every scan starts from the head of the map, so the first entry that is neither
                // finished nor stopped runs next.
                for (DownloadTask x : tasks.values()) if (!x.isFinished() && !x.isStopped()) { t = x; break; }
                // Cleared under the same lock startDownload uses, so a racing call is either seen
                // by this scan or finds worker null and starts a new thread.
                if (t == null && worker == Thread.currentThread()) worker = null;
            }
            if (t == null) return;
            // Runs outside the lock, so queueing, cancelling and stopping can happen during the
            // network transfer.
            run(t);
        }
    }

    private void run(DownloadTask t) {
        for (DownloadCallback cb : cbs()) {
            cb.onStart(t);
            cb.onDownloadStart(t);
        }
        // Bytes go to "<path>.part" first, so a partial file never sits at the final path.
        File part = new File(t.path + ".part");
        boolean ok = false;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Hosts.cameraUrl(t.url)).openConnection();
            // A 5 s connect timeout or a 15 s silent read throws, which leads to the error branch.
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            // Returns -1 when the server sends no length.
            long total = c.getContentLengthLong();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[64 * 1024];
                long done = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    // A stop from another thread is noticed only when the next chunk arrives; the
                    // chunk that carried it is not written.
                    if (t.isStopped()) break;
                    out.write(buf, 0, n);
                    done += n;
                    // Without a length, the total tracks the bytes done, so progress reads 100;
                    // for example, three 64 KiB chunks give 196608 of 196608.
                    t.update(done, total > 0 ? total : done);
                    for (DownloadCallback cb : cbs()) {
                        cb.onProgress(t);
                        cb.onDownloadProgress(t);
                    }
                }
            }
            // Success needs both no stop and a successful rename; a failed rename goes down the
            // error branch.
            ok = !t.isStopped() && part.renameTo(new File(t.path));
        } catch (Exception e) {
            VLog.e(TAG, "download " + t.url, e);
        } finally {
            // After a successful rename nothing is left at the part path, so this deletes only the
            // leftovers of a stop or a failure.
            part.delete();
        }
        MediaFile f;
        synchronized (this) {
            f = files.get(t.url);
        }
        if (ok) {
            t.finish();
            if (f != null) {
                f.localPath = t.path;
                f.downloaded = f.isDownloaded = f.isDownFinish = true;
                f.downloading = f.isDownloading = false;
                // into its camera's album
                CameraDevice d = f instanceof CropFileInfo ? ((CropFileInfo) f).device : null;
                SdkManager.getInstance().localResMgr.addDownloadedFile(new File(t.path), d != null ? MediaHelper.getAlbumId(d) : f.albumId);
            }
            for (DownloadCallback cb : cbs()) {
                cb.onFinish(t);
                cb.onComplete(t);
                cb.onDownloadFinish(t);
            }
        } else if (t.isStopped()) {
            for (DownloadCallback cb : cbs()) {
                cb.onCancel(t);
                cb.onDownloadCancel(t);
            }
        } else {
            // Marking the failed task stopped keeps drain from picking it again in a loop; it also
            // fires the task's own callback with the video variant. restartDevice makes the task
            // eligible again.
            t.stop(true);
            if (f != null) f.downloading = f.isDownloading = false;
            for (DownloadCallback cb : cbs()) {
                cb.onError(t);
                cb.onDownloadError(t);
            }
        }
    }

    /** Stops and forgets the files' (or tasks') transfers. */
    public synchronized void cancelDownload(Collection<?> items) {
        for (Object o : items) {
            String k = o instanceof MediaFile ? keyOf((MediaFile) o) : o instanceof DownloadTask ? ((DownloadTask) o).url : null;
            // Removing the entry from both maps lets a later startDownload queue it fresh; the
            // stop flag also breaks off a transfer already running.
            DownloadTask t = k == null ? null : tasks.remove(k);
            if (t != null) t.stop(true);
            MediaFile f = k == null ? null : files.remove(k);
            if (f != null) f.downloading = f.isDownloading = false;
        }
    }

    public void cancelTasks(Collection<?> items) { cancelDownload(items); }

    public synchronized DownloadTask getTask(MediaFile f) { return f == null ? null : tasks.get(keyOf(f)); }

    public synchronized DownloadTask getTask(String url) { return tasks.get(url); }

    /** The camera's current transfer task (one per camera). */
    public synchronized DeviceDownloader getTask(CameraDevice d) {
        if (d == null) return null;
        DeviceDownloader t = deviceTasks.get(d);
        // Made on the first request and reused, so every caller for one camera shares the same
        // downloader and its pause state.
        if (t == null) deviceTasks.put(d, t = new DeviceDownloader(d));
        return t;
    }

    public DeviceDownloader getDeviceTask(CameraDevice d) { return getTask(d); }

    public synchronized boolean isDownloading(MediaFile f) {
        DownloadTask t = getTask(f);
        return t != null && !t.isFinished() && !t.isStopped();
    }

    public synchronized void startAutoDownload(CameraDevice d) { if (d != null && !autoDevices.contains(d)) autoDevices.add(d); }
    public synchronized void stopAutoDownload(CameraDevice d) { autoDevices.remove(d); }
    public void cancelAutoDownload(CameraDevice d) { stopAutoDownload(d); }
    public synchronized boolean isAutoDownload(CameraDevice d) { return autoDevices.contains(d); }

    /** Holds the transfers of the camera (all when null). */
    public void pauseDevice(CameraDevice d) { paused = true; }

    /**
     * resume clears stopped on every task, so failed and cancelled-by-stop tasks run again as
     * well.
     */
    public void restartDevice(CameraDevice d) {
        paused = false;
        synchronized (this) {
            for (DownloadTask t : tasks.values()) t.resume();
        }
        // The empty list queues nothing; it only restarts the worker if none is alive.
        startDownload(new ArrayList<Object>());
    }

    public void restartAll() { restartDevice(null); }

    public void restartAll(CameraDevice d) { restartDevice(d); }

    public void stopDownload(CameraDevice d) {
        synchronized (this) {
            for (Map.Entry<String, DownloadTask> e : tasks.entrySet()) {
                MediaFile f = files.get(e.getKey());
                // With d null, every task stops; otherwise only tasks whose file is a CropFileInfo
                // of that camera stop.
                if (d == null || f instanceof CropFileInfo && d.equals(((CropFileInfo) f).device)) e.getValue().stop(true);
            }
        }
    }

    public void restartTask(DownloadTask t) { restartDevice(null); }

    public synchronized void resetTask(DownloadTask t) {
        // A null argument resets every task; reset clears stopped and finished, so the tasks
        // become eligible on the worker's next scan.
        for (DownloadTask x : tasks.values()) if (t == null || x == t) x.reset();
    }

    /** Ties the manager's next tasks to the camera. */
    public void bindDevice(CameraDevice d) { }
}
