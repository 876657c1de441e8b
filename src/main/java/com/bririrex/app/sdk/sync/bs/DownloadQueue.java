package com.bririrex.app.sdk.sync.bs;

import android.content.Context;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaHelper;
import com.bririrex.app.sdk.cmd.CommandSender;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.config.Hosts;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.transport.model.CmdResponse;
import com.bririrex.app.sdk.transport.model.CmdResult;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The background auto-download: the camera's event list (files under "files": name, size) is
 * compared with the phone's sync folder, and the missing files are fetched one by one on a worker
 * thread while downloading is allowed (not cancelled, the UI not using the camera).
 */
public class DownloadQueue {
    private static final String TAG = "DownloadQueue";
    private final Context context;
    private final Deque<String[]> queue = new ArrayDeque<String[]>();
    private volatile boolean downloading;
    private volatile boolean cancel;

    public DownloadQueue(Context context) {
        this.context = context;
    }

    /** The folder a camera's files go to. */
    public File dirOf(CameraDevice dev) {
        File base = context.getExternalFilesDir("sync");
        if (base == null) base = new File(context.getFilesDir(), "sync");
        File d = new File(base, String.valueOf(dev.getDeviceKey()).replaceAll("[^A-Za-z0-9_.-]", "_"));
        d.mkdirs();
        return d;
    }

    /** Asks the camera for its events and starts downloading the files the phone lacks. */
    public void check(CameraDevice dev) {
        CmdResult r = CommandSender.send(dev, CommandType.RES_EVENT_QUERY, null);
        if (r.faultNo == 0 && r instanceof CmdResponse) addEvents(dev, ((CmdResponse) r).json);
    }

    /** Queues the files of an event list that aren't in the camera's folder, and starts the worker. */
    public synchronized void addEvents(final CameraDevice dev, JSONObject events) {
        JSONArray files = events == null ? null : events.optJSONArray("files");
        File dir = dirOf(dev);
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject f = files.optJSONObject(i);
            String name = f == null ? null : f.optString("name", null);
            if (name == null || name.contains("/") || name.contains("..")) continue;
            if (new File(dir, name).exists()) continue;
            boolean queued = false;
            for (String[] q : queue) queued |= q[1].equals(name);
            if (!queued) queue.add(new String[]{dev.buildDownloadUrl(name), name, dir.getAbsolutePath(), String.valueOf(MediaHelper.getAlbumId(dev))});
        }
        if (!downloading && !queue.isEmpty()) {
            downloading = true;
            new Thread(new Runnable() {
                @Override
                public void run() { drain(); }
            }, "bg_download").start();
        }
    }

    private void drain() {
        while (isAllowed()) {
            String[] job;
            synchronized (this) {
                job = queue.poll();
                if (job == null) downloading = false;
            }
            if (job == null) return;
            File dest = new File(job[2], job[1]);
            // the event's file goes to the camera's album too, where its events screen reads it
            if (fetch(job[0], dest)) SdkManager.getInstance().localResMgr.addEventFile(dest, Long.parseLong(job[3]));
        }
        downloading = false;
    }

    /** True when the file was fetched. */
    private boolean fetch(String url, File dest) {
        File part = new File(dest.getPath() + ".part");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Hosts.cameraUrl(url)).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (cancel) return false;
                    out.write(buf, 0, n);
                }
            }
            if (part.renameTo(dest)) return true;
            VLog.w(TAG, "rename failed " + dest);
        } catch (Exception e) {
            VLog.e(TAG, "download " + url, e);
        } finally {
            part.delete();
        }
        return false;
    }

    public synchronized int pending() { return queue.size(); }

    public boolean isDownloading() { return downloading; }

    public void setDownloading(boolean d) { downloading = d; }

    /** Cancelling stops the transfer in progress and empties the queue. */
    public synchronized void setCancel(boolean c) {
        cancel = c;
        if (c) queue.clear();
    }

    public boolean isAllowed() {
        BgProcessService s = BgProcessService.getInstance();
        return !cancel && (s == null || s.uiState == null || !s.uiState.isBusy());
    }
}
