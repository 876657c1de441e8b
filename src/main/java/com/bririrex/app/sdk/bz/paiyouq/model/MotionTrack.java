package com.bririrex.app.sdk.bz.paiyouq.model;

import java.io.Serializable;

/** A motion (speed, g-force) sample of a track. */
public class MotionTrack implements Serializable {
    public long time;
    public float speed;
    public float gx;
    public float gy;
}
