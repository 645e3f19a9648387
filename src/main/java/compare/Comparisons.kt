/*
 * Compares nullable values, ordering null before any non-null value.
 */
package compare

object Comparisons {
    fun <T: Comparable<*>> compare(a:T?, b:T?): Int{
        // The same reference, including both null, counts as equal.
        if(a === b) return 0
        if(a === null) return -1
        if(b === null) return 1
        @Suppress("UNCHECKED_CAST")
        return (a as Comparable<Any>).compareTo(b)
    }
}
