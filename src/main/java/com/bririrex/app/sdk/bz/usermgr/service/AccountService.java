package com.bririrex.app.sdk.bz.usermgr.service;

import android.content.Context;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.message.MessageDispatcher;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

/**
 * The signed-in user of the module (kept in its preferences) with the session cookie, and the
 * user messages (655620: the server asks for a phone binding).
 */
public class AccountService extends MessageDispatcher {
    public static final int MSG_FORCE_BIND_PHONE = 655620;
    private static final String PREFS = "module_account";
    private Context context;
    private User user;
    public String cookie = "";
    /** Set by the server when the user may not share for now, with the text to show. */
    private String shareLimitTip;

    public synchronized void load(Context ctx) {
        context = ctx;
        String json = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("user", null);
        cookie = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cookie", "");
        if (!StringUtils.isEmpty(json)) {
            try {
                user = JsonUtils.getObjectMapper().readValue(json, User.class);
            } catch (Exception e) {
                VLog.e("AccountService", "load user", e);
            }
        }
    }

    /** Keeps the user and cookie a sign-in gave. */
    public synchronized void setCurrentUser(User u, String sessionCookie) {
        user = u;
        cookie = sessionCookie == null ? "" : sessionCookie;
        if (context == null) return;
        String json = null;
        try {
            json = u == null ? null : JsonUtils.getObjectMapper().writeValueAsString(u);
        } catch (Exception e) {
            VLog.e("AccountService", "save user", e);
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("user", json).putString("cookie", cookie).apply();
    }

    public synchronized User getCurrentUser() { return user; }
    public User getUser() { return getCurrentUser(); }
    public User getCurUser() { return getCurrentUser(); }

    public String getCookie() { return cookie; }

    public synchronized void setShareLimitTip(String tip) { shareLimitTip = tip; }
    public synchronized String getShareLimitTip() { return shareLimitTip; }
    public synchronized boolean isShareLimited() { return !StringUtils.isEmpty(shareLimitTip); }
}
