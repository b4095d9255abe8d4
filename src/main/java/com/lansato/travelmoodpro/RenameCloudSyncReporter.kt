/*
 * Shows cloud-sync progress messages for a rename in the dialog's progress text, always on the UI
 * thread.
 */
package com.lansato.travelmoodpro

import android.app.AlertDialog
import android.widget.TextView

internal class RenameCloudSyncReporter(
    private val activity: SavedTripsActivity,
    private val dialog: AlertDialog,
    private val progress: TextView
) : (String) -> Unit {
    override fun invoke(message: String) {
        activity.runOnUiThread {
            // A message is dropped if the activity is closing, the dialog is gone or the rename
            // was cancelled, so a late callback does not write to a dead view.
            if (!activity.isFinishing && !activity.isDestroyed && dialog.isShowing && !activity.cloudRenameCancel.get()) {
                progress.text = message
            }
        }
    }
}
