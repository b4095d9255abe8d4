/*
 * Function object that, when invoked, asks the activity to schedule a metadata refresh.
 */
package com.lansato.travelmoodpro

internal class OnCreateMetaRefreshAction(
    private val receiver: SavedTripsActivity
) : () -> Unit {
    override fun invoke() {
        receiver.scheduleMetaRefresh()
    }
}
