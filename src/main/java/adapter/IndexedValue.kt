package adapter

/**
 * Immutable pair of a position and the value at it.
 */
class IndexedValue<out T>(public final val index: kotlin.Int, public final val value: T)
