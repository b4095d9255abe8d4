/*
 * Writes each delete status string into the dialog's message TextView on the UI thread, but only
 * while the activity is alive and the dialog is still showing.
 */
package com.lansato.travelmoodpro

import android.app.AlertDialog
import android.widget.TextView

internal class CloudDeletePilotReport(
    private val activity: SavedTripsActivity,
    private val dialog: AlertDialog,
    private val message: TextView
) : (String) -> Unit {
    override fun invoke(status: String) {
        activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed && dialog.isShowing) {
                message.text = status
            }
        }
    }
}
