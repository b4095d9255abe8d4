/*
 * Reloads the saved trips after an owner tool's run, but only when the tool may have changed local
 * files and the activity is alive.
 */
package com.lansato.travelmoodpro

internal class DiagnosticsReloadHandler(
    private val activity: SavedTripsActivity
) : (Boolean) -> Unit {
    override fun invoke(needsReload: Boolean) {
        if (needsReload && !activity.isFinishing && !activity.isDestroyed) activity.loadTrips()
    }
}
