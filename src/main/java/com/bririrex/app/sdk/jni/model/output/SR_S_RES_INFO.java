package com.bririrex.app.sdk.jni.model.output;

/** One driving event found in a trip's sensor data: its kind, where it starts (sample index and time) and its track. */
public class SR_S_RES_INFO {
    public int type;
    public int start;
    public int length;
    public double startTime;
    public float[] sx = new float[0];
    public float[] sy = new float[0];
    public float[] pitch = new float[0];
}
