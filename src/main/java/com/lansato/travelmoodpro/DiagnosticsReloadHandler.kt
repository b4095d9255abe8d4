/*
 * Reloads the saved trips after diagnostics, but only when they report a change and the activity
 * is alive.
 */
package com.lansato.travelmoodpro

internal class DiagnosticsReloadHandler(
    private val activity: SavedTripsActivity
) : (Boolean) -> Unit {
    override fun invoke(needsReload: Boolean) {
        if (needsReload && !activity.isFinishing && !activity.isDestroyed) activity.loadTrips()
    }
}
