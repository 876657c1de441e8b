package com.bririrex.app.sdk.utils;

import java.io.Closeable;

public class IoUtils {
    public static void closeSilently(java.net.Socket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (Exception ignored) {
        }
    }

    public static void closeSilently(java.net.ServerSocket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (Exception ignored) {
        }
    }

    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
