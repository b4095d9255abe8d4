/*
 * Polling hook for the bulk import that returns true once cloudBulkCancel has been set.
 */
package com.lansato.travelmoodpro

internal class ControlledBulkImportCancelCheck(
    private val activity: SavedTripsActivity
) : () -> Boolean {
    override fun invoke(): Boolean = activity.cloudBulkCancel.get()
}
