/*
 * Callback run with an optional error after menu loading, which it ignores.
 */
package com.renvofen.shhcdvcam.viewmodel

import app.galsarix.GalsaRix

/** Restores the settings page once menu loading has completed. */
internal class LoadPreferenceErrorHandler(
    private val yiZhiCase: GalsaRix?,
    private val model: SettingsViewModel
) : (Throwable?) -> Unit {

    override fun invoke(e: Throwable?) {
        if (yiZhiCase != null) {
            // With a YiZhi case, loading is cleared only while the page is neither exiting nor
            // destroyed; otherwise the dialog is dismissed.
            if (!model.yiZhiSettingsExiting && !model.yiZhiSettingsDestroyed) {
                model.event.onSettingsLoading(false)
            }
        } else {
            model.dismissDialog()
        }
    }
}
