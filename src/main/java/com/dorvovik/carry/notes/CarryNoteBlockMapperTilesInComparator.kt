/*
 * Sorts mapper tiles ascending by index, via compareValues.
 */
package com.dorvovik.carry.notes

/** Orders tiles by their index. */
internal class CarryNoteBlockMapperTilesInComparator<T : CarryNoteBlockMapper.Tile> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(a.index, b.index)
}
