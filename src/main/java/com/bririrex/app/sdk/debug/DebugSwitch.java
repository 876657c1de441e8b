package com.bririrex.app.sdk.debug;

/** Debug switches of the decoders, set from the app's debug mode. */
public class DebugSwitch {
    public static boolean isDebug;
    public static boolean verboseLog;
    public static boolean countFrames;
    public static boolean dropMarkedFrames;
    public static boolean saveStream;

    public static void setEnabled(boolean on) {
        isDebug = on;
        verboseLog = on;
        countFrames = on;
    }
}
