/*
 * Wraps an enum constant array in an EnumEntriesList that shares the array.
 */
package enums

public fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> {
    return EnumEntriesList(entries)
}
