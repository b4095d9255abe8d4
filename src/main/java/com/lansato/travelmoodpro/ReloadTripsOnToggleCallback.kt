/*
 * Reloads trips on any toggle, ignoring the new mode value, unless the activity is finishing or
 * destroyed.
 */
package com.lansato.travelmoodpro

internal class ReloadTripsOnToggleCallback(
    private val activity: SavedTripsActivity
) : (Boolean) -> Unit {
    override fun invoke(ignoredMode: Boolean) {
        if (!activity.isFinishing && !activity.isDestroyed) activity.loadTrips()
    }
}
