/*
 * Sorts trips with the newest save first by swapping the arguments, so savedAt 200 comes before
 * 100.
 */
package com.lansato.travelmoodpro

/** Most recently saved first. */
class SavedAtDescendingComparator : Comparator<SavedTripRecord> {
    override fun compare(a: SavedTripRecord, b: SavedTripRecord): Int =
        compareValues(b.savedAt, a.savedAt)
}
