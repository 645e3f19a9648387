/*
 * Read-only pair of an integer index and a value.
 */
package adapter

class IndexedValue<out T>(val index: Int, val value: T)
