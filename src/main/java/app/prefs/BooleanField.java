/*
 * Preference field that stores a Boolean under its key through KeyValueWriter.putBoolean.
 */
package app.prefs;

import app.storage.KeyValueWriter;

public class BooleanField extends KeyedField<Boolean> {
    public BooleanField(String key) {
        super(key);
    }

    @Override
    public void write(KeyValueWriter editor, Boolean value) {
        editor.putBoolean(key, value);
    }

}
