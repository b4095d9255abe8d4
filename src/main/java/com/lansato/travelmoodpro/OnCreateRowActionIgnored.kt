/*
 * Stateless no-op handler matching the adapter's row-action callback signature, so every record,
 * action and nullable holder it receives is discarded.
 */
package com.lansato.travelmoodpro

internal object OnCreateRowActionIgnored : (SavedTripRecord, SavedTripsAdapter.RowAction, SavedTripsAdapter.RowViewHolder?) -> Unit {
    override fun invoke(
        ignoredRecord: SavedTripRecord,
        ignoredAction: SavedTripsAdapter.RowAction,
        ignoredHolder: SavedTripsAdapter.RowViewHolder?
    ) {
        // Row actions are intentionally ignored here.
    }
}
