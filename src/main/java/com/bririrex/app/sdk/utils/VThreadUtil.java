/*
 * Sleeps the given milliseconds, restoring the interrupt flag if woken early.
 */
package com.bririrex.app.sdk.utils;

public class VThreadUtil {
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
