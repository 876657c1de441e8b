/*
 * Integer preference field that can also store a String under the same key.
 */
package app.prefs;

import app.storage.KeyValueWriter;

public class LabelField extends IntegerField {
    public LabelField(String key) {
        super(key);
    }

    public void writeString(KeyValueWriter editor, String value) {
        editor.putString(key, value);
    }

}
