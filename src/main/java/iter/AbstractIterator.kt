/*
 * Implements a lazy iterator in which a subclass's computeNext supplies each value through setNext
 * or ends iteration through markDone. hasNext computes only when no value is pending, and next
 * hands that value out and resets to NotReady. Failed is set before computing, so if computeNext
 * neither sets a value nor finishes, the next hasNext fails its require.
 */
package iter

abstract class AbstractIterator<T> : Iterator<T> {

    private var nextValue: T? = null
    private var state = State.NotReady

    protected abstract fun computeNext()

    protected fun setNext(value: T) {
        nextValue = value
        state = State.Ready
    }

    protected fun markDone() {
        state = State.Done
    }

    private fun tryToComputeNext(): Boolean {
        state = State.Failed
        computeNext()
        return state == State.Ready
    }

    override fun hasNext(): Boolean {
        require(state != State.Failed)
        return when (state) {
            State.Done -> false
            State.Ready -> true
            else -> tryToComputeNext()
        }
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        state = State.NotReady
        return nextValue as T
    }
}
