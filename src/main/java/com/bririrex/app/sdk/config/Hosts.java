package com.bririrex.app.sdk.config;

/**
 * The one setting that points the module's fixed addresses elsewhere: the camera's host through
 * the system property dashcam.camera.host, a server's through dashcam.server.host (for example
 * 127.0.0.1 for the stand-ins); by default the address the code names.
 */
public class Hosts {
    public static String camera(String named) {
        return System.getProperty("dashcam.camera.host", named);
    }

    /** A URL on a camera (its host in 193.168.*) with the host through the camera-host setting. */
    public static String cameraUrl(String url) {
        String h = System.getProperty("dashcam.camera.host");
        if (h == null || url == null) return url;
        return url.replaceFirst("^(\\w+://)193\\.168\\.\\d+\\.\\d+", "$1" + h);
    }

    /** A server URL with its host (and port, when the setting gives host:port) replaced when dashcam.server.host is set. */
    public static String server(String url) {
        String h = System.getProperty("dashcam.server.host");
        if (h == null || url == null) return url;
        return url.replaceFirst(h.contains(":") ? "^(\\w+://)[^/]+" : "^(\\w+://)[^/:]+", "$1" + h);
    }
}
