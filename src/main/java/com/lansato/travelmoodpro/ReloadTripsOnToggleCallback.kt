/*
 * Reloads trips on any answer of the account proof, ignoring whether it proved a cloud owner,
 * unless the activity is finishing or destroyed.
 */
package com.lansato.travelmoodpro

internal class ReloadTripsOnToggleCallback(
    private val activity: SavedTripsActivity
) : (Boolean) -> Unit {
    override fun invoke(ignoredCloudOwner: Boolean) {
        if (!activity.isFinishing && !activity.isDestroyed) activity.loadTrips()
    }
}
