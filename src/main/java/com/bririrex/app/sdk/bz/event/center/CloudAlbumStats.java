package com.bririrex.app.sdk.bz.event.center;

import com.bririrex.app.sdk.bz.devicemanager.DeviceEventListener;
import com.bririrex.app.sdk.bz.wifi.model.ConnectStatus;
import com.bririrex.app.sdk.message.MessageDispatcher;
import com.bririrex.app.sdk.message.MessageListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The module's event centre: the messages (as MessageDispatcher), which status messages have
 * come (statusMsgs, latest data by id, so isAlarmed tells whether one is pending), the device
 * event listeners, the unread count and an access point picked elsewhere to join.
 */
public class CloudAlbumStats extends MessageDispatcher {
    public static volatile int unreadMsgCount;
    public static volatile ConnectStatus.ApInfo customApInfo;
    public final Map<Integer, Object> statusMsgs = new LinkedHashMap<Integer, Object>();
    public final DeviceEvents deviceEvents = new DeviceEvents();

    /** The device event listeners. */
    public static class DeviceEvents {
        private final List<DeviceEventListener> listeners = new ArrayList<DeviceEventListener>();

        public synchronized void addListener(DeviceEventListener l) { if (!listeners.contains(l)) listeners.add(l); }

        public synchronized void removeListener(DeviceEventListener l) { listeners.remove(l); }

        public synchronized List<DeviceEventListener> getListeners() { return new ArrayList<DeviceEventListener>(listeners); }
    }

    @Override
    public void notifyMessage(int msgId, Object data) {
        synchronized (statusMsgs) {
            statusMsgs.put(msgId, data);
        }
        super.notifyMessage(msgId, data);
    }

    public boolean isAlarmed(int msgId) {
        synchronized (statusMsgs) {
            return statusMsgs.containsKey(msgId);
        }
    }

    public void clearAlarm(int msgId) {
        synchronized (statusMsgs) {
            statusMsgs.remove(msgId);
        }
    }

    public void removeListener(MessageListener l) { unregister(l); }
}
