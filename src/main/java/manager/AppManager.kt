package manager

import android.app.Application

/** Holds the application for code that runs outside any activity; AppContext.onCreate sets it. */
class AppManager private constructor() {
    var application: Application? = null
        private set

    fun init(application: Application) {
        this.application = application
    }

    companion object {
        private val INSTANCE = AppManager()

        @JvmStatic
        fun getInstance(): AppManager = INSTANCE
    }
}
