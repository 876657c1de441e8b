/*
 * Wraps a native upgrade session behind a handle: the constructor loads the native libraries and
 * obtains the handle, and create, setTimeout, start, stop and close pass that handle to native
 * calls. dispatchStatus and postError turn status codes and errors into listener callbacks posted
 * to the main thread. close zeroes the handle only when the native close succeeds, and finalize
 * closes any handle that is still non-zero.
 */
package com.jieli.lib.dv.control.upgrade;

import app.dalnoro.MainThreadPoster;

public class SingleBackupUpgrade extends core.NativeLibraryBase {
    public long handle;
    public UpgradeListener listener;

    public final static int ERROR_INIT_FAILED = -100;
    public final static int ERROR_CREATE_FAILED = -101;
    public final static int ERROR_START_FAILED = -102;
    public final static int ERROR_STOP_FAILED = -103;
    public final static int ERROR_TIMEOUT = -104;
    public final static int ERROR_CLOSE_FAILED = -105;

    private native long nativeInit();

    private native boolean nativeCreate(long handle, String keyFile, int deviceType, String devicePid);

    private native void nativeSetTimeout(long handle, int timeout);

    private native boolean nativeStart(long handle);

    private native boolean nativeStop(long handle);

    private native boolean nativeClose(long handle);

    /**
     * Reads the listener field once into a local, so a setListener call on another thread cannot
     * null it between the check and the call; the same pattern repeats in the three notify methods
     * below.
     */
    private void notifyFinish() {
        UpgradeListener current = listener;
        if (current != null) current.onFinish();
    }

    private void notifyStage(int id) {
        UpgradeListener current = listener;
        if (current != null) current.onStage(id);
    }

    private void notifyError(int errCode, String desc) {
        UpgradeListener current = listener;
        if (current != null) current.onError(errCode, desc);
    }

    private void notifyProgress(int progress) {
        UpgradeListener current = listener;
        if (current != null) current.onProgress(progress);
    }

    public SingleBackupUpgrade() {
        core.NativeLibraryBase.loadLibrariesOnce(core.NativeLibraryBase.sLocalLibLoader);
        handle = nativeInit();
    }

    public boolean close() {
        // On failure the handle is kept, so close can be retried and finalize will try again.
        boolean returnValue = nativeClose(handle);
        if (returnValue) {
            handle = 0;
        }
        return returnValue;
    }

    @Override
    public void finalize() {
        if (handle != 0) {
            nativeClose(handle);
        }
        handle = 0;
    }

    public boolean stop() {
        return nativeStop(handle);
    }

    public boolean create(String binPath, int deviceType, String devicePid) {
        return nativeCreate(handle, binPath, deviceType, devicePid);
    }

    public interface UpgradeListener {
        void onStage(int id);

        void onError(int errCode, String desc);

        void onFinish();

        void onProgress(int progress);
    }

    /**
     * The listener is checked here and again inside notifyError when the posted task runs, so a
     * listener cleared in between receives nothing.
     */
    public void postError(final int errCode, final String desc) {
        if (this.listener != null) {
            MainThreadPoster.post(() -> notifyError(errCode, desc));
        }
    }

    // status 1: stage change, 2: progress update, 3: finished
    public void dispatchStatus(int status, int param) {
        // Status codes other than 1, 2 and 3 are ignored; for example, status 2 with param 40
        // posts onProgress(40) to the main thread.
        if (this.listener != null) {
            switch (status) {
                case 0x01:
                    MainThreadPoster.post(() -> notifyStage(param));
                    break;

                case 0x02:
                    MainThreadPoster.post(() -> notifyProgress(param));
                    break;

                case 0x03:
                    MainThreadPoster.post(() -> notifyFinish());
                    break;

                default:
                    break;
            }
        }
    }

    public void setListener(UpgradeListener list) {
        this.listener = list;
    }

    public void setTimeout(int timeout) {
        // Zero is accepted and passed to native code; only negative values are rejected.
        if (timeout >= 0) {
            nativeSetTimeout(handle, timeout);
        } else {
            throw new IllegalArgumentException("timeout can't be negative");
        }
    }

    public boolean start() {
        return nativeStart(handle);
    }
}
