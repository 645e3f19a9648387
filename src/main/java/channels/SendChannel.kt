/*
 * Declares sending: a non-suspending trySend with untyped result, and close.
 */
package channels

interface SendChannel<in E> {
    fun trySend(element: E): Any

    fun close(cause: Throwable?): Boolean
}
