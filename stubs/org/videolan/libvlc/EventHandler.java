// Stand-in for the old libVLC-Android EventHandler (2013-14 API, not served by any registry):
// the player's event bus. Handlers added here get each event as a Message (what = event id,
// obj = the event's Bundle), as the callers expect.
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class EventHandler {
    private static final EventHandler INSTANCE = new EventHandler();
    private final List<Handler> handlers = new ArrayList<Handler>();

    public static EventHandler getInstance() { return INSTANCE; }

    public synchronized void addHandler(Handler h) {
        if (h != null && !handlers.contains(h)) handlers.add(h);
    }

    public synchronized void removeHandler(Handler h) { handlers.remove(h); }

    /** Sends the event to every handler. */
    public void callback(int event, Bundle data) {
        List<Handler> copy;
        synchronized (this) {
            copy = new ArrayList<Handler>(handlers);
        }
        if (data == null) data = new Bundle();
        data.putInt("event", event);
        for (Handler h : copy) {
            h.sendMessage(Message.obtain(h, event, data));
        }
    }
}
