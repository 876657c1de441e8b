/*
 * Shows a title, a horizontal progress bar and a single cancel button, then copies a URL to a
 * local file on a worker thread. The worker writes to a .part file and renames it when done,
 * posting progress and the result back through a main-thread handler; the dialog closes on the
 * main thread and the listener gets the path only after success without cancel.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads one file from the camera with a progress bar, then hands the local path on. */
public class DownloadDialog extends DialogHelper {

    public interface OnDownloadListener {
        void onDownloaded(String url);
    }

    public OnDownloadListener downloadListener;
    private final ProgressBar bar;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the cancel button on the main thread and read by the worker between chunks, hence
     * volatile.
     */
    private volatile boolean canceled;
    private int width, height;

    public DownloadDialog(Context context, int max, String title) {
        super(context, "download_dlg");
        setTitleText(title);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(max);
        // Index 2 places the bar after the title and message and before the button bar.
        root.addView(bar, 2);
        isSingleButton = true;
        setButtonText(context.getString(android.R.string.cancel));
        setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canceled = true;
                dismiss();
            }
        });
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void setMax(int max) {
        bar.setMax(max);
    }

    /**
     * Fetches url into localPath (overwrite: replace a file already there) on a worker thread;
     * on success the listener gets localPath. extra is not used.
     */
    public void startDownload(final String url, final String localPath, final boolean overwrite, Object extra) {
        show();
        // The size is applied only after show() and only when both sides are positive; otherwise
        // the window keeps its default size.
        if (getWindow() != null && width > 0 && height > 0) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = width;
            lp.height = height;
            getWindow().setAttributes(lp);
        }
        new Thread("DownloadDialog") {
            @Override
            public void run() {
                final boolean ok = fetch(url, localPath, overwrite);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        // ok is false when the file could not be fetched; a cancel suppresses the
                        // callback even if the copy finished.
                        if (ok && !canceled && downloadListener != null) downloadListener.onDownloaded(localPath);
                    }
                });
            }
        }.start();
    }

    private boolean fetch(String url, String localPath, boolean overwrite) {
        File out = new File(localPath);
        // An existing file counts as success with no request when overwrite is false.
        if (out.exists() && !overwrite) return true;
        File tmp = new File(localPath + ".part");
        HttpURLConnection conn = null;
        try {
            if (out.getParentFile() != null) out.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // -1 when the server sends no length; then no progress is posted.
            final long total = conn.getContentLength();
            try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16 * 1024];
                long done = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Checked after each read, so a cancel stops the copy at the next chunk.
                    if (canceled) return false;
                    os.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // Scales bytes to the bar's range: max 100, total 2,000,000 and 500,000
                        // done give 25.
                        final int p = (int) (done * bar.getMax() / total);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                bar.setProgress(p);
                            }
                        });
                    }
                }
            }
            // localPath is written only by this rename; renameTo returning false is reported as a
            // failed download.
            return tmp.renameTo(out);
        } catch (Exception e) {
            // Any error, including the timeouts set above, deletes the temporary file and reports
            // failure.
            tmp.delete();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
