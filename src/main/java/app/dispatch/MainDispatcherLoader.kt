/*
 * Builds the app's main coroutine dispatcher once, when the object is first initialized. It
 * collects every MainDispatcherFactory, through FastServiceLoader or the standard ServiceLoader
 * depending on FAST_SERVICE_LOADER_ENABLED. It then hands the highest-priority factory to
 * MainDispatchers.tryCreateDispatcher.
 */
package app.dispatch

import java.util.ServiceLoader
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.internal.MainDispatcherFactory

internal object MainDispatcherLoader {

    private val FAST_SERVICE_LOADER_ENABLED = systemProp(MainDispatchers.SERVICE_LOADER_PROPERTY, true)

    /**
     * Computed eagerly during object initialization and exposed as a plain static field, so every
     * read sees the same dispatcher instance.
     */
    @JvmField
    val mainDispatcher: MainCoroutineDispatcher = loadMainDispatcher()

    private fun loadMainDispatcher(): MainCoroutineDispatcher {
        return try {
            val factories = if (FAST_SERVICE_LOADER_ENABLED) {
                FastServiceLoader.loadMainDispatcherFactories()
            } else {
                ServiceLoader.load(
                    MainDispatcherFactory::class.java,
                    MainDispatcherFactory::class.java.classLoader
                ).iterator().asSequence().toList()
            }

            // An empty factory list makes maxByOrNull return null, which yields a missing
            // dispatcher. Among equal priorities the first factory wins.
            factories.maxByOrNull { it.loadPriority }
                ?.let { MainDispatchers.tryCreateDispatcher(it, factories) }
                ?: MainDispatchers.createMissingDispatcher()
        } catch (e: Throwable) {
            // Any failure while loading factories also becomes a placeholder rather than breaking
            // class initialization.
            MainDispatchers.createMissingDispatcher(e)
        }
    }
}
