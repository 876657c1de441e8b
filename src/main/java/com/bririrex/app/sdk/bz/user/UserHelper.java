package com.bririrex.app.sdk.bz.user;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.user.model.LogonFailure;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's sign-in state as the network side tracks it: listeners hear of sign-ins, failures
 * and sign-outs; a camera session may be logged in again up to 3 times in a row.
 */
public class UserHelper {
    public static final int MAX_RELOGIN = 3;
    private final List<UserStateListener> listeners = new ArrayList<UserStateListener>();
    private final Map<CameraDevice, Integer> relogins = new HashMap<CameraDevice, Integer>();

    public synchronized void addListener(UserStateListener l) { if (!listeners.contains(l)) listeners.add(l); }

    public synchronized void removeListener(UserStateListener l) { listeners.remove(l); }

    public boolean isLogon() {
        User u = SdkManager.getInstance().accountService.getCurrentUser();
        return u != null && u.isLogon;
    }

    /** Counts a new login of the camera's session; false once the limit is reached. */
    public synchronized boolean canRelogin(CameraDevice d) {
        Integer n = relogins.get(d);
        n = n == null ? 1 : n + 1;
        relogins.put(d, n);
        return n <= MAX_RELOGIN;
    }

    public void logonSucceeded(CameraDevice d) {
        synchronized (this) {
            relogins.remove(d);
        }
        for (UserStateListener l : copy()) l.onLogon(d);
    }

    public void logonFailed(LogonFailure f) { for (UserStateListener l : copy()) l.onLogonFailed(f); }

    public void loggedOut(boolean byServer) { for (UserStateListener l : copy()) l.onLogout(byServer); }

    private synchronized List<UserStateListener> copy() { return new ArrayList<UserStateListener>(listeners); }
}
