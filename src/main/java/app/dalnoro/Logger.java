package app.dalnoro;

import android.util.Log;

/** Log output of the JieLi command layer. */
public final class Logger {
    private Logger() {
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
