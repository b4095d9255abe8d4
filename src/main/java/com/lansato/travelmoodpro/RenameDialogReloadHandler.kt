/*
 * Reloads the saved trips after the cloud sync that follows an owner's rename, but only when the
 * sync reports a change and the activity is still alive.
 */
package com.lansato.travelmoodpro

internal class RenameDialogReloadHandler(
    private val activity: SavedTripsActivity
) : (Boolean) -> Unit {
    override fun invoke(changed: Boolean) {
        if (changed && !activity.isFinishing && !activity.isDestroyed) activity.loadTrips()
    }
}
