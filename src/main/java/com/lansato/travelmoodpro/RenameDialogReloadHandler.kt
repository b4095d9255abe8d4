/*
 * Reloads the saved trips after the rename dialog closes, but only when it reports a change and
 * the activity is still alive.
 */
package com.lansato.travelmoodpro

internal class RenameDialogReloadHandler(
    private val activity: SavedTripsActivity
) : (Boolean) -> Unit {
    override fun invoke(dialogNeedsReload: Boolean) {
        if (dialogNeedsReload && !activity.isFinishing && !activity.isDestroyed) activity.loadTrips()
    }
}
