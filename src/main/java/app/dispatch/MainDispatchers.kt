/*
 * Turns a chosen MainDispatcherFactory into a dispatcher. When no factory exists or creation
 * throws, it substitutes a MissingMainCoroutineDispatcher that carries the cause and the factory's
 * hint. isMissingDispatcher detects that substitute by type. throwMissingMainDispatcher raises an
 * IllegalStateException with the dependency message.
 */
package app.dispatch

import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.internal.MainDispatcherFactory

internal object MainDispatchers {

    const val SERVICE_LOADER_PROPERTY = "kotlinx.coroutines.fast.service.loader"
    const val enabled = true

    @JvmStatic
    fun prepare() {}

    /**
     * 根据加载失败异常创建一个[MissingMainCoroutineDispatcher]。
     */
    @JvmStatic
    fun createMissingDispatcher(cause: Throwable? = null, errorHint: String? = null): MissingMainCoroutineDispatcher {
        // Since enabled is the constant true, the placeholder is always returned. The throwing
        // branch would rethrow cause, or the missing-dispatcher error when cause is null.
        return if (enabled)
            MissingMainCoroutineDispatcher(cause, errorHint)
        else
            throw (cause ?: throwMissingMainDispatcher())
    }

    @JvmStatic
    fun isMissingDispatcher(dispatcher: MainCoroutineDispatcher): Boolean {
        // A type check only, so it recognizes placeholders from either creation path.
        return dispatcher is MissingMainCoroutineDispatcher
    }

    /**
     * 抛出一个[IllegalStateException]，提示缺少 Main 调度器
     */
    @JvmStatic
    fun throwMissingMainDispatcher(): Nothing {
        error(
            "Module with the Main dispatcher is missing. Add dependency providing " +
                "the Main dispatcher, e.g. 'kotlinx-coroutines-android' " +
                "and ensure it has the same version as 'kotlinx-coroutines-core'"
        )
    }

    /**
     * 尝试创建主调度器，如果创建异常，返回一个[MissingMainCoroutineDispatcher]。
     * @param factory 计划加载的工厂
     * @param factories 工厂
     */
    @JvmStatic
    fun tryCreateDispatcher(
        factory: MainDispatcherFactory,
        factories: List<MainDispatcherFactory>
    ): MainCoroutineDispatcher {
        return try {
            // The chosen factory receives the full list, itself included. Whatever it throws is
            // turned into a placeholder that also carries its hintOnError text.
            factory.createDispatcher(factories)
        } catch (e: Throwable) {
            createMissingDispatcher(e, factory.hintOnError())
        }
    }
}
