/*
 * Each invocation asks the activity to schedule a metadata refresh, and the wrapper keeps no state
 * of its own.
 */
package com.lansato.travelmoodpro

internal class MatchedMetaRefreshAction(
    private val receiver: SavedTripsActivity
) : () -> Unit {
    override fun invoke() {
        receiver.scheduleMetaRefresh()
    }
}
