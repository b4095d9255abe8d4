/*
 * Sorts trips with the oldest save first, so savedAt 100 comes before 200.
 */
package com.lansato.travelmoodpro

/** Least recently saved first. */
class SavedAtAscendingComparator : Comparator<SavedTripRecord> {
    override fun compare(a: SavedTripRecord, b: SavedTripRecord): Int =
        compareValues(a.savedAt, b.savedAt)
}
