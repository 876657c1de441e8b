/*
 * Keeps one shared registry of connection-state and notification listeners and relays events to
 * them on the main thread. getInstance lazily creates the single instance, and the add and remove
 * methods maintain two sets that reject duplicates. The dispatch methods post one task per
 * listener through MainThreadPoster, so callbacks run later and not on the caller's thread. clear
 * empties both sets and drops the instance, so the next getInstance starts a new, empty registry.
 */
package app.dalnoro;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;

import java.util.HashSet;

import connection.OnConnectStateListener;
import notification.OnNotifyListener;

/**
 * 监听器帮助类
 */
@Deprecated
public class ListenerHelper {
    public static String TAG = "ListenerHelper";
    public static ListenerHelper instance;
    public HashSet<OnConnectStateListener> connectListeners = new HashSet<>();
    public HashSet<OnNotifyListener> notifyListeners = new HashSet<>();

    /**
     * Double-checked creation: only the first call, or the first call after clear, builds an
     * instance.
     */
    public static ListenerHelper getInstance() {
        if (instance == null) {
            synchronized (ListenerHelper.class) {
                if (instance == null) {
                    instance = new ListenerHelper();
                }
            }
        }
        return instance;
    }

    public boolean addConnectListener(OnConnectStateListener listener) {
        if (connectListeners.contains(listener)) {
            return false;
        }
        return connectListeners.add(listener);
    }

    /**
     * Returns false for a null listener or for one already present, and true only when the set
     * grew.
     */
    public boolean addNotifyListener(OnNotifyListener listener) {
        if (notifyListeners == null || listener == null) return false;
        if (notifyListeners.contains(listener)) {
            return false;
        }
        return notifyListeners.add(listener);
    }

    public void dispatchConnectState(final int state) {
        if (connectListeners == null) {
            Logger.error(TAG, "OnConnectStateListener is null");
            return;
        }
        for (final OnConnectStateListener listener : connectListeners) {
            // The state is captured for each task; listeners run in HashSet iteration order, which
            // is unspecified.
            MainThreadPoster.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectState(state);
                }
            });
        }
    }

    public void dispatchNotifyInfo(final NotifyInfo info) {
        for (final OnNotifyListener listener : notifyListeners) {
            MainThreadPoster.post(new Runnable() {
                @Override
                public void run() {
                    listener.onNotify(info);
                }
            });
        }
    }

    /**
     * Any caller still holding the old instance keeps an object whose sets are now empty.
     */
    public void clear() {
        instance = null;
        if (connectListeners != null) {
            connectListeners.clear();
        }
        if (notifyListeners != null) {
            notifyListeners.clear();
        }
    }

    public boolean removeConnectListener(OnConnectStateListener listener) {
        if (connectListeners == null) return false;
        return connectListeners.remove(listener);
    }

    public boolean removeNotifyListener(OnNotifyListener listener) {
        if (notifyListeners == null) return false;
        return notifyListeners.remove(listener);
    }
}
