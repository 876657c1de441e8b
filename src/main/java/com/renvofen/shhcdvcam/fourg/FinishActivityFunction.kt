/*
 * Wraps the activity's finish call as a no-argument function value.
 */
package com.renvofen.shhcdvcam.fourg

class FinishActivityFunction(private val activity: FourGActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
