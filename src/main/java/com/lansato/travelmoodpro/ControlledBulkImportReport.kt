/*
 * Posts bulk-import progress to a TextView on the UI thread while its dialog is showing and the
 * activity is alive.
 */
package com.lansato.travelmoodpro

import android.app.AlertDialog
import android.widget.TextView

internal class ControlledBulkImportReport(
    private val activity: SavedTripsActivity,
    private val dialog: AlertDialog,
    private val statusText: TextView
) : (String) -> Unit {
    override fun invoke(progress: String) {
        activity.runOnUiThread {
            // A set cloudBulkCancel flag suppresses the text, so reports arriving after cancel
            // leave the view unchanged.
            if (!activity.isFinishing && !activity.isDestroyed && dialog.isShowing && !activity.cloudBulkCancel.get()) {
                statusText.text = progress
            }
        }
    }
}
