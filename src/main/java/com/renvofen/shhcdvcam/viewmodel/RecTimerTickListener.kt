/*
 * Adapts a (count, isRec) tick callback into onRecTimerTick, launched on the view model's
 * coroutine scope.
 */
package com.renvofen.shhcdvcam.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal class RecTimerTickListener(
    private val model: ControlViewModel
) : (Int, Boolean) -> Unit {
    override fun invoke(count: Int, isRec: Boolean) {
        model.viewModelScope.launch { model.onRecTimerTick(isRec, count) }
    }
}
