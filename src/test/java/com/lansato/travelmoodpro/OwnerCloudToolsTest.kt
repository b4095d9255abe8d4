/*
 * Drives the owner-only cloud tools of SavedTripsActivity entirely through dialogs tracked by
 * ShadowAlertDialog. A long press on the library title opens a menu, and an item is chosen by
 * label prefix. The test then waits for a later dialog whose message is the tool's report. Setup
 * and teardown call AppHarness.settle, and holding BetaServer.lock stalls server requests so a
 * test can catch a tool mid-run and press stop. Assertions check the report text as well as the
 * resulting server account and local repository state.
 */
package com.lansato.travelmoodpro

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.TextView
import com.lansato.travelmoodpro.AppHarness.app
import com.lansato.travelmoodpro.AppHarness.await
import com.lansato.travelmoodpro.betaserver.Account
import com.lansato.travelmoodpro.betaserver.BetaServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Each owner cloud tool, from the long press on the Saved Trips title to its report, on trips made for the test. */
@RunWith(RobolectricTestRunner::class)
class OwnerCloudToolsTest {
    @Before
    fun setUp() {
        AppHarness.reset()
        AppHarness.settle()
    }

    @After
    fun tearDown() = AppHarness.settle()

    /**
     * Always the most recently shown dialog. The helpers compare it by identity to notice that a
     * new one has opened.
     */
    private fun latest(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Long-presses the title and picks the tool whose label starts with [label]; returns the dialog that opens. */
    private fun tool(activity: SavedTripsActivity, label: String): AlertDialog {
        // A tool is turned away while the automatic sync runs, as
        // noToolStartsWhileAnAutomaticSyncRuns shows, so this waits for the sync to finish first.
        await("no cloud sync running") { !CloudTripsAutoSync.isRunning }
        assertTrue(activity.binding.tvSavedTripsTitle.performLongClick())
        val items = shadowOf(latest()).items.map { it.toString() }
        // Labels are matched by prefix, so a short label such as CS3C1 picks the first menu item
        // that begins with it.
        shadowOf(latest()).clickOnItem(items.indexOfFirst { it.startsWith(label) })
        return latest()
    }

    /** The message of the dialog that follows [dialog], once the run behind it is done. */
    private fun next(dialog: AlertDialog): String {
        // The report is the first showing dialog that is not the one the step started from.
        await("the report") { latest() !== dialog && latest().isShowing }
        return shadowOf(latest()).message.toString()
    }

    private fun report(activity: SavedTripsActivity, label: String): String = next(tool(activity, label))

    /** Taps the dialog's button, e.g. a preview's apply; returns the progress dialog that follows. */
    private fun press(which: Int): AlertDialog {
        val dialog = latest()
        // which is a DialogInterface button constant, for example BUTTON_POSITIVE.
        dialog.getButton(which).performClick()
        await("next step") { latest() !== dialog }
        return latest()
    }

    /**
     * Starts a stoppable tool while the server is held, so its first request waits, then taps the
     * dialog's stop button once the progress shows [progress].
     */
    private fun stopped(activity: SavedTripsActivity, label: String, progress: String): String {
        // While this thread holds the lock the server cannot answer, so the tool stays at its
        // first step and its progress text can be matched. Stop is pressed inside the lock. The
        // report is awaited only after the lock is released, so the request in flight can finish.
        val dialog = synchronized(BetaServer.lock) {
            tool(activity, label).also { dialog ->
                await("progress") { (shadowOf(dialog).view as TextView).text.startsWith(progress) }
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
                // Pressing stop does not close the progress dialog at once; it stays open until
                // the run reports.
                assertTrue(dialog.isShowing)
            }
        }
        return next(dialog)
    }

    @Test
    fun inventoryReportsTheLocalLibrary() {
        AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000, "Ρώμη (Ιταλία), πλάνο 2 ημερών" to 1_700_000_100_000)
        val activity = AppHarness.openSavedTrips().get()
        // CS3A reads only the local library, so two seeded trips give "Local HTML trips: 2".
        val report = report(activity, "CS3A")
        assertTrue(report, report.contains("Local HTML trips: 2\n"))
        assertTrue(report, report.contains("PREFLIGHT: NO LOCAL FORMAT ISSUES FOUND"))
        assertEquals("CS3A · Inventory", shadowOf(latest()).title)
    }

    @Test
    fun pilotCopiesTheChosenTripAndTheBulkImportStopsThenResumes() {
        // verifiedOwner seeds local trips from title and timestamp pairs and returns the server
        // account whose trips() the test inspects.
        val owner = AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000, "Ρώμη (Ιταλία), πλάνο 2 ημερών" to 1_700_000_100_000,
            "Πράγα (Τσεχία), πλάνο 4 ημερών" to 1_700_000_200_000)
        val activity = AppHarness.openSavedTrips().get()

        val chooser = tool(activity, "CS3B1")
        val titles = shadowOf(chooser).items.map { it.toString() }
        // The chooser lists local titles. Picking Rome copies only that trip, so the cloud then
        // holds exactly that one row.
        shadowOf(chooser).clickOnItem(titles.indexOf("Ρώμη (Ιταλία), πλάνο 2 ημερών"))
        val pilot = next(latest())
        assertTrue(pilot, pilot.contains("Cloud save: CREATED\n") && pilot.contains("OVERALL: PASS · ONE TRIP IMPORTED/VERIFIED"))
        assertEquals(listOf("Ρώμη (Ιταλία), πλάνο 2 ημερών"), owner.trips().map { it.title })

        // Stopped while its first trip is on the way: that trip finishes, the others wait.
        val paused = stopped(activity, "CS3B2", "CS3B2 · 1/3")
        assertTrue(paused, paused.contains("Cloud snapshots verified byte-for-byte: 1 / 3") && paused.contains("OVERALL: PAUSED BY USER · SAFE TO RESUME"))
        // The two rows are the pilot's Rome plus the trip that was in flight when stop was
        // pressed.
        assertEquals(2, owner.trips().size)
        val resumed = report(activity, "CS3B2")
        // Resuming creates only the one missing trip and reverifies the two already present,
        // giving three rows and no duplicate.
        assertTrue(resumed, resumed.contains("New Cloud trips created: 1\nExisting Cloud trips reverified: 2\n"))
        assertTrue(resumed, resumed.contains("OVERALL: PASS · ALL 3 TRIPS VERIFIED IN CLOUD"))
        assertEquals(3, owner.trips().size)
    }

    @Test
    fun additiveSyncUploadsAndImportsThenMatchesAndACancelPauses() {
        val owner = AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000, "Ρώμη (Ιταλία), πλάνο 2 ημερών" to 1_700_000_100_000)
        val seville = "Σεβίλλη (Ισπανία), πλάνο 2 ημερών"
        // webSave adds a trip on the server as a browser save would, so before the sync it exists
        // only in the cloud.
        AppHarness.webSave(owner, seville, 1_600_000_000_000)
        val activity = AppHarness.openSavedTrips().get()

        val first = report(activity, "CS3C1")
        // Two local-only trips go up and the one cloud-only trip comes down, so the library count
        // then reads 3.
        assertTrue(first, first.contains("New Android trips uploaded: 2\nNew Cloud trips imported to Android: 1\n"))
        assertTrue(first, first.contains("OVERALL: PASS · ADDITIVE TWO-WAY SYNC"))
        assertEquals(3, owner.trips().size)
        assertEquals("3", activity.binding.tvLibraryCount.text.toString())

        val second = report(activity, "CS3C1")
        // A second run finds nothing new and matches all three entries, so repeating the sync
        // changes nothing.
        assertTrue(second, second.contains("New Android trips uploaded: 0\nNew Cloud trips imported to Android: 0\nExisting entries confirmed/matched: 3\n"))
        assertTrue(second, second.contains("OVERALL: PASS · ADDITIVE TWO-WAY SYNC"))

        // The copy tools leave the imported web trip out: the cloud keeps one row for it.
        val chooser = tool(activity, "CS3B1")
        assertFalse(shadowOf(chooser).items.map { it.toString() }.contains(seville))
        chooser.dismiss()
        val bulk = report(activity, "CS3B2")
        // The bulk copy reverifies only the two local-origin trips and creates nothing for the
        // imported web trip.
        assertTrue(bulk, bulk.contains("New Cloud trips created: 0\nExisting Cloud trips reverified: 2\n"))
        assertEquals(1, owner.trips().count { it.title == seville })

        // Here stop is pressed during the authentication step, before any transfer, and the result
        // is a pause rather than a failure.
        val cancelled = stopped(activity, "CS3C1", "CS3C1 · Owner authentication")
        assertTrue(cancelled, cancelled.contains("OVERALL: PAUSED · SAFE TO RESUME"))
    }

    @Test
    fun renameSyncCarriesEachSidesNewTitleToTheOther() {
        val owner = AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000)
        val seville = AppHarness.webSave(owner, "Σεβίλλη (Ισπανία), πλάνο 2 ημερών", 1_600_000_000_000)
        val activity = AppHarness.openSavedTrips().get()
        report(activity, "CS3C1")
        // The first CS3C2A run only records current titles as baselines for the two synced trips.
        // Later runs compare against these to tell which side renamed a trip.
        val baseline = report(activity, "CS3C2A")
        assertTrue(baseline, baseline.contains("Rename baselines initialized: 2\n") && baseline.contains("OVERALL: PASS · UNIFIED RENAME / BASELINE READY"))

        // Athens is renamed on the phone, Seville in the browser.
        SavedTripsRepository.renameTrip(app.filesDir, SavedTripsRepository.findTripById(app.filesDir, "1700000000000-1000")!!, "Άνοιξη στην Αθήνα")
        owner.rename(seville.cloudId, "Σεβίλλη τον Απρίλιο")
        val report = report(activity, "CS3C2A")
        // There is one change in each direction: the phone's title goes to the cloud, and the
        // browser's title reaches the local cloud_ record.
        assertTrue(report, report.contains("Android title changes pushed to Cloud: 1\nBrowser title changes applied to Android: 1\n"))
        assertTrue(report, report.contains("OVERALL: PASS · UNIFIED RENAME / BASELINE READY"))
        assertEquals(setOf("Άνοιξη στην Αθήνα", "Σεβίλλη τον Απρίλιο"), owner.trips().map { it.title }.toSet())
        assertEquals("Σεβίλλη τον Απρίλιο", SavedTripsRepository.findTripById(app.filesDir, "cloud_${seville.cloudId}")!!.displayTitle)
    }

    @Test
    fun deletePilotTombstonesTwoSyntheticTripsAndLeavesTheLibrary() {
        val owner = AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000)
        val activity = AppHarness.openSavedTrips().get()
        // The delete pilot creates two synthetic trips itself, deletes them and checks the server
        // tombstones. The seeded Athens trip is left untouched.
        val report = report(activity, "CS3C2B3")
        assertTrue(report, report.contains("Server deletion tombstones verified: 2 / 2") && report.contains("OVERALL: PASS · BOTH DIRECTIONS"))
        // Both synthetic trips end up in the server trash under the same temporary title.
        assertEquals(listOf("CS3C2B3 synthetic - temporary", "CS3C2B3 synthetic - temporary"), owner.trash().map { it.title })
        assertEquals(listOf("Αθήνα (Ελλάδα), πλάνο 3 ημερών"), SavedTripsRepository.loadTrips(app.filesDir).map { it.displayTitle })
        assertEquals("1", activity.binding.tvLibraryCount.text.toString())
    }

    @Test
    fun cs3c3DisposableTripHeartTestAndTheFlushOfAnOfflineDelete() {
        val owner = AppHarness.verifiedOwner("CS3C3 Heart Unsave Test" to 1_700_000_000_000)
        val activity = AppHarness.openSavedTrips().get()

        // Preparing the disposable test adds one trip, so the library goes from 1 to 2.
        assertEquals("PASS · test_ready · verified", report(activity, "CS3C3 · Disposable"))
        assertEquals("2", activity.binding.tvLibraryCount.text.toString())
        val heart = report(activity, "CS3C3 · Heart")
        // The heart test uploads and verifies the seeded trip, after which the cloud holds it and
        // the disposable trip.
        assertTrue(heart, heart.startsWith("CS3C3 HEART SYNC TEST: PASS\nCloud: UPLOADED & VERIFIED"))
        assertEquals(setOf("CS3C3 Disposable Tombstone Test", "CS3C3 Heart Unsave Test"), owner.trips().map { it.title }.toSet())

        // Offline, the delete of the disposable trip is queued. (It is made here rather than from
        // the card, whose delete also asks for an auto-sync, and the stand-in is reachable offline.)
        val disposable = SavedTripsRepository.loadTrips(app.filesDir).single { it.displayTitle == "CS3C3 Disposable Tombstone Test" }
        AppHarness.setNetwork(online = false)
        // Offline, execute does not reach the server and returns kind pending_cloud, leaving one
        // delete queued.
        assertEquals("pending_cloud", CloudTripsRealDelete.execute(app, app.filesDir, disposable.id).kind)
        AppHarness.setNetwork(online = true)
        // Back online, the flush sends the one queued delete and verifies it, and pendingCount
        // drops to zero.
        assertEquals("Pending Cloud deletes: 1\nPASS · pending_flushed · verified_1", report(activity, "CS3C3 · Flush"))
        assertEquals(listOf("CS3C3 Disposable Tombstone Test"), owner.trash().map { it.title })
        assertEquals(0, CloudTripsRealDelete.pendingCount(app.filesDir))
    }

    @Test
    fun cs3c4PreparesABrowserTripThenHidesItWithThePreviewsProof() {
        val owner = AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000)
        val activity = AppHarness.openSavedTrips().get()
        // Prepare creates a browser-side test trip in the cloud and imports it locally, raising
        // the count to 2.
        assertEquals("PASS · browser_test_ready · web_test_imported", report(activity, "CS3C4 · Prepare"))
        assertEquals("2", activity.binding.tvLibraryCount.text.toString())

        // The browser deletes the test trip.
        owner.delete(owner.trips().single { it.title == "CS3C4 Browser Tombstone Test" }.cloudId)
        val preview = report(activity, "CS3C4 · Inbound")
        // The preview reports one trip eligible to hide, none needing review, and a proof token of
        // 64 lowercase hex digits.
        assertTrue(preview, Regex("PASS · inbound_preview · eligible_1_review_0_proof_[a-f0-9]{64}").matches(preview))
        // The positive button applies the preview. The trip deleted on the web is hidden locally,
        // leaving only Athens.
        assertEquals("PASS · inbound_applied · hidden_1_review_0", next(press(DialogInterface.BUTTON_POSITIVE)))
        assertEquals(listOf("Αθήνα (Ελλάδα), πλάνο 3 ημερών"), SavedTripsRepository.loadTrips(app.filesDir).map { it.displayTitle })
        assertEquals("1", activity.binding.tvLibraryCount.text.toString())
    }

    @Test
    fun unifiedSyncAppliesItsPreviewAndStopsWhenTheCloudChangedSince() {
        val owner = AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000)
        AppHarness.webSave(owner, "Σεβίλλη (Ισπανία), πλάνο 2 ημερών", 1_600_000_000_000)
        val activity = AppHarness.openSavedTrips().get()

        val preview = report(activity, "CS3C5")
        assertTrue(preview, preview.contains("Native-only additions to upload: 1\nCloud-only additions to import: 1\n"))
        assertTrue(preview, preview.contains("READY · Verified Owner snapshot"))
        // This browser save, made after the preview, changes the cloud. Applying the old preview
        // therefore stops as stale and uploads nothing, so the cloud keeps its two rows.
        AppHarness.webSave(owner, "Πράγα (Τσεχία), πλάνο 4 ημερών", 1_650_000_000_000)
        val stale = next(press(DialogInterface.BUTTON_POSITIVE))
        assertTrue(stale, stale.contains("OVERALL: STOPPED · preview_stale_run_preview_again"))
        assertEquals(2, owner.trips().size)

        // A fresh preview sees both cloud-only trips, and applying it leaves three trips on each
        // side.
        assertTrue(report(activity, "CS3C5").contains("Cloud-only additions to import: 2\n"))
        val applied = next(press(DialogInterface.BUTTON_POSITIVE))
        assertTrue(applied, applied.contains("OVERALL: PASS · CS3C5 UNIFIED SYNC"))
        assertEquals(3, owner.trips().size)
        assertEquals("3", activity.binding.tvLibraryCount.text.toString())
    }

    @Test
    fun autoSyncStatusAsksForReviewUntilAVerifiedUnifiedSyncPasses() {
        AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000)
        // An automatic apply was cut off, as a killed process leaves it; the next sync asks for review.
        app.getSharedPreferences("tmp_cs3c6_automatic_v2", Context.MODE_PRIVATE).edit()
            .putString("last_result", "RUNNING").putString("running_phase", "APPLY_MAY_HAVE_STARTED").commit()
        val activity = AppHarness.openSavedTrips().get()
        // The refresh button starts an automatic sync. That sync reads the interrupted state and
        // sets the review flag rather than applying anything.
        activity.binding.refreshTripsButton.performClick()
        await("review required") { CloudTripsAutoSync.requiresReview(app) }

        val status = report(activity, "CS3C6")
        assertTrue(status, status.startsWith("Automatic Owner Cloud Sync: REVIEW REQUIRED\nLast result: INTERRUPTED_NEEDS_REVIEW"))
        // From the status dialog, the positive button opens a unified-sync preview and the next
        // press applies it. The passing verified run then clears the review state.
        val preview = next(press(DialogInterface.BUTTON_POSITIVE))
        assertTrue(preview, preview.contains("READY · Verified Owner snapshot"))
        val applied = next(press(DialogInterface.BUTTON_POSITIVE))
        assertTrue(applied, applied.contains("OVERALL: PASS · CS3C5 UNIFIED SYNC"))
        val ready = report(activity, "CS3C6")
        assertTrue(ready, ready.startsWith("Automatic Owner Cloud Sync: READY\nLast result: MANUAL_VERIFIED"))
    }

    @Test
    fun noToolStartsWhileAnAutomaticSyncRuns() {
        AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000)
        val activity = AppHarness.openSavedTrips().get()
        // Holding the lock keeps the automatic sync from finishing, so it is still running when
        // the menu item is picked.
        synchronized(BetaServer.lock) {
            activity.binding.refreshTripsButton.performClick()
            await("the sync running") { CloudTripsAutoSync.isRunning }
            activity.binding.tvSavedTripsTitle.performLongClick()
            val menu = latest()
            shadowOf(menu).clickOnItem(0)
            // The menu is still the latest dialog: no tool dialog opened, only a toast.
            assertSame(menu, latest())
            assertEquals("Ένας συγχρονισμός Cloud είναι σε εξέλιξη. Δοκίμασε ξανά σε λίγο.", activity.shownToast())
        }
    }

    @Test
    fun aGuestOrDemoHasNoToolsMenu() {
        // Guest and demo accounts are checked in turn, each with its own verified session.
        for (role in listOf("guest", "demo")) {
            AppHarness.verified(BetaServer.account(role))
            val activity = AppHarness.openSavedTrips().get()
            val before = ShadowAlertDialog.getLatestAlertDialog()
            // For these roles the long press is not consumed and no new dialog appears.
            assertFalse(activity.binding.tvSavedTripsTitle.performLongClick())
            assertSame(role, before, ShadowAlertDialog.getLatestAlertDialog())
        }
    }
}
