package com.bririrex.app.sdk.bz.paiyouq.model;

import java.io.Serializable;

/** A piece of a track kept for sharing: its id, file and span (ms). */
public class Resfrag implements Serializable {
    public long id;
    public String path;
    public long startTime;
    public long endTime;
}
