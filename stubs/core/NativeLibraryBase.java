/*
 * Stand-in for a piece of the JieLi DV SDK, which no registry serves (see README, "Stand-ins").
 * Only the members the project calls; written from those callers. The SDK's native libraries are
 * not part of this project: loading them fails quietly and the native calls are not available.
 */
package core;

import android.util.Log;

public class NativeLibraryBase {
    public interface LibLoader {
        void loadLibrary(String name);
    }

    public static final LibLoader sLocalLibLoader = System::loadLibrary;

    private static volatile boolean loaded;

    public static void loadLibrariesOnce(LibLoader loader) {
        synchronized (NativeLibraryBase.class) {
            if (loaded) return;
            loaded = true;
            Log.w("NativeLibraryBase", "the SDK's native libraries are not part of this project");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
