/*
 * Drives SavedTripsActivity under Robolectric on trips seeded through AppHarness and BetaServer,
 * and checks listing, search, sorting, display mode, refresh, opening, renaming, deleting, the
 * account overlay, decorations and live polling. The private helpers read the screen by walking
 * the list view's tree depth first, find a card through the RowViewHolder tagged on its views, and
 * drive the long-press menu and AlertDialogs. Most helpers first idle the main looper for 100 ms
 * so that posted layout and adapter work has run. Each test runs after AppHarness.reset and settle
 * and settles again afterwards, and work that goes to BetaServer is waited on with await rather
 * than a single idle.
 */
package com.lansato.travelmoodpro

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.LinearGradient
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.VibratorManager
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.lansato.travelmoodpro.AppHarness.app
import com.lansato.travelmoodpro.AppHarness.await
import com.lansato.travelmoodpro.SavedTripsAdapter.DisplayMode
import com.lansato.travelmoodpro.betaserver.Account
import com.lansato.travelmoodpro.betaserver.BetaServer
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock

/** Each job of the Saved Trips screen, from its launch, on trips made for the test. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SavedTripsActivityTest {
    /**
     * Runs before each test, reset first and settle second; every test seeds its own account and
     * trips only after both have run.
     */
    @Before
    fun setUp() {
        AppHarness.reset()
        AppHarness.settle()
    }

    /**
     * Settles again after each test, the same call setUp makes after reset.
     */
    @After
    fun tearDown() = AppHarness.settle()

    /**
     * Moves the main looper's clock 100 ms and runs every task due by then; tasks posted further
     * ahead stay queued, so longer waits repeat this call, as the polling test does 150 times for
     * 15 seconds.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** The view and all below it, depth first. */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * No visibility check is made here, so texts of hidden or GONE views count too; only menu
     * filters with isShown.
     */
    private fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    /** The texts of the cards on screen, top to bottom and left to right. */
    private fun shown(activity: SavedTripsActivity): List<String> {
        // Idling first lets the adapter rebuild after a setText, click or sort choice before its
        // rows are read. order relies on this: it keeps, for each text, the first name the text
        // starts with, and drops repeats, so a card that shows its name twice counts once.
        idle()
        return texts(activity.binding.listView)
    }

    /** The names among [names] in the order their cards show. */
    private fun order(activity: SavedTripsActivity, vararg names: String): List<String> =
        shown(activity).mapNotNull { text -> names.firstOrNull { text.startsWith(it) } }.distinct()

    /** The card on screen that shows a text starting with [name]. */
    private fun card(activity: SavedTripsActivity, name: String): SavedTripsAdapter.RowViewHolder {
        idle()
        // Rows are found through the RowViewHolder stored under R.id.saved_trip_adapter_ref, and
        // matching is by prefix, so the first holder in depth-first order with any text starting
        // with the name wins; a miss fails with every shown text in the message.
        return views(activity.binding.listView).mapNotNull { it.getTag(R.id.saved_trip_adapter_ref) as? SavedTripsAdapter.RowViewHolder }
            .firstOrNull { holder -> texts(holder.root).any { it.startsWith(name) } } ?: error("no card for $name in ${shown(activity)}")
    }

    /** Long-presses the card, then taps the menu entry that shows [entry] on screen. */
    private fun menu(activity: SavedTripsActivity, name: String, entry: String) {
        // The long press opens the card's menu and the idle lets it appear; the entry is then
        // looked up by content description among visible views inside the list, and single fails
        // if none or more than one matches.
        card(activity, name).root.performLongClick()
        idle()
        views(activity.binding.listView).single { it.isShown && it.contentDescription == entry }.performClick()
    }

    private fun rename(activity: SavedTripsActivity, name: String, title: String) {
        menu(activity, name, "Μετονομασία")
        // The rename prompt is taken as the latest AlertDialog, and its view must be the EditText
        // or the cast throws.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(title)
        // The positive button submits whatever was typed, blank text included, and the idle lets
        // the outcome and its toast be posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun delete(activity: SavedTripsActivity, name: String) {
        // Confirms on the latest AlertDialog with no idle after, so callers wait for the toast
        // with await.
        menu(activity, name, "Διαγραφή")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Looks under the content root for the view carrying that tag and returns its content
     * description, or null when no such view is present; tests compare it with the activity's
     * constants or literal messages.
     */
    private fun toast(activity: Activity): String? = activity.findViewById<ViewGroup>(android.R.id.content)
        .findViewWithTag<View>("tmp-native-premium-top-toast")?.contentDescription?.toString()

    /**
     * Returns the queued analytics events as one raw string, empty when the key is missing, so
     * tests look for a quoted event name by substring.
     */
    private fun analytics(): String = app.getSharedPreferences("tmp_native_ga4_queue_v1", Context.MODE_PRIVATE).getString("event_queue", "").orEmpty()

    private fun chooseSort(activity: SavedTripsActivity, index: Int) {
        activity.binding.sortPickerTrigger.performClick()
        // Item 0 of the sort dialog is the order the screen opens with; the sort test picks items
        // 1 to 4.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
    }

    @Test
    fun opensTheAccountsTripsWithTheCountsOrTheEmptyState() {
        // Rome's savedAt is 100,000 ms later than Athens', so the default order puts Rome first.
        AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000, "Ρώμη (Ιταλία), πλάνο 2 ημερών" to 1_700_000_100_000)
        val activity = AppHarness.openSavedTrips().get()
        assertEquals(listOf("Ρώμη", "Αθήνα"), order(activity, "Αθήνα", "Ρώμη"))
        // The library count and the results line both count the two trips, the results line in its
        // plural form.
        assertEquals("2", activity.binding.tvLibraryCount.text.toString())
        assertEquals("2 ταξίδια", activity.binding.tvResultsCount.text.toString())
        assertEquals(View.GONE, activity.binding.emptyState.visibility)

        // Signed out, the owner's files stay on disk but the list is empty.
        CookieManager.getInstance().removeAllCookies(null)
        // With the cookies gone and the offline owner forgotten, no account is signed in, and a
        // newly opened screen shows zero trips and the empty-state text.
        TMPAccountGate.lock(app, forgetOfflineOwner = true)
        val locked = AppHarness.openSavedTrips().get()
        assertEquals("0", locked.binding.tvLibraryCount.text.toString())
        assertEquals(View.VISIBLE, locked.binding.emptyState.visibility)
        assertEquals("Δεν υπάρχουν αποθηκευμένα trips", locked.binding.emptyState.text.toString())
    }

    @Test
    fun searchFiltersTheCardsAndClearRestoresThem() {
        AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000, "Ρώμη (Ιταλία), πλάνο 2 ημερών" to 1_700_000_100_000,
            "Άμστερνταμ (Ολλανδία), πλάνο 4 ημερών" to 1_700_000_200_000)
        val activity = AppHarness.openSavedTrips().get()
        val binding = activity.binding

        // The query is in capitals and has no accent, yet it matches Αθήνα, so the filter ignores
        // case and the tonos; for a single match the results line switches to the singular form.
        binding.searchTripsInput.setText("ΑΘΗΝΑ")
        assertEquals(listOf("Αθήνα"), order(activity, "Αθήνα", "Ρώμη", "Άμστερνταμ"))
        assertEquals("1 αποτέλεσμα", binding.tvResultsCount.text.toString())
        assertEquals(View.VISIBLE, binding.clearSearchButton.visibility)

        // A name that no trip has empties the list, shows the empty state and reports zero
        // results.
        binding.searchTripsInput.setText("Λονδίνο")
        assertEquals(View.VISIBLE, binding.emptyState.visibility)
        assertEquals("0 αποτελέσματα", binding.tvResultsCount.text.toString())

        // The clear button empties the input, hides itself and the empty state, and all three
        // cards come back.
        binding.clearSearchButton.performClick()
        assertEquals("", binding.searchTripsInput.text.toString())
        assertEquals(View.GONE, binding.clearSearchButton.visibility)
        assertEquals(View.GONE, binding.emptyState.visibility)
        assertEquals(3, order(activity, "Αθήνα", "Ρώμη", "Άμστερνταμ").size)
    }

    @Test
    fun eachSortOrderReordersTheListAndTheChoiceIsKept() {
        AppHarness.verifiedOwner("Βιέννη (Αυστρία), πλάνο 2 ημερών (3 Μαρ – 4 Μαρ 2020)" to 1_700_000_000_000,
            "Άμστερνταμ (Ολλανδία), πλάνο 3 ημερών (10 Ιαν – 12 Ιαν 2099)" to 1_700_000_100_000,
            "Ζυρίχη (Ελβετία), πλάνο 2 ημερών (5 Φεβ – 6 Φεβ 2098)" to 1_700_000_200_000,
            "Ρώμη (Ιταλία), πλάνο 2 ημερών" to 1_700_000_300_000)
        val names = arrayOf("Βιέννη", "Άμστερνταμ", "Ζυρίχη", "Ρώμη")
        val activity = AppHarness.openSavedTrips().get()
        // The default order is newest savedAt first: Rome, then Zurich, Amsterdam and Vienna, each
        // one 100,000 ms older than the one before it.
        assertEquals(listOf("Ρώμη", "Ζυρίχη", "Άμστερνταμ", "Βιέννη"), order(activity, *names))
        assertEquals("Πρόσφατα", activity.binding.sortTripsButton.text.toString())

        // Each pair is the label the sort button should show and the order expected; its index
        // plus one is the dialog item picked, so this list must follow the dialog's item order. In
        // A-Ω, Άμστερνταμ comes first, so an accented initial sorts as its plain letter. In
        // Upcoming, Zurich's range comes before Amsterdam's, Vienna's has passed, and Rome has
        // none.
        val expected = listOf(
            "Παλαιότερα" to listOf("Βιέννη", "Άμστερνταμ", "Ζυρίχη", "Ρώμη"),
            "Προορισμός Α-Ω" to listOf("Άμστερνταμ", "Βιέννη", "Ζυρίχη", "Ρώμη"),
            "Προορισμός Ω-Α" to listOf("Ρώμη", "Ζυρίχη", "Βιέννη", "Άμστερνταμ"),
            // Upcoming trips soonest first, then past ones, then the undated.
            "Επερχόμενα" to listOf("Ζυρίχη", "Άμστερνταμ", "Βιέννη", "Ρώμη"),
        )
        expected.forEachIndexed { i, (label, sorted) ->
            chooseSort(activity, i + 1)
            assertEquals(label, activity.binding.sortTripsButton.text.toString())
            // The label is the assertion message, so a failure names the sort that broke.
            assertEquals(label, sorted, order(activity, *names))
        }

        // A new activity opens with the last choice, Upcoming, on its button and in its order, so
        // the choice outlives the activity.
        val reopened = AppHarness.openSavedTrips().get()
        assertEquals("Επερχόμενα", reopened.binding.sortTripsButton.text.toString())
        assertEquals(listOf("Ζυρίχη", "Άμστερνταμ", "Βιέννη", "Ρώμη"), order(reopened, *names))
    }

    @Test
    fun gridOrListIsChosenAndKept() {
        AppHarness.verifiedOwner("Αθήνα" to 1_700_000_000_000, "Ρώμη" to 1_700_000_100_000, "Πράγα" to 1_700_000_200_000)
        val activity = AppHarness.openSavedTrips().get()
        val cards = activity.binding.listView.adapter
        // The featured card, then one row of two cards.
        assertEquals(2, cards.count)
        assertEquals(DisplayMode.CARDS, card(activity, "Ρώμη").mode)

        // The view-mode button switches to compact, where each trip has its own row, so three
        // trips give three adapter rows instead of two.
        activity.binding.viewModeButton.performClick()
        assertEquals(3, activity.binding.listView.adapter.count)
        assertEquals(DisplayMode.COMPACT, card(activity, "Ρώμη").mode)

        // Compact mode carries over to a new activity; the grid button there goes back to cards,
        // and that choice carries over too.
        val reopened = AppHarness.openSavedTrips().get()
        assertEquals(DisplayMode.COMPACT, card(reopened, "Ρώμη").mode)
        reopened.binding.gridViewButton.performClick()
        assertEquals(DisplayMode.CARDS, card(reopened, "Ρώμη").mode)
        assertEquals(DisplayMode.CARDS, card(AppHarness.openSavedTrips().get(), "Ρώμη").mode)
    }

    @Test
    fun ownerRefreshSyncsWithTheCloudThenReloads() {
        // The owner starts with one local trip; webSave then puts a second trip on the server
        // only, after the screen has loaded.
        val owner = AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000)
        val activity = AppHarness.openSavedTrips().get()
        AppHarness.webSave(owner, "Σεβίλλη (Ισπανία), πλάνο 2 ημερών", 1_600_000_000_000)

        // Refresh syncs with the cloud and then reloads, which ends later, so the test waits for
        // the cloud trip's card instead of idling once; the library count then reads 2.
        activity.binding.refreshTripsButton.performClick()
        await("the cloud trip listed") { shown(activity).any { it.startsWith("Σεβίλλη") } }
        assertEquals("2", activity.binding.tvLibraryCount.text.toString())
        // The same pass uploaded the local trip.
        assertEquals(2, owner.trips().size)
    }

    @Test
    fun guestRefreshReadsTheMirrorAgainAndListsOnlyActiveTrips() {
        // A guest's trips are created on the server, and the screen lists them from a per-scope
        // mirror under scoped_saved_trips.
        val guest = BetaServer.account("guest")
        val gone = guest.addTrip("Λισαβόνα (Πορτογαλία), πλάνο 2 ημερών", "<p>Λισαβόνα</p>")
        guest.addTrip("Πράγα (Τσεχία), πλάνο 3 ημερών", "<p>Πράγα</p>")
        AppHarness.verified(guest)
        val activity = AppHarness.openSavedTrips().get()
        assertEquals(2, order(activity, "Λισαβόνα", "Πράγα").size)

        // Between the two loads one trip is deleted on the server and another is added; after
        // refresh only the two active ones are listed, Seville before Prague, and the count stays
        // 2.
        guest.delete(gone.cloudId)
        guest.addTrip("Σεβίλλη (Ισπανία), πλάνο 2 ημερών", "<p>Σεβίλλη</p>")
        activity.binding.refreshTripsButton.performClick()
        await("the mirror read again") { order(activity, "Λισαβόνα", "Πράγα", "Σεβίλλη") == listOf("Σεβίλλη", "Πράγα") }
        assertEquals("2", activity.binding.tvLibraryCount.text.toString())
        // The deleted trip's files stay in the mirror, marked inactive.
        assertTrue(File(app.filesDir, "scoped_saved_trips/${guest.scope}/trip_cloud_${gone.cloudId}.html").isFile)
    }

    @Test
    fun tappingACardOpensTheViewerAndARefusedPathOpensNothing() {
        AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000, "Ρώμη (Ιταλία), πλάνο 2 ημερών" to 1_600_000_000_000)
        // Writes a page holding the marker heading under id 1700000000000-1000, the id the tap is
        // expected to send, so the viewer's loaded HTML can be checked for it.
        AppHarness.ownerTrip("1700000000000-1000", "Αθήνα (Ελλάδα), πλάνο 3 ημερών", 1_700_000_000_000, "<h1>Ακρόπολη</h1>")
        val activity = AppHarness.openSavedTrips().get()

        // The tap puts the trip id in the intent. A viewer built from that intent shows the place
        // name without the country and plan text, shows the no-dates text with the 3 days taken
        // from the title, loads the page and queues a saved_trip_opened event.
        card(activity, "Αθήνα").root.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("1700000000000-1000", intent.getStringExtra(SavedTripViewerActivity.EXTRA_TRIP_ID))
        val viewer = Robolectric.buildActivity(SavedTripViewerActivity::class.java, intent).setup().get()
        assertEquals("Αθήνα", viewer.binding.previewTripInfo.text.toString())
        assertEquals("Ημερομηνίες μη διαθέσιμες (3 ημέρες)", viewer.binding.previewDatesInfo.text.toString())
        assertTrue(shadowOf(viewer.binding.webView).lastLoadDataWithBaseURL.data.contains("Ακρόπολη"))
        assertTrue(analytics().contains("\"saved_trip_opened\""))

        // Rome's page is gone from disk since the list showed it.
        File(app.filesDir, "saved_trips/trip_1600000000000-1001.html").delete()
        // Rome's page was removed after the list loaded, so its card still shows, but the tap
        // starts nothing and the toast reports the trip as not found.
        card(activity, "Ρώμη").root.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(SavedTripViewerActivity.TRIP_NOT_FOUND, toast(activity))
    }

    @Test
    fun ownerRenameWritesTheTitleAndABlankTitleIsRefused() {
        AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000)
        // The owner's trip metadata file, whose displayTitle the rename rewrites.
        val meta = File(app.filesDir, "saved_trips/trip_1700000000000-1000.json")
        val activity = AppHarness.openSavedTrips().get()

        // A title made only of spaces is refused: the failure toast shows and the stored title
        // stays the original.
        rename(activity, "Αθήνα", "   ")
        assertEquals(SavedTripsActivity.RENAME_FAILED, toast(activity))
        assertEquals("Αθήνα (Ελλάδα), πλάνο 3 ημερών", JSONObject(meta.readText()).getString("displayTitle"))

        // Leading and trailing spaces are trimmed before the title is written and shown.
        rename(activity, "Αθήνα", "  Το ταξίδι της Άνοιξης ")
        assertEquals("Το όνομα ενημερώθηκε.", toast(activity))
        assertEquals("Το ταξίδι της Άνοιξης", JSONObject(meta.readText()).getString("displayTitle"))
        assertTrue(shown(activity).contains("Το ταξίδι της Άνοιξης"))
        // The auto-sync that follows carries the new title to the cloud.
        await("rename synced") { BetaServer.requests().any { it.startsWith("POST /beta/auth/cloud-trips.php") } }
    }

    @Test
    fun guestRenameGoesThroughTheCloudWriter() {
        // The guest trip lives on the server, so the rename goes there and its result arrives
        // later; the toast is awaited before the server's title and the card are checked.
        val guest = BetaServer.account("guest")
        val trip = guest.addTrip("Πράγα (Τσεχία), πλάνο 3 ημερών", "<p>Πράγα</p>")
        AppHarness.verified(guest)
        val activity = AppHarness.openSavedTrips().get()

        rename(activity, "Πράγα", "Χειμώνας στην Πράγα")
        await("renamed") { toast(activity) != null }
        assertEquals("Το όνομα ενημερώθηκε.", toast(activity))
        assertEquals("Χειμώνας στην Πράγα", guest.trips().single { it.cloudId == trip.cloudId }.title)
        assertTrue(shown(activity).contains("Χειμώνας στην Πράγα"))
    }

    @Test
    fun ownerDeleteRemovesTheTripAfterTheConfirmation() {
        // The owner is verified with no seeded trips; both trips are saved straight into filesDir
        // through SavedTripsRepository, and the results of saveTrip give the HTML path and title
        // checked below.
        val owner = AppHarness.verifiedOwner()
        val kept = SavedTripsRepository.saveTrip(app.filesDir, "Ρώμη (Ιταλία), πλάνο 2 ημερών", "<p>Ρώμη</p>")
        val removed = SavedTripsRepository.saveTrip(app.filesDir, "Αθήνα (Ελλάδα), πλάνο 3 ημερών", "<p>Αθήνα</p>")
        val activity = AppHarness.openSavedTrips().get()

        // The delete runs after the confirmation and ends later, so the toast is awaited. After
        // it, the trip's HTML is gone, only Rome is listed and a saved_trip_deleted event is
        // queued.
        delete(activity, "Αθήνα")
        await("deleted") { toast(activity) != null }
        assertEquals("Το ταξίδι αφαιρέθηκε από τα Saved Trips.", toast(activity))
        assertFalse(File(removed.htmlFilePath).exists())
        assertEquals(listOf("Ρώμη"), order(activity, "Αθήνα", "Ρώμη"))
        assertTrue(analytics().contains("\"saved_trip_deleted\""))
        // The sync that follows uploads what is left.
        await("synced") { owner.trips().map { it.title } == listOf(kept.displayTitle) }
    }

    @Test
    fun guestDeleteMovesTheTripToTheCloudTrash() {
        // Deleting a guest trip moves it to the server's trash, which must then hold exactly that
        // trip's cloud id.
        val guest = BetaServer.account("guest")
        val trip = guest.addTrip("Λισαβόνα (Πορτογαλία), πλάνο 2 ημερών", "<p>Λισαβόνα</p>")
        guest.addTrip("Πράγα (Τσεχία), πλάνο 3 ημερών", "<p>Πράγα</p>")
        AppHarness.verified(guest)
        val activity = AppHarness.openSavedTrips().get()

        delete(activity, "Λισαβόνα")
        await("deleted") { toast(activity) != null }
        assertEquals("Το ταξίδι αφαιρέθηκε από τα Saved Trips.", toast(activity))
        assertEquals(listOf(trip.cloudId), guest.trash().map { it.cloudId })
        assertEquals(listOf("Πράγα"), order(activity, "Λισαβόνα", "Πράγα"))
    }

    @Test
    fun theAvatarShowsTheAccountAndTheOverlaysReturnChecksTheAccountAgain() {
        val owner = AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000)
        // The controller is kept so that the test can report window focus returning after the
        // overlay closes.
        val controller = AppHarness.openSavedTrips()
        val activity = controller.get()
        // The stand-in serves the owner's avatar as a plain 64-pixel square.
        await("avatar") { (activity.binding.nativeAvatarImage.drawable as? BitmapDrawable)?.bitmap?.width == 64 }

        // The avatar opens a dialog holding exactly one WebView, loaded with the account page URL.
        activity.binding.nativeAvatarImage.performClick()
        val overlay = ShadowDialog.getLatestDialog()
        assertTrue(overlay.isShowing)
        val web = views(overlay.window!!.decorView).filterIsInstance<WebView>().single()
        assertEquals("https://travelmood.example/beta/", shadowOf(web).lastLoadedUrl)

        // The user logs out in the web account modal, which then closes.
        owner.endSessions()
        overlay.dismiss()
        // Regaining window focus after the overlay closes is what starts the new account check.
        // With the sessions ended it locks the gate, empties the list and shows the empty state;
        // the last idle lets the avatar update before the test checks that the owner's bitmap is
        // gone.
        controller.windowFocusChanged(true)
        await("the account checked again") { activity.binding.emptyState.visibility == View.VISIBLE }
        assertTrue(TMPAccountGate.isLocked())
        assertEquals("0", activity.binding.tvLibraryCount.text.toString())
        idle()
        assertFalse("the signed-out screen still shows the owner's avatar", (activity.binding.nativeAvatarImage.drawable as? BitmapDrawable)?.bitmap?.width == 64)
    }

    @Test
    fun aLogoutInTheAccountOverlayForgetsTheOwnerAsThePagesLogoutDoes() {
        // Two trips make the widget read "2 Trips" before logout; the widget created here is read
        // through its own view after each change.
        val owner = AppHarness.verifiedOwner("Αθήνα" to 1_700_000_000_000, "Ρώμη" to 1_700_000_100_000)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val dark = widgets.createWidget(SavedTripsWidgetProvider::class.java, R.layout.widget_saved_trips)
        fun widgetCount() = widgets.getViewFor(dark).findViewById<TextView>(R.id.widget_count).text.toString()
        assertEquals("2 Trips", widgetCount())
        val activity = AppHarness.openSavedTrips().get()
        activity.binding.nativeAvatarImage.performClick()
        val web = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<WebView>().single()

        // The web page's logout, then its sign-in page.
        owner.endSessions()
        // The page's logout is replayed through the WebView's client: the logout URL starts, then
        // the sign-in page finishes. This makes the app start MainActivity, set the widget to
        // zero, clear the dynamic shortcuts and, when offline, report no saved trips through the
        // JavaScript bridge.
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, "https://travelmood.example/beta/auth/logout.php", null)
        client.onPageFinished(web, "https://travelmood.example/beta/auth/index.php")
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals("0 Trips", widgetCount())
        assertTrue(app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.isEmpty())
        AppHarness.setNetwork(online = false)
        // The bridge comes back from the shadow as a plain object, so its method is called by
        // reflection.
        val bridge = shadowOf(AppHarness.launch().get().binding.webView).getJavascriptInterface("TMPAndroidBridge")
        assertEquals(false, bridge.javaClass.getMethod("offlineSavedTripsAvailable").invoke(bridge))
    }

    @Test
    fun anOwnersListPicksUpACloudChangeByItselfAndKeepsItsScroll() {
        // Twenty-three trips, numbered 1 to 23 and saved one second apart, make a list long enough
        // to scroll.
        val owner = AppHarness.verifiedOwner(*Array(23) { "Ταξίδι ${it + 1}" to 1_700_000_000_000 + it * 1000L })
        val activity = AppHarness.openSavedTrips().get()
        val list = activity.binding.listView
        assertTrue(activity.cloudListVisible)
        // Selecting row 4 scrolls the list; the first visible position is kept to compare against
        // after the live update.
        list.setSelection(4)
        idle()
        val top = list.firstVisiblePosition
        assertTrue(top > 0)

        // The first probe only notes the cloud list as it is.
        val probes = { BetaServer.requests().count { it == "GET /beta/auth/cloud-trips.php?action=list" } }
        // probes counts the list requests the screen has sent; waiting for one more than before
        // ensures the poll has noted the list as it stands before the server changes.
        val before = probes()
        await("the first probe") { probes() > before }
        // Once the server gains a trip, the poll picks it up with no user action; the count
        // reaching 24 marks the reload, and the scroll position must survive it.
        AppHarness.webSave(owner, "Σεβίλλη (Ισπανία), πλάνο 2 ημερών", 1_600_000_000_000)
        await("the cloud trip listed") { activity.binding.tvLibraryCount.text.toString() == "24" }
        assertEquals(top, list.firstVisiblePosition)
    }

    @Test
    fun theHeaderAndTheCardsCarryTheirDecorations() {
        // Fourteen place names joined into one title make a name too long for a half-width card.
        val tour = listOf("Ρίο ντε Τζανέιρο", "Σάο Πάολο", "Μπουένος Άιρες", "Σαντιάγο", "Λίμα", "Κούσκο", "Μπογκοτά", "Καρταχένα",
            "Κίτο", "Μοντεβιδέο", "Λα Παζ", "Καράκας", "Μανάους", "Σαλβαδόρ").joinToString(" και ")
        AppHarness.verifiedOwner("$tour (Νότια Αμερική), πλάνο 30 ημερών" to 1_700_000_000_000,
            "Ρώμη (Ιταλία), πλάνο 2 ημερών" to 1_700_000_100_000)
        val controller = AppHarness.openSavedTrips()
        val activity = controller.get()
        val binding = activity.binding
        // The brand text is painted with a gradient shader, and focusing the search field puts its
        // surface on a software layer.
        assertTrue(binding.nativeBrandPro.paint.shader is LinearGradient)
        binding.searchTripsInput.requestFocus()
        assertEquals(View.LAYER_TYPE_SOFTWARE, binding.nativeSearchSurface.layerType)
        // The long name on a half-width card sits whole in a narrower clipping strip: the marquee.
        val name = views(card(activity, "Ρίο").root).filterIsInstance<TextView>().first { it.text.startsWith("Ρίο") }
        val strip = name.parent as ViewGroup
        assertTrue(strip.clipChildren && name.ellipsize == null && name.width > strip.width)
        // The title shine plays each time the screen shows, and leaves the plain colour when done.
        await("the first shine done") { binding.tvSavedTripsTitle.paint.shader == null }
        // Frames held, so the new shine is seen before it runs.
        ShadowChoreographer.setPaused(true)
        // Pausing and resuming shows the screen again; idle runs what is due now without advancing
        // the clock, so with frames paused the new shine's gradient is caught before it animates
        // away.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(binding.tvSavedTripsTitle.paint.shader is LinearGradient)
        ShadowChoreographer.setPaused(false)

        // A header tap is felt; the hour keeps it clear of the duplicate window of an earlier pulse.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // Only the vibration is checked here; the refresh this tap starts is not awaited.
        binding.refreshTripsButton.performClick()
        assertTrue(shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator).isVibrating)
    }

    @Test
    fun theCloudsCardFieldsShowOnTheCard() {
        val guest = BetaServer.account("guest")
        // The first trip's metadata supplies the destination, badge, dates, days, article and
        // alternate names that the card shows; the second trip is saved with an earlier savedAt.
        guest.addTrip("Ταξίδι στη Βραζιλία", "<p>Ρίο</p>", metadata = JSONObject().put("destination", "Ρίο ντε Τζανέιρο")
            .put("badge", "Βραζιλία").put("dates", "3 Οκτ – 9 Οκτ 2027").put("days", 7).put("article", "Το")
            .put("alternates", JSONArray(listOf("Rio de Janeiro"))))
        guest.addTrip("Πράγα (Τσεχία), πλάνο 3 ημερών", "<p>Πράγα</p>", savedAtMs = 1_600_000_000_000)
        AppHarness.verified(guest)
        val activity = AppHarness.openSavedTrips().get()

        // The featured card joins the article and the destination in its greeting line and shows
        // the badge and the date range; in compact mode the dates also carry the day count, 7 from
        // the metadata.
        val featured = texts(card(activity, "Το Ρίο").root)
        assertTrue(featured.toString(), featured.containsAll(listOf("Το Ρίο ντε Τζανέιρο, σε περιμένει.", "Βραζιλία", "3 Οκτ – 9 Οκτ 2027")))
        activity.binding.viewModeButton.performClick()
        assertTrue(texts(card(activity, "Ρίο").root).contains("3 Οκτ – 9 Οκτ 2027 (7 ημέρες)"))
        // The cloud's alternate names are searched too.
        activity.binding.searchTripsInput.setText("janeiro")
        // The lowercase query matches the capitalised alternate name, so case is ignored here too,
        // and Prague drops out.
        assertEquals(listOf("Ρίο"), order(activity, "Ρίο", "Πράγα"))
    }

    @Test
    fun theViewerRefusesAPathThatIsNotTheTripsOwn() {
        AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000, "Ρώμη (Ιταλία), πλάνο 2 ημερών" to 1_600_000_000_000)
        // The intent pairs Athens' id with Rome's page path; the viewer must refuse the mismatch,
        // finish at once, show the not-found toast and queue no open event.
        val intent = Intent(app, SavedTripViewerActivity::class.java)
            .putExtra(SavedTripViewerActivity.EXTRA_TRIP_ID, "1700000000000-1000")
            .putExtra(SavedTripViewerActivity.EXTRA_TRIP_PATH, File(app.filesDir, "saved_trips/trip_1600000000000-1001.html").path)
        val viewer = Robolectric.buildActivity(SavedTripViewerActivity::class.java, intent).setup().get()
        assertTrue(viewer.isFinishing)
        assertEquals(SavedTripViewerActivity.TRIP_NOT_FOUND, toast(viewer))
        assertFalse(analytics().contains("saved_trip_opened"))
    }

    @Test
    fun cardsIgnoreTapsUntilTheAccountCheckLoadsTheList() {
        AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000)
        // The activity is created, started and made visible but not resumed, so the cards are
        // drawn before the account check has run, and a tap starts nothing.
        val controller = Robolectric.buildActivity(SavedTripsActivity::class.java).create().start().visible()
        val activity = controller.get()
        card(activity, "Αθήνα").root.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)

        // Resuming runs the account check; once tripsLoaded is true, the same tap opens the
        // viewer.
        controller.resume()
        await("the account checked") { activity.tripsLoaded }
        card(activity, "Αθήνα").root.performClick()
        assertEquals(SavedTripViewerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun livePollingStopsWhileTheScreenIsPaused() {
        val owner = AppHarness.verifiedOwner("Αθήνα (Ελλάδα), πλάνο 3 ημερών" to 1_700_000_000_000)
        val controller = AppHarness.openSavedTrips()
        // Pausing right after the screen opens stops the polling; the request count is taken
        // before the server changes.
        controller.pause()
        assertFalse(controller.get().cloudListVisible)
        val requests = BetaServer.requests().size
        AppHarness.webSave(owner, "Σεβίλλη (Ισπανία), πλάνο 2 ημερών", 1_600_000_000_000)
        // Two poll intervals pass with no probe.
        repeat(150) { idle() }
        // 150 idles of 100 ms move the clock 15 seconds; with no new request and the count still
        // 1, the paused screen never saw the new trip.
        assertEquals(requests, BetaServer.requests().size)
        assertEquals("1", controller.get().binding.tvLibraryCount.text.toString())
    }
}
