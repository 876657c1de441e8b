/*
 * Keeps key/value preferences in one private SharedPreferences file. The file is reached through
 * the context that setContext stored, or else through VApplication's context. Reads go through
 * get, which picks the typed getter from the default's class, so a caller must pass a default of
 * the stored type to get the value back. Writes go through put, which picks the typed setter from
 * the value's class. The getParam, getValue and put… variants only forward to these two.
 */
package com.bririrex.app.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.bririrex.app.VApplication;

/**
 * The module's preferences. A value is read back as the type of its default (Boolean, Integer,
 * Long, Float or String); keys carry that type in their suffix (…_tagint, …_taglong).
 */
public class PrefsStore {
    public static final String keySuffix = "_wifi_ssid_tagstring";
    public static final String valueSuffix = "_wifi_pwd_tagstring";
    public static String keyName = keySuffix;
    public static String valueName = valueSuffix;
    private static final String FILE = "module_prefs";

    private static Context context;

    /** The context to keep the values in, for processes where the module's VApplication isn't set up (the background service). */
    public static void setContext(Context c) {
        // Holds the application-wide context when there is one, instead of the possibly
        // short-lived context passed in.
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    private static SharedPreferences sp() {
        // Once setContext has been called, its context is used; before that, the context comes
        // from VApplication.
        Context c = context != null ? context : VApplication.getContext();
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static Object get(String key, Object dft) {
        SharedPreferences p = sp();
        // A missing key returns dft as it is, so a null default comes back as null.
        if (!p.contains(key)) return dft;
        try {
            // The default's class chooses the getter. For example, get("x", 0) on a stored int
            // returns an Integer. But get("x", 0L) on the same key makes getLong throw
            // ClassCastException, and the catch below returns dft.
            if (dft instanceof Boolean) return p.getBoolean(key, (Boolean) dft);
            if (dft instanceof Integer) return p.getInt(key, (Integer) dft);
            if (dft instanceof Long) return p.getLong(key, (Long) dft);
            if (dft instanceof Float) return p.getFloat(key, (Float) dft);
            if (dft instanceof String) return p.getString(key, (String) dft);
            // A null default, or one of another type, returns the stored value untyped.
            return p.getAll().get(key);
        } catch (ClassCastException e) {
            return dft;
        }
    }

    public static Object getParam(String key, Object dft) { return get(key, dft); }

    public static Object getValue(String key, Object dft) { return get(key, dft); }

    public static void put(String key, Object value) {
        SharedPreferences.Editor e = sp().edit();
        // A null value removes the key, so a later get returns its default. A value of any type
        // other than the four handled here is stored as its toString, and reads back only as a
        // String.
        if (value == null) e.remove(key);
        else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else if (value instanceof Float) e.putFloat(key, (Float) value);
        else e.putString(key, value.toString());
        // apply writes to disk in the background, while reads in this process see the new value at
        // once.
        e.apply();
    }

    public static void putParam(String key, Object value) { put(key, value); }

    public static void putInt(String key, int value) { put(key, value); }

    public static void putLong(String key, long value) { put(key, value); }
}
