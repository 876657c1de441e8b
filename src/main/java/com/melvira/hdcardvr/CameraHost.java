package com.melvira.hdcardvr;

/**
 * Where the app reaches a camera. The code names each camera by its fixed Wi-Fi address; the Java
 * system property {@value #PROPERTY} (a host, or host:port) replaces that address, so that a run
 * can point the app at a camera stand-in on this machine. Unset, the named address is used.
 */
public final class CameraHost {
    public static final String PROPERTY = "dashcam.camera.host";

    private CameraHost() {
    }

    /** The address to use for the camera that the code names {@code address}. */
    public static String of(String address) {
        String host = System.getProperty(PROPERTY);
        return host == null || host.trim().isEmpty() ? address : host.trim();
    }

    /** As {@link #of}, less any port, for an address that the code gives its own port. */
    public static String hostOf(String address) {
        String host = of(address);
        int colon = host.lastIndexOf(':');
        return colon > 0 ? host.substring(0, colon) : host;
    }
}
