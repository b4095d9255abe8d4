/*
 * Invokable wrapper that schedules a metadata refresh on the activity each time it runs.
 */
package com.lansato.travelmoodpro

internal class RenderVisibleTripsMetaRefreshAction(
    private val receiver: SavedTripsActivity
) : () -> Unit {
    override fun invoke() {
        receiver.scheduleMetaRefresh()
    }
}
