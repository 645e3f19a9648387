/*
 * Serialized form of enum entries that keeps only the enum class and, on reading, rebuilds the
 * list from that class's constants.
 */
package enums

import java.io.Serializable

class EnumEntriesSerialized<E : Enum<E>>(
    entries: Array<E>
) : Serializable {
    private val enumClass = entries::class.java.componentType!! as Class<E>

    private fun readResolve(): Any {
        return enumEntries(enumClass.enumConstants)
    }

    private companion object {
        private const val serialVersionUID: Long = 0L
    }

}
