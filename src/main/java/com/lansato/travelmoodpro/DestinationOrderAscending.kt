/*
 * Sorts trips by the destination from SavedTripCardMetadata using a Greek-locale collator, so
 * letters follow alphabetical order rather than raw char codes. A Collator is fetched on every
 * comparison.
 */
package com.lansato.travelmoodpro

import java.text.Collator
import java.util.Locale

/** Greek-locale destination order (A-Ω). */
internal object DestinationOrderAscending : Comparator<SavedTripRecord> {
    override fun compare(a: SavedTripRecord, b: SavedTripRecord): Int =
        Collator.getInstance(Locale("el", "GR")).compare(
            SavedTripCardMetadata.get(a).destination,
            SavedTripCardMetadata.get(b).destination
        )
}
