/*
 * Base for mutable lists whose size comes from the subclass's count and which must implement
 * removeAt.
 */
package iter

abstract class RemovableList<E> protected constructor() : java.util.AbstractList<E>(), MutableList<E> {

    override val size: Int
        get() = count()

    abstract fun count(): Int

    abstract override fun removeAt(index: Int): E
}
