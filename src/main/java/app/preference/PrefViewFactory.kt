package app.preference

import android.content.Context

/** Returns UI elements that represent preferences based on the requested UI type. */
interface PrefViewFactory {
    /** Creates and returns a new PrefViewDelegate for a preference with the given `uiType`. */
    fun createView(context: Context, uiType: Int): PrefViewDelegate
}
