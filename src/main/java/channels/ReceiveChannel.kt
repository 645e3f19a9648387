/*
 * Declares receiving: a suspending receive plus an untyped iterator.
 */
package channels

interface ReceiveChannel<out E> {
    suspend fun receive(): E

    fun iterator(): Any
}
