package com.bririrex.app.sdk.sync.state;

/** What the UI process is doing, as its broadcasts tell: the background download yields to it. */
public class UiState {
    private volatile boolean live;
    private volatile boolean connectDev;
    private volatile boolean download;

    public void setLive(boolean v) { live = v; }
    public void setConnectDev(boolean v) { connectDev = v; }
    public void setDownload(boolean v) { download = v; }

    public boolean isLive() { return live; }
    public boolean isConnectDev() { return connectDev; }
    public boolean isDownload() { return download; }

    /** The UI uses the camera itself. */
    public boolean isBusy() { return live || connectDev || download; }
}
