/*
 * Checks that the delete confirmation shows the item name in «» quotes and runs its callback only
 * when the positive button is clicked, not the negative one.
 */
package com.lansato.travelmoodpro

import android.app.Activity
import android.content.DialogInterface
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TMPNativeDialogsTest {
    @Test
    fun confirmDeleteRunsTheDeleteOnlyFromItsDeleteButton() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var deleted = 0

        TMPNativeDialogs.confirmDelete(activity, "Αθήνα") { deleted++ }
        val cancelled = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(cancelled.findViewById<TextView>(android.R.id.message).text.contains("«Αθήνα»"))
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idling the main looper lets any click callback that is still pending run before the
        // count is read, so a late delete would still be caught.
        ShadowLooper.idleMainLooper()
        assertEquals(0, deleted)

        // A fresh dialog is needed because the first one was dismissed; getLatestAlertDialog now
        // returns this new one.
        TMPNativeDialogs.confirmDelete(activity, "Αθήνα") { deleted++ }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // A count of 1, not 2, shows the cancelled dialog never ran its delete, and the positive
        // button ran it exactly once.
        assertEquals(1, deleted)
    }
}
