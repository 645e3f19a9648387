/*
 * Exposes an enum's constants as a list backed directly by their array; membership and index
 * lookups read the slot at each constant's ordinal instead of scanning.
 */
package enums

import java.io.Serializable
import lists.BaseList
import lists.itemOrNull

internal class EnumEntriesList<T : Enum<T>>(private val entries: Array<T>) : BaseList<T>(), EnumEntries<T>, Serializable {
    override val size: Int get() = entries.size

    override fun get(index: Int): T {
        BaseList.checkElementIndex(index, entries.size)
        return entries[index]
    }

    /**
     * True only when the same instance sits at its ordinal, compared by identity.
     */
    override fun contains(element: T): Boolean =
        entries.itemOrNull(element.ordinal) === element

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.itemOrNull(ordinal) === element) ordinal else -1
    }

    /**
     * Each constant appears once, so the first and last index are the same.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)

    // Serialized through the enum class and rebuilt from its constants on reading
    private fun writeReplace(): Any = EnumEntriesSerialized(entries)

}
