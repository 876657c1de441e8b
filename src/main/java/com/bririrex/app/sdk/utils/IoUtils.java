/*
 * Closes sockets, server sockets and other closeables, ignoring null and every exception from
 * close, so cleanup paths are never interrupted by a failed close.
 */
package com.bririrex.app.sdk.utils;

import java.io.Closeable;
import java.net.ServerSocket;
import java.net.Socket;

public class IoUtils {
    public static void closeSilently(Socket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (Exception ignored) {
        }
    }

    public static void closeSilently(ServerSocket s) {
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
