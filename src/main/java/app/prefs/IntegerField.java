/*
 * Preference field that stores an Integer under its key through KeyValueWriter.putInt.
 */
package app.prefs;

import app.storage.KeyValueWriter;

public class IntegerField extends KeyedField<Integer> {
    public IntegerField(String key) {
        super(key);
    }

    @Override
    public void write(KeyValueWriter editor, Integer value) {
        editor.putInt(key, value);
    }

}
