package kotlinx.coroutines.flow

import hg.i_2
import kotlin.coroutines.coroutineContext

class SubscribedFlowCollector<T>(
    private val a: FlowCollector<T>,
    private val b: suspend FlowCollector<T>.() -> Unit
) : FlowCollector<T> {

    // Runs the action on a wrapping collector, then the action of a nested subscribed collector
    suspend fun onSubscription() {
        val safe = i_2(a, coroutineContext)
        try {
            b(safe)
        } catch (e: Throwable) {
            // The wrapper is released on both the failing and normal paths; the nested collector
            // runs only after a normal return.
            safe.releaseIntercepted()
            throw e
        }
        safe.releaseIntercepted()
        (a as? SubscribedFlowCollector<*>)?.onSubscription()
    }

    override suspend fun emit(value: T) { a.emit(value) }
}
