package com.bririrex.app.sdk.sync.state;

/** One background check run: cancellable, and timed out after its time limit (6 minutes). */
public class SyncTask {
    public static final long TIME_LIMIT_MS = 6 * 60 * 1000L;
    private final boolean download;
    private final boolean connect;
    private volatile boolean cancelled;
    private long start = System.currentTimeMillis();

    private volatile boolean finished;

    /** A run that connects and downloads. */
    public SyncTask() {
        this(true, true);
    }

    public SyncTask(boolean connect, boolean download) {
        this.connect = connect;
        this.download = download;
    }

    /** Starts a new run. */
    public void restart() {
        cancelled = false;
        finished = false;
        start = System.currentTimeMillis();
    }

    public void cancel() { cancelled = true; }
    /** The run is over (ended or not started). */
    public void finish() { finished = true; }
    public boolean isEnd() { return finished || cancelled; }
    public boolean isIdle() { return isEnd() || isTimeout(); }
    public boolean isCancelled() { return cancelled; }
    public boolean isTimeout() { return System.currentTimeMillis() - start > TIME_LIMIT_MS; }
    public boolean isDownload() { return download; }
    public boolean isConnect() { return connect; }
}
