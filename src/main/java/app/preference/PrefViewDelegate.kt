package app.preference

import android.view.View

/** Interface for UI vended by a PrefViewFactory. */
interface PrefViewDelegate {
    /** The Android (UI) element that represents this preference. */
    val view: View
    /** Binds this view with the given `preference`. */
    fun bind(preference: Preference)
    /**
     * Called from accept by the reset, format and Wi-Fi set preferences.
     */
    fun refresh()
}
