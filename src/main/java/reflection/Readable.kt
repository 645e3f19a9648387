/*
 * Receiver-less readable property, read by invoke, get, getter or delegate.
 */
package reflection

import kotlin.Function0 as Thunk

interface Readable<out V> : Thunk<V>, PropertyBase<V> {
    interface Getter<out V> : Thunk<V>, PropertyBase.Getter<V>

    fun get(): V

    val delegate: Any?
    val getter: Getter<V>
}
