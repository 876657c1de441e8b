// Stand-in for the module's GL decoder output surface (a GL renderer, not rebuilt): a Surface on a
// SurfaceTexture; awaitNewImage waits for the decoder's frame and fails after 2.5 s as the
// original kind of helper does, drawImage draws nothing.
package com.bririrex.app.sdk.utils.video.mc;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    private SurfaceTexture texture;
    private Surface surface;
    private final Object lock = new Object();
    private boolean frameAvailable;

    public OutputSurface() {
        texture = new SurfaceTexture(0);
        texture.setOnFrameAvailableListener(this);
        surface = new Surface(texture);
    }

    public Surface getSurface() { return surface; }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (lock) {
            frameAvailable = true;
            lock.notifyAll();
        }
    }

    public void awaitNewImage() {
        synchronized (lock) {
            long end = System.currentTimeMillis() + 2500;
            while (!frameAvailable) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new RuntimeException("frame wait timed out");
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            frameAvailable = false;
        }
    }

    public void drawImage() { }

    public void release() {
        if (surface != null) surface.release();
        if (texture != null) texture.release();
        surface = null;
        texture = null;
    }
}
