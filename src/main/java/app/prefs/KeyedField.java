/*
 * Base for preference fields: keeps the key given at construction, returns it from getKey, and
 * leaves write to subclasses.
 */
package app.prefs;

import app.storage.KeyValueWriter;

public abstract class KeyedField<T> implements PrefField<T> {
    public final String key;

    public KeyedField(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public abstract void write(KeyValueWriter editor, T value);
}
