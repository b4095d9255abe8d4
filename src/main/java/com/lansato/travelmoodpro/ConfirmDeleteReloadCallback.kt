/*
 * Reloads trips after the delete flow reports acceptance, provided the activity is not finishing
 * or destroyed.
 */
package com.lansato.travelmoodpro

internal class ConfirmDeleteReloadCallback(
    private val activity: SavedTripsActivity
) : (Boolean) -> Unit {
    override fun invoke(accepted: Boolean) {
        if (accepted && !activity.isFinishing && !activity.isDestroyed) activity.loadTrips()
    }
}
