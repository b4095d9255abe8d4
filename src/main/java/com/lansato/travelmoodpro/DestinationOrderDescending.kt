/*
 * Reverses the ascending destination order, because the same Greek collator compares b against a
 * and later destinations sort first. Metadata is looked up on every comparison.
 */
package com.lansato.travelmoodpro

import java.text.Collator
import java.util.Locale

/** Greek-locale destination order (Ω-A). */
internal object DestinationOrderDescending : Comparator<SavedTripRecord> {
    override fun compare(a: SavedTripRecord, b: SavedTripRecord): Int =
        Collator.getInstance(Locale("el", "GR")).compare(
            SavedTripCardMetadata.get(b).destination,
            SavedTripCardMetadata.get(a).destination
        )
}
