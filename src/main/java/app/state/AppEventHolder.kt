/*
 * One lazily built, synchronized, process-wide holder whose events stream carries SuccessState
 * values.
 */
package app.state

import com.drameria.common.viewmodel.EventLiveData

class AppEventHolder {
    val events = EventLiveData<SuccessState>()

    companion object {
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { AppEventHolder() }
    }
}
