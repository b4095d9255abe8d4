/*
 * Shows sync progress text in the dialog's TextView, posting through runOnUiThread so reports from
 * any thread land on the UI thread.
 */
package com.lansato.travelmoodpro

import android.app.AlertDialog
import android.widget.TextView

internal class AdditiveCloudSyncReport(
    private val activity: SavedTripsActivity,
    private val dialog: AlertDialog,
    private val progress: TextView
) : (String) -> Unit {
    override fun invoke(message: String) {
        activity.runOnUiThread {
            // Once cloudSyncCancel is set, further progress is dropped, so late reports cannot
            // overwrite the view after cancelling.
            if (!activity.isFinishing && !activity.isDestroyed && dialog.isShowing && !activity.cloudSyncCancel.get()) {
                progress.text = message
            }
        }
    }
}
