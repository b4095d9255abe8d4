/*
 * Shows Material alert dialogs from an Activity: a delete confirmation that runs a callback only
 * when the positive button is tapped, and a one-button message dialog. Each call first checks that
 * the activity is still alive, and nothing is kept between calls.
 */
package com.lansato.travelmoodpro

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object TMPNativeDialogs {
    fun confirmDelete(activity: Activity, tripTitle: String, onConfirm: () -> Unit) {
        // A finishing or destroyed activity can't host a dialog, so the call returns quietly and
        // onConfirm is never invoked.
        if (activity.isFinishing || activity.isDestroyed) return

        MaterialAlertDialogBuilder(activity)
            .setTitle("Διαγραφή ταξιδιού;")
            .setMessage("Θέλεις να αφαιρέσεις το «$tripTitle» από τα Saved Trips;")
            .setNegativeButton("Ακύρωση", null)
            .setPositiveButton("Διαγραφή") { _, _ ->
                onConfirm()
            }
            .show()
            .also { dialog ->
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.apply {
                    // The buttons exist only once the dialog is shown, which is why styling runs
                    // in also on the shown dialog; ?. skips a missing button.
                    setTextColor(Color.rgb(193, 49, 69))
                    isAllCaps = false
                }
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.apply {
                    setTextColor(Color.rgb(91, 78, 165))
                    isAllCaps = false
                }
            }
    }

    /**
     * Errors reuse the same single-button dialog as info messages.
     */
    fun showError(activity: Activity, title: String, text: String) = showInfo(activity, title, text)

    fun showInfo(activity: Activity, title: String, text: String) {
        if (activity.isFinishing || activity.isDestroyed) return
        MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton("Εντάξει", null)
            .show()
    }
}
