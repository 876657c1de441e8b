/*
 * Stores the account, a stored social login, the device identity and app switches in one private
 * SharedPreferences file, behind typed getters and setters. Each call fetches the file from the
 * running app again, so the object itself holds no values. Writes use apply, which updates memory
 * at once and saves to disk in the background. Absent strings read as an empty string, except the
 * token, which reads as null; absent switches read as each method's own default.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.drameria.common.base.BaseApp;

import org.json.JSONObject;

import java.util.UUID;

import net.UserInfo;

/**
 * The app's own settings (account, agreement, switches, file password), kept in the
 * SharedPreferences file "app_settings". Java, so that callers may use getInstance(), instance
 * or get(), and getX() or x alike.
 */
public class AppSettings {
    private static final String PREFS = "app_settings";
    /** The one instance; its preferences are the running app's. */
    public static final AppSettings instance = new AppSettings();

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public static AppSettings get() {
        return instance;
    }

    /**
     * Fetched from BaseApp on every call; the platform returns the same instance for the same
     * name, so every method works on one shared file.
     */
    private SharedPreferences prefs() {
        return BaseApp.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as an empty string, never null.
     */
    private String getString(String key) {
        return prefs().getString(key, "");
    }

    private void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    // --- account ---

    public String getToken() {
        // Unlike getString, a missing token reads as null, which lets callers tell "never stored"
        // apart from a stored empty token.
        return prefs().getString("token", null);
    }

    public void setToken(String token) {
        putString("token", token);
    }

    public String getEmail() {
        return getString("email");
    }

    public void setEmail(String email) {
        putString("email", email);
    }

    public String getPassword() {
        return getString("password");
    }

    public void setPassword(String password) {
        putString("password", password);
    }

    /**
     * A null info is ignored. Otherwise the token and name are written in one edit, and user_id
     * and the stored social-login JSON are left as they were.
     */
    public void saveUser(Context ctx, UserInfo info) {
        if (info == null) return;
        prefs().edit()
                .putString("token", info.getToken())
                .putString("user_name", info.getName())
                .apply();
    }

    public void saveUserId(String userId) {
        putString("user_id", userId);
    }

    public String getUserName(Context ctx) {
        return getString("user_name");
    }

    public void saveUserName(Context ctx, String name) {
        putString("user_name", name);
    }

    /**
     * Removes the session keys (token, user_name, user_id, wx_user) but keeps email and password;
     * clearAccount removes only those two.
     */
    public void signOut(Context ctx) {
        prefs().edit().remove("token").remove("user_name").remove("user_id").remove("wx_user").apply();
    }

    public void clearAccount() {
        prefs().edit().remove("email").remove("password").apply();
    }

    public void clearLoginInfo() {
        prefs().edit().remove("token").remove("user_id").apply();
    }

    public void clearUserInfo() {
        prefs().edit().remove("user_name").remove("wx_user").apply();
    }

    public void clearSession() {
        prefs().edit().remove("token").apply();
    }

    /**
     * Wipes every key, including the agreement and device_id, so the next getDeviceId call stores
     * a new id.
     */
    public void clear() {
        prefs().edit().clear().apply();
    }

    /** The WeChat user as the login stored it (JSON with nickname, headimgurl, unionid). */
    public WxUser getWxUser() {
        return new WxUser(getString("wx_user"));
    }

    public void saveWxUser(String json) {
        putString("wx_user", json);
    }

    public static class WxUser {
        public final String nickname;
        public final String headimgurl;
        public final String unionid;

        /**
         * Empty or unparsable JSON falls back to an empty object, so each field becomes an empty
         * string instead of throwing. The picture URL is read under headimgurl first, then
         * headImgUrl; for example, {"headImgUrl":"x"} gives headimgurl "x".
         */
        WxUser(String json) {
            JSONObject o;
            try {
                o = TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
            } catch (Exception e) {
                o = new JSONObject();
            }
            nickname = o.optString("nickname", "");
            headimgurl = o.optString("headimgurl", o.optString("headImgUrl", ""));
            unionid = o.optString("unionid", "");
        }

        public String getNickname() { return nickname; }
        public String getHeadimgurl() { return headimgurl; }
        public String getUnionid() { return unionid; }
    }

    // --- device ---

    public String getDeviceModel() {
        return getString("device_model");
    }

    public void setDeviceModel(String model) {
        putString("device_model", model);
    }

    /** A random id made on first use and kept. */
    public String getDeviceId() {
        // When no id is stored, the platform's ANDROID_ID is used if it is non-empty, otherwise a
        // random UUID. The result is then stored, so later calls return the same text.
        String id = getString("device_id");
        if (id.isEmpty()) {
            String androidId = Settings.Secure.getString(BaseApp.get().getContentResolver(), Settings.Secure.ANDROID_ID);
            id = TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString() : androidId;
            putString("device_id", id);
        }
        return id;
    }

    public String getFilePassword() {
        return getString("file_password");
    }

    public void setFilePassword(String pwd) {
        putString("file_password", pwd);
    }

    /**
     * The same as setFilePassword: the value goes under file_password, not the account password
     * key.
     */
    public void savePassword(String pwd) {
        setFilePassword(pwd);
    }

    // --- switches ---

    public boolean isAgreed() {
        return getBoolean("agreed", false);
    }

    public void setAgreed(boolean agreed) {
        putBoolean("agreed", agreed);
    }

    public boolean isVideoStartEnabled() {
        return getBoolean("video_start", false);
    }

    public boolean isMainSwitchEnabled() {
        return getBoolean("main_switch", false);
    }

    public void setMainSwitchEnabled(boolean on) {
        putBoolean("main_switch", on);
    }

    /**
     * The guides and line_visible switches default to true when unset; the other switches here
     * default to false.
     */
    public boolean isGuidesEnabled() {
        return getBoolean("guides", true);
    }

    public void setGuidesEnabled(boolean on) {
        putBoolean("guides", on);
    }

    public boolean isLogEnabled() {
        return getBoolean("log_enabled", false);
    }

    public void setLogEnabled(boolean on) {
        putBoolean("log_enabled", on);
    }

    /** Whether logging to file is on, as DvrLog.configure takes it at start. */
    public boolean getLogSetting() {
        return isLogEnabled();
    }

    public boolean isLineVisible() {
        return getBoolean("line_visible", true);
    }

    public void setLineVisible(boolean visible) {
        putBoolean("line_visible", visible);
    }

    /** The new player stays on for a camera (by its SSID) until it fails there once. */
    public boolean isNewPlayerEnabled(String ssid) {
        // Keyed per SSID. For example, isNewPlayerEnabled("CamA") stays true until
        // disableNewPlayer("CamA") writes old_player_CamA=true, while other cameras keep the new
        // player. In this class only clear() turns it back on.
        return !getBoolean("old_player_" + ssid, false);
    }

    public void disableNewPlayer(String ssid) {
        putBoolean("old_player_" + ssid, true);
    }
}
