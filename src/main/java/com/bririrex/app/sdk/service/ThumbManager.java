package com.bririrex.app.sdk.service;

/** Whether thumbnail making may go on; stop() ends it until start(). */
public class ThumbManager {
    private volatile boolean stopped;

    public void start() { stopped = false; }

    public void stop() { stopped = true; }

    public boolean isStopped() { return stopped; }
}
