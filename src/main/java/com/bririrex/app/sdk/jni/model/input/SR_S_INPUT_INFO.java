package com.bririrex.app.sdk.jni.model.input;

/** The input of the sensor analysis: the trip's sensor file, its video, and the sensor data read. */
public class SR_S_INPUT_INFO {
    public String srFilePath;
    public String videoName;
    public float[] accData;
    public float[] gyroData;
}
