/*
 * Forwards each reported message to the dialog's text via runOnUiThread, dropping it once the
 * activity is finishing or destroyed or the dialog is dismissed.
 */
package com.lansato.travelmoodpro

import androidx.appcompat.app.AlertDialog

internal class ApplyUnifiedSyncReportCallback(
    private val activity: SavedTripsActivity,
    private val dialog: AlertDialog
) : (String) -> Unit {
    override fun invoke(message: String) {
        activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed && dialog.isShowing) {
                dialog.setMessage(message)
            }
        }
    }
}
