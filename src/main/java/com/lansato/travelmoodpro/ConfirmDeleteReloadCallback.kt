/*
 * Reloads trips after the cloud sync that follows an owner's delete reports a change, provided the
 * activity is not finishing or destroyed.
 */
package com.lansato.travelmoodpro

internal class ConfirmDeleteReloadCallback(
    private val activity: SavedTripsActivity
) : (Boolean) -> Unit {
    override fun invoke(changed: Boolean) {
        if (changed && !activity.isFinishing && !activity.isDestroyed) activity.loadTrips()
    }
}
