/*
 * Preference field that stores a String under its key through KeyValueWriter.putString.
 */
package app.prefs;

import app.storage.KeyValueWriter;

public class StringField extends KeyedField<String> {
    public StringField(String key) {
        super(key);
    }

    @Override
    public void write(KeyValueWriter editor, String value) {
        editor.putString(key, value);
    }
}
