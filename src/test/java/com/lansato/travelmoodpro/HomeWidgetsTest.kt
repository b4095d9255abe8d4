/*
 * Exercises the home-screen widgets and the recent-trip shortcut for whichever account was
 * verified last: the dark and light saved-trips list widgets, the selected-trips widget with its
 * configure activity, and the dynamic shortcut. Widget views are read through the AppWidgetManager
 * shadow, which rebuilds the host view on every update, so each assertion sees the latest
 * RemoteViews. rows() and tap() repeat what a launcher host does for a collection: build the
 * factory from the list's service intent, apply each row as a collection child, and merge a row's
 * fill-in intent into the list's PendingIntent template. Accounts switch by calling
 * AppHarness.verified() again, and the tests then check that the widgets follow that switch.
 */
package com.lansato.travelmoodpro

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsAdapter
import android.widget.TextView
import com.lansato.travelmoodpro.AppHarness.app
import com.lansato.travelmoodpro.AppHarness.await
import com.lansato.travelmoodpro.betaserver.BetaServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeWidgetsTest {
    private val manager get() = AppWidgetManager.getInstance(app)
    private val widgets get() = shadowOf(manager)
    /**
     * The action the tests expect on every intent that opens a single trip from a widget row, a
     * tile or the shortcut.
     */
    private val openRecentTrip = "com.example.travelmoodpro.beta.action.OPEN_RECENT_TRIP"

    @Before
    fun setUp() {
        AppHarness.reset()
        // As a launcher does: each update is inflated into a host view, so the list binds its service.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
    }

    private fun <T : View> view(widget: Int, id: Int): T = widgets.getViewFor(widget).findViewById(id)
    private fun text(widget: Int, id: Int) = view<TextView>(widget, id).text.toString()

    /** The list's rows as the host binds them: the factory for the service intent the provider set, each row a collection item. */
    private fun rows(widget: Int): List<View> {
        val list = view<ListView>(widget, R.id.widget_trip_list)
        // The service intent comes from the adapter the host set on the list, so the factory gets
        // the same extras the provider put into it.
        val service = (list.adapter as RemoteViewsAdapter).remoteViewsServiceIntent
        // onCreate is called as a host would call it, before count and the rows are read.
        val factory = Robolectric.setupService(SavedTripsWidgetService::class.java).onGetViewFactory(service).apply { onCreate() }
        // Marking each row a collection child before applying it is what lets a row's click carry
        // a fill-in intent instead of a pending intent of its own.
        return (0 until factory.count).map { factory.getViewAt(it)!!.apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, list) }
    }

    private fun label(row: View) = row.findViewById<TextView>(R.id.widget_trip_row_label).text.toString()

    /** A row tapped: the host merges the row's fill-in intent into the list's template and sends it. */
    private fun tap(widget: Int, row: View): Intent {
        // The test reads the list's pending intent template from the list's tag.
        val template = view<ListView>(widget, R.id.widget_trip_list).tag as PendingIntent
        // The row's click response is stored under the platform's internal fillInIntent id, which
        // is looked up by name because it is not part of the public API.
        val response = row.getTag(app.resources.getIdentifier("fillInIntent", "id", "android")) as RemoteViews.RemoteResponse
        // The first element of getLaunchOptions is the fill-in intent, and sending the template
        // with it merges the two as a host does.
        template.send(app, 0, response.getLaunchOptions(row).first)
        return shadowOf(app).nextStartedActivity
    }

    private fun tapTile(widget: Int, tile: Int): Intent {
        // A tile holds a pending intent of its own, so a plain click starts its activity without
        // any merge.
        view<View>(widget, tile).performClick()
        return shadowOf(app).nextStartedActivity
    }

    private fun tiles(widget: Int) = listOf(R.id.selected_title_1, R.id.selected_title_2, R.id.selected_title_3, R.id.selected_title_4, R.id.selected_title_5)
        .map { text(widget, it) }

    private fun configure(widget: Int): SelectedTripsWidgetConfigureActivity = Robolectric.buildActivity(
        SelectedTripsWidgetConfigureActivity::class.java,
        Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget),
    ).setup().get()

    /** Taps a control of the configure list's row for [label], laying the list out first. */
    private fun SelectedTripsWidgetConfigureActivity.tap(label: String, control: Int = R.id.selected_config_checkbox) {
        val list = findViewById<ListView>(R.id.selected_widget_trip_list)
        // populateItems lays the adapter's rows out as children of the list; the row is then
        // matched by its checkbox text, and exactly one row may match.
        shadowOf(list).populateItems()
        (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<CheckBox>(R.id.selected_config_checkbox).text == label }
            .findViewById<View>(control).performClick()
    }

    private fun SelectedTripsWidgetConfigureActivity.press(button: Int): Int {
        // Save and cancel both finish the activity, and only the result code tells them apart.
        findViewById<View>(button).performClick()
        assertTrue(isFinishing)
        return shadowOf(this).resultCode
    }

    @Test
    fun savedTripsWidgetsListTheVerifiedAccountsTripsNewestFirst() {
        AppHarness.ownerTrip("1700000000000-1111", "Αθήνα (Ελλάδα), πλάνο 3 ημερών", 1_700_000_000_000)
        AppHarness.ownerTrip("1700000100000-2222", "Ρώμη (Ιταλία), πλάνο 1 ημερών", 1_700_000_100_000)
        // Both widget styles are created before anyone is verified, so their first state is the
        // signed-out one.
        val dark = widgets.createWidget(SavedTripsWidgetProvider::class.java, R.layout.widget_saved_trips)
        val light = widgets.createWidget(SavedTripsLightWidgetProvider::class.java, R.layout.widget_saved_trips_light)
        // Nobody verified: the owner's files stay behind the empty text.
        for (widget in listOf(dark, light)) {
            assertEquals("0 Trips", text(widget, R.id.widget_count))
            assertEquals(View.VISIBLE, view<View>(widget, R.id.widget_empty).visibility)
            assertEquals("Δεν υπάρχουν αποθηκευμένα trips", text(widget, R.id.widget_empty))
            assertEquals(0, rows(widget).size)
        }

        // Verifying the owner refreshes both widgets: rows come newest first, labelled with the
        // city before the parenthesis and the day count from the title, in the singular for 1.
        AppHarness.verified(BetaServer.account("owner"))
        assertEquals("2 Trips", text(dark, R.id.widget_count))
        assertEquals(View.GONE, view<View>(dark, R.id.widget_empty).visibility)
        val ownerRows = rows(dark)
        assertEquals(listOf("Ρώμη · 1 ημέρα", "Αθήνα · 3 ημέρες"), ownerRows.map(::label))
        // ownerRows[1] is the older Αθήνα trip; its tap opens MainActivity with the recent-trip
        // action and the trip's file id 1700000000000-1111.
        val opened = tap(dark, ownerRows[1])
        assertEquals(ComponentName(app, MainActivity::class.java), opened.component)
        assertEquals(openRecentTrip, opened.action)
        assertEquals("1700000000000-1111", opened.getStringExtra("extra_saved_trip_id"))

        val guest = BetaServer.account("guest")
        val trip = guest.addTrip("Λισαβόνα (Πορτογαλία), πλάνο 4 ημερών", "<p>Λισαβόνα</p>")
        // Verifying a guest swaps in the guest's mirrored trips; the count reads 1 Trip in the
        // singular, and the row's id is cloud_ plus the cloud id.
        val page = AppHarness.verified(guest)
        await("guest mirror") { page.savedTripsCount == 1 }
        assertEquals("1 Trip", text(light, R.id.widget_count))
        val guestRow = rows(light).single()
        assertEquals("Λισαβόνα · 4 ημέρες", label(guestRow))
        assertEquals("cloud_${trip.cloudId}", tap(light, guestRow).getStringExtra("extra_saved_trip_id"))
    }

    @Test
    fun selectedTripsWidgetShowsTheChosenTripsInOrderFullOrCompact() {
        AppHarness.ownerTrip("1700000000000-1111", "Αθήνα (Ελλάδα), πλάνο 3 ημερών", 1_700_000_000_000)
        AppHarness.ownerTrip("1700000100000-2222", "Ρώμη (Ιταλία), πλάνο 1 ημερών", 1_700_000_100_000)
        AppHarness.ownerTrip("1700000200000-3333", "Βιέννη (Αυστρία), πλάνο 2 ημερών", 1_700_000_200_000)
        val page = AppHarness.verified(BetaServer.account("owner"))
        val widget = widgets.createWidget(SelectedTripsWidgetProvider::class.java, R.layout.widget_selected_trips)
        // A new widget shows the placeholder in all five tiles until it is configured.
        assertEquals(List(5) { "Επίλεξε trip" }, tiles(widget))

        val config = configure(widget)
        // Ticking Αθήνα, then Βιέννη, and moving Βιέννη up puts it first; the tiles follow that
        // order and fill the remaining three with the placeholder.
        config.tap("Αθήνα · 3 ημέρες")
        config.tap("Βιέννη · 2 ημέρες")
        config.tap("Βιέννη · 2 ημέρες", R.id.selected_config_move_up)
        assertEquals(Activity.RESULT_OK, config.press(R.id.selected_widget_save))
        assertEquals(listOf("Βιέννη", "Αθήνα", "Επίλεξε trip", "Επίλεξε trip", "Επίλεξε trip"), tiles(widget))
        // The tile shows the title's day count in short form, 2 days for Βιέννη.
        assertEquals("2 ημ.", text(widget, R.id.selected_days_1))
        val opened = tapTile(widget, R.id.selected_tile_1)
        assertEquals(openRecentTrip, opened.action)
        assertEquals("1700000200000-3333", opened.getStringExtra("extra_saved_trip_id"))
        // The empty third tile's intent carries the widget's own id.
        assertEquals(widget, tapTile(widget, R.id.selected_tile_3).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))

        // Resized below 110dp: the compact layout, without the edit button, keeps the tiles.
        manager.updateAppWidgetOptions(widget, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 109) })
        assertNull(widgets.getViewFor(widget).findViewById(R.id.selected_widget_edit))
        assertEquals("Βιέννη", text(widget, R.id.selected_title_1))
        // The threshold is exact: 109 gives the compact layout, and 110 brings back the full one
        // with its edit button.
        manager.updateAppWidgetOptions(widget, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110) })
        assertEquals("Αλλαγή", text(widget, R.id.selected_widget_edit))

        val again = configure(widget)
        // Unticking Βιέννη and then cancelling returns RESULT_CANCELED and leaves the saved
        // selection as it was.
        again.tap("Βιέννη · 2 ημέρες")
        assertEquals(Activity.RESULT_CANCELED, again.press(R.id.selected_widget_cancel))
        assertEquals("Βιέννη", text(widget, R.id.selected_title_1))

        // Deleting a chosen trip's files and replaying a page load reruns the account check, which
        // drops that trip from the tiles: Βιέννη stays first and the second tile goes back to the
        // placeholder.
        SavedTripsRepository.deleteTripById(app.filesDir, "1700000000000-1111")
        AppHarness.pageLoaded(page)
        await("account check") { !page.principalCheckInFlight }
        assertEquals(listOf("Βιέννη", "Επίλεξε trip"), tiles(widget).take(2))
    }

    @Test
    fun selectionStopsAtTheLimitAndIsKeptPerAccount() {
        // Ids run from 1700000000001-1111 to 1700000000006-1111: six trips, one more than the five
        // tiles.
        for (i in 1..6) AppHarness.ownerTrip("170000000000$i-1111", "Πόλη$i", 1_700_000_000_000 + i)
        AppHarness.verified(BetaServer.account("owner"))
        val widget = widgets.createWidget(SelectedTripsWidgetProvider::class.java, R.layout.widget_selected_trips)
        val config = configure(widget)
        // The sixth tap is refused with the limit toast and the counter stays at 5/5; saving then
        // shows the first five in tap order.
        for (i in 1..6) config.tap("Πόλη$i")
        assertEquals("Μπορείς να επιλέξεις έως 5 trips.", config.shownToast())
        assertEquals("5/5 επιλεγμένα", config.findViewById<TextView>(R.id.selected_widget_counter).text.toString())
        config.press(R.id.selected_widget_save)
        assertEquals((1..5).map { "Πόλη$it" }, tiles(widget))

        val guest = BetaServer.account("guest")
        guest.addTrip("Λισαβόνα", "<p>Λισαβόνα</p>")
        val page = AppHarness.verified(guest)
        await("guest mirror") { page.savedTripsCount == 1 }
        // Under the guest the tiles are empty again, since the owner's selection is not shown for
        // another account.
        assertEquals(List(5) { "Επίλεξε trip" }, tiles(widget))
        configure(widget).apply { tap("Λισαβόνα") }.press(R.id.selected_widget_save)
        assertEquals("Λισαβόνα", text(widget, R.id.selected_title_1))

        // Verifying the owner again brings back its five trips, so each account keeps its own
        // selection for the same widget.
        AppHarness.verified(BetaServer.account("owner"))
        assertEquals((1..5).map { "Πόλη$it" }, tiles(widget))
    }

    @Test
    fun recentTripShortcutFollowsTheNewestOwnerTripAndGoesOnLock() {
        val shortcuts = app.getSystemService(ShortcutManager::class.java)
        AppHarness.ownerTrip("1700000000000-1111", "Αθήνα (Ελλάδα), πλάνο 3 ημερών", 1_700_000_000_000)
        val page = AppHarness.verified(BetaServer.account("owner"))
        // With one owner trip on disk, verification leaves exactly one dynamic shortcut, pointing
        // MainActivity at that trip.
        val first = shortcuts.dynamicShortcuts.single().intent!!
        assertEquals(ComponentName(app, MainActivity::class.java), first.component)
        assertEquals(openRecentTrip, first.action)
        assertEquals("1700000000000-1111", first.getStringExtra("extra_saved_trip_id"))

        // Waiting for the auto-sync first keeps it from running alongside the save.
        await("auto-sync") { !CloudTripsAutoSync.isRunning }
        // Saving through the page bridge makes the new trip the newest, and the single shortcut
        // then carries its id, which the activity exposes as currentLiveTripSavedId.
        page.callPage("saveCurrentTrip", "Ρώμη (Ιταλία), πλάνο 2 ημερών", "<p>Ρώμη</p>")
        assertEquals(page.currentLiveTripSavedId, shortcuts.dynamicShortcuts.single().intent!!.getStringExtra("extra_saved_trip_id"))

        // Loading the logout page removes the shortcut.
        AppHarness.pageLoaded(page, "https://travelmood.example/beta/auth/logout.php")
        assertTrue(shortcuts.dynamicShortcuts.isEmpty())
    }
}
