/*
 * A CompletableDeferred built on JobSupport. Completing, awaiting and select registration all go
 * through JobSupport's internal state, and the instance serves as its own onAwait select clause.
 */
package kotlinx.coroutines

import kotlinx.coroutines.selects.SelectClause1
import kotlinx.coroutines.selects.SelectInstance

class CompletableDeferredImpl<T>(parent: Job?) : JobSupport(true), CompletableDeferred<T>, SelectClause1<T> {
    init { initParentJob(parent) }

    @Suppress("UNCHECKED_CAST")
    override fun getCompleted(): T = getCompletedInternal() as T

    override fun complete(value: T) = makeCompleting(value)
    /**
     * The throwable is wrapped in CompletedExceptionally, so await rethrows it instead of
     * returning a value.
     */
    override fun completeExceptionally(exception: Throwable) =
            makeCompleting(CompletedExceptionally(exception))

    @Suppress("UNCHECKED_CAST")
    override suspend fun await(): T = awaitInternal() as T

    override val onAwait: SelectClause1<T> get() = this
    override fun <R> registerSelectClause1(select: SelectInstance<R>, block: suspend (T) -> R) =
            registerSelectClause1Internal(select, block)

    /**
     * True because there is no body to run, so cancelling completes the job directly.
     */
    override val onCancelComplete: Boolean get() = true
}
