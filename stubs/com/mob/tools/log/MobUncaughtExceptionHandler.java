// Stand-in for MobSDK's crash-log hook (not served by Maven Central): the module turns it off
// before init; this stand-in installs no handler, so both calls only record the request.
package com.mob.tools.log;

public class MobUncaughtExceptionHandler {
    private static boolean disabled;
    private static boolean logClosed;

    public static void disable() {
        disabled = true;
    }

    public static void closeLog() {
        logClosed = true;
    }

    public static boolean isDisabled() {
        return disabled;
    }
}
