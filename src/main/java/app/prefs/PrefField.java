/*
 * Contract for a preference entry: a key plus a write through KeyValueWriter.
 */
package app.prefs;

import app.storage.KeyValueWriter;

public interface PrefField<T> {
    String getKey();

    void write(KeyValueWriter editor, T item);

}
