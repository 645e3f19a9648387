/*
 * Shared property base: callable, with getter marker, const and lateinit flags.
 */
package reflection

interface PropertyBase<out V> : Callable<V> {
    interface Getter<out V> : Executable<V>

    val isConst: Boolean
    val isLateinit: Boolean
}
