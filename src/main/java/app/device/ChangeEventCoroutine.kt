/*
 * Saves the selector's value for one key on the device; only a successful save of the split-time
 * key clears the media cache, under the device lock, before the outcome is reported on the main
 * thread.
 */
package app.device

import app.preference.Preference
import app.preference.PrefListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GkCase.applyPreferenceChange(
    key: String,
    selector: (Preference) -> String,
    preference: Preference,
    listener: PrefListener?
) {
    val saved = saveSetting(key, selector(preference)).dataValue
    if (saved && key == "Rec_Split_Time") {
        synchronized(device) {
            clearMediaCache()
        }
    }
    withContext(Dispatchers.Main) {
        notifyPreferenceChange(saved, listener)
    }
}
