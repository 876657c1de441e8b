package app.storage;

/** Where the typed preference fields (app.prefs) write their values. */
public interface KeyValueWriter {
    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putString(String key, String value);
}
