package com.bririrex.app.sdk;

/** Switches of the module as the host sets them. */
public class SdkFlags {
    /** Remote (4G) view is offered. */
    public static boolean remoteEnabled = true;
}
