/*
 * Two-argument property contract, invoked directly or through its getter.
 */
package reflection

interface Binary<in D, in E, out V> : (D, E) -> V, PropertyBase<V> {
    interface Getter<in D, in E, out V> : (D, E) -> V, PropertyBase.Getter<V>

    fun get(d: D, e: E): V

    val getter: Getter<D, E, V>
}
