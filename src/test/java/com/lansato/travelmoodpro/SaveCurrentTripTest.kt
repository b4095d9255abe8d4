/*
 * Tests saving and removing the trip shown in MainActivity through the page bridge, for owner and
 * guest accounts. Owner saves are written to local saved_trips files and then uploaded by the
 * automatic sync. Guest saves are created in the cloud and mirrored into the account's scoped
 * folder. Results are read from files, BetaServer account state, the badge, shortcuts, toasts, and
 * the last script sent to the WebView, which carries the saved flag back to the page.
 */
package com.lansato.travelmoodpro

import android.content.DialogInterface
import android.content.pm.ShortcutManager
import android.view.View
import com.lansato.travelmoodpro.AppHarness.app
import com.lansato.travelmoodpro.AppHarness.await
import com.lansato.travelmoodpro.betaserver.BetaServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SaveCurrentTripTest {
    @Before
    fun setUp() = AppHarness.reset()

    private fun confirmDelete() {
        // Presses the positive button of the confirmation dialog opened by removeCurrentTrip,
        // since removal waits for it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Looks for the saved flag in the script last sent to the WebView, for example "saved:true"
     * after a save.
     */
    private fun pageToldSaved(activity: MainActivity, saved: Boolean) =
        shadowOf(activity.binding.webView).lastEvaluatedJavascript.contains("saved:$saved")

    @Test
    fun ownerSavesTwoTripsThatTheAutoSyncUploads() {
        val owner = BetaServer.account("owner")
        val activity = AppHarness.verified(owner)

        activity.callPage("saveCurrentTrip", "Αθήνα (Ελλάδα), πλάνο 3 ημερών", "<p>Αθήνα</p>")
        activity.callPage("saveCurrentTrip", "Ρώμη (Ιταλία), πλάνο 2 ημερών", "<p>Ρώμη</p>")

        // Two saves leave four files, so each owner trip is stored as two files.
        val files = File(app.filesDir, "saved_trips").list()!!.sorted()
        assertEquals(4, files.size)
        assertEquals(2, activity.savedTripsCount)
        assertTrue(pageToldSaved(activity, true))
        // The live trip id follows the latest save, which here is Rome.
        assertEquals(activity.currentLiveTripSavedId, SavedTripsRepository.loadTrips(app.filesDir).first { it.displayTitle.startsWith("Ρώμη") }.id)
        await("badge") { activity.binding.mapSavedTripsBadge.visibility == View.VISIBLE }
        assertEquals("2", activity.binding.mapSavedTripsBadge.text.toString())
        assertEquals("Ρώμη · 2 ημέρες", app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.single().shortLabel)

        await("upload") { owner.trips().size == 2 }
        // Each uploaded source key joins android.v1, the random install id and the local id, so
        // the set must match the local library one to one.
        val installId = app.getSharedPreferences("tmp_cloud_owner_install_v1", 0).getString("random_install_id", null)
        assertEquals(
            SavedTripsRepository.loadTrips(app.filesDir).map { "android.v1.$installId.${it.id}" }.toSet(),
            owner.trips().map { it.sourceKey }.toSet())
    }

    @Test
    fun guestSaveIsCreatedInTheCloudAndMirrored() {
        val guest = BetaServer.account("guest")
        val activity = AppHarness.verified(guest)

        activity.callPage("saveCurrentTrip", "Λισαβόνα (Πορτογαλία), πλάνο 4 ημερών", "<p>Λισαβόνα</p>")
        // A guest save finishes asynchronously after the cloud create, hence the wait.
        await("saved") { activity.currentLiveTripSavedId != null }

        val trip = guest.trips().single()
        // The live id is the cloud_ form of the new cloud id.
        assertEquals("cloud_${trip.cloudId}", activity.currentLiveTripSavedId)
        assertEquals("<p>Λισαβόνα</p>", File(app.filesDir, "scoped_saved_trips/${guest.scope}/trip_cloud_${trip.cloudId}.html").readText())
        assertEquals(1, activity.savedTripsCount)
        assertTrue(pageToldSaved(activity, true))
    }

    @Test
    fun removingTheSavedTripAfterConfirmingDeletesItEverywhere() {
        val owner = BetaServer.account("owner")
        val ownerPage = AppHarness.verified(owner)
        ownerPage.callPage("saveCurrentTrip", "Αθήνα", "<p>Αθήνα</p>")
        await("upload") { owner.trips().size == 1 }
        // A sync still at work would hold the cloud and turn the removal away for now.
        AppHarness.settle()

        ownerPage.callPage("removeCurrentTrip")
        confirmDelete()
        // Confirming removes the trip locally and in the cloud, where it lands in the trash. The
        // live id then clears and the page is told saved:false.
        await("owner removal") { ownerPage.currentLiveTripSavedId == null }
        assertEquals("Το ταξίδι αφαιρέθηκε από τα Saved Trips.", ownerPage.shownToast())
        assertEquals(0, ownerPage.savedTripsCount)
        assertEquals(View.GONE, ownerPage.binding.mapSavedTripsBadge.visibility)
        assertTrue(SavedTripsRepository.loadTrips(app.filesDir).isEmpty())
        assertTrue(owner.trips().isEmpty())
        assertEquals(1, owner.trash().size)
        assertTrue(pageToldSaved(ownerPage, false))

        val guest = BetaServer.account("guest")
        // This pre-existing cloud trip shows that a guest removal deletes only the current trip.
        val trip = guest.addTrip("Βιέννη", "<p>Βιέννη</p>")
        val guestPage = AppHarness.verified(guest)
        guestPage.callPage("saveCurrentTrip", "Πράγα", "<p>Πράγα</p>")
        await("guest save") { guestPage.currentLiveTripSavedId != null }
        assertEquals(2, guestPage.savedTripsCount)
        await("badge") { guestPage.binding.mapSavedTripsBadge.visibility == View.VISIBLE }
        assertEquals("2", guestPage.binding.mapSavedTripsBadge.text.toString())

        guestPage.callPage("removeCurrentTrip")
        confirmDelete()
        await("guest removal") { guestPage.currentLiveTripSavedId == null }
        assertEquals("Το ταξίδι αφαιρέθηκε από τα Saved Trips.", guestPage.shownToast())
        // Only Vienna remains in the guest's cloud, and both the count and the badge drop to 1.
        assertEquals(listOf(trip.cloudId), guest.trips().map { it.cloudId })
        assertEquals(1, guestPage.savedTripsCount)
        assertEquals("1", guestPage.binding.mapSavedTripsBadge.text.toString())
    }

    @Test
    fun aBlankTitleOrEmptyPageIsRefusedAndNothingIsWritten() {
        val owner = BetaServer.account("owner")
        val ownerPage = AppHarness.verified(owner)
        // A title of only spaces is refused for the owner without a wait, and no file is created
        // in saved_trips.
        ownerPage.callPage("saveCurrentTrip", "  ", "<p>Αθήνα</p>")
        assertEquals("Η αποθήκευση δεν ολοκληρώθηκε. Δοκίμασε ξανά.", ownerPage.shownToast())
        assertEquals(0, File(app.filesDir, "saved_trips").list()!!.size)

        val guest = BetaServer.account("guest")
        val guestPage = AppHarness.verified(guest)
        // For a guest, an empty page body is refused only after an asynchronous step, so the toast
        // is awaited. Nothing reaches the cloud and no live id is set.
        guestPage.callPage("saveCurrentTrip", "Αθήνα", "")
        await("refusal") { guestPage.shownToast() != null }
        assertEquals("Η αποθήκευση δεν ολοκληρώθηκε. Δοκίμασε ξανά.", guestPage.shownToast())
        assertTrue(guest.trips().isEmpty())
        assertNull(guestPage.currentLiveTripSavedId)
    }
}
