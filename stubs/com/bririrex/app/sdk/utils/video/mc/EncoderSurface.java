// Stand-in for the module's EGL encoder input surface (a GL renderer, not rebuilt): it holds the
// encoder's Surface and keeps the presentation time; no GL drawing takes place.
package com.bririrex.app.sdk.utils.video.mc;

import android.view.Surface;

public class EncoderSurface {
    private Surface surface;
    private long presentationTimeNs;
    private int frames;

    public EncoderSurface(Surface surface) {
        if (surface == null) throw new NullPointerException("surface");
        this.surface = surface;
    }

    public void makeCurrent() { }

    public void setPresentationTime(long nsecs) { presentationTimeNs = nsecs; }

    public boolean swapBuffers() {
        frames++;
        return surface != null;
    }

    public long getPresentationTime() { return presentationTimeNs; }

    public int getFrameCount() { return frames; }

    public void release() {
        if (surface != null) surface.release();
        surface = null;
    }
}
