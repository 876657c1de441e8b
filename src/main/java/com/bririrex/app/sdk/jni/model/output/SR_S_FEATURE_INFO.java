package com.bririrex.app.sdk.jni.model.output;

import java.util.ArrayList;
import java.util.List;

/** A trip's sensor features: per-sample g-forces, bend and pitch, and the events by kind. */
public class SR_S_FEATURE_INFO {
    /** The events of one kind. */
    public static class EventBuf {
        public List<SR_S_RES_INFO> infoList = new ArrayList<SR_S_RES_INFO>();
    }

    public int length;
    public int start;
    public int type;
    public double startTime;
    public float[] gx = new float[0];
    public float[] gy = new float[0];
    public float[] bend = new float[0];
    public float[] pitch = new float[0];
    public float[] sx = new float[0];
    public float[] sy = new float[0];
    public EventBuf accXBuf = new EventBuf();
    public EventBuf turnBuf = new EventBuf();
    public EventBuf changeLaneBuf = new EventBuf();
}
