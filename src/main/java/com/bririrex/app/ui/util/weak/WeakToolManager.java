/*
 * Keeps weak references to one screen's tools, so registering a tool does not keep it alive, and
 * releases those still reachable on demand.
 */
package com.bririrex.app.ui.util.weak;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The weak tools of one screen. */
public class WeakToolManager {
    private final List<WeakReference<WeakTool>> tools = new ArrayList<>();

    public synchronized void addWeakTool(WeakTool tool) {
        if (tool != null) tools.add(new WeakReference<>(tool));
    }

    public synchronized void removeWeakTool(WeakTool tool) {
        // Also prunes references whose tool has been collected; a tool added twice is dropped from
        // both entries.
        for (Iterator<WeakReference<WeakTool>> it = tools.iterator(); it.hasNext(); ) {
            WeakTool t = it.next().get();
            if (t == null || t == tool) it.remove();
        }
    }

    /** Releases every tool still alive; clear also forgets them. */
    public void release(boolean clear) {
        List<WeakReference<WeakTool>> copy;
        // Tools are released from a snapshot outside the lock, so a release that calls addWeakTool
        // or removeWeakTool cannot disturb the iteration.
        synchronized (this) {
            copy = new ArrayList<>(tools);
            if (clear) tools.clear();
        }
        for (WeakReference<WeakTool> ref : copy) {
            WeakTool t = ref.get();
            if (t != null) t.release();
        }
    }

    public void destroy(boolean clear) {
        release(clear);
    }
}
