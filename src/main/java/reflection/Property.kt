/*
 * Mutable property contract: a readable property plus a one-argument Unit setter.
 */
package reflection

import kotlin.Function1 as Callback1

interface Property<V> : Readable<V>, PropertyBase<V> {
    interface Setter<in V> : ExecutableUnit<V>, Callback1<V, Unit>

    val setter: Setter<V>
}
