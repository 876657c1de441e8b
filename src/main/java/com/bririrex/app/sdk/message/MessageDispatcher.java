package com.bririrex.app.sdk.message;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of the module's managers: listeners register for message ids, and notifyMessage hands
 * each message to its listeners on the main thread. Callers use several names for the same
 * calls (register/registerListener/addMessageListener, notifyMessage/sendMessage/dispatch...).
 */
public class MessageDispatcher {
    private final Map<Integer, List<MessageListener>> listeners = new HashMap<Integer, List<MessageListener>>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public synchronized void register(int msgId, MessageListener l) {
        if (l == null) return;
        List<MessageListener> list = listeners.get(msgId);
        if (list == null) listeners.put(msgId, list = new ArrayList<MessageListener>());
        if (!list.contains(l)) list.add(l);
    }

    public void registerListener(int msgId, MessageListener l) { register(msgId, l); }
    public void addMessageListener(int msgId, MessageListener l) { register(msgId, l); }
    public void registerMsgListener(int msgId, MessageListener l) { register(msgId, l); }
    public void addListener(int msgId, MessageListener l) { register(msgId, l); }

    /** Removes the listener from every message id. */
    public synchronized void unregister(MessageListener l) {
        for (List<MessageListener> list : listeners.values()) list.remove(l);
    }

    public void unregisterListener(MessageListener l) { unregister(l); }
    public void removeMessageListener(MessageListener l) { unregister(l); }
    public void unregisterMsgListener(MessageListener l) { unregister(l); }
    public synchronized void unregister(int msgId, MessageListener l) {
        List<MessageListener> list = listeners.get(msgId);
        if (list != null) list.remove(l);
    }
    public void unregisterMsgListener(int msgId, MessageListener l) { unregister(msgId, l); }
    public void removeMessageListener(int msgId, MessageListener l) { unregister(msgId, l); }

    /** Registers for every id from first to first + count - 1. */
    public void register(int first, int count, MessageListener l) {
        for (int i = 0; i < count; i++) register(first + i, l);
    }

    /** True when some listener waits for the id. */
    public synchronized boolean hasListener(int msgId) {
        List<MessageListener> list = listeners.get(msgId);
        return list != null && !list.isEmpty();
    }

    /** Hands the message to the id's listeners, on the main thread. */
    public void notifyMessage(final int msgId, final Object data) {
        final List<MessageListener> copy;
        synchronized (this) {
            List<MessageListener> list = listeners.get(msgId);
            if (list == null || list.isEmpty()) return;
            copy = new ArrayList<MessageListener>(list);
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : copy) l.msgArrival(msgId, data);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else handler.post(r);
    }

    public void notifyMsg(int msgId, Object data) { notifyMessage(msgId, data); }
    public void sendMessage(int msgId, Object data) { notifyMessage(msgId, data); }
    public void dispatch(int msgId, Object data) { notifyMessage(msgId, data); }

    public synchronized void stopAll() { listeners.clear(); }
}
