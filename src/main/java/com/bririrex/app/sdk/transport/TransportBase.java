package com.bririrex.app.sdk.transport;

import com.bririrex.app.sdk.transport.exception.TransportException;

/** A transport with its own threads, started after init and stopped when done. */
public abstract class TransportBase implements Transport {
    public volatile boolean isInited;
    public volatile boolean isRunning;

    public abstract void start() throws TransportException;

    public abstract void stop();
}
